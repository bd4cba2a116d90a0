/*
 * Static facade that forwards nearly every call to the Mind singleton, adding light conversion on
 * the way out. Most methods pass arguments and results through unchanged. A few replace null with
 * an empty string or array, strip the field separator from status text, or encode message lists
 * into one delimited string. That string starts with the L marker and a part count, then lists
 * each message's key, Russian text and arguments, with nested messages written recursively.
 */
package dev.milaria.fakefriend_ai;

import dev.milaria.fakefriend_ai.judge.ModelDownload;
import dev.milaria.fakefriend_ai.mind.Mind;
import dev.milaria.fakefriend_ai.ui.Msg;

import java.util.List;
import java.util.UUID;

/**
 * Контракт MimicMind для FakeFriend: тонкая статическая обёртка над {@link Mind}.
 * Сообщения уезжают сборной строкой: метка {@link #MARK}, число частей и поля через {@link #SEP}.
 */
public final class MindApi {
    /**
     * This is the same value returned by apiVersion and printed in the startup log.
     */
    public static final int API_VERSION = 19;

    /** Разделитель полей в сборной строке. */
    private static final char SEP = '\u001F';

    /** Метка в начале сборной строки. */
    private static final String MARK = "L" + SEP;

    public static final long THINKING = -1L;
    public static final long SILENCE = -2L;
    public static final long DECLINED = -3L;

    public static final int ROAD_JUDGE = 0;
    public static final int ROAD_FILLER = 1;
    public static final int ROAD_DENIAL = 2;
    public static final int ROAD_GREETING = 3;
    public static final int ROAD_SAFE = 4;

    public static final int KIND_WORDLESS = 0;
    public static final int KIND_PAIN = 1;
    public static final int KIND_SPEECH = 2;

    private MindApi() {}

    /** Список сообщений → сборная строка; пустой или null — пустая строка. */
    private static String encode(List<Msg> parts) {
        // Null and empty lists both yield an empty string, so callers never see a marker with a
        // zero count.
        if (parts != null && !parts.isEmpty()) {
            // The count covers only top-level parts; nested messages are counted through their
            // parent's argument count. One message with key k, text r and one plain argument x
            // becomes L, 1, M, k, r, 1, T, x joined by SEP.
            StringBuilder sb = new StringBuilder(MARK).append(parts.size());
            for (Msg m : parts) writePart(sb, m);
            return sb.toString();
        }
        return "";
    }

    /** Одна часть: M, ключ, русский текст, число аргументов; вложенные Msg — рекурсивно, прочее — как T. */
    private static void writePart(StringBuilder sb, Msg m) {
        // Key and text are cleaned so a stray SEP inside them cannot shift field boundaries. The
        // argument count is written before the arguments so a nested structure can be read back in
        // order.
        sb.append(SEP).append('M').append(SEP).append(clean(m.key())).append(SEP).append(clean(m.ru()))
                .append(SEP).append(m.args().length);
        for (Object a : m.args()) {
            // A nested message is written inline in its parent's argument slot. Any other argument
            // goes through String.valueOf, so a null argument becomes the text null.
            if (a instanceof Msg nested) writePart(sb, nested);
            else sb.append(SEP).append('T').append(SEP).append(clean(String.valueOf(a)));
        }
    }

    /** Убрать разделитель из текста, заменив его пробелом. */
    private static String clean(String raw) {
        // Null becomes an empty string instead of failing.
        return raw == null ? "" : raw.replace(SEP, ' ');
    }

    private static String[] asPlainLines(String[] lines) {
        // Null input gives an empty array. Each line goes through clean, so null lines come out
        // empty.
        if (lines == null) return new String[0];
        String[] out = new String[lines.length];
        for (int i = 0; i < lines.length; i++) out[i] = clean(lines[i]);
        return out;
    }

    // ---- речь -------------------------------------------------------------------

    public static boolean judgeAlive() { return Mind.get().judgeAlive(); }

    public static int apiVersion() { return API_VERSION; }

    /**
     * Returns Mind's own string for the switch, not encoded.
     */
    public static String setActive(boolean on) { return Mind.get().setActive(on); }

    public static boolean isReady() { return Mind.get().isReady(); }
    public static boolean libraryReady(UUID player) { return Mind.get().libraryReady(player); }

    /** Передать мозгу отрезок речи игрока. */
    public static boolean onUtterance(UUID speaker, long segmentId, short[] pcm,
                                      long msSinceOtherSpoke, long focusEpoch) {
        return Mind.get().onUtterance(speaker, segmentId, pcm, msSinceOtherSpoke, focusEpoch);
    }

    public static void setVoiceFocus(long epoch, UUID[] victims) {
        Mind.get().setVoiceFocus(epoch, victims);
    }

    public static void forgetSegment(long segmentId) { Mind.get().forgetSegment(segmentId); }
    public static void forgetSpeaker(UUID speaker) { Mind.get().forgetSpeaker(speaker); }

    public static void requestReply(UUID mimic, UUID copied, long cueSegment, long[] allowed,
                                    long deadlineMs) {
        Mind.get().requestReply(mimic, copied, cueSegment, allowed, deadlineMs);
    }

    public static long pollDecision(UUID mimic) { return Mind.get().pollDecision(mimic); }

    public static long[] lastAnswer(UUID mimic) { return Mind.get().lastAnswer(mimic); }

    /** Текст отрезка; пустая строка, если его нет. */
    public static String textOf(long segmentId) {
        // Null from Mind is turned into an empty string, so callers need no null check.
        String t = Mind.get().textOf(segmentId);
        return t == null ? "" : t;
    }

    public static long pickOpening(UUID mimic, UUID copied, long[] allowed, boolean allowQuestion) {
        return Mind.get().pickOpening(mimic, copied, allowed, allowQuestion);
    }

    public static int accusationOf(long segmentId, String impersonatedName) {
        return Mind.get().accusationOf(segmentId, impersonatedName);
    }

    public static long painSound(UUID copied, long[] allowed) {
        return Mind.get().pickPainSound(copied, allowed);
    }

    public static long[] proposeCuts(short[] pcm) {
        return Mind.get().proposeCuts(pcm);
    }

    public static boolean startServices() { return Mind.get().startServices(); }

    public static int speechKind(long segmentId) {
        return Mind.get().speechKind(segmentId);
    }

    // ---- бумаги и состояние ---------------------------------------------------------

    public static String[] exportLibrary(UUID player) { return Mind.get().exportLibrary(player); }

    public static int importLibrary(UUID player, String[] lines) { return Mind.get().importLibrary(player, lines); }

    /**
     * Status and model lines are passed through clean, unlike exportLibrary or drainJournal, whose
     * arrays are returned as Mind gives them.
     */
    public static String[] statusLines() { return asPlainLines(Mind.get().statusLines()); }

    public static String[] modelStatus() { return asPlainLines(Mind.get().modelStatus()); }

    // ---- встроенный судья (judge.provider = embedded) ----------------------

    /** Начать скачивание модели; если мозг не поднят — сообщить об этом. */
    public static String modelDownload() {
        ModelDownload d = Mind.get().download();
        // A null downloader means the engine is not up, so the ready-made MIND_DOWN message is
        // sent instead, encoded like any other reply.
        return encode(d == null ? MIND_DOWN : d.start());
    }
    /**
     * It is declared after its user, but as a static field it is set during class initialization,
     * before any outside call to modelDownload can run.
     */
    private static final List<Msg> MIND_DOWN = Msg.one("fakefriend_ai.said.mind_down", "рассудок не поднят");

    /**
     * This uses the same encoding, so a null or empty list from Mind yields an empty string.
     */
    public static String sttDownload() { return encode(Mind.get().sttDownload()); }

    public static String modelCancel() { return Mind.get().modelCancel(); }

    public static String quality() { return Mind.get().quality(); }

    /**
     * Mind's result goes through Msg.plain before being returned, unlike quality and modelCancel,
     * which return Mind's string directly.
     */
    public static String setQuality(String quality) { return Msg.plain(Mind.get().setQuality(quality)); }

    public static void setJournalArmed(boolean on) { Mind.get().setJournalArmed(on); }

    public static void setVoicePacks(String packed) { Mind.get().setVoicePacks(packed); }

    public static void setVoiceAdmins(UUID[] admins) { Mind.get().setVoiceAdmins(admins); }

    public static void queueVoiceCommand(String cmd) { Mind.get().queueVoiceCommand(cmd); }

    public static boolean isVoiceAdmin(UUID who) { return Mind.get().isVoiceAdmin(who); }

    /** Накопившиеся команды движка → сервер. */
    public static String[] drainVoiceCommands() { return Mind.get().drainVoiceCommands(); }

    /**
     * Returns Mind's array unchanged, without the separator cleaning applied to status lines.
     */
    public static String[] drainJournal() { return Mind.get().drainJournal(); }
}
