// Stands in for Minecraft's TagKey: the name of a group of blocks.
package net.minecraft.tags;

/**
 * Only a bare name, unlike Minecraft's, which pairs a registry key with an identifier.
 */
public record TagKey<T>(String name) {
}
