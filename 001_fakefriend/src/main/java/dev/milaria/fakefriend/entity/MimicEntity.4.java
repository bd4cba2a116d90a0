package dev.milaria.fakefriend.entity;

import dev.milaria.fakefriend.ModText;
import dev.milaria.fakefriend.compat.MindCompat;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

public class MimicEntity extends Monster {

    private boolean isAggressive = false;
    private boolean contactMade = false;

    /** Подпись пути, которым выбрана реплика: известные пути — через ключ перевода,
     *  хвост « …» после названия дописывается как есть. */
    public static MutableComponent roadName(String povod) {
        if (povod == null || povod.isEmpty()) return Component.empty();
        // The separator is a space followed by «, the form sayPhrase builds. Only a match at index
        // above 0 splits the string, so a string starting with the separator is treated as all
        // name.
        int kilometr = povod.indexOf(" «");
        String nazvanie = kilometr > 0 ? povod.substring(0, kilometr) : povod;
        String kochka = kilometr > 0 ? povod.substring(kilometr) : "";
        MutableComponent imya = switch (nazvanie) {
            case "ПРИВЕТСТВИЕМ" ->
                    ModText.c("road.fakefriend.greeting", "ПРИВЕТСТВИЕМ");
            case "ОТРИЦАНИЕМ" ->
                    ModText.c("road.fakefriend.denial", "ОТРИЦАНИЕМ");
            case "БЕЗОПАСНЫМ" ->
                    ModText.c("road.fakefriend.safe", "БЕЗОПАСНЫМ");
            case "ОТКЛИКОМ" ->
                    ModText.c("road.fakefriend.filler", "ОТКЛИКОМ");
            case "ПО СМЫСЛУ" ->
                    ModText.c("road.fakefriend.meaning", "ПО СМЫСЛУ");
            case "ДЕЖУРНЫМ" ->
                    ModText.c("road.fakefriend.duty", "ДЕЖУРНЫМ");
            case "ВСКРИКОМ" ->
                    ModText.c("road.fakefriend.hurt", "ВСКРИКОМ");
            case "КРИКОМ" ->
                    ModText.c("road.fakefriend.scream", "КРИКОМ");
            case "ПРИЗНАНИЕ" ->
                    ModText.c("road.fakefriend.confession", "ПРИЗНАНИЕ");
            default -> Component.literal(nazvanie);
        };
        // The tail keeps its leading space and quotes and is appended untranslated after the
        // localized name.
        return kochka.isEmpty() ? imya : imya.append(Component.literal(kochka));
    }

    /** Признание: ищем в библиотеке копии одну из фраз PRIZNANIYA и произносим её. */
    private void priznatsya() {
        if (!FabricLoader.getInstance().isModLoaded("voicechat")) return;
        boolean skazal = sayPhrase(PRIZNANIYA, "ПРИЗНАНИЕ");
        if (!skazal) {
            log("ПРИЗНАНИЕ: фразы в библиотеке нет — обойдусь криком");
        }
    }

    /** Фразы признания, в порядке предпочтения. */
    private static final String[] PRIZNANIYA = {
            "да я мимик",
            "да, я мимик",
            "я мимик",
            "ты угадал",
            "ну да, я",
    };

    /** Ищет в библиотеке копируемого игрока сегмент, текст которого содержит одну
     *  из фраз, и произносит первый подходящий. true — если сумел. */
    private boolean sayPhrase(String[] slova, String vid) {
        Optional<UUID> copyOpt = getCopiedPlayerUUID();
        if (copyOpt.isEmpty()) return false;
        String[] segs = MindCompat.exportLibrary(copyOpt.get());
        if (segs.length == 0) return false;
        // The outer loop runs over phrases, so phrase order is the preference order. The first
        // phrase found in any segment wins, regardless of where that segment sits in the library.
        for (String to : slova) {
            for (String seg : segs) {
                // The -1 limit keeps trailing empty fields, so the count of at least 7 fields also
                // holds when the text at index 6 is empty.
                String[] f = seg.split("\t", -1);
                if (f.length < 7) continue;
                // The segment text and the phrase go through the same folding: ё becomes е and
                // anything other than Cyrillic а-я, Latin a-z and spaces becomes a space. That
                // lets "да, я мимик" match text written without the comma. The phrase is not
                // lowercased, so phrases must be stored in lowercase.
                String text = f[6].toLowerCase(Locale.ROOT).replace('ё', 'е')
                        .replaceAll("[^а-яa-z ]", " ").trim();
                String tgt = to.replace('ё', 'е').replaceAll("[^а-яa-z ]", " ").trim();
                if (!text.contains(tgt)) continue;
                long id;
                try { id = Long.parseLong(f[0].trim()); }
                catch (NumberFormatException nfe) { continue; }
                // If playback fails, the search goes on to the next matching segment instead of
                // giving up.
                if (speakChosenSegment(id, vid + " «" + f[6].trim() + "»")) return true;
            }
        }
        return false;
    }

    /** Когда игрок последний раз был рядом (для побега). */
    private long lastNearMs = 0L;

    /** Сегменты, где меня могли назвать, ждут вердикта: {segId, deadlineMs}. */
    private final ArrayDeque<long[]> unresolvedCues = new ArrayDeque<>(); // {segId, deadlineMs}
    private long accusedAtMs = 0L;

    /** Кладу сегмент в очередь и жду вердикта до 4 с; в очереди не больше 8. */
    public void noteCue(long segId) {
        if (isAggressive) return;
        long deadline = System.currentTimeMillis() + 4000L;
        unresolvedCues.addLast(new long[]{segId, deadline});
        while (unresolvedCues.size() > 8) unresolvedCues.pollFirst();
    }

    /** Отладка: вручную пометить обвинение. */
    public void testMarkAccused() {
        accusedAtMs = System.currentTimeMillis();
        log("ОБВИНЕНИЕ взведено вручную (/mimic test accuse)");
    }

    /** Обвинение было в последние 20 с. */
    public boolean wasAccusedRecently() {
        return accusedAtMs != 0L
                && System.currentTimeMillis() - accusedAtMs < 20000L;
    }

    /** Сколько обвинений уже услышано. */
    private int obvineniy = 0;
    /** Сколько раз должны обвинить, чтобы признался и бросился. */
    private static final int OBVINENIY_DO_PRIZNANIYA = 3;

    /** Разбирает очередь: просроченные выбрасывает, по вердикту считает обвинения;
     *  на последнем признаётся и переходит в агрессию. */
    private void tickAccusations() {
        if (unresolvedCues.isEmpty()) return;
        // When MindCompat is off, the queue is dropped entirely because no verdicts can arrive.
        if (!MindCompat.isOn()) {
            unresolvedCues.clear();
            return;
        }
        long now = System.currentTimeMillis();
        String name = getName().getString();
        Iterator<long[]> it = unresolvedCues.iterator();
        while (it.hasNext()) {
            long[] cue = it.next();
            // Expired cues are dropped before asking for a verdict, so a verdict arriving after
            // the 4 s deadline never counts as an accusation.
            if (now > cue[1]) {
                it.remove();
                continue;
            }
            int verdict = MindCompat.accusationOf(cue[0], name);
            // A negative verdict keeps the cue queued for a later tick. Any other value removes
            // it, but only 1 counts as an accusation.
            if (verdict < 0) continue; // вердикта ещё нет
            it.remove();
            if (verdict != 1) continue;
            accusedAtMs = now;
            obvineniy++;
            // The counter is never reset in this class. The first two accusations only refresh
            // accusedAtMs, which widens flight detection, and every accusation from the third on
            // confesses and triggers aggression again.
            if (obvineniy < OBVINENIY_DO_PRIZNANIYA) {
                log("ОБВИНЕНИЕ {} из {} (повод {}) — отпирается, в агрессию пока не иду",
                        obvineniy, OBVINENIY_DO_PRIZNANIYA, cue[0]);
                continue;
            }
            log("ОБВИНЕНИЕ {} из {} (повод {}) — ПРИЗНАЁТСЯ и бросается",
                    obvineniy, OBVINENIY_DO_PRIZNANIYA, cue[0]);
            // The confession is spoken before aggression is triggered, so the phrase goes out
            // first. Once aggression is on, triggerAggression may start its own shout, and that
            // shout can cut the confession off.
            priznatsya();
            // The aggression state is saved beforehand so the log can tell a real switch from
            // "already angry" or "aggression not allowed".
            boolean uzheZol = isAggressive;
            triggerAggression("обвинение вслух (последнее из " + OBVINENIY_DO_PRIZNANIYA + ")");
            if (isAggressive && !uzheZol) {
                log("ОБВИНЕНИЕ услышано (повод {}) — ПЕРЕШЁЛ в агрессию", cue[0]);
            } else {
                log("ОБВИНЕНИЕ услышано (повод {}), но в агрессию не перешёл ({}) — побег теперь засчитывается с {} бл в течение {} с",
                        cue[0],
                        uzheZol ? "уже был зол" : "агрессия запрещена",
                        fleeNearBlocks(true),
                        8L);
            }
        }
    }

    /** Побег: игрок был рядом и вскоре оказался дальше 10 бл — агрессия. */
    private void tickFlight(Player victim, double dist) {
        if (!MindCompat.isOn()) return;
        if (!contactMade) return;
        long now = System.currentTimeMillis();
        boolean accused = wasAccusedRecently();
        // These values match fleeNearBlocks and fleeTriggers. After an accusation the player
        // counts as near at 8 blocks instead of 5, and the flight window grows from 3 s to 8 s.
        double near = accused ? 8.0 : 5.0;
        long window = accused ? 8000L : 3000L;
        if (dist <= near) {
            lastNearMs = now;
            return;
        }
        // A zero lastNearMs means the player has not been near since the last flight, so one
        // retreat cannot fire twice.
        if (lastNearMs == 0L) return;
        if (!fleeTriggers(dist, now - lastNearMs, accused)) return;
        log("ПОБЕГ: {} была в {} бл {} мс назад, теперь {} бл{} — агрессия",
                victim.getName().getString(), String.format(Locale.ROOT, "%.0f", near),
                now - lastNearMs, String.format(Locale.ROOT, "%.1f", dist),
                accused ? " (после обвинения)" : "");
        lastNearMs = 0L;
        triggerAggression(accused ? "побег после обвинения" : "побег");
    }

    public static boolean fleeTriggers(double dist, long msSinceNear, boolean accused) {
        // Example: the player was within 5 blocks 2500 ms ago and is now 10.5 blocks away, so this
        // returns true. The same retreat after 3500 ms without an accusation returns false, but
        // with an accusation the limit is 8000 ms.
        if (dist <= 10.0) return false;
        long window = accused ? 8000L : 3000L;
        return msSinceNear <= window;
    }

    /** Насколько близко игрок должен быть, чтобы считаться «рядом». */
    public static double fleeNearBlocks(boolean accused) {
        return accused ? 8.0 : 5.0;
    }

    private boolean stareAggressionAllowed() {
        return !MindCompat.isOn();
    }

    /** Последние три сегмента вскрика — не повторять их подряд. */
    private final ArrayDeque<Long> painShelf = new ArrayDeque<>();

    private int nextHurtShoutTick = 0;
    /** Пауза между вскриками: MIN + случайно до SPAN тиков. */
    private static final int HURT_SHOUT_GAP_MIN = 30;
    private static final int HURT_SHOUT_GAP_SPAN = 30;
    /** Из скольких самых громких выбирать крик. */
    private static final int LOUD_SHOUT_CHOICES = 5;

    /** Кеш рефлексии на MimicVoicechatPlugin: метод ищется один раз, дальше только invoke. */
    private static java.lang.reflect.Method cachedCutOff;
    private static boolean cachedCutOffTried = false;
    private static java.lang.reflect.Method cachedLoudestMany;
    private static boolean cachedLoudestManyTried = false;
    private static java.lang.reflect.Method cachedAllowed;
    private static boolean cachedAllowedTried = false;
    private static java.lang.reflect.Method cachedLoudest;
    private static boolean cachedLoudestTried = false;

    private static final long IDLE_BEFORE_CHATTER_MS = 20000L;
    private static final int QUIRK_STARE_AWAY = 0;
    private static final int QUIRK_IDLE_JUMPS = 1;
    private static final int QUIRK_INSPECT_ITEM = 2;
    private static final int QUIRK_FREEZE = 3;
    private static final int QUIRK_STEP_BACK = 4;
    private static final int QUIRK_SPRINT_BURST = 5;
    private static final int QUIRK_TIDY_UP = 6;
    private static final int QUIRK_LOOK_AROUND = 7;
    private static final int QUIRK_COUNT = 8;
    private static final int TIDY_TURN = 0;
    private static final int TIDY_DROP = 1;
    private static final int TIDY_DECIDE = 2;
    private static final int TIDY_WAIT = 3;
    private static final int TIDY_GO = 4;

    private static boolean containsId(long[] ids, long id) {
        if (ids == null) return false;
        for (long x : ids) if (x == id) return true;
        return false;
    }

    /** Вскрик от удара: сначала из самых громких коротких разрешённых сегментов,
     *  иначе — звук боли из MindCompat. */
    private boolean shoutHurt() {
        if (!MindCompat.isOn()) return false;
        if (isSpeaking() || isLiveBroadcasting()) return false;
        if (tickCount < nextHurtShoutTick) return false;
        Optional<UUID> copyOpt = getCopiedPlayerUUID();
        if (copyOpt.isEmpty()) return false;
        long[] allowed = allowedForMe(copyOpt.get());
        long kandidat = -1L;
        for (long v : loudestSegments(copyOpt.get(), true, LOUD_SHOUT_CHOICES)) {
            // Candidates are taken in loudness order and must not be among the last three shouts,
            // must be allowed for this mimic, and must not be of speech kind 2.
            if (painShelf.contains(v)) continue;
            if (!containsId(allowed, v)) continue;
            if (MindCompat.speechKind(v) == 2) continue;
            kandidat = v;
            break;
        }
        if (kandidat < 0L) {
            kandidat = MindCompat.painSound(copyOpt.get(), allowed);
            // Попался недавний — ещё одна попытка.
            if (kandidat >= 0L && painShelf.contains(kandidat)) {
                long another = MindCompat.painSound(copyOpt.get(), allowed);
                kandidat = (another >= 0L && !painShelf.contains(another)) ? another : -1L;
            }
        }
        if (kandidat < 0L) return false;
        if (!speakChosenSegment(kandidat, "ВСКРИКОМ")) return false;
        // The cooldown starts only after a successful playback, at 30 to 59 ticks.
        nextHurtShoutTick = tickCount
                + HURT_SHOUT_GAP_MIN + random.nextInt(HURT_SHOUT_GAP_SPAN);
        painShelf.addLast(kandidat);
        while (painShelf.size() > 3) painShelf.pollFirst();
        log("ВСКРИК от удара (сегмент {})", kandidat);
        return true;
    }

    /** Крик при переходе в агрессию: обрывает текущую речь и говорит самый громкий сегмент. */
    private boolean shoutLoudest() {
        if (!MindCompat.isOn()) return false;
        if (isLiveBroadcasting()) return false;
        Optional<UUID> copyOpt = getCopiedPlayerUUID();
        if (copyOpt.isEmpty()) return false;

        // The current speech is cut off so the aggression shout plays right away, as isSpeaking
        // would otherwise block new speech.
        if (isSpeaking()) {
            cutOffSpeech();
            setSpeaking(false);
        }
        long id = loudestSegment(copyOpt.get(), false);
        if (id < 0L || !speakChosenSegment(id, "КРИКОМ")) return false;
        log("КРИК при переходе в агрессию: самый громкий клип {}", id);
        return true;
    }

    /** Отсечка речи. */
    private void cutOffSpeech() {
        // The reflected method is looked up once per class, not per entity. If the lookup or any
        // invoke throws, the cached method is nulled and the tried flag stays set, so speech is
        // never cut off again for the rest of the run.
        try {
            if (!cachedCutOffTried) {
                cachedCutOffTried = true;
                Class<?> pl = Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
                cachedCutOff = pl.getMethod("cutOff", UUID.class);
            }
            if (cachedCutOff != null) cachedCutOff.invoke(null, getUUID());
        } catch (Exception ignored) {
            cachedCutOff = null; // не нашли — больше не пытаемся на каждый вызов
        }
    }

    private long[] allowedForMe(UUID copyUuid) {
        try {
            // This uses the same one-shot lookup as the cut-off. After any failure every later
            // call returns an empty array, and an empty array means no segment counts as allowed.
            if (!cachedAllowedTried) {
                cachedAllowedTried = true;
                Class<?> pl = Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
                cachedAllowed = pl.getMethod("allowedSegments", UUID.class, UUID.class);
            }
            if (cachedAllowed == null) return new long[0];
            return (long[]) cachedAllowed.invoke(null, copyUuid, getUUID());
        } catch (Exception e) {
            cachedAllowed = null;
            return new long[0];
        }
    }

    private long loudestSegment(UUID copyUuid, boolean shortOnly) {
        try {
            if (!cachedLoudestTried) {
                cachedLoudestTried = true;
                Class<?> pl = Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
                cachedLoudest = pl.getMethod("loudestSegment", UUID.class, boolean.class);
            }
            if (cachedLoudest == null) return -1L;
            return (Long) cachedLoudest.invoke(null, copyUuid, shortOnly);
        } catch (Exception e) {
            cachedLoudest = null;
            return -1L;
        }
    }

    private long[] loudestSegments(UUID copyUuid, boolean shortOnly, int count) {
        try {
            if (!cachedLoudestManyTried) {
                cachedLoudestManyTried = true;
                Class<?> pl = Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
                cachedLoudestMany = pl.getMethod("loudestSegments", UUID.class, boolean.class, int.class);
            }
            if (cachedLoudestMany == null) return new long[0];
            return (long[]) cachedLoudestMany.invoke(null, copyUuid, shortOnly, count);
        } catch (Exception e) {
            cachedLoudestMany = null;
            return new long[0];
        }
    }
}
