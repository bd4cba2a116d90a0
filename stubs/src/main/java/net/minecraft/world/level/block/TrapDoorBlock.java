// Stands in for Minecraft's TrapDoorBlock: a hatch that opens and closes.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.TagKey;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock(String id, float hardness, boolean requiresTool, SoundType sound, Set<TagKey<Block>> tags) {
        super(id, hardness, true, false, requiresTool, sound, tags);
    }

    @Override
    public boolean isFullSolid() { return false; }

    /**
     * Minecraft's trapdoor also has facing, half, powered and waterlogged.
     */
    @Override
    public boolean hasOpenProperty() { return true; }
}
