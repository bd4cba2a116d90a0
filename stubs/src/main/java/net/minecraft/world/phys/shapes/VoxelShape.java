// Stands in for Minecraft's VoxelShape: a block's collision box (here none or the full cube).
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(false);
    public static final VoxelShape BLOCK = new VoxelShape(true);
    private final boolean full;

    private VoxelShape(boolean full) { this.full = full; }

    public boolean isEmpty() { return !full; }

    public double max(Direction.Axis axis) { return full ? 1.0 : 0.0; }
}
