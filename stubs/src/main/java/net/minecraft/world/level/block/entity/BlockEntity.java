// Stands in for Minecraft's BlockEntity: the extra object behind a block such as a chest.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;

public class BlockEntity {
    private final BlockPos pos;

    /**
     * Minecraft's constructor also takes a block entity type and a block state.
     */
    public BlockEntity(BlockPos pos) { this.pos = pos; }

    public BlockPos getBlockPos() { return pos; }

    public static class Chest extends BlockEntity implements Container {
        public Chest(BlockPos pos) { super(pos); }
    }
}
