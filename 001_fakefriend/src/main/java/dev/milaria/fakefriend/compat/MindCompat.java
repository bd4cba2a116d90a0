package dev.milaria.fakefriend.compat;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.ModText;
import dev.milaria.fakefriend.event.BloodMoonManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Bridge to the optional mind ({@code fakefriend_ai}). Reflective so FakeFriend has no
 * compile-time dependency: with the utility jar absent every call does nothing and returns its
 * fallback.
 */
public final class MindCompat {
    /** Must equal {@code MindApi.apiVersion()}; a mismatch leaves the bridge absent. */
    private static final int EXPECTED_API = 19;

    // Loaded by name, so there is no compile-time dependency on the utility.
    private static final String API_CLASS = "dev.milaria.fakefriend_ai.MindApi";

    /** The utility's mod id. */
    public static final String MIND_MOD_ID = "fakefriend_ai";

    private MindCompat() {}

    /** The pre-rename ids, checked only to explain a missing mind that is actually a rename. */
    private static final String[] LEGACY_MIND_MOD_IDS = {"fakefriend_mind", "mimicmind"};

    /** Verdict sentinels returned by the mind. */
    public static final long THINKING = -1L;
    public static final long SILENCE = -2L;
    public static final long DECLINED = -3L;

    /**
     * Both fields are read and written only inside synchronized isPresent.
     */
    private static boolean resolved;
    private static boolean available;
    /** The server-settings master switch, on by default. */
    private static volatile boolean switchedOn = true;

    public static boolean isSwitchedOn() {
        return switchedOn;
    }

    /** Flip the switch; a real change logs once, loudly, in either direction. */
    public static boolean setSwitchedOn(boolean on) {
        // The by-hand wake follows the switch.
        handAwake = on;
        applyAwake();
        // An unchanged switch logs nothing.
        if (switchedOn == on) return false;
        switchedOn = on;
        if (on) {
            FakeFriendMod.LOGGER.warn(
                    "[Mimic] рассудок ВКЛЮЧЁН руками. Всё, что говорили, пока он был выключен,"
                            + " в его библиотеку не попало — первые ответы будут беднее.");
        } else {
            FakeFriendMod.LOGGER.warn(
                    "[Mimic] рассудок ВЫКЛЮЧЕН руками — мимик отвечает жребием, ровно как до FakeFriend AI");
        }
        return true;
    }

    // The mind sleeps by default; it is awake while either the automatic or the by-hand flag is set.
    private static volatile boolean autoAwake = false;
    private static volatile boolean handAwake = false;
    /** Last awake flag confirmed to the mind; null forces a send. */
    private static Boolean sentAwake;
    /** The last refusal logged, so the same one is not repeated. */
    private static String lastRefusal;

    /** System.currentTimeMillis() of the last asleep→awake edge; 0 = never woke this process. */
    private static volatile long awakeSinceMs;

    /** How long after a wake {@link #wakingUp()} stays true. */
    public static final long WAKE_GRACE_MS = 60_000L;

    private static Method mIsReady;
    private static Method mLibraryReady;
    private static Method mOnUtterance;
    private static Method mForgetSegment;
    private static Method mForgetSpeaker;
    private static Method mRequestReply;
    private static Method mPollDecision;
    private static Method mLastAnswer;
    private static Method mTextOf;
    private static Method mPickOpening;
    private static Method mStatusLines;
    private static Method mAccusationOf;
    private static Method mJudgeAlive;
    private static Method mPainSound;
    private static Method mProposeCuts;
    private static Method mStartServices;
    private static Method mSetVoiceFocus;
    private static Method mExportLibrary;
    private static Method mImportLibrary;
    private static Method mSpeechKind;
    private static Method mModelStatus;
    private static Method mModelDownload;
    private static Method mSttDownload;
    private static Method mModelCancel;
    private static Method mQuality;
    private static Method mSetQuality;
    private static Method mSetJournalArmed;
    private static Method mDrainJournal;
    private static Method mSetVoicePacks;
    private static Method mSetVoiceAdmins;
    private static Method mDrainVoiceCommands;
    private static Method mSetActive;

    public static boolean isAwake() {
        return autoAwake || handAwake;
    }

    /** True while the mind holds a grace window since its last wake edge. */
    public static boolean wakingUp() {
        // A zero timestamp means no wake was confirmed in this process. For example, a wake at
        // 1_000_000 ms counts as waking until just before 1_060_000 ms.
        if (!isAwake() || awakeSinceMs <= 0L) return false;
        return System.currentTimeMillis() - awakeSinceMs < WAKE_GRACE_MS;
    }

    /** Sets the automatic wake; the mind hears only an actual change. */
    public static void setAutoAwake(boolean wanted) {
        autoAwake = wanted;
        applyAwake();
    }

    /** Tells the mind whether to be awake; a refusal is logged once per distinct reason. */
    private static synchronized void applyAwake() {
        final boolean want = isAwake();
        // Confirmed state is checked before presence, so a repeated request costs nothing. A null
        // sentAwake, after shutdown or before the first success, always goes through.
        if (sentAwake != null && sentAwake == want) return; // nothing new to say
        if (!isPresent()) return;
        final String otkaz;
        if (mSetActive == null) {
            otkaz = "утилита старее контракта v15 — обновите fakefriend-ai.jar";
        } else {
            final Object got = call(mSetActive, null, want);
            otkaz = got == null ? null : got.toString(); // null = accepted
        }
        if (otkaz != null && !otkaz.isBlank()) {
            if (!otkaz.equals(lastRefusal)) {
                FakeFriendMod.LOGGER.warn(
                        "[Mimic] рассудок не {}: {}", want ? "проснулся" : "уснул", otkaz);
                lastRefusal = otkaz;
            }
            return; // sentAwake is unchanged, so the next call tries again
        }
        lastRefusal = null;
        sentAwake = want;
        // Reached only when the confirmed state changes, so this marks a genuine sleep-to-awake
        // edge and restarts the grace window.
        if (want) awakeSinceMs = System.currentTimeMillis();
        FakeFriendMod.LOGGER.info(
                "[Mimic] рассудок {}",
                want
                        ? "разбужен: судья и слух готовы подниматься"
                        : "усыплён: судья и слух гаснут, клипы целы");
    }

    /** Puts the mind to sleep and forgets the confirmed state. */
    public static synchronized void shutdown() {
        autoAwake = false;
        handAwake = false;
        applyAwake();
        // The sleep is sent first. Clearing the confirmed state afterwards makes the next wake
        // reach the mind even if this sleep was refused.
        sentAwake = null;
        lastRefusal = null;
    }

    /** @param eventRunning true = a running event withholds the mind. */
    public static boolean runtimeAllowsMind(boolean manuallyOn, boolean eventRunning) {
        // The switch must be on and no event may be running; either one alone withholds the mind.
        return manuallyOn && !eventRunning;
    }

    /** A running blood moon withholds the mind. */
    public static boolean isEventSuppressed() {
        return BloodMoonManager.isRunning();
    }

    private static boolean runtimeAllowsMind() {
        return runtimeAllowsMind(switchedOn, isEventSuppressed());
    }

    /** The mind is used only when allowed at runtime, awake and present. */
    public static boolean isOn() {
        // All three must hold. Presence is checked last, so the one-time resolution and its log
        // wait until the mind is allowed and awake.
        return runtimeAllowsMind() && isAwake() && isPresent();
    }

    /** The last focus epoch sent to the mind, so a repeated push is one call. */
    private static volatile long sentFocusEpoch = Long.MIN_VALUE;

    public static final int ROAD_JUDGE = 0;
    public static final int ROAD_FILLER = 1;
    public static final int ROAD_DENIAL = 2;
    public static final int ROAD_GREETING = 3;
    public static final int ROAD_SAFE = 4;
    public static final int KIND_WORDLESS = 0;
    public static final int KIND_PAIN = 1;
    public static final int KIND_SPEECH = 2;

    /** Resolves the mind once: mod loaded, contract version matching, every method found. */
    public static synchronized boolean isPresent() {
        // Resolution happens at most once per process. Every early return below leaves available
        // false for good, and a later load of the utility is not retried.
        if (resolved) return available;
        resolved = true;
        available = false;

        if (!FabricLoader.getInstance().isModLoaded(MIND_MOD_ID)) {
            // A legacy id explains why the mind is missing.
            for (String old : LEGACY_MIND_MOD_IDS) {
                if (!FabricLoader.getInstance().isModLoaded(old)) continue;
                FakeFriendMod.LOGGER.error(
                        "[Mimic] ═══════════════════════════════════════════");
                FakeFriendMod.LOGGER.error(
                        "[Mimic] РАССУДОК НЕ ПОДКЛЮЧЁН: в папке модов ПРЕЖНЯЯ утилита");
                FakeFriendMod.LOGGER.error(
                        "[Mimic] «{}». Она переименована в FakeFriend AI ({}).",
                        old,
                        MIND_MOD_ID);
                FakeFriendMod.LOGGER.error(
                        "[Mimic] Замените jar на fakefriend-ai-*.jar — настройки и");
                FakeFriendMod.LOGGER.error(
                        "[Mimic] скачанная модель переедут сами. Голос — по-старому.");
                FakeFriendMod.LOGGER.error(
                        "[Mimic] ═══════════════════════════════════════════");
                // The first legacy id found is reported and resolution ends without checking the
                // rest.
                return false;
            }
            FakeFriendMod.LOGGER.info(
                    "[Mimic] рассудка (FakeFriend AI) нет — голос выбирается по-старому");
            return false;
        }

        try {
            Class<?> api = Class.forName(API_CLASS);
            // The result is unboxed as an int. A missing method or a non-int result throws into
            // the catch below.
            int got = (int) api.getMethod("apiVersion").invoke(null);
            if (got != EXPECTED_API) {
                FakeFriendMod.LOGGER.error(
                        "[Mimic] ═══════════════════════════════════════════");
                FakeFriendMod.LOGGER.error(
                        "[Mimic] РАССУДОК НЕ ПОДКЛЮЧЁН: контракт разъехался.");
                FakeFriendMod.LOGGER.error(
                        "[Mimic] FakeFriend AI отдаёт v{}, FakeFriend ждёт v{}.",
                        got,
                        EXPECTED_API);
                FakeFriendMod.LOGGER.error(
                        "[Mimic] Обновите оба мода вместе. Голос — по-старому.");
                FakeFriendMod.LOGGER.error(
                        "[Mimic] ═══════════════════════════════════════════");
                return false;
            }
            mIsReady = api.getMethod("isReady");
            mLibraryReady = api.getMethod("libraryReady", UUID.class);
            mOnUtterance =
                    api.getMethod(
                            "onUtterance",
                            UUID.class,
                            long.class,
                            short[].class,
                            long.class,
                            long.class);
            mForgetSegment = api.getMethod("forgetSegment", long.class);
            mForgetSpeaker = api.getMethod("forgetSpeaker", UUID.class);
            mRequestReply =
                    api.getMethod(
                            "requestReply",
                            UUID.class,
                            UUID.class,
                            long.class,
                            long[].class,
                            long.class);
            mPollDecision = api.getMethod("pollDecision", UUID.class);
            mLastAnswer = api.getMethod("lastAnswer", UUID.class);
            mTextOf = api.getMethod("textOf", long.class);
            mPickOpening = api.getMethod("pickOpening", UUID.class, UUID.class, long[].class, boolean.class);
            mStatusLines = api.getMethod("statusLines");

            mAccusationOf = api.getMethod("accusationOf", long.class, String.class);
            mJudgeAlive = api.getMethod("judgeAlive");
            mPainSound = api.getMethod("painSound", UUID.class, long[].class);
            mProposeCuts = api.getMethod("proposeCuts", short[].class);

            mStartServices = api.getMethod("startServices");
            mSetVoiceFocus = api.getMethod("setVoiceFocus", long.class, UUID[].class);

            mExportLibrary = api.getMethod("exportLibrary", UUID.class);
            mImportLibrary = api.getMethod("importLibrary", UUID.class, String[].class);
            mSpeechKind = api.getMethod("speechKind", long.class);

            mModelStatus = api.getMethod("modelStatus");
            mModelDownload = api.getMethod("modelDownload");
            mSttDownload = api.getMethod("sttDownload");
            mModelCancel = api.getMethod("modelCancel");
            mQuality = api.getMethod("quality");
            mSetQuality = api.getMethod("setQuality", String.class);

            mSetJournalArmed = api.getMethod("setJournalArmed", boolean.class);
            mDrainJournal = api.getMethod("drainJournal");
            mSetVoicePacks = api.getMethod("setVoicePacks", String.class);
            mSetVoiceAdmins = api.getMethod("setVoiceAdmins", UUID[].class);
            mDrainVoiceCommands = api.getMethod("drainVoiceCommands");

            mSetActive = api.getMethod("setActive", boolean.class);
            available = true;
            FakeFriendMod.LOGGER.info(
                    "[Mimic] рассудок (FakeFriend AI) подключён, контракт v{}", got);
        } catch (Throwable t) {
            FakeFriendMod.LOGGER.error(
                    "[Mimic] рассудок стоит, но подписи не сошлись: {}. Голос выбирается по-старому.",
                    t.toString());
        }
        return available;
    }

    public static boolean isReady() {
        // Readiness needs the mind allowed and present, but not awake.
        if (!runtimeAllowsMind()) return false;
        if (!isPresent()) return false;
        return (boolean) call(mIsReady, false);
    }

    /** Whether the mind's judge is alive. */
    public static boolean judgeAlive() {
        // Checks presence only; the switch and events are ignored.
        if (!isPresent()) return false;
        return (boolean) call(mJudgeAlive, false);
    }

    /** Absent or disallowed mind ⇒ true. */
    public static boolean libraryReady(UUID player) {
        // Returning true keeps callers from waiting on a library when there is no mind to fill it.
        if (!runtimeAllowsMind()) return true; // no mind, nothing to gate
        if (!isPresent()) return true;
        return (boolean) call(mLibraryReady, true, player);
    }

    /** One utterance heard; false when the mind is off. */
    public static boolean onUtterance(
            UUID speaker, long segmentId, short[] pcm, long msSinceOtherSpoke, long focusEpoch) {
        if (!isOn()) return false;
        return (boolean)
                call(mOnUtterance, false, speaker, segmentId, pcm, msSinceOtherSpoke, focusEpoch);
    }

    /** Publishes the voice focus; a repeated epoch is skipped. */
    public static void setVoiceFocus(long epoch, UUID[] victims) {
        // The epoch is recorded after the call even if the call failed inside call(), so that
        // epoch is not sent again. The initial Long.MIN_VALUE lets the first real epoch through.
        if (sentFocusEpoch == epoch) return;
        if (!isPresent()) return;
        call(mSetVoiceFocus, null, epoch, victims);
        sentFocusEpoch = epoch;
    }

    public static void forgetSegment(long segmentId) {
        if (!isPresent()) return;
        call(mForgetSegment, null, segmentId);
    }

    public static void forgetSpeaker(UUID speaker) {
        if (!isPresent()) return;
        call(mForgetSpeaker, null, speaker);
    }

    /** Asks the mind for a reply; the answer is read with {@link #pollDecision}. */
    public static void requestReply(
            UUID mimic, UUID copied, long cueSegment, long[] allowed, long deadlineMs) {
        if (!isOn()) return;
        call(mRequestReply, null, mimic, copied, cueSegment, allowed, deadlineMs);
    }

    /** {@link MindCompat#THINKING}/{@link MindCompat#SILENCE}/{@link MindCompat#DECLINED}, or the mind's pick. */
    public static long pollDecision(UUID mimic) {
        // An off mind answers SILENCE, the same as the fallback for a failed poll.
        if (!isOn()) return SILENCE;
        return (long) call(mPollDecision, SILENCE, mimic);
    }

    public static void setVoicePacks(String packed) {
        if (!isPresent() || mSetVoicePacks == null) return;
        call(mSetVoicePacks, null, packed);
    }

    public static void setVoiceAdmins(UUID[] admins) {
        if (!isPresent() || mSetVoiceAdmins == null) return;
        // The cast passes the array as a single argument instead of spreading it into varargs.
        call(mSetVoiceAdmins, null, (Object) admins);
    }

    // Drains the mind's pending voice commands.
    public static String[] drainVoiceCommands() {
        // Needs only presence. A failed call or an answer that is not a String array gives an
        // empty array.
        if (!isPresent() || mDrainVoiceCommands == null) return new String[0];
        Object r = call(mDrainVoiceCommands, null);
        return r instanceof String[] a ? a : new String[0];
    }

    /** At least three values of the mimic's last answer, or null if none is ready. */
    public static long[] lastAnswer(UUID mimic) {
        if (!isOn() || mLastAnswer == null) return null;
        Object r = call(mLastAnswer, null, mimic);
        // Any answer shorter than three values is treated as no answer.
        return r instanceof long[] a && a.length >= 3 ? a : null;
    }

    /** The text of a segment, or empty. */
    public static String textOf(long segmentId) {
        if (!isOn() || mTextOf == null) return "";
        Object r = call(mTextOf, "", segmentId);
        return r instanceof String s ? s : "";
    }

    /** The mind's choice of an opening line, or {@link #SILENCE}. */
    public static long pickOpening(UUID mimic, UUID copied, long[] allowed, boolean allowQuestion) {
        if (!isOn()) return SILENCE;
        return (long) call(mPickOpening, SILENCE, mimic, copied, allowed, allowQuestion);
    }

    /** The accusation the mind reads in a segment; 0 when the mind is off. */
    public static int accusationOf(long segmentId, String impersonatedName) {
        if (!isOn()) return 0;
        return (int) call(mAccusationOf, 0, segmentId, impersonatedName);
    }

    /** The mind's choice of a pain sound, or {@link #SILENCE}. */
    public static long painSound(UUID copied, long[] allowed) {
        if (!isOn()) return SILENCE;
        return (long) call(mPainSound, SILENCE, copied, allowed);
    }

    /** The mind's cut-hints over a captured clip. */
    public static long[] proposeCuts(short[] pcm) {
        if (!isOn()) return new long[0];
        // The cast passes the clip as one argument, not as varargs elements.
        return (long[]) call(mProposeCuts, new long[0], (Object) pcm);
    }

    /** The kind of a segment ({@code KIND_*}); {@link #KIND_WORDLESS} when unknown. */
    public static int speechKind(long segmentId) {
        if (!isOn()) return KIND_WORDLESS;
        Object got = call(mSpeechKind, KIND_WORDLESS, segmentId);
        // A non-Integer answer is read as KIND_WORDLESS.
        return got instanceof Integer i ? i.intValue() : KIND_WORDLESS;
    }

    /**
     * Library export and import need the mind allowed and present, but not awake.
     */
    private static boolean vaultPathAllowed() {
        return runtimeAllowsMind() && isPresent();
    }

    public static String[] exportLibrary(UUID player) {
        if (!vaultPathAllowed()) return new String[0];
        // A failed call returns null, which becomes an empty array.
        String[] got = (String[]) call(mExportLibrary, null, player);
        return got == null ? new String[0] : got;
    }

    public static int importLibrary(UUID player, String[] lines) {
        if (!vaultPathAllowed()) return 0;
        Object got = call(mImportLibrary, 0, player, lines);
        // A non-Integer answer counts as zero lines imported.
        return got instanceof Integer i ? i.intValue() : 0;
    }

    /** Starts the mind's services. */
    public static boolean startServices() {
        if (!isPresent()) return false;
        return (boolean) call(mStartServices, false);
    }

    private static final Object[] NO_ARGS = new Object[0];

    /** Translation keys of the bridge's own messages. */
    public static final String KEY_ABSENT = "bridge.fakefriend.absent";
    public static final String KEY_STALE = "bridge.fakefriend.stale";
    public static final String KEY_SILENT = "bridge.fakefriend.silent";

    /** One piece of a mind answer: a key, its Russian text and arguments. */
    private record Part(String key, String ru, Object[] args) {}

    private static Part absent() {
        return new Part(KEY_ABSENT, "утилиты FakeFriend AI нет", NO_ARGS);
    }

    private static Part stale(int contract) {
        return new Part(
                KEY_STALE,
                "утилита старее контракта v%s — обновите fakefriend-ai.jar",
                new Object[] {contract});
    }

    private static Part silent() {
        return new Part(KEY_SILENT, "утилита не ответила", NO_ARGS);
    }

    /** A decoded answer: the line, and whether it should be shown as an error. */
    public record Said(Component text, boolean loud) {}

    // Keys that mark an answer as loud.
    private static final Set<String> LOUD_KEYS =
            Set.of(
                    "fakefriend_ai.said.no_build",
                    "fakefriend_ai.said.stt_no_build",
                    MindCompat.KEY_ABSENT,
                    MindCompat.KEY_STALE,
                    MindCompat.KEY_SILENT);

    // Structured text: MARK, then fields separated by SEP.
    private static final String MARK = "L\u001F";
    private static final char SEP = '\u001F';

    /** Decoded parts, or {@code null} if the text is not a structured entry. */
    private static List<Part> parse(String s) {
        if (s == null || !s.startsWith(MARK)) return null;
        // The -1 limit keeps trailing empty fields, so an entry ending in an empty text or
        // argument still has that field. For example, "L␟1␟M␟k␟␟0" splits into L, 1, M, k, an
        // empty text and 0.
        String[] t = s.split(String.valueOf(SEP), -1);
        // A one-element array serves as a cursor that readPart and num advance in place, so nested
        // parts and the caller share one read position. Parsing starts at index 1 because index 0
        // is the "L" before the first SEP.
        int[] i = {1};
        int n = num(t, i);
        // A count of zero or less means the text is not treated as structured, so callers show it
        // literally.
        if (n <= 0) return null;
        List<Part> out = new ArrayList<>(n);
        for (int k = 0; k < n; k++) out.add(readPart(t, i));
        return out;
    }

    private static Part readPart(String[] t, int[] i) {
        // A part whose tag is not "M" consumes only its tag field and decodes as an empty part.
        if (!"M".equals(at(t, i[0]))) {
            i[0]++;
            return new Part("", "", NO_ARGS); // unknown stays unknown — never a guess
        }
        i[0]++;
        final String key = at(t, i[0]++);
        final String ru = at(t, i[0]++);
        // A missing or non-numeric count reads as 0, and a negative one is clamped to 0, so the
        // argument loop never runs a negative number of times.
        final int argc = Math.max(0, num(t, i));
        final Object[] args = argc == 0 ? NO_ARGS : new Object[argc];
        for (int k = 0; k < argc; k++) {
            // An argument is either a nested part tagged "M", or a literal that takes two fields:
            // a tag, which is skipped, and then the value.
            if ("M".equals(at(t, i[0]))) {
                args[k] = readPart(t, i);
            } else {
                i[0]++; // a literal argument
                args[k] = at(t, i[0]++);
            }
        }
        return new Part(key, ru, args);
    }

    private static int num(String[] t, int[] i) {
        try {
            // The field is consumed before parsing, so a bad number still moves the cursor past
            // it.
            return Integer.parseInt(at(t, i[0]++));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Reads past the end give an empty string instead of throwing, so a truncated entry decodes
     * with empty fields.
     */
    private static String at(String[] t, int i) {
        return (i >= 0 && i < t.length) ? t[i] : "";
    }

    /** A mind answer as a Component; text that is not a structured entry stays literal. */
    public static Component decode(String s) {
        if (s == null || s.isEmpty()) return Component.empty();
        final List<Part> parts = parse(s);
        return parts == null
                ? Component.literal(s)
                : toComponent(parts);
    }

    private static Component toComponent(List<Part> parts) {
        if (parts.isEmpty()) return Component.empty();
        MutableComponent out = null;
        for (Part p : parts) {
            final var one = toComponent(p);
            // Later parts are appended onto the first part's component, which becomes the whole
            // line.
            out = out == null ? one : out.append(one);
        }
        return out == null ? Component.empty() : out;
    }

    private static MutableComponent toComponent(Part p) {
        final Object[] args = new Object[p.args().length];
        for (int i = 0; i < args.length; i++) {
            final Object a = p.args()[i];
            args[i] = a instanceof Part nested ? toComponent(nested) : a;
        }
        // A part with no key and no arguments is shown as its raw text, so an unknown part becomes
        // an empty literal.
        if (p.key().isEmpty() && args.length == 0) {
            return Component.literal(p.ru());
        }
        return ModText.c(p.key(), p.ru(), args);
    }

    /** The same entry flattened to plain text; text that is not structured is returned as is. */
    public static String plain(String s) {
        if (s == null) return null;
        final List<Part> parts = parse(s);
        if (parts == null) return s;
        StringBuilder sb = new StringBuilder();
        for (Part p : parts) sb.append(toPlain(p));
        return sb.toString();
    }

    private static String toPlain(Part p) {
        // Without arguments the text is returned unformatted, so a literal % in it is never
        // interpreted.
        if (p.args().length == 0) return p.ru();
        final Object[] flat = new Object[p.args().length];
        for (int i = 0; i < flat.length; i++) {
            final Object a = p.args()[i];
            flat[i] = a instanceof Part nested ? toPlain(nested) : a;
        }
        try {
            // Templates use %s placeholders, formatted with Locale.ROOT so output does not depend
            // on the host locale. For example, stale(14) puts 14 in place of its %s. A template
            // that does not match its arguments falls back to the raw text.
            return String.format(Locale.ROOT, p.ru(), flat);
        } catch (RuntimeException e) {
            return p.ru();
        }
    }

    /**
     * An answer as {@link Said}: a structured one is loud if any part has a loud key, plain text
     * is loud if {@code ifPlain} accepts it.
     */
    private static Said said(String raw, Predicate<String> ifPlain) {
        // A null answer becomes the silent part, whose key is loud.
        if (raw == null) return say(silent());
        final List<Part> parts = parse(raw);
        // Unstructured text gets its loudness only from the caller's predicate.
        if (parts == null) return new Said(Component.literal(raw), ifPlain.test(raw));
        boolean loud = false;
        // Only top-level part keys are checked; keys of nested argument parts do not make the line
        // loud.
        for (Part p : parts) if (LOUD_KEYS.contains(p.key())) loud = true;
        return new Said(toComponent(parts), loud);
    }

    private static Said say(Part p) {
        return new Said(toComponent(p), LOUD_KEYS.contains(p.key()));
    }

    /**
     * A prefix check on plain, unstructured text only.
     */
    private static boolean refusedDownload(String raw) {
        return raw.startsWith("НЕ КАЧАЮ");
    }

    /**
     * A substring check on plain, unstructured status lines only.
     */
    private static boolean alarmingStatus(String raw) {
        return raw.contains("НЕТ") || raw.contains("НЕ ") || raw.contains("почему не работает");
    }

    /** The mind's status lines as plain text. */
    public static String[] statusLines() {
        if (!isPresent()) return new String[0];
        String[] lines = (String[]) call(mStatusLines, new String[0]);
        return plainLines(lines);
    }

    /** The mind's status lines as Components — what the chat shows. */
    public static Component[] statusLinesText() {
        String[] lines = isPresent() ? (String[]) call(mStatusLines, new String[0]) : new String[0];
        var out = new Component[lines.length];
        for (int i = 0; i < lines.length; i++) out[i] = decode(lines[i]);
        return out;
    }

    private static String[] plainLines(String[] lines) {
        if (lines == null) return new String[0];
        String[] out = new String[lines.length];
        for (int i = 0; i < lines.length; i++) out[i] = plain(lines[i]);
        return out;
    }

    /** The mind's model status lines as plain text. */
    public static String[] modelStatus() {
        if (!isPresent()) return new String[0];
        return plainLines((String[]) call(mModelStatus, new String[0]));
    }

    /** The mind's model status lines for the chat, alarming ones marked loud. */
    public static Said[] modelStatusText() {
        String[] lines = isPresent() ? (String[]) call(mModelStatus, new String[0]) : new String[0];
        Said[] out = new Said[lines.length];
        for (int i = 0; i < lines.length; i++) out[i] = said(lines[i], MindCompat::alarmingStatus);
        return out;
    }

    /** Starts the mind's speech-recognition download. */
    public static String sttDownload() {
        // The stale message reports contract 14.
        if (!isPresent()) return toPlain(absent());
        // A missing method means an outdated utility.
        if (mSttDownload == null) return toPlain(stale(14));
        Object got = call(mSttDownload, null);
        // A null answer becomes the silent message; any other answer is flattened with plain().
        return got == null ? toPlain(silent()) : plain(got.toString());
    }

    public static Said sttDownloadText() {
        if (!isPresent()) return say(absent());
        if (mSttDownload == null) return say(stale(14));
        Object got = call(mSttDownload, null);
        return got == null ? say(silent()) : said(got.toString(), MindCompat::refusedDownload);
    }

    /** Starts the mind's model download; null when the mind is absent or gives no answer. */
    public static String modelDownload() {
        if (!isPresent()) return null;
        Object got = call(mModelDownload, null);
        // An answer that is not a String, including a failed call, gives null.
        return got instanceof String s ? plain(s) : null;
    }

    public static Said modelDownloadText() {
        if (!isPresent()) return say(absent());
        Object got = call(mModelDownload, null);
        return got instanceof String s ? said(s, MindCompat::refusedDownload) : say(silent());
    }

    /** Cancels the mind's download; null when the mind is absent or gives no answer. */
    public static String modelCancel() {
        if (!isPresent()) return null;
        Object got = call(mModelCancel, null);
        return got instanceof String s ? s : null;
    }

    /** The mind's quality name, or null when the mind is absent or gives no answer. */
    public static String quality() {
        if (!isPresent()) return null;
        Object got = call(mQuality, null);
        return got instanceof String s ? s : null;
    }

    /** Sets the mind's quality; the answer, or null when the mind is absent or gives no answer. */
    public static String setQuality(String quality) {
        if (!isPresent()) return null;
        Object got = call(mSetQuality, null, quality);
        return got instanceof String s ? s : null;
    }

    /** Arms or disarms the mind's journal. A no-op when the utility is absent. */
    public static void setJournalArmed(boolean on) {
        if (!isPresent()) return;
        call(mSetJournalArmed, null, on);
    }

    /** Drains the lines the mind journalled since the last call. */
    public static String[] drainJournal() {
        if (!isPresent()) return new String[0];
        Object got = call(mDrainJournal, null);
        return got instanceof String[] lines ? lines : new String[0];
    }

    /**
     * Static methods are invoked with a null receiver. A null result or any thrown error,
     * including one raised inside the mind, yields the fallback. Errors are logged on every call,
     * and callers' casts rely on the fallback having the right type.
     */
    private static Object call(Method m, Object fallback, Object... args) {
        try {
            Object r = m.invoke(null, args);
            return r == null ? fallback : r;
        } catch (Throwable t) {
            FakeFriendMod.LOGGER.warn(
                    "[Mimic] рассудок споткнулся на {}: {}", m.getName(), t.toString());
            return fallback;
        }
    }
}
