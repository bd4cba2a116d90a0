// Stands in for Minecraft's Container: something that holds items (a chest).
package net.minecraft.world;

public interface Container {
}
