// Stands in for Minecraft's TrackedWaypoint: a waypoint the client knows, by player UUID or name, at a block.
package net.minecraft.world.waypoints;

import com.mojang.datafixers.util.Either;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public record TrackedWaypoint(Either<UUID, String> id, Waypoint.Icon icon, BlockPos position) {
    public static TrackedWaypoint setPosition(UUID id, Waypoint.Icon icon, BlockPos position) {
        return new TrackedWaypoint(Either.left(id), icon, position);
    }
}
