/*
 * Checks the calendar of blood moons, fixed by a seed. eventDay(seed, i) gives the day of the i-th
 * night and isEventDay tests one day. nextEventDay searches forward and latestEventDayUpTo
 * searches back. The tests assert gaps and search results rather than concrete days, so they hold
 * for any seed.
 */
package dev.milaria.fakefriend.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BloodMoonScheduleTest {

    @Test
    void nightsComeEveryTenToFifteenDaysFixedBySeed() {
        for (long seed : new long[] {0L, 1L, -42L, 123456789L}) {
            // prev starts at 0, so the first night must also fall 10 to 15 days after day 0. Four
            // seeds, one of them negative, are each checked for 30 nights.
            long prev = 0;
            for (int i = 0; i < 30; i++) {
                long day = BloodMoonSchedule.eventDay(seed, i);
                long gap = day - prev;
                assertTrue(gap >= 10 && gap <= 15, "seed " + seed + " night " + i + " gap " + gap);
                assertEquals(day, BloodMoonSchedule.eventDay(seed, i), "same seed, same day");
                prev = day;
            }
        }
        // Only one of the first ten nights has to differ between seeds 1 and 2.
        boolean differs = false;
        for (int i = 0; i < 10 && !differs; i++) {
            differs = BloodMoonSchedule.eventDay(1L, i) != BloodMoonSchedule.eventDay(2L, i);
        }
        assertTrue(differs, "another seed gives another schedule");
    }

    @Test
    void eventDaysAreFoundExactly() {
        long seed = 77L;
        long first = BloodMoonSchedule.eventDay(seed, 0);
        long second = BloodMoonSchedule.eventDay(seed, 1);
        // Day 5 can never be an event day, since the first night comes on day 10 or later.
        assertFalse(BloodMoonSchedule.isEventDay(seed, 5));
        assertTrue(BloodMoonSchedule.isEventDay(seed, first));
        assertTrue(BloodMoonSchedule.isEventDay(seed, second));
        for (long d = first + 1; d < second; d++) assertFalse(BloodMoonSchedule.isEventDay(seed, d), "day " + d);
    }

    @Test
    void nextAndLatestNightAroundADay() {
        long seed = 9L;
        long first = BloodMoonSchedule.eventDay(seed, 0);
        long second = BloodMoonSchedule.eventDay(seed, 1);
        // nextEventDay counts its own day as a match; latestEventDayUpTo returns -1 before the
        // first night.
        assertEquals(first, BloodMoonSchedule.nextEventDay(seed, 0));
        assertEquals(first, BloodMoonSchedule.nextEventDay(seed, first));
        assertEquals(second, BloodMoonSchedule.nextEventDay(seed, first + 1));
        assertEquals(-1, BloodMoonSchedule.latestEventDayUpTo(seed, first - 1), "no night yet");
        assertEquals(first, BloodMoonSchedule.latestEventDayUpTo(seed, second - 1));
        assertEquals(second, BloodMoonSchedule.latestEventDayUpTo(seed, second));
    }
}
