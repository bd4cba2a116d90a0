/*
 * Tests the table of watcher waves keyed by days left until the next blood moon: how many near and
 * far figures, their radii, the fog ramp and when music goes quiet.
 */
package dev.milaria.fakefriend.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WatcherScheduleTest {

    /**
     * Checks only the max count of each group for the given day.
     */
    private static void wave(long days, int near, int far) {
        WatcherSchedule.Wave w = WatcherSchedule.waveFor(days);
        assertEquals(near, w.near().max(), "near " + days + " days out");
        assertEquals(far, w.far().max(), "far " + days + " days out");
    }

    @Test
    void wavesGrowAsTheNightComes() {
        // Counts step up at 30, 15, 10, 7 and 3 days out; one day out and below yields an empty
        // wave.
        wave(31, 0, 0);
        wave(30, 0, 1);
        wave(16, 0, 1);
        wave(15, 0, 2);
        wave(11, 0, 2);
        wave(10, 1, 2);
        wave(8, 1, 2);
        wave(7, 1, 4);
        wave(4, 1, 4);
        wave(3, 3, 6);
        wave(2, 3, 6);
        assertTrue(WatcherSchedule.waveFor(1).isEmpty(), "the eve is silent");
        assertTrue(WatcherSchedule.waveFor(0).isEmpty(), "none on the night itself");
        assertTrue(WatcherSchedule.waveFor(-3).isEmpty(), "none after it");
    }

    @Test
    void nearFiguresStandCloserThanFarOnes() {
        WatcherSchedule.Wave w = WatcherSchedule.waveFor(3);
        assertEquals(20.0, w.near().minRadius());
        assertEquals(40.0, w.near().maxRadius());
        assertEquals(45.0, w.far().minRadius());
        assertEquals(55.0, w.far().maxRadius());
        // Three days out: near 3 + far 6 = 9, near figures at 20 to 40 blocks, far ones at 45 to
        // 55.
        assertEquals(9, w.total());
    }

    @Test
    void fogThickensAndMusicStopsOverTheLastFourDays() {
        // Fog rises by 0.25 a day from 4 days out to full at 1, stays full on the night and drops
        // to 0 after. Music is silenced over the same span, 4 down to 0.
        assertEquals(0.0f, WatcherSchedule.fogRamp(5));
        assertEquals(0.25f, WatcherSchedule.fogRamp(4));
        assertEquals(0.5f, WatcherSchedule.fogRamp(3));
        assertEquals(0.75f, WatcherSchedule.fogRamp(2));
        assertEquals(1.0f, WatcherSchedule.fogRamp(1));
        assertEquals(1.0f, WatcherSchedule.fogRamp(0));
        assertEquals(0.0f, WatcherSchedule.fogRamp(-1));
        assertFalse(WatcherSchedule.musicSilenced(5));
        assertTrue(WatcherSchedule.musicSilenced(4));
        assertTrue(WatcherSchedule.musicSilenced(0));
        assertFalse(WatcherSchedule.musicSilenced(-1));
    }
}
