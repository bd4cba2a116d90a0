/*
 * Holds the mod's settings as public fields with defaults, loads them from a properties file, and
 * turns them into effective values through derived getters. load reads the file through Properties
 * and keeps each field's default for a missing or unreadable key; when no file exists, it writes a
 * commented default file instead. The quality tier in judgeQuality drives several choices at once:
 * effectiveProvider, verifying and quant read it directly, and fewshot and ctxSize depend on it
 * through loraWanted. locate and modelDir move former file and folder names into place before use.
 * save and saveKey rewrite a single key in the file in place, under one static lock and through a
 * temporary file.
 */
package dev.milaria.fakefriend_ai;

import dev.milaria.fakefriend_ai.judge.LoraAdapter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * config/fakefriend_ai.properties. See the comments in the file.
 */
public final class MindConfig {
    /**
     * Read from the "enabled" key; volatile, so a change made on one thread is seen by readers on
     * other threads without a lock.
     */
    public volatile boolean enabled = true;
    /** Print the candidates the judge saw to the log. */
    public boolean logCandidates = true;
    /** Command run by the in-game button to start the services. Empty — nothing is run. */
    public String servicesCommand = "";
    /** Whether the first-run setup has been completed. */
    public boolean setupDone = false;

    // --- Speech recognition ---
    public String whisperUrl = "http://127.0.0.1:8643";
    public String whisperLang = "auto";
    /** Hint for the recognizer: game words to expect in speech. */
    public String whisperPrompt = "Майнкрафт, крипер, зомби, скелет, эндермен, ифрит, гаст, "
            + "алмазы, изумруды, незерит, редстоун, обсидиан, деревня, шахта, портал, "
            + "незер, энд, мимик, кирка, топор, меч, броня, зачарование, наковальня";

    // --- Referee ---
    public String ollamaUrl = "http://127.0.0.1:11434";
    /**
     * Ollama model tag only; the network judge takes its model from netModel() instead.
     */
    public String judgeModel = "qwen3:4b";
    /** How long the judge model stays loaded, e.g. "5m"; see keepAliveMs(). */
    public String keepAlive = "5m";
    /** GPU layers for ollama: -1 — ollama decides, 0 — processor only. */
    public int judgeNumGpu = -1;
    /** "embedded" — its own model locally; "ollama" — local server; "openrouter" — by
     *  network. */
    public String judgeProvider = "embedded";
    /** Quality tier: быстро | точно | сеть. */
    public volatile String judgeQuality = "точно";
    /** Context window; 0 — chosen by fewshot(), see ctxSize(). */
    public int judgeNumCtx = 0;
    /** How many candidates the judge chooses from. */
    public int candidates = 5;
    /** Embedded model file. Empty — the default model folder. */
    public String judgeModelPath = "";
    /** LoRA adapter over the model. Empty — found automatically; «нет» turns it off. */
    public String judgeLoraPath = "";
    /** Network judge endpoint. */
    public String judgeUrl = "https://openrouter.ai/api/v1";
    /** Model of the network judge. Empty — NET_MODEL_DEFAULT. Separate from judgeModel,
     *  which is an ollama tag. */
    public String judgeNetModel = "";
    /**
     * Used by netModel() when judge.netModel is blank, and also printed into the default file's
     * note beside that key.
     */
    public static final String NET_MODEL_DEFAULT = "meta-llama/llama-3.3-70b-instruct";
    /** Key for the network judge. Empty — taken from the judgeApiKeyEnv environment variable. */
    public String judgeApiKey = "";
    /**
     * Read from stt.timeoutMs through num(), so a non-numeric value keeps this default.
     */
    public long sttTimeoutMs = 4_000;
    /**
     * Read from judge.timeoutMs through num(); a non-numeric value keeps this default as well.
     */
    public long judgeTimeoutMs = 3_000;
    /** Deadline for the whole reply; a late reply is dropped. */
    public long replyDeadlineMs = 6_000;

    /** Whether the LoRA adapter is wanted: an explicit path unless it says no;
     *  empty — only on the accurate tier. */
    public boolean loraWanted() {
        // Null and whitespace-only paths both count as empty, so only a non-blank path is ever
        // passed to LoraAdapter.saysNo.
        String t = judgeLoraPath == null ? "" : judgeLoraPath.strip();
        // A non-blank path means the adapter is wanted unless saysNo recognises the text as a
        // refusal.
        if (!t.isEmpty()) return !LoraAdapter.saysNo(t);
        return verifying(); // empty: only when verifying
    }

    // --- The embedded judge (own model, no network) ---

    /**
     * Examples in the judge prompt. Empty — decided by the adapter (examples only
     * without it); «да»/«нет» (or true/yes, false/no) — set by hand.
     */
    public String judgeFewshot = "";

    /**
     * Matches the Russian words by prefix but the English ones by exact equality, so «да,
     * пожалуйста» is true while "yes please" falls through to the derived default. Any
     * unrecognised value, not only an empty one, ends in !loraWanted(). For example, an empty lora
     * path on tier «быстро» gives loraWanted false, so examples are on.
     */
    public boolean fewshot() {
        String v = judgeFewshot == null ? "" : judgeFewshot.strip().toLowerCase(Locale.ROOT);
        if (v.startsWith("да") || v.equals("true") || v.equals("yes")) return true;
        if (v.startsWith("нет") || v.equals("false") || v.equals("no")) return false;
        return !loraWanted(); // empty: examples only without the adapter
    }

    /**
     * A positive judge.numCtx wins; zero or a negative value falls back to the size chosen by
     * fewshot. For example, tier «точно» with an empty lora path gives loraWanted true, fewshot
     * false, and so 1024.
     */
    public int ctxSize() {
        if (judgeNumCtx > 0) return judgeNumCtx;
        return fewshot() ? 2048 : 1024;
    }

    // --- Quality tiers ---

    public static final String QUALITY_FAST     = "быстро";
    public static final String QUALITY_ACCURATE = "точно";
    public static final String QUALITY_NET      = "сеть";

    /**
     * Maps Russian and English spellings, in any case and with surrounding spaces, onto the three
     * canonical constants. Null input and any unknown word both give null. Every caller here
     * compares with CONSTANT.equals(...), so null simply means "not this tier".
     */
    public static String normalizeQuality(String v) {
        if (v == null) return null;
        return switch (v.strip().toLowerCase(Locale.ROOT)) {
            case "быстро", "fast", "quick" -> QUALITY_FAST;
            case "точно", "accurate", "exact" -> QUALITY_ACCURATE;
            case "сеть", "net", "cloud" -> QUALITY_NET;
            default -> null;
        };
    }

    /**
     * The judge actually used: the «сеть» tier always means openrouter,
     * otherwise judge.provider.
     */
    public String effectiveProvider() {
        // The network tier overrides judge.provider entirely, so judge.quality=cloud selects
        // openrouter whatever the provider says; an unknown tier word leaves the provider setting
        // in charge.
        if (QUALITY_NET.equals(normalizeQuality(judgeQuality))) return "openrouter";
        // Null falls back to embedded; any other value is stripped and lowercased but not checked,
        // so an unknown provider name reaches callers unchanged.
        return judgeProvider == null ? "embedded" : judgeProvider.strip().toLowerCase(Locale.ROOT);
    }

    /** Accurate tier: the judge runs a second, checking pass. */
    public boolean verifying() {
        // Only the accurate tier verifies; an unrecognised quality word normalises to null and
        // therefore gives false.
        return QUALITY_ACCURATE.equals(normalizeQuality(judgeQuality));
    }

    /**
     * Which model file: q4 or q8. Empty — by the quality tier: «быстро» takes q4,
     * the others q8.
     */
    public String judgeModelQuant = "";

    /**
     * The prefix match lets values such as "Q4_K_M" or "q8_0" choose the file. Without a q4 or q8
     * prefix, the tier decides, and because an unknown tier is not «быстро» it gets q8.
     */
    public String quant() {
        String v = judgeModelQuant == null ? "" : judgeModelQuant.strip().toLowerCase(Locale.ROOT);
        if (v.startsWith("q4")) return "q4";
        if (v.startsWith("q8")) return "q8";
        // empty: by the tier
        return QUALITY_FAST.equals(normalizeQuality(judgeQuality)) ? "q4" : "q8";
    }

    /** Threads for the embedded judge. 0 — half of the cores. */
    public int judgeThreads = 0;

    /**
     * A positive judge.threads wins; otherwise it takes half the reported processors, rounded
     * down, but never less than one. For example, 1 processor gives 0, which becomes 1, and 8
     * processors give 4.
     */
    public int threads() {
        if (judgeThreads > 0) return judgeThreads;
        return Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
    }

    // --- Model folder ---

    public static final String DATA_DIR = "fakefriend_ai";
    /** Former folder names, moved to DATA_DIR on first use. */
    public static final List<String> LEGACY_DATA_DIRS = List.of("fakefriend_mind");

    /** Folder for the model and the engine. */
    public static Path modelDir(Path config) { return config.resolve(DATA_DIR); }

    /**
     * Folder for the model and the engine, moving a former folder into place once.
     * A former folder next to an existing current one is only reported; if the move
     * fails, the former path is used as is.
     */
    public static Path modelDir(Path config, Consumer<String> info, Consumer<String> warn) {
        // Only the first former folder that exists is acted on, because every branch inside the
        // loop returns.
        Path root = config.resolve(DATA_DIR);
        for (String legacyName : LEGACY_DATA_DIRS) {
            Path legacy = config.resolve(legacyName);
            if (!Files.isDirectory(legacy)) continue;
            // When both folders exist, the current one wins and the former folder is left
            // untouched on disk.
            if (Files.isDirectory(root)) {
                warn.accept("рядом лежит прежняя папка " + legacyName
                        + " — она больше не читается, модель и движок берутся из "
                        + DATA_DIR + " (прежнюю можно удалить руками)");
                return root;
            }
            try {
                // ATOMIC_MOVE asks for a rename rather than a copy; if the file system cannot
                // rename atomically, the move throws and the catch below keeps using the former
                // path.
                Files.move(legacy, root, StandardCopyOption.ATOMIC_MOVE);
                info.accept("папка модели переименована: " + legacyName + " → " + DATA_DIR
                        + " (переносом, а не копией — там гигабайты)");
                return root;
            } catch (IOException | RuntimeException e) {
                // also catches unchecked failures of the move
                warn.accept("папку модели не удалось переименовать (" + e + ") — работаю по прежнему пути "
                        + legacy + "; ничего не копирую, переименуйте её руками в " + DATA_DIR + ", когда будет удобно");
                // The model stays usable from its former place, and since that folder still exists
                // and the new one does not, the next call tries the move again.
                return legacy;
            }
        }
        // Reached only when no former folder exists; the current path is returned whether or not
        // the folder has been created yet.
        return root;
    }

    /** "5m"/"300s"/"1h"/"500ms" → milliseconds; a bare number is seconds.
     * Empty or unreadable — 5 minutes; negative — 0. */
    public long keepAliveMs() {
        // Null, empty and whitespace-only values become the five-minute default before any suffix
        // is examined.
        String v = keepAlive == null ? "" : keepAlive.strip().toLowerCase(Locale.ROOT);
        if (v.isEmpty()) return 5 * 60_000;
        long mult = 1_000;
        // The "ms" check must come before "m" and "s", because "500ms" ends in both letters.
        // Examples: "500ms" gives 500, "5m" gives 300000, "1h" gives 3600000, and "300s" and "300"
        // both give 300000.
        if (v.endsWith("ms")) { mult = 1; v = v.substring(0, v.length() - 2); }
        else if (v.endsWith("m")) { mult = 60_000; v = v.substring(0, v.length() - 1); }
        else if (v.endsWith("h")) { mult = 3_600_000; v = v.substring(0, v.length() - 1); }
        else if (v.endsWith("s")) { v = v.substring(0, v.length() - 1); }
        try {
            // Fractions are allowed and truncated, so "1.5m" gives 90000, and a negative number
            // clamps to 0. A bare suffix such as "m" leaves an empty string, which fails to parse
            // and yields five minutes.
            return Math.max(0, (long) (Double.parseDouble(v.strip()) * mult));
        } catch (NumberFormatException e) {
            return 5 * 60_000;
        }
    }

         /**
          * A blank or null judge.netModel falls back to NET_MODEL_DEFAULT; the ollama tag in
          * judgeModel is never consulted here.
          */
         public String netModel() {
        String v = judgeNetModel == null ? "" : judgeNetModel.strip();
        return v.isEmpty() ? NET_MODEL_DEFAULT : v;
    }
    /**
     * Name of the environment variable that judgeApiKey() reads when no key is set directly;
     * loaded from judge.apiKeyEnv.
     */
    public String judgeApiKeyEnv = "OPENROUTER_API_KEY";

         /**
          * A non-blank configured key wins and is returned stripped. Otherwise the named
          * environment variable is read, and an unset variable yields an empty string rather than
          * null.
          */
         public String judgeApiKey() {
        if (judgeApiKey != null && !judgeApiKey.isBlank())
            return judgeApiKey.strip();
        String v = System.getenv(judgeApiKeyEnv);
        return v == null ? "" : v.strip();
    }
    /**
     * Reply in two steps: a short acknowledgement first, the content when the judge is ready.
     */
    public boolean twoStage = true;
    /** Nick in the game → spoken names, comma-separated, the first is the main one. */
    public final Map<String, String> names = new LinkedHashMap<>();

    /**
     * Bare file name; both file() and locate() resolve it inside the config folder.
     */
    public static final String FILE = "fakefriend_ai.properties";
    /** Former config file names; the first one found is moved to FILE. */
    public static final List<String> LEGACY_FILES = List.of("fakefriend_mind.properties", "mimicmind.properties");
    /**
     * The first entry of LEGACY_FILES, exposed as a single constant.
     */
    public static final String LEGACY_FILE = LEGACY_FILES.get(0);

    /**
     * Returns the config file, moving a former file to the new name if needed.
     *
     * <p>info and warn report what actually happened.
     */
    public static Path locate(Path config, Consumer<String> info, Consumer<String> warn) {
        // Former names are checked in list order, and the first one that exists decides the
        // result; later names are not examined.
        Path current = config.resolve(FILE);
        for (String legacyName : LEGACY_FILES) {
        Path legacy = config.resolve(legacyName);
        if (!Files.exists(legacy)) continue;
        // An existing new file always wins, and the former file stays where it is.
        if (Files.exists(current)) {
            warn.accept("рядом лежит прежний " + legacyName
                    + " — он больше не читается, настройки берутся из " + FILE);
            return current;
        }
            try {
            // A plain move without REPLACE_EXISTING; the new file was just seen not to exist.
            Files.move(legacy, current);
            info.accept("настройки перенесены: " + legacyName + " → " + FILE);
            return current;
        } catch (IOException | RuntimeException e) {
            warn.accept("настройки не перенеслись на новое имя (" + e
                    + ") — читаю прежний файл " + legacy);
            // On failure the former file is read in place, so no settings are lost; if the caller
            // loads this path, sourceFile points at it and save() writes there too.
            return legacy;
        }
        }
        // With no former file, the new path is returned even if it does not exist yet; load()
        // creates it with the defaults when given a missing path.
        return current;
    }
    /**
     * Static, so saveKey calls from every MindConfig instance are serialised and one
     * read-modify-write of the file cannot interleave with another.
     */
    private static final Object WRITE_LOCK = new Object();
    /**
     * Set by load() to the path it read; file() prefers it over configDir.
     */
    public Path sourceFile;
    /**
     * Parent folder of the loaded file; file() uses it only when sourceFile is null.
     */
    public Path configDir;

    /**
     * Returns false when the file already holds exactly the same line and true after a write; I/O
     * failures propagate to the caller.
     */
    public static boolean saveKey(Path file, String key, String value) throws IOException {
        synchronized (WRITE_LOCK) {
            return saveKeyLocked(file, key, value);
        }
    }

    private static boolean saveKeyLocked(Path file, String key, String value) throws IOException {
        // The value is escaped so that Properties reads back the same string; for example, a value
        // starting with a space is written as "\ " followed by the rest.
        String line = key + "=" + escape(value);
        // A missing file starts as an empty list, so the first save creates a file holding just
        // this one line.
        List<String> lines = Files.exists(file)
                ? new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8))
                : new ArrayList<>();

        boolean replaced = false;
        for (int i = 0; i < lines.size(); i++) {
            if (!keyOf(lines.get(i), key)) continue;
            // same value already there: nothing to write
            if (lines.get(i).equals(line)) return false;
            // Only the first matching line is replaced, and comments and other lines keep their
            // text and order. The comparison is against the whole line, so "key = v" is rewritten
            // as "key=v" even when the value is the same.
            lines.set(i, line);
            replaced = true;
            break;
        }
        if (!replaced) {
            // A new key is appended after a blank separator line, unless the file is empty or
            // already ends in a blank line.
            if (!lines.isEmpty() && !lines.get(lines.size() - 1).isBlank()) lines.add("");
            lines.add(line);
        }

        // Creates the config folder on the first save into a fresh location.
        Files.createDirectories(file.getParent());
        // Writing to a sibling .tmp file and then moving it over the target means a failed write
        // leaves the old file intact.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, lines, StandardCharsets.UTF_8);
        // REPLACE_EXISTING is needed because the target file usually exists already.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /** Does this line set this key. Do not confuse the key with a longer key or comments. */
    static boolean keyOf(String line, String key) {
        String s = line.strip();
        // Leading whitespace is ignored, as Properties ignores it; lines starting with # or ! are
        // comments and never match.
        if (s.isEmpty() || s.startsWith("#") || s.startsWith("!")) return false;
        if (!s.startsWith(key)) return false;
        // Only optional whitespace followed by = or : may come after the key. For key
        // "judge.model", the line "judge.modelPath=x" leaves "Path=x" and is rejected, while
        // "judge.model : x" matches.
        String rest = s.substring(key.length()).stripLeading();
        return rest.startsWith("=") || rest.startsWith(":");
    }

    /** Escaping for properties, symmetric to what Properties itself reads. */
    static String escape(String value) {
        // Null is saved as an empty value.
        if (value == null) return "";
        var sb = new StringBuilder(value.length() + 8);
        // leading stays true only through the run of spaces at the start of the value. Properties
        // drops unescaped leading whitespace from a value, so only those spaces are escaped: "  a
        // b" becomes "\ \ a b".
        boolean leading = true;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != ' ') leading = false;
            switch (c) {
                // The backslash is doubled so it is not read back as an escape; newline, carriage
                // return and tab become two-character escapes so the value stays on one line.
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case ' '  -> sb.append(leading ? "\\ " : " ");
                // Every other character, including Cyrillic, is written as is, which matches the
                // UTF-8 reads and writes used elsewhere in this class.
                default   -> sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * Prefers the path load() read from; otherwise it uses FILE under configDir, or under a
     * relative "config" folder when neither field is set, as on a config built with new
     * MindConfig().
     */
    public Path file() {
        if (sourceFile != null) return sourceFile;
        Path dir = configDir == null ? Path.of("config") : configDir;
        return dir.resolve(FILE);
    }

    /** Save one setting into the config file in place, without losing comments. */
    public boolean save(String key, String value) throws IOException {
        // Keys are file keys such as judge.quality, not field names; the in-memory field is not
        // changed by this call.
        return saveKey(file(), key, value);
    }

    /**
     * Starts from a config holding the defaults and overwrites each field whose key is present;
     * getProperty's second argument keeps the current value for absent keys. sourceFile and
     * configDir are set before reading, so save() targets this same file even if reading fails.
     */
    public static MindConfig load(Path file) {
        MindConfig c = new MindConfig();
        c.configDir = file.getParent();
        c.sourceFile = file;
        try {
            // A missing file is written out with the defaults and notes, giving a commented
            // template to edit.
            if (Files.exists(file)) {
                Properties p = new Properties();
                // Read explicitly as UTF-8, because Properties.load(InputStream) would assume
                // ISO-8859-1 and garble the Russian values.
                try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    p.load(in);
                }
                c.whisperUrl = p.getProperty("whisper.url", c.whisperUrl);
                c.whisperLang = p.getProperty("whisper.language", c.whisperLang);
                c.whisperPrompt = p.getProperty("whisper.prompt", c.whisperPrompt);
                // Boolean.parseBoolean accepts only "true", in any case; any other text, including
                // "yes" or «да», gives false rather than the default.
                c.setupDone = Boolean.parseBoolean(p.getProperty("setup.done", String.valueOf(c.setupDone)));
                c.ollamaUrl = p.getProperty("ollama.url", c.ollamaUrl);
                c.judgeModel = p.getProperty("judge.model", c.judgeModel);
                c.keepAlive = p.getProperty("judge.keepAlive", c.keepAlive);
                c.judgeProvider = p.getProperty("judge.provider", c.judgeProvider);
                c.judgeQuality = p.getProperty("judge.quality", c.judgeQuality);
                c.judgeModelPath = p.getProperty("judge.modelPath", c.judgeModelPath);
                c.judgeModelQuant = p.getProperty("judge.modelQuant", c.judgeModelQuant);
                c.judgeLoraPath = p.getProperty("judge.loraPath", c.judgeLoraPath);
                // Numbers go through num(), so a non-numeric value keeps the current default.
                c.judgeThreads = (int) num(p, "judge.threads", c.judgeThreads);
                c.judgeFewshot = p.getProperty("judge.fewshot", c.judgeFewshot);
                c.judgeUrl = p.getProperty("judge.url", c.judgeUrl);
                c.judgeNetModel = p.getProperty("judge.netModel", c.judgeNetModel);
                c.judgeApiKeyEnv = p.getProperty("judge.apiKeyEnv", c.judgeApiKeyEnv);
                c.judgeApiKey = p.getProperty("judge.apiKey", c.judgeApiKey);
                c.judgeNumGpu = (int) num(p, "judge.numGpu", c.judgeNumGpu);
                c.judgeNumCtx = (int) num(p, "judge.numCtx", c.judgeNumCtx);
                c.servicesCommand = p.getProperty("services.command", c.servicesCommand);
                // Every names.<nick> key becomes a map entry keyed by the nick, with the
                // comma-separated value stored raw; the entry order follows stringPropertyNames,
                // not the file.
                for (String key : p.stringPropertyNames()) {
                    if (key.startsWith("names.")) {
                        c.names.put(key.substring("names.".length()), p.getProperty(key));
                    }
                }
                c.sttTimeoutMs = num(p, "stt.timeoutMs", c.sttTimeoutMs);
                c.judgeTimeoutMs = num(p, "judge.timeoutMs", c.judgeTimeoutMs);
                c.replyDeadlineMs = num(p, "reply.deadlineMs", c.replyDeadlineMs);
                c.candidates = (int) num(p, "judge.candidates", c.candidates);
                c.twoStage = Boolean.parseBoolean(p.getProperty("reply.twoStage", String.valueOf(c.twoStage)));
                c.enabled = Boolean.parseBoolean(p.getProperty("enabled", String.valueOf(c.enabled)));
                c.logCandidates = Boolean.parseBoolean(
                        p.getProperty("judge.logCandidates", String.valueOf(c.logCandidates)));
            } else {
                // Reached only when the file is absent; a write failure is swallowed below, and
                // the defaults stay in memory.
                c.write(file);
            }
        } catch (Exception ignored) {
            // a broken config keeps the defaults for whatever was not read
        }
        // Returns a usable config; I/O and parse failures do not propagate to the caller.
        return c;
    }

    /**
     * Uses trim(), so " 42 " reads as 42; decimals such as "3.5" and empty values fail
     * Long.parseLong and return the fallback.
     */
    private static long num(Properties p, String key, long fallback) {
        try {
            return Long.parseLong(p.getProperty(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Fills the %s and %d placeholders in order from the current fields, so the argument list must
     * stay in the same order as the placeholders. A literal percent sign added to the notes must
     * be written as %%. whisper.prompt, judge.apiKey and setup.done are not in the template and
     * keep their defaults until saved with saveKey.
     */
    private void write(Path file) throws IOException {
         // Fresh file with the defaults and notes; later saves edit it line by line via saveKey.
        String text = """
                # FakeFriend AI (бывш. mimic-mind) — рассудок мимика.
                #
                # Значения ниже сняты замером на M1 14 августа 2026, а не выбраны на вкус.
                # Рядом с каждым — чем за него заплачено.

                enabled=%s

                # Распознаватель. Поднимается ОТДЕЛЬНО: tools/services.sh start
                # По умолчанию GigaAM-v3 (порт 8643). Замер на клипах в 1.5 с —
                # ровно таких, какие даёт нарезка в игре:
                #   whisper.cpp  медиана 868 мс, худшее 1164   «Пойдем, обратим.»
                #   GigaAM       медиана 248 мс, худшее  576   «Пойдём обратно.»
                # Откат на whisper: порт 8642 и tools/services.sh start whisper
                whisper.url=%s
                whisper.language=%s
                stt.timeoutMs=%d

                # Судья. Замер 15 августа на настоящих репликах из логов:
                #   qwen3:1.7b   4/12 попаданий, 0.33 с
                #   qwen3:4b    12/12 попаданий, 0.71 с
                # Маленькая модель попадает в треть случаев — это чуть лучше жребия.
                # Держать горячим весь заход, иначе первый вопрос встанет на 14 секунд.
                ollama.url=%s
                judge.model=%s
                judge.keepAlive=%s
                judge.timeoutMs=%d
                judge.candidates=%d

                # Судья: ollama (локально) или openrouter (по сети).
                # Локальный дерётся с распознавателем за видеоядро; сетевой не
                # касается его вовсе, но уносит расшифровки с машины третьей
                # стороне. Ключ класть в окружение, а не сюда: этот файл лежит
                # рядом с миром и попадает в резервные копии.
                # -1 — видеоядро на усмотрение ollama, 0 — считать только процессором.
                # Замер 16 августа: 994 мс против 1050, то есть почти одно и то же.
                # Ноль освобождает ускоритель, которым рендерится игра.
                judge.numGpu=%d

                # embedded — своей моделью, без ollama и без сети (по умолчанию);
                # ollama — через локальную службу; openrouter — по сети.
                # Встроенному нужны ДВА файла, и оба НЕ качаются сами — только по
                # команде /fakefriend ai model download (она сперва покажет адреса
                # и размеры):
                #   движок llama-server из выпусков llama.cpp (11-18 МБ, лицензия MIT,
                #     github.com/ggml-org/llama.cpp) — он поднимается отдельным
                #     процессом на 127.0.0.1 и наружу не слушает никогда;
                #   модель Qwen3-1.7B Q4_K_M (1.2 ГБ, Apache 2.0, huggingface.co/ggml-org).
                # Нет их — судья недоступен, мимик отвечает жребием, как без утилиты.
                judge.provider=%s

                # Ступень качества: быстро | точно | сеть. Решает ЧЕТЫРЕ вещи разом:
                # какая модель, с дообученной накладкой ли, с примерами ли, и сколько
                # проходов. Они связаны между собой — см. judge.fewshot ниже.
                #
                # Замер владельца 18.09.2026 на настоящем llama-server (b11026, Metal,
                # M1, Qwen3-1.7B), 35 живых случаев: 25 с уместным ответом, 10 где надо
                # промолчать. «невпопад» — ответ не в тему, то есть ровно то, что
                # ВЫДАЁТ мимика:
                #   Q4  1 проход  с примерами   без накладки  13/25 · молч  6/10 · невпопад 10 · 0.33 с
                #   Q4  1 проход  без примеров  без накладки   7/25 · молч  8/10 · невпопад  7 · 0.31 с
                #   Q4  1 проход  без примеров  с накладкой   10/25 · молч  5/10 · невпопад 14 · 0.35 с
                #   Q4  + проверка              с накладкой    7/25 · молч 10/10 · невпопад  1 · 0.61 с
                #   Q8  1 проход  с примерами   без накладки  14/25 · молч  1/10 · невпопад 20 · 0.40 с
                #   Q8  1 проход  без примеров  без накладки  12/25 · молч  2/10 · невпопад 20 · 0.46 с
                #   Q8  1 проход  без примеров  с накладкой   15/25 · молч  4/10 · невпопад 15 · 0.40 с
                #   Q8  + проверка              с накладкой   14/25 · молч  6/10 · невпопад  7 · 0.75 с
                # qwen3:4b через ollama, для сравнения: 15/25, молчание 5/10, невпопад 9,
                # 1.6 с — вчетверо большая модель ошибается чаще и вдвое медленнее.
                #
                #   быстро — Q4, один проход, БЕЗ накладки, С примерами. 1.2 ГБ, 0.33 с.
                #            Годится и для слабых машин: один проход на процессоре ~1.9 с.
                #   точно  — выбор С накладкой + второй проход-проверка БЕЗ неё;
                #            Q8, если скачана, иначе Q4. 0.75 с на Metal.
                #            ВНИМАНИЕ: два прохода на процессоре — это около 3.8 с при
                #            сроке judge.timeoutMs=3000. Без ускорителя берите «быстро».
                #   сеть   — облачный судья (нужен ключ, см. ниже).
                judge.quality=%s

                # Какая из двух моделей: q4 (1.2 ГБ) или q8 (2.1 ГБ). Пусто — по ступени.
                # Она же решает, что скачает «model download». Скачана не та, что просит
                # ступень — работаем тем, что есть, и говорим об этом в model status.
                judge.modelQuant=%s

                # Встроенный судья: где лежит модель. Пусто — папка config/fakefriend_ai,
                # куда кладёт скачанное «model download»; движок — в её подпапке llama/.
                #
                # judge.loraPath — дообученная накладка поверх модели, отдельным файлом.
                # Пусто тут НЕ значит «без накладки»: пустое — «поищи сам» (вшитую в мод
                # или лежащую рядом с моделью). Выключить совсем — слово «нет».
                # Накладка обучена на Qwen3-1.7B и годится ТОЛЬКО к ней: к своей модели
                # в judge.modelPath вшитая не прикладывается вовсе.
                judge.modelPath=%s
                judge.loraPath=%s

                # Сколько потоков отдать встроенному судье. 0 — половина ядер.
                # Больше — быстрее ответ и хуже кадры: он считает во время игры.
                judge.threads=%d

                # Три примера-образца в подсказке. ПУСТО — связкой, и так и надо
                # оставить; «да»/«нет» — руками, ради замера.
                #
                # Связка такая (замер 18.09, таблица выше):
                #   накладка есть  → примеров НЕТ, окно 1024. Дообученной модели они
                #                    лишние: то же знание уже внутри накладки, а запрос
                #                    от них втрое длиннее.
                #   накладки нет   → примеры ЕСТЬ, окно 2048. Необученной они дают
                #                    +6 ответов из 25 на Q4 (7 → 13).
                # А накладка, в свою очередь, идёт только вместе со вторым проходом:
                # сама по себе она ответы невпопад удваивает (7 → 14 на Q4), а с
                # проверкой режет в разы (14 → 1). Один проход = без накладки.
                # Поэтому три вещи задаются одной ступенью, а не тремя настройками.
                judge.fewshot=%s

                judge.url=%s
                judge.apiKeyEnv=%s

                # Имя модели у СЕТЕВОГО судьи — оно другого вида, чем у ollama:
                # там тег «qwen3:4b», здесь слаг поставщика. Пусто — %s.
                # До 18.09.2026 сеть брала judge.model, и одно нажатие «сеть» на
                # экране настроек отправляло бы облаку несуществующее имя модели:
                # судья не ответил бы ни разу, а мимик молчал.
                judge.netModel=%s

                # Печатать в лог ту самую пятёрку, которую видел судья. Без неё на
                # «ответил не в тему» нечем ответить: главный вопрос — попал ли верный
                # вариант в список вообще. Тетрадь на диск отдельным файлом — не это,
                # она по-прежнему выключена.
                judge.logCandidates=%s

                # Чем поднимать службы по кнопке в игре. Пусто — не запускать ничего:
                # это исполнение произвольной команды, и включать его должен человек,
                # а не установка мода. Обычно тут путь к tools/services.sh start
                services.command=%s

                # Как зовут друзей вслух: ник в игре = имена через запятую, первое
                # основное. Без этого «ты не Ксюша» не опознаётся как обвинение (в нике
                # написано igrok2), а «Ксена» из разбора не совпадает с «Ксения».
                # names.igrok2=Ксения,Ксюша,Ксюха

                # Ответ в два хода: короткое «ага» через ~300 мс, содержание через ~1400.
                # Судью быстрее не сделать (замер 16 августа), а человек и сам сперва
                # отзывается, а договаривает следом.
                reply.twoStage=%s

                # Опоздавший ответ выбрасывается: он ложится поверх следующей реплики,
                # и это заметнее неверного выбора.
                reply.deadlineMs=%d
                """.formatted(
                        enabled, whisperUrl, whisperLang, sttTimeoutMs,
                        ollamaUrl, judgeModel, keepAlive, judgeTimeoutMs, candidates, judgeNumGpu,
                        judgeProvider, judgeQuality, judgeModelQuant, judgeModelPath, judgeLoraPath,
                        judgeThreads, judgeFewshot, judgeUrl, judgeApiKeyEnv,
                        MindConfig.NET_MODEL_DEFAULT, judgeNetModel, logCandidates, servicesCommand,
                        twoStage, replyDeadlineMs);
        // With no options, newOutputStream creates or truncates the file and writes it directly,
        // not through a temporary file; the parent folder must already exist.
        try (OutputStream out = Files.newOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
