// Stands in for Minecraft's InteractionHand: which hand is used.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
