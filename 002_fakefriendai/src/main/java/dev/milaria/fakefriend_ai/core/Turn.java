package dev.milaria.fakefriend_ai.core;

/**
 * Очерёдность реплики: сказана ли она вслед чужой или сама по себе.
 */
public enum Turn {
    /** Чужой реплики не было или она была давно. */
    OPENING,
    /** Сказана не позже {@link #REPLY_WINDOW_MS} после чужой реплики. */
    REPLY,
    /** Очерёдность не определена. */
    UNKNOWN;

    /** Сколько мс после чужой реплики ещё считается ответом. */
    public static final long REPLY_WINDOW_MS = 1_500L;

    public static Turn observe(long msSinceOtherSpoke) {
        // A negative gap means the other player has not spoken, so it counts as an opening.
        if (msSinceOtherSpoke < 0) return OPENING;
        // The window is inclusive: 1500 ms is still a reply, 1501 ms is an opening.
        return msSinceOtherSpoke <= REPLY_WINDOW_MS ? REPLY : OPENING;
    }
}
