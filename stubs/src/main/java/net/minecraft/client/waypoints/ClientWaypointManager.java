// Stands in for Minecraft's ClientWaypointManager: the waypoints the server sent to this client (the host sends none).
package net.minecraft.client.waypoints;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.waypoints.TrackedWaypoint;

public class ClientWaypointManager {
    /** Every waypoint but the viewer's own: none here. */
    public void forEachWaypoint(Entity viewer, Consumer<TrackedWaypoint> action) {
    }
}
