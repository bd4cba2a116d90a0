// Stands in for Minecraft's LocatorBar: the HUD bar of waypoint dots; lists the dots it would draw.
package net.minecraft.client.gui.contextualbar;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.waypoints.ClientWaypointManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.waypoints.TrackedWaypoint;

public class LocatorBar {
    private final ClientWaypointManager waypoints;

    public LocatorBar(ClientWaypointManager waypoints) {
        this.waypoints = waypoints;
    }

    /** The dots for this viewer, in order. */
    public List<TrackedWaypoint> extractRenderState(Entity viewer) {
        List<TrackedWaypoint> dots = new ArrayList<>();
        waypoints.forEachWaypoint(viewer, dots::add);
        return dots;
    }
}
