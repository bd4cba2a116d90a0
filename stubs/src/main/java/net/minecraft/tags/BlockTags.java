// Stands in for Minecraft's BlockTags: the block groups the mods test.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

/**
 * Keys are bare names without a registry or namespace, unlike Minecraft.
 */
public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> DOORS = new TagKey<>("doors");
    public static final TagKey<Block> FENCES = new TagKey<>("fences");
    public static final TagKey<Block> LOGS = new TagKey<>("logs");
    public static final TagKey<Block> MINEABLE_WITH_AXE = new TagKey<>("mineable/axe");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = new TagKey<>("mineable/pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = new TagKey<>("mineable/shovel");
}
