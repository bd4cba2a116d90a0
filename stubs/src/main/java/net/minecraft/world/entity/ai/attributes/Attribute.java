// Stands in for Minecraft's Attribute: a named number of an entity (health, speed, ...) with its default.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String name, double defaultValue) {
}
