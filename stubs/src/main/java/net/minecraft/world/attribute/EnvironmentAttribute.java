// Stands in for Minecraft's EnvironmentAttribute: a named value of the surroundings (sky colour, ...).
package net.minecraft.world.attribute;

public record EnvironmentAttribute<T>(String name, T defaultValue) {
}
