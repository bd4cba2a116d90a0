/*
 * Tests the blood moon planner, which turns the online player UUIDs and a BloodMoonState into a
 * Plan. A Plan holds spawns, each a Spawn of face worn, player hunted and role, and despawns as
 * mimic UUIDs. The state records which mimic holds which spawn, which players were killed and
 * whose copies were released. The tests feed hand-built states to plan, planAfterKill and
 * planOnRespawn.
 */
package dev.milaria.fakefriend.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milaria.fakefriend.event.BloodMoonPopulation.Plan;
import dev.milaria.fakefriend.event.BloodMoonPopulation.Spawn;
import dev.milaria.fakefriend.event.BloodMoonState.Role;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BloodMoonPopulationTest {
    /**
     * JUnit makes a new instance per test, so these UUIDs are fresh in each test.
     */
    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();
    private final UUID c = UUID.randomUUID();

    @Test
    void everyLivingFaceGetsTwoPaleHuntersChasingOthers() {
        // Three players with two hunters each gives 3 × 2 = 6 spawns. The two prey of a face
        // differ and never equal it, so each face hunts both other players.
        Plan plan = BloodMoonPopulation.plan(List.of(a, b, c), new BloodMoonState());
        assertEquals(6, plan.spawns().size());
        for (UUID face : List.of(a, b, c)) {
            List<Spawn> mine = plan.spawns().stream().filter(s -> s.face().equals(face)).toList();
            assertEquals(2, mine.size());
            assertEquals(2, mine.stream().map(Spawn::hunts).distinct().count(), "two different prey");
            for (Spawn s : mine) {
                assertEquals(Role.HUNTER, s.role());
                assertTrue(s.pale());
                assertFalse(s.hunts().equals(face), "a hunter never hunts its own face");
            }
        }
    }

    @Test
    void aLonePlayerGetsNothingUnlessItIsATest() {
        assertTrue(BloodMoonPopulation.plan(List.of(a), new BloodMoonState()).spawns().isEmpty());
        // The overload with a trailing true allows a lone player; both of its spawns hunt a
        // itself.
        Plan solo = BloodMoonPopulation.plan(List.of(a), new BloodMoonState(), 0L, true);
        assertEquals(2, solo.spawns().size());
        assertTrue(solo.spawns().stream().allMatch(s -> s.hunts().equals(a)));
    }

    @Test
    void liveHuntersCountAndOfflineOnesGo() {
        BloodMoonState state = new BloodMoonState();
        UUID h1 = UUID.randomUUID(), h2 = UUID.randomUUID(), h3 = UUID.randomUUID();
        // Spawn takes face, then prey, then role: the first two hunters wear a and chase b, the
        // third wears c.
        state.record(h1, new Spawn(a, b, Role.HUNTER));
        state.record(h2, new Spawn(a, b, Role.HUNTER));
        state.record(h3, new Spawn(c, a, Role.HUNTER));
        // c is absent, so h3, which wears c, is despawned. a already has two live hunters and gets
        // none; b has none and gets two.
        Plan plan = BloodMoonPopulation.plan(List.of(a, b), state);
        assertEquals(List.of(h3), plan.despawns(), "c left: its copy goes");
        assertTrue(plan.spawns().stream().noneMatch(s -> s.face().equals(a)), "a already has two");
        assertEquals(2, plan.spawns().stream().filter(s -> s.face().equals(b)).count());
    }

    @Test
    void aKilledPlayerIsCarriedOnlyOnceReleased() {
        BloodMoonState state = new BloodMoonState();
        // Killed but not released: a gets neither hunters nor carriers. After release it gets two
        // carriers, which are not pale and chase b or c.
        state.markKilled(a);
        Plan held = BloodMoonPopulation.plan(List.of(a, b, c), state);
        assertTrue(held.spawns().stream().noneMatch(s -> s.face().equals(a)), "no hunters, no carriers yet");

        state.markReleased(a);
        List<Spawn> carriers = BloodMoonPopulation.plan(List.of(a, b, c), state).spawns().stream()
                .filter(s -> s.face().equals(a)).toList();
        assertEquals(2, carriers.size());
        for (Spawn s : carriers) {
            assertEquals(Role.CARRIER, s.role());
            assertFalse(s.pale());
            assertTrue(s.hunts().equals(b) || s.hunts().equals(c), "carriers chase survivors");
        }
    }

    @Test
    void aKillTakesTheHuntersWearingTheVictim() {
        BloodMoonState state = new BloodMoonState();
        UUID hunter = UUID.randomUUID(), carrier = UUID.randomUUID(), other = UUID.randomUUID();
        // Only the hunter wearing a goes; the carrier wearing a and the hunter wearing b stay.
        state.record(hunter, new Spawn(a, b, Role.HUNTER));
        state.record(carrier, new Spawn(a, b, Role.CARRIER));
        state.record(other, new Spawn(b, a, Role.HUNTER));
        assertEquals(List.of(hunter), BloodMoonPopulation.planAfterKill(a, state).despawns());
    }

    @Test
    void respawnAddsMissingCarriersAgainstSurvivors() {
        BloodMoonState state = new BloodMoonState();
        // a and b are dead and one carrier wearing a already chases c. a's respawn must add
        // exactly one spawn, and its only possible prey is c.
        state.markKilled(a);
        state.markKilled(b);
        state.record(UUID.randomUUID(), new Spawn(a, c, Role.CARRIER));
        Plan plan = BloodMoonPopulation.planOnRespawn(a, List.of(a, b, c), state);
        assertEquals(1, plan.spawns().size());
        assertEquals(c, plan.spawns().get(0).hunts(), "only c is still alive");
    }

    @Test
    void stateKeepsOneSlotPerMimicAndClearsWhole() {
        BloodMoonState state = new BloodMoonState();
        UUID id = UUID.randomUUID();
        state.record(id, new Spawn(a, b, Role.HUNTER));
        // Recording the same mimic id twice replaces its slot, so the count stays 1 and both
        // lookups follow the newer spawn.
        state.record(id, new Spawn(a, c, Role.HUNTER));
        assertEquals(1, state.totalMimics());
        assertEquals(c, state.huntersWearing(a).get(0).hunts());
        assertEquals(1, state.huntersOf(c).size());
        state.markKilled(b);
        state.markReleased(b);
        // clear drops the kill and release marks as well as the mimics.
        state.clear();
        assertEquals(0, state.totalMimics());
        assertFalse(state.wasKilled(b));
        assertFalse(state.copiesReleased(b));
    }
}
