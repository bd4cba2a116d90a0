package dev.milaria.fakefriend.mixin.client;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.client.LocatorSpoofHandler;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.contextualbar.LocatorBar;
import net.minecraft.world.waypoints.TrackedWaypoint;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Spoofs the locator bar: waypoints of players registered in
 * {@link LocatorSpoofHandler} point at their mimic instead.
 */
@Mixin(LocatorBar.class)
public class LocatorBarMixin {

    @Unique
    private static long mimic$lastWhineMs;

    /** Logs at most once every five seconds. */
    @Unique
    private static void mimic$whineOnce(UUID sourceUuid) {
        // The throttle uses wall-clock milliseconds and is shared by all UUIDs, so a log line for
        // one player can suppress the line for another.
        long now = System.currentTimeMillis();
        if (now - mimic$lastWhineMs < 5_000) return;
        mimic$lastWhineMs = now;
        FakeFriendMod.LOGGER.info("[Метка] мимика для {} клиент сейчас не знает (далеко или чанк не загружен) — показываю настоящую точку",
                sourceUuid);
    }

    /**
     * Wraps the consumer passed to {@code ClientWaypointManager.forEachWaypoint}:
     * for a UUID in the spoof map whose mimic entity the client knows, the
     * waypoint is replaced with one at the mimic's block position.
     */
    @ModifyArg(
            method = "extractRenderState",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/waypoints/ClientWaypointManager;forEachWaypoint("
                            + "Lnet/minecraft/world/entity/Entity;"
                            + "Ljava/util/function/Consumer;)V"),
            index = 1)
    private Consumer<TrackedWaypoint> mimic$wrapLocatorConsumer(Consumer<TrackedWaypoint> original) {
        // With no spoofs at all, the original consumer is passed through and no wrapper is made.
        if (!LocatorSpoofHandler.hasAnySpoof()) {
            return original;
        }

        // Looked up once per frame, shared by every waypoint.
        var spoofMap = LocatorSpoofHandler.getSpoofMap();
        var mc = Minecraft.getInstance();

        return waypoint -> {
            // Only UUID-based waypoints can be spoofed.
            UUID sourceUuid = waypoint.id().left().orElse(null);
            if (sourceUuid != null && spoofMap.containsKey(sourceUuid) && mc.level != null) {
                Integer mimicId = spoofMap.get(sourceUuid);
                var mimicEntity = mc.level.getEntity(mimicId);
                if (mimicEntity != null) {
                    // The spoofed waypoint keeps the source UUID and icon; only its position moves
                    // to the mimic's block.
                    var redirected = TrackedWaypoint.setPosition(
                            sourceUuid,
                            waypoint.icon(),
                            mimicEntity.blockPosition()
                    );
                    original.accept(redirected);
                    return;
                }
                // The client doesn't know the mimic entity (too far or chunk not
                // loaded): show the real waypoint.
                mimic$whineOnce(sourceUuid);
                original.accept(waypoint);
                return;
            }
            original.accept(waypoint);
        };
    }
}
