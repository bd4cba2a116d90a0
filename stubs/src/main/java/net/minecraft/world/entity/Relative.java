// Stands in for Minecraft's Relative: which teleport coordinates are relative to the current ones.
package net.minecraft.world.entity;

public enum Relative {
    X, Y, Z
}
