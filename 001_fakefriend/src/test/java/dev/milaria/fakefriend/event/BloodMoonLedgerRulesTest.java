/*
 * Tests the start gate of the blood moon, its stop reasons, the end of the schedule and the disk
 * count of the last played night. Times are built as eventDay * 24000 ticks plus the manager's
 * NIGHT_START or NIGHT_END, so nothing depends on which day seed 77 yields. The ledger test calls
 * BloodMoonLedger.init on a temp directory before the manager restores state, and calls close at
 * the end.
 */
package dev.milaria.fakefriend.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Края окна ночи, причины отказа в старте, конец расписания и счёт отыгранных ночей на диске. */
class BloodMoonLedgerRulesTest {
    /**
     * Fixed seed, so eventDay gives the same days on every run.
     */
    static final long SEED = 77L;

    @Test
    void theWindowEndsInclusivelyAtTwentyThreeFourHundred() {
        long day = BloodMoonSchedule.eventDay(SEED, 0);
        long base = day * 24_000L;
        // NIGHT_END itself is still inside the window and one tick later is not; stopReason keeps
        // the same boundary. A last played day of -1 means no night has been played.
        assertTrue(BloodMoonManager.shouldStartNow(base + BloodMoonManager.NIGHT_END, SEED, 2, false, -1));
        assertFalse(BloodMoonManager.shouldStartNow(base + BloodMoonManager.NIGHT_END + 1, SEED, 2, false, -1));
        assertNull(BloodMoonManager.stopReason(base + BloodMoonManager.NIGHT_END, 2, true, false, 0, 0));
        assertEquals("рассвет", BloodMoonManager.stopReason(base + BloodMoonManager.NIGHT_END + 1, 2, true, false, 0, 0));
        // часы перевели на день посреди ночи — ночь кончается
        assertEquals("рассвет", BloodMoonManager.stopReason(base + 6_000, 2, true, false, 0, 0));
    }

    @Test
    void everyRefusalNamesItsOwnReasonAndMatchesTheGate() {
        long day = BloodMoonSchedule.eventDay(SEED, 0);
        long dusk = day * 24_000L + BloodMoonManager.NIGHT_START;
        // Columns: world time, player count, night already running, last played day, mod enabled,
        // expected reason. The last row passes every check and expects null; each other row breaks
        // one condition. dusk - 24000 is the day before, and with nights ten or more days apart it
        // is never scheduled.
        Object[][] cases = {
                {dusk, 2, false, -1L, false, "мод выключен — нужен /fakefriend start"},
                {dusk, 2, true, -1L, true, "ночь уже идёт"},
                {dusk, 1, false, -1L, true, "игроков 1 из 2"},
                {dusk, 2, false, day, true, "ночь дня " + day + " уже отыграна"},
                {dusk - 1, 2, false, -1L, true, "день " + day + ": время суток вне окна ночи 12600..23400"},
                {dusk - 24_000L, 2, false, -1L, true, "день " + (day - 1) + " не по расписанию"},
                {dusk, 5, false, -1L, true, null},
        };
        // shouldStartNow must be true exactly when startBlockReason returns null, so the gate and
        // its explanation always agree.
        for (Object[] c : cases) {
            String reason = BloodMoonManager.startBlockReason((long) c[0], SEED, (int) c[1], (boolean) c[2], (long) c[3], (boolean) c[4]);
            assertEquals(c[5], reason);
            assertEquals(reason == null,
                    BloodMoonManager.shouldStartNow((long) c[0], SEED, (int) c[1], (boolean) c[2], (long) c[3], (boolean) c[4]), reason);
        }
    }

    @Test
    void theScheduleEndsAfterFourHundredNights() {
        // Index 399 is the 400th night: nextEventDay returns it on that day and Long.MAX_VALUE
        // after it, index 400 is not an event day, and latestEventDayUpTo stops at it however far
        // ahead it looks.
        long last = BloodMoonSchedule.eventDay(SEED, 399);
        assertEquals(last, BloodMoonSchedule.nextEventDay(SEED, last));
        assertEquals(Long.MAX_VALUE, BloodMoonSchedule.nextEventDay(SEED, last + 1), "no nights after the last");
        assertFalse(BloodMoonSchedule.isEventDay(SEED, BloodMoonSchedule.eventDay(SEED, 400)));
        assertEquals(last, BloodMoonSchedule.latestEventDayUpTo(SEED, last + 1_000));
    }

    @Test
    void theLedgerKeepsThePlayedNightAcrossStarts(@TempDir Path run) throws Exception {
        long first = BloodMoonSchedule.eventDay(SEED, 0);
        long second = BloodMoonSchedule.eventDay(SEED, 1);
        Path dir = run.resolve("fakefriend-bloodmoon");
        // прежняя папка переезжает под новое имя
        Files.createDirectories(run.resolve("mimic-bloodmoon"));
        Files.writeString(run.resolve("mimic-bloodmoon/last-run-day"), Long.toString(first));
        BloodMoonLedger.init(run);
        assertFalse(Files.exists(run.resolve("mimic-bloodmoon")));

        // On day second + 3 with first on disk the stored value is kept, and owedEventDay reports
        // the second night as owed.
        BloodMoonManager.restoreLastRunDay(SEED, second + 3);
        assertEquals(first, BloodMoonManager.testLastRunDay(), "kept: the second night is still owed");
        assertEquals(second, BloodMoonManager.owedEventDay(SEED, second + 3, BloodMoonManager.testLastRunDay()));

        // день на диске в будущем (мир пересоздан) — счёт засевается от сегодняшнего дня
        BloodMoonLedger.write(second + 50);
        BloodMoonManager.restoreLastRunDay(SEED, second + 3);
        assertEquals(second, BloodMoonManager.testLastRunDay());
        assertEquals(Long.toString(second), Files.readString(dir.resolve("last-run-day")));

        // нет счёта или он испорчен — прошлые ночи не долг, сегодняшняя (ещё не прошедшая) — да
        Files.writeString(dir.resolve("last-run-day"), "x");
        BloodMoonManager.restoreLastRunDay(SEED, second);
        assertEquals(first, BloodMoonManager.testLastRunDay());
        assertEquals(second, BloodMoonManager.owedEventDay(SEED, second, first));
        assertEquals(Long.toString(first), Files.readString(dir.resolve("last-run-day")));
        BloodMoonLedger.close();
    }
}
