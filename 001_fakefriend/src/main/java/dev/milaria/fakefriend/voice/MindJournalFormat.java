package dev.milaria.fakefriend.voice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Форматы тетради решений: строка ленты утилиты и строка файла resheniya.jsonl.
 *
 * <h2>Строка ленты — контракт с FakeFriend AI</h2>
 * {@code Mind.drainJournal()} (через MindApi.drainJournal) отдаёт массив строк; каждая строка —
 * ОДИН JSON-объект (RFC 8259) в одну строку: внутри нет перевода строки, в тексте кавычка,
 * обратная косая черта и управляющие символы экранируются по правилам JSON (перевод строки —
 * {@code \n}). Ключи, в этом порядке:
 * <pre>
 *   "speakerUuid"  string|null  чью реплику судили: UUID игрока (вид 8-4-4-4-12)
 *   "copiedUuid"   string|null  чей голос носит отвечающий мимик (UUID)
 *   "stage"        string|null  ступень рассудка, давшая решение (слово утилиты)
 *   "judge"        string|null  какой судья решал (его описание)
 *   "judgedMs"     число        сколько мс думал судья (нет ключа — 0)
 *   "cue"          string|null  услышанная реплика
 *   "candidates"   [string,…]   кандидаты в том порядке, что видел судья — ОБЯЗАТЕЛЕН, может быть пуст
 *   "pick"         целое        выбранный кандидат, считая с 0; отрицательное — молчание
 *                               (MindApi.SILENCE = -2) — ОБЯЗАТЕЛЕН
 * </pre>
 * Пример: {@code {"speakerUuid":"0f…","copiedUuid":"9a…","stage":"reply","judge":"embedded qwen",
 * "judgedMs":412,"cue":"ты где","candidates":["тут","иду"],"pick":1}}
 * <br>Порядок ключей читателю не важен, лишние ключи пропускаются. Не JSON-объект, нет
 * candidates или pick, они не тех типов — {@link #fromTape} даёт null, строка пропускается.
 *
 * <h2>Строка тетради</h2>
 * Тоже JSON-объект в строку: id, time, speaker, speakerUuid, copied, stage, judge, judgedMs,
 * cue, said, pick, candidates (cue/said/pick/judgedMs/candidates — как в тетради стенда, их
 * читает Replay), после отметки — mark (ok|miss|silence|should), mark_pick, mark_by, mark_at.
 */
public final class MindJournalFormat {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private MindJournalFormat() {
    }

    /** Итоги файла: строк, наибольший номер, отмечено и по видам отметок. */
    public record Counts(int total, long maxId, int marked, int good, int miss, int silence, int should) {
    }

    /** Одно решение судьи; id 0 — решение только для чата, в файл не идёт. */
    public record Decision(long id, long atMs, String speakerName, String speakerUuid, String copiedName,
                           String stage, String judge, long judgedMs, String cue, List<String> candidates,
                           int pick) {
        /** Сказанное: выбранный кандидат, null — молчание. */
        public String said() {
            // An out-of-range pick gives null, the same as silence. For example, pick 3 with two
            // candidates, or any negative pick.
            return pick >= 0 && pick < candidates.size() ? candidates.get(pick) : null;
        }
    }

    /** Строка ленты утилиты (см. описание класса). */
    public record Tape(String speakerUuid, String copiedUuid, String stage, String judge, long judgedMs,
                       String cue, List<String> candidates, int pick) {
    }

    /** Разбирает строку ленты; null — строка не той формы. */
    public static Tape fromTape(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            // getAsJsonObject throws IllegalStateException on an array or a bare value, and the
            // catch below turns that into null.
            JsonObject o = JsonParser.parseString(raw).getAsJsonObject();
            JsonElement arr = o.get("candidates");
            JsonElement pick = o.get("pick");
            // Only the shape is checked here. A pick given as the string "1" still passes, because
            // getAsInt parses it; the string "x" throws and the line is dropped.
            if (arr == null || !arr.isJsonArray() || pick == null || !pick.isJsonPrimitive()) return null;
            List<String> candidates = new ArrayList<>();
            // A null or nested candidate throws in getAsString, which rejects the whole line
            // rather than skipping that one entry.
            for (JsonElement e : arr.getAsJsonArray()) candidates.add(e.getAsString());
            JsonElement ms = o.get("judgedMs");
            // A missing or null judgedMs becomes 0, but a non-numeric judgedMs throws and rejects
            // the line.
            return new Tape(str(o, "speakerUuid"), str(o, "copiedUuid"), str(o, "stage"), str(o, "judge"),
                    ms == null || ms.isJsonNull() ? 0 : ms.getAsLong(), str(o, "cue"),
                    Collections.unmodifiableList(candidates), pick.getAsInt());
        } catch (RuntimeException malformed) {
            // Gson reports bad syntax with RuntimeException subclasses, so malformed input never
            // reaches the caller as an exception.
            return null;
        }
    }

    /** Строка тетради; m — отметка или null. */
    public static String toJson(Decision d, Mark m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id());
        o.addProperty("time", d.atMs());
        o.add("speaker", nullable(d.speakerName()));
        o.add("speakerUuid", nullable(d.speakerUuid()));
        o.add("copied", nullable(d.copiedName()));
        o.add("stage", nullable(d.stage()));
        o.add("judge", nullable(d.judge()));
        o.addProperty("judgedMs", d.judgedMs());
        o.add("cue", nullable(d.cue()));
        // The "said" key is derived from pick and candidates and is never read back. An
        // out-of-range pick writes null here while the raw pick is still stored.
        o.add("said", nullable(d.said()));
        o.addProperty("pick", d.pick());
        JsonArray arr = new JsonArray();
        for (String c : d.candidates()) arr.add(nullable(c));
        o.add("candidates", arr);
        if (m != null) putMark(o, m);
        // Compact Gson output contains no line break, and append relies on that to keep one record
        // per line.
        return GSON.toJson(o);
    }

    /** Дописывает строки в конец файла. */
    public static void append(Path file, List<String> lines) throws IOException {
        if (lines.isEmpty()) return;
        // getParent is null for a bare file name, which resolves in the working directory.
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        StringBuilder sb = new StringBuilder();
        // Every line ends with a newline, so the next append starts on a fresh line.
        for (String l : lines) sb.append(l).append('\n');
        Files.writeString(file, sb, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Срезает строки старше oldestAllowedMs, затем самые старые, пока файл больше maxBytes. */
    public static void trim(Path file, long maxBytes, long oldestAllowedMs) throws IOException {
        if (!Files.exists(file)) return;
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        List<String> keep = new ArrayList<>(lines.size());
        long size = 0;
        for (String l : lines) {
            if (l.isBlank()) continue;
            JsonObject o = parse(l);
            // Строку без времени не по чему старить — она остаётся.
            if (o != null && num(o, "time", Long.MAX_VALUE) < oldestAllowedMs) continue;
            keep.add(l);
            // The +1 counts the newline that rewrite puts after each line. Blank lines are not
            // kept and are not counted.
            size += l.getBytes(StandardCharsets.UTF_8).length + 1;
        }
        int from = 0;
        // Oldest lines are dropped first. For example, kept lines of 60 and 50 bytes make size
        // 112; with maxBytes 100 the first is dropped and size falls to 51.
        while (size > maxBytes && from < keep.size()) {
            size -= keep.get(from++).getBytes(StandardCharsets.UTF_8).length + 1;
        }
        // The file is only rewritten when something was removed. Blank lines count as removed, so
        // a file holding one gets compacted.
        if (from == 0 && keep.size() == lines.size()) return;
        rewrite(file, keep.subList(from, keep.size()));
    }

    /** Считает файл; нет файла — нули. */
    public static Counts scan(Path file) throws IOException {
        if (!Files.exists(file)) return new Counts(0, 0, 0, 0, 0, 0, 0);
        int total = 0, marked = 0, good = 0, miss = 0, silence = 0, should = 0;
        long maxId = 0;
        for (String l : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // Blank and unparsable lines count toward neither total nor maxId.
            JsonObject o = parse(l);
            if (o == null) continue;
            total++;
            maxId = Math.max(maxId, num(o, "id", 0));
            // With no "mark" key, str returns null and Verdict.of(null) finds nothing, so the line
            // counts as unmarked.
            Verdict v = Verdict.of(str(o, "mark"));
            if (v == null) continue;
            marked++;
            switch (v) {
                case GOOD -> good++;
                case MISS -> miss++;
                case SILENCE -> silence++;
                case SHOULD -> should++;
            }
        }
        return new Counts(total, maxId, marked, good, miss, silence, should);
    }

    /** Кладёт отметку в строку решения id; false — такого решения в файле нет. */
    public static boolean applyMark(Path file, long id, Mark m) throws IOException {
        if (!Files.exists(file)) return false;
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            JsonObject o = parse(lines.get(i));
            // Only the first line with this id is marked. A line without a numeric id reads as -1.
            if (o == null || num(o, "id", -1) != id) continue;
            // addProperty replaces existing keys, so a second mark overwrites the first rather
            // than adding to it.
            putMark(o, m);
            // Only this line is re-serialized. Its existing keys keep their order and the mark
            // keys go last; every other line is written back as it was.
            lines.set(i, GSON.toJson(o));
            rewrite(file, lines);
            return true;
        }
        return false;
    }

    /** Убирает решения по репликам игрока uuid; возвращает, сколько убрано. */
    public static int forget(Path file, String uuid) throws IOException {
        if (!Files.exists(file)) return 0;
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        List<String> keep = new ArrayList<>(lines.size());
        for (String l : lines) {
            JsonObject o = parse(l);
            // uuid must not be null. Blank and unparsable lines are kept.
            if (o != null && uuid.equals(str(o, "speakerUuid"))) continue;
            keep.add(l);
        }
        // Blank lines are kept here too, so gone counts only matching decisions.
        int gone = lines.size() - keep.size();
        if (gone > 0) rewrite(file, keep);
        return gone;
    }

    /** Вид отметки; json — её слово в файле. */
    public enum Verdict {
        /**
         * These words are stored in the file. Renaming one makes old marks unreadable to
         * Verdict.of, so scan counts them as unmarked.
         */
        GOOD("ok"), MISS("miss"), SILENCE("silence"), SHOULD("should");

        public final String json;

        Verdict(String json) {
            this.json = json;
        }

        static Verdict of(String json) {
            for (Verdict v : values()) if (v.json.equals(json)) return v;
            return null;
        }
    }

    /** Разобранная отметка: id -1 — последнее решение; shouldPick с 0, -1 — не «надо». */
    public record Request(long id, Verdict verdict, int shouldPick) {
    }

    /**
     * The lazy group lets trailing spaces before # fall to \s*. For example, "мимо   #12" gives
     * body "мимо" and id 12.
     */
    private static final Pattern WITH_ID = Pattern.compile("^(.*?)\\s*#(\\d+)$");

    /**
     * Слова «в тему» | «мимо» | «молчать» | «надо N» и формы кнопок
     * ok | miss | silence | pick N, за любыми может идти « #id». N считается с 1.
     * null — не понято.
     */
    public static Request parseVerdict(String raw) {
        if (raw == null) return null;
        // Root locale keeps lowercasing independent of the server's default locale.
        String s = raw.strip().toLowerCase(Locale.ROOT);
        long id = -1;
        Matcher mt = WITH_ID.matcher(s);
        if (mt.matches()) {
            try {
                id = Long.parseLong(mt.group(2));
            } catch (NumberFormatException tooLong) {
                // A number of digits too large for a long rejects the whole input rather than
                // dropping the id.
                return null;
            }
            s = mt.group(1);
        }
        String[] w = s.strip().split("\\s+");
        // Runs of inner spaces collapse, so "в   тему" matches "в тему". A bare "#5" leaves an
        // empty body and ends in null.
        String body = String.join(" ", w);
        switch (body) {
            case "в тему", "ok" -> { return new Request(id, Verdict.GOOD, -1); }
            case "мимо", "miss" -> { return new Request(id, Verdict.MISS, -1); }
            case "молчать", "silence" -> { return new Request(id, Verdict.SILENCE, -1); }
            default -> { }
        }
        if (w.length == 2 && (w[0].equals("надо") || w[0].equals("pick"))) {
            try {
                // N is counted from 1 on input and stored from 0. For example, "надо 2" gives
                // shouldPick 1.
                return new Request(id, Verdict.SHOULD, Integer.parseInt(w[1]) - 1);
            } catch (NumberFormatException notNumber) {
                return null;
            }
        }
        return null;
    }

    /** Отметка гейм-мастера: pick — «надо было» с 0, -1 у прочих. */
    public record Mark(Verdict verdict, int pick, String who, long atMs) {
    }

    private static void putMark(JsonObject o, Mark m) {
        o.addProperty("mark", m.verdict().json);
        // Any verdict other than SHOULD stores -1, whatever m.pick holds.
        o.addProperty("mark_pick", m.verdict() == Verdict.SHOULD ? m.pick() : -1);
        o.add("mark_by", nullable(m.who()));
        o.addProperty("mark_at", m.atMs());
    }

    private static JsonElement nullable(String s) {
        return s == null ? JsonNull.INSTANCE : new JsonPrimitive(s);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    /** Число по ключу; нет его или не число — dflt. */
    private static long num(JsonObject o, String key, long dflt) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return dflt;
        return e.getAsLong();
    }

    /** Строка файла как объект; пустая или битая — null. */
    private static JsonObject parse(String line) {
        if (line == null || line.isBlank()) return null;
        try {
            JsonElement e = JsonParser.parseString(line);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException bad) {
            return null;
        }
    }

    /** Переписывает файл целиком через .tmp. */
    private static void rewrite(Path file, List<String> lines) throws IOException {
        // The .tmp sits in the same directory as the target, so the atomic move stays on one file
        // system. Readers see either the old file or the new one, never a partial one.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(l).append('\n');
        Files.writeString(tmp, sb, StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
