// Stands in for Minecraft's DeltaTracker: how far the current frame is between two ticks.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    /** No frames are drawn here, so a frame always falls on a tick. */
    DeltaTracker ZERO = runsNormally -> 0f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
