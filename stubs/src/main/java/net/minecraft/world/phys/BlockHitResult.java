// Stands in for Minecraft's BlockHitResult: a traced line that hit a block, or missed.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/**
 * Holds no hit location or face, unlike Minecraft's BlockHitResult.
 */
public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;
    private final boolean miss;

    private BlockHitResult(BlockPos blockPos, boolean miss) {
        this.blockPos = blockPos;
        this.miss = miss;
    }

    public static BlockHitResult hit(BlockPos pos) { return new BlockHitResult(pos, false); }

    public static BlockHitResult miss(BlockPos pos) { return new BlockHitResult(pos, true); }

    public BlockPos getBlockPos() { return blockPos; }

    @Override
    public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
