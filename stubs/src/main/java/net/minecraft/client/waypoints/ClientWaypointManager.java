// Stands in for Minecraft's ClientWaypointManager: the waypoints the server sent to this client.
package net.minecraft.client.waypoints;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.waypoints.TrackedWaypoint;

public class ClientWaypointManager {
    private final List<TrackedWaypoint> waypoints = new CopyOnWriteArrayList<>();

    /** Every waypoint but the viewer's own. */
    public void forEachWaypoint(Entity viewer, Consumer<TrackedWaypoint> action) {
        for (TrackedWaypoint w : waypoints) {
            if (!w.id().left().map(viewer.getUUID()::equals).orElse(false)) action.accept(w);
        }
    }
}
