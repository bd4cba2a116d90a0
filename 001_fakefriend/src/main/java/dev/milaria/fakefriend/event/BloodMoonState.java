/*
 * Holds one blood-moon night in memory: mimic slots keyed by entity id in insertion order, the
 * players killed, and the players whose copies have been released. Queries return new lists.
 * record and removeMimic keep slots in step with spawned entities, BloodMoonPopulation reads the
 * state to plan, and clear resets all three collections.
 */
package dev.milaria.fakefriend.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BloodMoonState {

    public enum Role { HUNTER, CARRIER }

    /**
     * id is the spawned entity's id, face is the player it looks like and hunts is the player it
     * pursues.
     */
    public record Slot(UUID id, UUID face, UUID hunts, Role role) {}

    /**
     * Insertion order makes all() and the filtered lists return slots in spawn order.
     */
    private final Map<UUID, Slot> byId = new LinkedHashMap<>();
    private final Set<UUID> killed = new HashSet<>();
    private final Set<UUID> released = new HashSet<>();

    public List<Slot> all() { return new ArrayList<>(byId.values()); }

    public int totalMimics() { return byId.size(); }

    /**
     * Filters by target, unlike huntersWearing, which filters by face.
     */
    public List<Slot> huntersOf(UUID victim) {
        List<Slot> out = new ArrayList<>();
        for (Slot s : byId.values()) if (s.role() == Role.HUNTER && s.hunts().equals(victim)) out.add(s);
        return out;
    }

    public List<Slot> huntersWearing(UUID face) {
        List<Slot> out = new ArrayList<>();
        for (Slot s : byId.values()) if (s.role() == Role.HUNTER && s.face().equals(face)) out.add(s);
        return out;
    }

    public List<Slot> carriersOf(UUID face) {
        List<Slot> out = new ArrayList<>();
        for (Slot s : byId.values()) if (s.role() == Role.CARRIER && s.face().equals(face)) out.add(s);
        return out;
    }

    public boolean wasKilled(UUID player) { return killed.contains(player); }
    public void markKilled(UUID player) { killed.add(player); }

    public boolean copiesReleased(UUID player) { return released.contains(player); }
    public void markReleased(UUID player) { released.add(player); }

    /**
     * Once cleared, plan stops topping up carriers for that player.
     */
    public void clearReleased(UUID player) { released.remove(player); }

    public void removeMimic(UUID mimicId) { byId.remove(mimicId); }

    public boolean knows(UUID mimicId) { return byId.containsKey(mimicId); }

    public List<UUID> allMimicIds() { return new ArrayList<>(byId.keySet()); }

    /**
     * Keyed by the real entity id; recording the same id again replaces the earlier slot.
     */
    public void record(UUID realId, BloodMoonPopulation.Spawn s) {
        byId.put(realId, new Slot(realId, s.face(), s.hunts(), s.role()));
    }

    public void clear() {
        byId.clear();
        killed.clear();
        released.clear();
    }
}
