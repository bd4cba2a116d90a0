/*
 * Computes a reproducible blood-moon calendar from a seed. Each gap between event days is 10 to 15
 * days, drawn from a Random seeded by the seed and the gap's index, and event days are running
 * sums of these gaps. Queries scan at most 400 events, and each call to eventDay recomputes the
 * sum from the start.
 */
package dev.milaria.fakefriend.event;

import java.util.Random;

public final class BloodMoonSchedule {

    private BloodMoonSchedule() {}

    public static final int FIRST_MIN_DAY = 10;

    public static final int FIRST_MAX_DAY = 15;

    private static final int MAX_INDEX = 400;

    /**
     * Sums index + 1 gaps. For example, gaps of 12 and 10 put index 0 on day 12 and index 1 on day
     * 22.
     */
    public static long eventDay(long seed, int index) {
        long day = 0;
        for (int i = 0; i <= index; i++) {
            day += FIRST_MIN_DAY + jitter(seed, i).nextInt(FIRST_MAX_DAY - FIRST_MIN_DAY + 1);
        }
        return day;
    }

    /**
     * No event can fall before day 10 because the first gap is at least 10. The scan stops as soon
     * as an event passes the day.
     */
    public static boolean isEventDay(long seed, long day) {
        if (day < FIRST_MIN_DAY) return false;
        for (int i = 0; i < MAX_INDEX; i++) {
            long d = eventDay(seed, i);
            if (d == day) return true;
            if (d > day) return false;
        }
        return false;
    }

    /**
     * Returns Long.MAX_VALUE when fromDay lies beyond the 400th event.
     */
    public static long nextEventDay(long seed, long fromDay) {
        for (int i = 0; i < MAX_INDEX; i++) {
            long d = eventDay(seed, i);
            if (d >= fromDay) return d;
        }
        return Long.MAX_VALUE;
    }

    /**
     * Returns -1 when the day comes before the first event.
     */
    public static long latestEventDayUpTo(long seed, long day) {
        long best = -1;
        for (int i = 0; i < MAX_INDEX; i++) {
            long d = eventDay(seed, i);
            if (d > day) break;
            best = d;
        }
        return best;
    }

    /**
     * A new Random per index makes each gap independent of earlier draws and the same for the same
     * seed and index.
     */
    private static Random jitter(long seed, int index) {
        return new Random(seed * 0x9E3779B97F4A7C15L + index * 7146057691288625177L);
    }
}
