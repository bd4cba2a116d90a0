/*
 * Pins the tick arithmetic of the manager: dusk at 12 600 in each 24 000-tick day, when a run is
 * armed, catching up a missed night and stopping natural and manual runs.
 */
package dev.milaria.fakefriend.event;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Окно ночи: когда кровавая луна может начаться и когда обязана кончиться. */
class BloodMoonWindowTest {

    static final long SEED = 77L;

    @Test
    void startsOnlyOnAScheduledNightWithinTheWindow() {
        long day = BloodMoonSchedule.eventDay(SEED, 0);
        long dusk = day * 24_000L + BloodMoonManager.NIGHT_START;
        assertTrue(BloodMoonManager.shouldStartNow(dusk, SEED, 2, false, -1));
        // пропущенная ночь догоняется на следующий день, пока не отыграна новее
        assertTrue(BloodMoonManager.shouldStartNow(dusk + 24_000L, SEED, 2, false, -1));
        // With nothing played the missed night is owed the next day; once that day is recorded as
        // played, owedEventDay returns -1.
        assertEquals(day, BloodMoonManager.owedEventDay(SEED, day + 1, -1));
        assertEquals(-1L, BloodMoonManager.owedEventDay(SEED, day + 1, day));
    }

    @Test
    void duskArmingAndEnd() {
        // 5 000 is before dusk, so the next dusk is 12 600 the same day; 13 000 is past it, so 24
        // 000 + 12 600 = 36 600. Arming at 15 000 gives 15 100, at 5 000 it waits for 12 600. Only
        // the exact dusk tick counts as a fresh start.
        assertEquals(12_600L, BloodMoonManager.nextDuskAfter(5_000));
        assertEquals(36_600L, BloodMoonManager.nextDuskAfter(13_000));
        assertEquals(15_100L, BloodMoonManager.armTimeFor(15_000));
        assertEquals(12_600L, BloodMoonManager.armTimeFor(5_000));
        assertTrue(BloodMoonManager.isFreshDuskStart(12_600));
        assertFalse(BloodMoonManager.isFreshDuskStart(12_800));

        // At 20 000 with two players a natural run goes on; with zero players it stops with the
        // "nobody left" reason. A run whose third flag is false never gets a stop reason.
        assertNull(BloodMoonManager.stopReason(20_000, 2, true, false, 0, 0));
        assertEquals("никого не осталось", BloodMoonManager.stopReason(20_000, 0, true, false, 0, 0));
        // ручной прогон живёт своим таймером и рассвета не ждёт
        assertNull(BloodMoonManager.stopReason(100, 2, true, true, 10, 0));
        assertNotNull(BloodMoonManager.stopReason(100, 2, true, true, BloodMoonManager.MANUAL_DURATION_TICKS, 0));
        assertNull(BloodMoonManager.stopReason(100, 2, false, false, 0, 0));
    }
}
