// Stands in for Minecraft's MouseButtonEvent: where a mouse button went down or up, in GUI units.
package net.minecraft.client.input;

/**
 * Minecraft's event also carries the button; this has none.
 */
public record MouseButtonEvent(double x, double y) {
}
