// Stands in for Minecraft's BlockState: a block with its values (here only open/closed).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final boolean open;

    public BlockState(Block block, boolean open) {
        this.block = block;
        this.open = open;
    }

    public Block getBlock() { return block; }

    public boolean is(Block b) { return block == b; }

    public boolean is(TagKey<Block> tag) { return block.tags().contains(tag); }

    public boolean isAir() { return block == Blocks.AIR; }

    public boolean canBeReplaced() { return block.replaceable(); }

    public boolean hasProperty(Property<?> p) { return p == BlockStateProperties.OPEN && block.hasOpenProperty(); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        if (!hasProperty(p)) throw new IllegalArgumentException("Cannot get property " + p + " of " + block);
        return (T) Boolean.valueOf(open);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!hasProperty(p)) throw new IllegalArgumentException("Cannot set property " + p + " of " + block);
        boolean want = (Boolean) value;
        return want == open ? this : new BlockState(block, want);
    }

    public FluidState getFluidState() { return block instanceof LiquidBlock ? FluidState.WATER : FluidState.EMPTY; }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        // Only a full cube or nothing: a closed door or a pane collides as a whole block here,
        // where Minecraft uses thin shapes.
        return block.collides() && !(block.hasOpenProperty() && open) ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public float getDestroySpeed(Level level, BlockPos pos) { return block.hardness(); }

    public boolean requiresCorrectToolForDrops() { return block.requiresTool(); }

    public boolean isRedstoneConductor(Level level, BlockPos pos) { return block.isFullSolid(); }

    public boolean isSolid() { return block.collides(); }

    /**
     * Any shape that collides counts as a full block here, so panes and closed doors pass;
     * Minecraft checks for a true full cube.
     */
    public boolean isCollisionShapeFullBlock(Level level, BlockPos pos) { return !getCollisionShape(level, pos).isEmpty(); }

    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) { return block.isFullSolid(); }

    public SoundType getSoundType() { return block.soundType(); }

    @Override
    public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.open == open; }

    @Override
    public int hashCode() { return block.hashCode() * 2 + (open ? 1 : 0); }

    @Override
    public String toString() { return block.id() + (block.hasOpenProperty() ? "[open=" + open + "]" : ""); }
}
