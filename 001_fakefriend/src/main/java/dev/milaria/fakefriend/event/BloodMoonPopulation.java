/*
 * Plans which blood-moon mimics to despawn and spawn from the online player list and a
 * BloodMoonState, without touching the world. Hunters wear a living player's face and hunt another
 * online player. Once a player has been killed and their copies released, carriers wear that
 * player's face and go after survivors. plan tops both groups up to their quotas, planAfterKill
 * removes the dead player's hunters and planOnRespawn adds carriers.
 */
package dev.milaria.fakefriend.event;

import java.util.ArrayList;
import java.util.List;

public final class BloodMoonPopulation {
    private BloodMoonPopulation() {}

    public static final int COPIES_PER_VICTIM = 2;

    public static final int HUNTERS_PER_FACE = 2;

    @Deprecated
    public static final int HUNTERS_PER_PLAYER = HUNTERS_PER_FACE;

    /**
     * Ignores both arguments and always returns the fixed per-face count.
     */
    public static int huntersFor(java.util.UUID player, long nightSeed) {
        return HUNTERS_PER_FACE;
    }

    public record Spawn(java.util.UUID face, java.util.UUID hunts, BloodMoonState.Role role) {
        public boolean pale() { return role == BloodMoonState.Role.HUNTER; }
    }

    public record Plan(List<java.util.UUID> despawns, List<Spawn> spawns) {
        public static Plan empty() { return new Plan(List.of(), List.of()); }
        public boolean isEmpty() { return despawns.isEmpty() && spawns.isEmpty(); }
    }

    public static Plan plan(List<java.util.UUID> online, BloodMoonState state) {
        return plan(online, state, 0L);
    }

    public static Plan plan(List<java.util.UUID> online, BloodMoonState state, long nightSeed) {
        return plan(online, state, nightSeed, false);
    }

    /**
     * First marks for despawn every slot whose face or target is offline. With fewer than two
     * players online and no solo test, it plans only those despawns. It then tops up hunters for
     * each living player and carriers for each killed and released player.
     */
    public static Plan plan(List<java.util.UUID> online, BloodMoonState state, long nightSeed,
                            boolean soloTest) {
        List<java.util.UUID> despawns = new ArrayList<>();
        for (BloodMoonState.Slot s : state.all()) {
            if (!online.contains(s.hunts()) || !online.contains(s.face())) {
                despawns.add(s.id());
            }
        }

        if (online.size() < 2 && !soloTest) return new Plan(despawns, List.of());

        List<Spawn> spawns = new ArrayList<>();
        for (java.util.UUID p : online) {
            if (!state.wasKilled(p)) {
                // Slots already marked for despawn are not counted, so they get replaced. For
                // example, two hunters where one targets an offline player gives have = 1 and one
                // new hunter.
                int have = countLive(state.huntersWearing(p), despawns);
                // i starts at have, so replacements take later prey positions from pickPrey.
                for (int i = have; i < HUNTERS_PER_FACE; i++) {
                    java.util.UUID prey = pickPrey(online, p, i, soloTest);
                    if (prey == null) continue;
                    spawns.add(new Spawn(p, prey, BloodMoonState.Role.HUNTER));
                }
            }
            // A killed player gets no new hunters; carriers appear only after their copies have
            // been released.
            if (state.wasKilled(p) && state.copiesReleased(p)) {
                int have = countLive(state.carriersOf(p), despawns);
                List<java.util.UUID> targets = survivors(online, p, state);
                if (targets.isEmpty()) continue;
                for (int i = have; i < COPIES_PER_VICTIM; i++) {
                    // Targets are used in turn: with one survivor both carriers chase that
                    // survivor, with two each carrier gets a different one.
                    spawns.add(new Spawn(p, targets.get(i % targets.size()), BloodMoonState.Role.CARRIER));
                }
            }
        }
        return new Plan(despawns, spawns);
    }

    /**
     * Removes only hunters wearing the victim's face; hunters targeting the victim are left alone.
     */
    public static Plan planAfterKill(java.util.UUID victim, BloodMoonState state) {
        List<java.util.UUID> despawns = new ArrayList<>();
        for (BloodMoonState.Slot s : state.huntersWearing(victim)) despawns.add(s.id());
        return new Plan(despawns, List.of());
    }

    /**
     * Counts every existing carrier with no despawn filter, and does not check the killed or
     * released state.
     */
    public static Plan planOnRespawn(java.util.UUID victim, List<java.util.UUID> online,
                                     BloodMoonState state) {
        List<java.util.UUID> targets = survivors(online, victim, state);
        if (targets.isEmpty()) return Plan.empty();
        List<Spawn> spawns = new ArrayList<>();
        int have = state.carriersOf(victim).size();
        for (int i = have; i < COPIES_PER_VICTIM; i++) {
            spawns.add(new Spawn(victim, targets.get(i % targets.size()), BloodMoonState.Role.CARRIER));
        }
        return new Plan(List.of(), spawns);
    }

    /**
     * Prefers players not yet killed. If every other player has been killed, it falls back to all
     * other online players, and it is empty only when nobody else is online.
     */
    private static List<java.util.UUID> survivors(List<java.util.UUID> online, java.util.UUID except,
                                                  BloodMoonState state) {
        List<java.util.UUID> out = new ArrayList<>();
        for (java.util.UUID p : online) if (!p.equals(except) && !state.wasKilled(p)) out.add(p);
        if (out.isEmpty()) for (java.util.UUID p : online) if (!p.equals(except)) out.add(p);
        return out;
    }

    private static int countLive(List<BloodMoonState.Slot> slots, List<java.util.UUID> despawns) {
        int n = 0;
        for (BloodMoonState.Slot s : slots) if (!despawns.contains(s.id())) n++;
        return n;
    }

    private static java.util.UUID pickPrey(List<java.util.UUID> online, java.util.UUID face, int nth) {
        return pickPrey(online, face, nth, false);
    }

    /**
     * The starting prey is fixed by the face's hash, and nth steps through the others. For
     * example, with 3 others and floorMod giving 2, nth 0 picks index 2 and nth 1 picks index 0.
     * floorMod keeps negative hashes in range. In a solo test with nobody else online, the player
     * hunts themselves.
     */
    private static java.util.UUID pickPrey(List<java.util.UUID> online, java.util.UUID face, int nth,
                                           boolean soloTest) {
        List<java.util.UUID> others = new ArrayList<>();
        for (java.util.UUID p : online) if (!p.equals(face)) others.add(p);
        if (others.isEmpty() && soloTest) {
            return face;
        }
        if (others.isEmpty()) return null;
        int base = Math.floorMod(face.hashCode(), others.size());
        return others.get((base + nth) % others.size());
    }
}
