/*
 * Exercises VoiceFocus, a static store of player positions, voice activity and encounter victims.
 * The tests cover four things: distance between two noted players in one world, the earshot radius
 * and how it is configured, how long ago another audible player spoke, and whether recording is
 * limited to the current victim. Each test notes positions through notePlayer and then queries.
 * The reset after every test clears the shared static state and restores the 48/24 radii, so no
 * test sees another's players.
 */
package dev.milaria.fakefriend.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VoiceFocusTest {
    /**
     * Random players, fresh for each test, since JUnit builds a new instance per test method by
     * default.
     */
    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();
    private final UUID c = UUID.randomUUID();

    @AfterEach
    void reset() {
        VoiceFocus.clear();
        VoiceFocus.configureEarshot(48, 24);
    }

    @Test
    void distanceOnlyWithinOneWorld() {
        VoiceFocus.notePlayer(a, "overworld", 0, 64, 0);
        VoiceFocus.notePlayer(b, "overworld", 3, 68, 0);
        VoiceFocus.notePlayer(c, "the_nether", 0, 64, 0);
        // (0,64,0) to (3,68,0) is a 3-4-5 triangle, so the distance is exactly 5. A different
        // world or a player never noted gives -1.
        assertEquals(5.0, VoiceFocus.distance(a, b), 1e-9);
        assertEquals(-1, VoiceFocus.distance(a, c));
        assertEquals(-1, VoiceFocus.distance(a, UUID.randomUUID()));
    }

    @Test
    void earshotIsFortyEightBlocksUnlessConfigured() {
        VoiceFocus.notePlayer(a, "w", 0, 0, 0);
        // b is exactly 48 blocks away, so the earshot boundary counts as inside.
        VoiceFocus.notePlayer(b, "w", 48, 0, 0);
        assertTrue(VoiceFocus.withinEarshot(a, b));
        // A negative normal radius and a NaN whisper radius leave the earlier 48 blocks in force.
        VoiceFocus.configureEarshot(-1, Double.NaN);
        assertTrue(VoiceFocus.withinEarshot(a, b), "nonsense values are ignored");
        // With a 30-block radius, 48 blocks is out of reach.
        VoiceFocus.configureEarshot(30, 10);
        assertFalse(VoiceFocus.withinEarshot(a, b));
    }

    @Test
    void aWhisperCarriesOnlyTwentyFourBlocks() {
        VoiceFocus.notePlayer(a, "w", 0, 0, 0);
        VoiceFocus.notePlayer(b, "w", 30, 0, 0);
        // b whispers from 30 blocks, beyond the 24-block whisper reach, and a's own speech at 1900
        // is not counted.
        VoiceFocus.noteVoiceActivity(b, 1_000, true);
        VoiceFocus.noteVoiceActivity(a, 1_900, false);
        assertEquals(-1, VoiceFocus.msSinceAudibleOther(a, 2_000), "whisper out of reach, own voice ignored");
        VoiceFocus.noteVoiceActivity(b, 1_500, false);
        // b's normal speech at 1500 is within 48 blocks: 2000 - 1500 = 500 ms.
        assertEquals(500, VoiceFocus.msSinceAudibleOther(a, 2_000));
        assertEquals(-1, VoiceFocus.msSinceAudibleOther(a, 1_400), "speech after now does not count");
    }

    @Test
    void duringAnEncounterOnlyTheVictimIsRecorded() {
        assertTrue(VoiceFocus.recordingDecision(a).allowed(), "no encounter: anyone");
        long before = VoiceFocus.focusState().epoch();
        VoiceFocus.noteEncounter(a);
        assertEquals(before + 1, VoiceFocus.focusState().epoch(), "a new victim counts at once");
        assertTrue(VoiceFocus.recordingDecision(a).allowed());
        assertFalse(VoiceFocus.recordingDecision(b).allowed());
        assertFalse(VoiceFocus.worthTranscribing(b));
        // publishEncounterTick returns the victims noted since the previous tick and forgets them.
        // The second call has no new noteEncounter, so it is empty and b may be recorded again.
        assertEquals(Set.of(a), VoiceFocus.publishEncounterTick().victims());
        assertTrue(VoiceFocus.publishEncounterTick().victims().isEmpty(), "not noted this tick: dropped");
        assertTrue(VoiceFocus.worthRecording(b));
    }
}
