// Stands in for Minecraft's ItemStack: a count of one item.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.named("item_stack");
    private final Item item;
    private int count;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean is(Item i) { return getItem() == i; }

    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count); }

    public float getDestroySpeed(BlockState state) { return getItem().getDestroySpeed(state); }

    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(state); }

    /**
     * Only item and count are compared; Minecraft's matches also compares the stacks' components.
     */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getItem() == b.getItem() && a.getCount() == b.getCount();
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
