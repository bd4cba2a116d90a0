// Stands in for Minecraft's Blocks: the vanilla blocks the mods use or build the flat world from.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;

public final class Blocks {
    private Blocks() {}

    private static final Set<TagKey<Block>> AXE = Set.of(BlockTags.MINEABLE_WITH_AXE);
    private static final Set<TagKey<Block>> PICK = Set.of(BlockTags.MINEABLE_WITH_PICKAXE);
    private static final Set<TagKey<Block>> SHOVEL = Set.of(BlockTags.MINEABLE_WITH_SHOVEL);

    public static final Block AIR = new Block("air", 0f, false, true, false, SoundType.STONE, Set.of());
    public static final Block STONE = new Block("stone", 1.5f, true, false, true, SoundType.STONE, PICK);
    /**
     * Grass, dirt, sand and gravel make stone sounds here; Minecraft gives them their own grass,
     * gravel and sand sounds.
     */
    public static final Block GRASS_BLOCK = new Block("grass_block", 0.6f, true, false, false, SoundType.STONE, SHOVEL);
    public static final Block DIRT = new Block("dirt", 0.5f, true, false, false, SoundType.STONE, SHOVEL);
    public static final Block SAND = new Block("sand", 0.5f, true, false, false, SoundType.STONE, SHOVEL);
    public static final Block GRAVEL = new Block("gravel", 0.6f, true, false, false, SoundType.STONE, SHOVEL);
    public static final Block GLASS = new TransparentBlock("glass");
    public static final Block GLASS_PANE = new StainedGlassPaneBlock("glass_pane");
    public static final Block CHEST = new Block("chest", 2.5f, true, false, false, SoundType.WOOD, AXE);
    public static final Block TRAPPED_CHEST = new Block("trapped_chest", 2.5f, true, false, false, SoundType.WOOD, AXE);
    public static final Block BARREL = new Block("barrel", 2.5f, true, false, false, SoundType.WOOD, AXE);
    public static final Block CRAFTING_TABLE = new Block("crafting_table", 2.5f, true, false, false, SoundType.WOOD, AXE);
    public static final Block IRON_DOOR = new DoorBlock("iron_door", 5f, true, SoundType.STONE, PICK);
    public static final Block IRON_TRAPDOOR = new TrapDoorBlock("iron_trapdoor", 5f, true, SoundType.STONE, PICK);
    public static final Block TORCH = new Block("torch", 0f, false, false, false, SoundType.WOOD, Set.of());
    public static final Block WALL_TORCH = new Block("wall_torch", 0f, false, false, false, SoundType.WOOD, Set.of());
}
