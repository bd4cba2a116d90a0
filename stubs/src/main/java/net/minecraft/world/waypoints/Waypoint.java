// Stands in for Minecraft's Waypoint: a point shown on the locator bar, with its icon.
package net.minecraft.world.waypoints;

public interface Waypoint {
    /** How the dot looks (style and colour). */
    record Icon(String style, int color) {
    }
}
