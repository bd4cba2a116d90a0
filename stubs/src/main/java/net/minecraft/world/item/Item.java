// Stands in for Minecraft's Item: a kind of item; a tool digs the blocks of its group faster.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    private final String id;
    private final TagKey<Block> digs;
    private final float digSpeed;

    public Item(String id, TagKey<Block> digs, float digSpeed) {
        this.id = id;
        this.digs = digs;
        this.digSpeed = digSpeed;
    }

    public float getDestroySpeed(BlockState state) { return digs != null && state.is(digs) ? digSpeed : 1f; }

    /**
     * Ignores tool tier, unlike Minecraft.
     */
    public boolean isCorrectToolForDrops(BlockState state) { return digs != null && state.is(digs); }

    @Override
    public Item asItem() { return this; }

    @Override
    public String toString() { return id; }
}
