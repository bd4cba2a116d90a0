package dev.milaria.fakefriend.util;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ограничение частоты записей: не больше {@link #PER_SECOND} в секунду,
 * лишние отбрасываются и подсчитываются.
 */
public final class LogBudget {

    private LogBudget() {}

    /** Записей в секунду — на весь процесс. */
    public static final int PER_SECOND = 40;

    private static final AtomicLong second = new AtomicLong(-1);
    private static final AtomicInteger written = new AtomicInteger();
    private static final AtomicInteger dropped = new AtomicInteger();

    /**
     * Пустить ли ещё одну запись. {@code -1} — бюджет текущей секунды исчерпан,
     * запись отброшена. Первая запись новой секунды получает число отброшенных
     * за прошлые секунды, остальные пропущенные — {@code 0}.
     */
    public static int check() {
        // Calls are grouped by wall-clock second. A clock step in either direction also starts a
        // new second.
        long now = System.currentTimeMillis() / 1000;
        long was = second.get();
        // Only the thread that wins the CAS resets the counters. Losing threads fall through and
        // count against the new second.
        if (was != now && second.compareAndSet(was, now)) {
            // Set to 1, not 0, because this call is the first write of the second.
            written.set(1);
            return dropped.getAndSet(0);
        }
        // With PER_SECOND 40, the 41st call within one second returns -1.
        if (written.incrementAndGet() > PER_SECOND) {
            dropped.incrementAndGet();
            return -1;
        }
        return 0;
    }

    /** Сколько отброшено с последнего сброса счётчика. */
    public static int droppedNow() { return dropped.get(); }
}
