// Stands in for Minecraft's Heightmap: which blocks count as the top of a column.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {}

    /**
     * Only one of Minecraft's heightmap types.
     */
    public enum Types { MOTION_BLOCKING }
}
