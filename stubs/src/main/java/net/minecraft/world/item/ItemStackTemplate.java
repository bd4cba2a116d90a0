// Stands in for Minecraft's ItemStackTemplate: an item stack's kind, for particles.
package net.minecraft.world.item;

public record ItemStackTemplate(Item item) {
    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("empty stack");
        return new ItemStackTemplate(stack.getItem());
    }
}
