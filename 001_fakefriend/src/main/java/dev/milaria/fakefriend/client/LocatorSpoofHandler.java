package dev.milaria.fakefriend.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared store for locator bar spoofing.
 * When a player's UUID is in this map, their locator bar dot is placed
 * at their mimic's entity position instead of their real position.
 */
public final class LocatorSpoofHandler {

    private LocatorSpoofHandler() {}

    /**
     * Maps origin player UUID -> mimic entity runtime ID.
     * When a UUID is present, their locator dot is rendered at the mimic entity instead of their real position.
     */
    private static final Map<UUID, Integer> SPOOF_MAP = new ConcurrentHashMap<>();

    /**
     * A second call for the same UUID replaces the earlier mimic id. Only one mimic per player is
     * spoofed.
     */
    public static void addSpoof(UUID sourceUuid, int mimicEntityId) {
        SPOOF_MAP.put(sourceUuid, mimicEntityId);
    }

    public static void removeSpoof(UUID sourceUuid) {
        SPOOF_MAP.remove(sourceUuid);
    }

    public static void clear() {
        SPOOF_MAP.clear();
    }

    public static boolean hasAnySpoof() {
        return !SPOOF_MAP.isEmpty();
    }

    /**
     * Returns the live concurrent map, not a copy. Callers see later changes and can iterate it
     * while other threads add or remove entries.
     */
    public static Map<UUID, Integer> getSpoofMap() {
        return SPOOF_MAP;
    }
}
