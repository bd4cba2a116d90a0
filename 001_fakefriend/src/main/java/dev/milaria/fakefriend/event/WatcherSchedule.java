package dev.milaria.fakefriend.event;

/**
 * Which watcher wave, fog strength and music silence apply for a given number
 * of days until the event.
 */
public final class WatcherSchedule {


    /** How many watchers a tier may hold, and the distance band they appear in. */
    public record Tier(int max, double minRadius, double maxRadius) {}

    /** A two-tier wave: the closer cast in {@code near}, the distant watchers in {@code far}. */
    public record Wave(Tier near, Tier far) {
        /**
         * An empty wave has no watcher cap in either tier, so the spawner has nothing to place;
         * total() is then 0.
         */
        public boolean isEmpty() { return near.max() <= 0 && far.max() <= 0; }

        public int total() { return near.max() + far.max(); }
    }

    /** Leaves a tier empty (zero cap, unused radii). */
    private static final Tier NO_TIER = new Tier(0, 0.0, 0.0);

    private static final Wave NONE = new Wave(NO_TIER, NO_TIER);

    /**
     * Day 15 is where the near ring stays at zero and only the far watchers appear.
     */
    public static final int FIRST_DAY = 15;
    public static final int DISTANT_DAY = 30;
    public static final int SILENT_DAY = 1;

    /** Fog and the world's silence begin this many days before the event. */
    public static final int AMBIENCE_DAY = 4;

    /** Near ring: 20 to 40 blocks from the player. */
    private static Tier near(int max) { return new Tier(max, 20.0, 40.0); }

    /** Far ring: 45 to 55 blocks from the player. */
    private static Tier far(int max) { return new Tier(max, 45.0, 55.0); }

    /**
     * The wave for {@code daysUntil} days before the event: heavier and nearer
     * as the event draws in. No wave on the day itself, on the eve
     * ({@link #SILENT_DAY}), after the event or more than 30 days out.
     */
    public static Wave waveFor(long daysUntil) {
        // Past days, the day itself and the eve all give NONE; the checks for the eve and day 0
        // have to come before the <= 3 band.
        if (daysUntil < 0) return NONE;
        if (daysUntil == 0) return NONE;
        if (daysUntil == SILENT_DAY) return NONE;
        // The bands are checked in rising order, so each one covers the days above the band before
        // it: 2-3, 4-7, 8-10, 11-15 and 16-30.
        if (daysUntil <= 3) return new Wave(near(3), far(6));
        if (daysUntil <= 7) return new Wave(near(1), far(4));
        if (daysUntil <= 10) return new Wave(near(1), far(2));
        if (daysUntil <= 15) return new Wave(near(0), far(2));
        if (daysUntil <= 30) return new Wave(near(0), far(1));
        return NONE;
    }

    /**
     * How strongly the fog has drawn in: zero until {@link #AMBIENCE_DAY} days
     * remain, then rising by a quarter each day, and full on the day itself.
     */
    public static float fogRamp(long daysUntil) {
        // Example with AMBIENCE_DAY 4: four days out gives 1/4, three gives 2/4, two gives 3/4,
        // one gives 4/4 and day 0 gives 1.0.
        if (daysUntil < 0 || daysUntil > WatcherSchedule.AMBIENCE_DAY) return 0.0f;
        if (daysUntil == 0L) return 1.0f;
        return (float) (WatcherSchedule.AMBIENCE_DAY - daysUntil + 1L)
                / (float) WatcherSchedule.AMBIENCE_DAY;
    }

    /**
     * Whether music is silenced for {@code daysUntil} days before the event —
     * the same span the fog covers.
     */
    public static boolean musicSilenced(long daysUntil) {
        // This covers the same 0..AMBIENCE_DAY span in which fogRamp is above zero, so the fog and
        // the silence start and stop together.
        return daysUntil >= 0 && daysUntil <= WatcherSchedule.AMBIENCE_DAY;
    }

    private WatcherSchedule() {}
}
