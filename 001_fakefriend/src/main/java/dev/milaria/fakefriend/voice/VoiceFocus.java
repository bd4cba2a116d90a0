package dev.milaria.fakefriend.voice;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Голосовое внимание: чьи голоса важны во время встречи и кто кого слышит. */
public final class VoiceFocus {

    private VoiceFocus() {}

    public record FocusState(long epoch, Set<UUID> victims) {}
    public record RecordingDecision(long epoch, boolean encounterActive, boolean allowed) {}

    // Неизменяемый снимок жертв; эпоха растёт при каждой смене состава.
    private static volatile FocusState focus = new FocusState(0L, Set.of());
    /**
     * Collects the victims seen during the current tick. publishEncounterTick turns it into the
     * new focus.
     */
    private static final Set<UUID> victimsThisTick = ConcurrentHashMap.newKeySet();

    // Дальность слышимости обычной речи и шёпота.
    private static volatile double normalEarshot = 48;
    private static volatile double whisperEarshot = 24;

    // Последнее известное положение каждого игрока.
    private record Spot(String world, double x, double y, double z) {}
    private static final Map<UUID, Spot> spots = new ConcurrentHashMap<>();

    /** Когда игрок говорил в последний раз и на каком расстоянии его было слышно. */
    private record Activity(long atMs, double radius) {}
    private static final Map<UUID, Activity> voiceActivity = new ConcurrentHashMap<>();

    /** Отметить жертву встречи; новая жертва попадает в фокус сразу. */
    public static void noteEncounter(UUID victim) {
        if (victim == null) return;
        // Added before the focus check, so even a victim already in focus survives the next
        // publishEncounterTick.
        victimsThisTick.add(victim);
        if (!focus.victims().contains(victim)) {
            Set<UUID> next = new HashSet<>(focus.victims());
            next.add(victim);
            updateVictims(next);
        }
    }

    /**
     * В конце тика публикуется состав жертв, отмеченных за этот тик;
     * кого не отметили, из фокуса выпадает.
     */
    public static FocusState publishEncounterTick() {
        // updateVictims copies the set, so clearing it afterwards does not change the published
        // snapshot.
        updateVictims(victimsThisTick);
        victimsThisTick.clear();
        return focus;
    }

    /** Текущий снимок фокуса вместе с эпохой. */
    public static FocusState focusState() {
        return focus;
    }

    /** Можно ли записывать говорящего: вне встречи — любого, во время встречи — только жертву. */
    public static RecordingDecision recordingDecision(UUID speaker) {
        // focus is read once, so the epoch and the victim set come from the same snapshot.
        FocusState current = focus;
        boolean active = !current.victims().isEmpty();
        return new RecordingDecision(current.epoch(), active,
                speaker != null && (!active || current.victims().contains(speaker)));
    }

    /** Запомнить положение игрока. */
    public static void notePlayer(UUID player, String world, double x, double y, double z) {
        if (player == null || world == null) {
            return;
        }
        spots.put(player, new Spot(world, x, y, z));
    }

    /** Задать дальность слышимости; неположительные и нечисловые значения игнорируются. */
    public static void configureEarshot(double normal, double whisper) {
        if (Double.isFinite(normal) && normal > 0) {
            normalEarshot = normal;
        }
        if (Double.isFinite(whisper) && whisper > 0) {
            whisperEarshot = whisper;
        }
    }

    /** Отметить, что игрок говорил, вместе с дальностью слышимости его речи. */
    public static void noteVoiceActivity(UUID speaker, long atMs, boolean whispering) {
        if (speaker == null) {
            return;
        }
        // The radius is fixed when the speech happens. A later configureEarshot does not change
        // stored entries.
        voiceActivity.put(speaker, new Activity(atMs, whispering ? whisperEarshot : normalEarshot));
    }

    /** Идёт ли сейчас встреча. */
    public static boolean encounterActive() {
        return !focus.victims().isEmpty();
    }

    /** Является ли говорящий жертвой текущей встречи. */
    public static boolean isVictim(UUID speaker) {
        return speaker != null && focus.victims().contains(speaker);
    }

    /** Сколько жертв сейчас в фокусе. */
    public static int victimCount() {
        return focus.victims().size();
    }

    /** Слушать нужно вне встречи, а во время нее только ради жертвы. */
    public static boolean worthTranscribing(UUID speaker) {
        if (speaker == null) {
            return false;
        }

        FocusState current = focus;
        if (current.victims().isEmpty()) {
            return true;
        }

        return current.victims().contains(speaker);
    }

    /** Поток записи следует тому же правилу, что и распознавание. */
    public static boolean worthRecording(UUID speaker) {
        return worthTranscribing(speaker);
    }

    /** Расстояние между игроками; -1, если кто-то из них неизвестен или они в разных мирах. */
    public static double distance(UUID a, UUID b) {
        Spot sa = spots.get(a);
        Spot sb = spots.get(b);
        if (sa == null || sb == null) return -1;
        if (!sa.world().equals(sb.world())) return -1;
        double dx = sa.x() - sb.x();
        double dy = sa.y() - sb.y();
        double dz = sa.z() - sb.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static boolean withinEarshot(UUID a, UUID b) {
        double d = distance(a, b);
        // Always uses the normal range, even when one of the players was whispering.
        return d >= 0 && d <= normalEarshot;
    }

    /** Сколько миллисекунд назад говорил кто-то, кого этот игрок мог слышать; -1, если никто. */
    public static long msSinceAudibleOther(UUID self, long now) {
        // 0 marks "nobody found", so an activity stamped at atMs 0 counts as none.
        long newest = 0;
        for (Map.Entry<UUID, Activity> e : voiceActivity.entrySet()) {
            if (e.getKey().equals(self)) continue;
            double d = distance(self, e.getKey());
            if (d < 0) continue;
            if (d > e.getValue().radius()) continue;
            long atMs = e.getValue().atMs();
            // Activity later than now is skipped, so the result is never negative.
            if (atMs > now) continue;
            if (atMs > newest) newest = atMs;
        }
        // Example: the newest audible speech at 9000 and now = 10000 give 1000.
        return newest == 0 ? -1 : now - newest;
    }

    public static void clear() {
        updateVictims(Set.of());
        victimsThisTick.clear();
        spots.clear();
        voiceActivity.clear();
    }

    // Синхронно, чтобы сравнение и публикация нового снимка шли одним шагом.
    private static synchronized void updateVictims(Collection<UUID> nextVictims) {
        Set<UUID> next = Set.copyOf(nextVictims);
        FocusState old = focus;
        // The epoch rises only when the membership really changes. Publishing the same set again
        // keeps it.
        if (!old.victims().equals(next)) {
            focus = new FocusState(old.epoch() + 1, next);
        }
    }
}
