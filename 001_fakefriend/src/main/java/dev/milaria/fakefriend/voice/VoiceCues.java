package dev.milaria.fakefriend.voice;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Сигналы о речи: когда каждый игрок говорил в последний раз и короткая
 * очередь реплик жертв текущей встречи.
 */
public final class VoiceCues {

    private VoiceCues() {}

    // Больше этого в очереди не держим: самые старые отбрасываются.
    private static final int MAX_QUEUED = 8;

    /** Порог устаревания сигнала, мс. */
    public static final long STALE_MS = 2_000L;

    /**
     * {@code msSinceOtherSpoke} — сколько миллисекунд до этой реплики
     * говорил кто-то другой.
     */
    public static record Cue(UUID speaker, long segmentId, long msSinceOtherSpoke, long atMs) {}

    private static final ConcurrentLinkedQueue<Cue> QUEUE = new ConcurrentLinkedQueue<>();
    private static final Map<UUID, Long> lastSpeechAt = new ConcurrentHashMap<>();

    /**
     * Сколько миллисекунд прошло с последней речи игрока. Если о нём ничего
     * не известно — условная «вечность», а не ноль.
     */
    public static long msSinceSpeechBy(UUID speaker) {
        // MAX_VALUE / 4 stands for "never heard" and leaves room to add to it without overflowing
        // long.
        if (speaker == null) return Long.MAX_VALUE / 4;
        Long at = lastSpeechAt.get(speaker);
        return at == null ? Long.MAX_VALUE / 4 : System.currentTimeMillis() - at;
    }

    /**
     * Отметить время речи для любого игрока, а в очередь поставить только
     * реплику жертвы из {@code VoiceFocus}.
     */
    public static void offer(UUID speaker, long segmentId, long msSinceOtherSpoke, long atMs) {
        // The time is stored before the victim check, so msSinceSpeechBy covers every speaker. A
        // null speaker throws here, since ConcurrentHashMap rejects null keys.
        lastSpeechAt.put(speaker, atMs);
        if (!VoiceFocus.isVictim(speaker)) return;
        // Concurrent offers can push the queue past MAX_QUEUED for a moment before the loop below
        // trims it.
        QUEUE.offer(new Cue(speaker, segmentId, msSinceOtherSpoke, atMs));
        // Переполнение: выбрасываем самые старые.
        while (QUEUE.size() > MAX_QUEUED) QUEUE.poll();
    }

    /** Игрок ушёл: его отметку больше не храним. */
    public static void forget(UUID speaker) { lastSpeechAt.remove(speaker); }

    public static Cue poll() { return QUEUE.poll(); }
    public static int depth() { return QUEUE.size(); }
    public static void clear() { QUEUE.clear(); lastSpeechAt.clear(); }
}
