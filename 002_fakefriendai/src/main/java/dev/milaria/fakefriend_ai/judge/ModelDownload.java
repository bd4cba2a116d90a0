package dev.milaria.fakefriend_ai.judge;

import dev.milaria.fakefriend_ai.ui.Msg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code model download} — fetches everything MimicMind needs to run on this machine into one
 * folder, on a background thread, with a readable progress line: the llama.cpp engine, the
 * judge model and, on request, the whisper.cpp speech engine with its model.
 */
public final class ModelDownload {

    private static final Logger LOG = LoggerFactory.getLogger("MimicMind");

    /** One downloadable thing, with where it comes from and how to trust what arrived. */
    public record Item(String name, String url, String sha256, long size, String fileName, boolean archive, Kind kind) {
        /** Which part of the mod the download belongs to, and so where it is unpacked. */
        public enum Kind { JUDGE, STT }
        /** Most of what gets fetched is the judge — say so in one line rather than at every call site. */
        public Item(String name, String url, String sha256, long size, String fileName, boolean archive) {
            this(name, url, sha256, size, fileName, archive, Kind.JUDGE);
        }
        public boolean tarball() { return fileName.endsWith(".tar.gz") || fileName.endsWith(".tgz"); }
        public boolean hasChecksum() { return sha256 != null && !sha256.isBlank(); }
    }

    /** Pinned by commit sha, so a future push to the model repo cannot change these bytes. */
    private static final String QWEN3 =
        "https://huggingface.co/ggml-org/Qwen3-1.7B-GGUF/resolve/daeb8e2d528a760970442092f6bf1e55c3b659eb/";

    /** The lighter judge checkpoint; the download is verified against its sha256. */
    public static final Item Q4 = new Item("модель Qwen3-1.7B (Q4_K_M, полегче)",
        QWEN3 + "Qwen3-1.7B-Q4_K_M.gguf",
        "d2387ca2dbfee2ffabce7120d3770dadca0b293052bc2f0e138fdc940d9bc7b5",
        1_282_439_264L, "Qwen3-1.7B-Q4_K_M.gguf", false);

    public static final Item Q8 = new Item("модель Qwen3-1.7B (Q8_0, поточнее)",
        QWEN3 + "Qwen3-1.7B-Q8_0.gguf",
        "9860780f3a1fab1f8f909a1b549ea3e62c22d19ab1a492b3a1026b38c5bd3ec3",
        2_165_039_200L, "Qwen3-1.7B-Q8_0.gguf", false);

    /** Both judge checkpoints, in the order present() falls back through them. */
    public static final java.util.List<Item> MODELS = java.util.List.of(Q8, Q4);

    /** Config values: {@code q8} selects Q8, everything else gets Q4. */
    public static final String QUANT_Q4 = "q4", QUANT_Q8 = "q8";

    public static Item byQuant(String quant) {
        // null and blank both become "", so anything that is not "q8" in any case selects Q4.
        return QUANT_Q8.equalsIgnoreCase(quant == null ? "" : quant.strip()) ? Q8 : Q4;
    }

    /**
     * Compared by identity, so any Item other than the Q8 constant, including QWEN2_5_1_5B,
     * reports as q4.
     */
    public static String quantOf(Item model) { return model == Q8 ? QUANT_Q8 : QUANT_Q4; }
    public Item wanted() {
        Item want = wanted.get();
        // A supplier that returns null falls back to Q8, the same default as the one-argument
        // constructor.
        return want == null ? Q8 : want;
    }

    public Item present() {
        Item want = wanted();
        if (have(want)) return want;
        // Falls back to any complete checkpoint in MODELS order (Q8 then Q4), so the judge can run
        // on a model other than the wanted one.
        for (Item other : MODELS) if (have(other)) return other;
        return null;
    }

    public boolean have(Item model) {
        Path p = fileOf(model);
        if (!Files.isRegularFile(p)) return false;
        // Presence means exact expected size; a truncated or oversized file counts as missing and
        // will be fetched again.
        try { return Files.size(p) == model.size(); } catch (IOException e) { return false; }
    }

    /** A fallback base model — not the default and not part of {@link #MODELS}. */
    public static final Item QWEN2_5_1_5B = new Item(
        "модель Qwen2.5-1.5B-Instruct (Q4_K_M) — запасная",
        "https://huggingface.co/Qwen/Qwen2.5-1.5B-Instruct-GGUF/resolve/"
            + "91cad51170dc346986eccefdc2dd33a9da36ead9/qwen2.5-1.5b-instruct-q4_k_m.gguf",
        "6a1a2eb6d15622bf3c96857206351ba97e1af16c30d7a74ee38970e434e9407e",
        1_117_320_736L, "qwen2.5-1.5b-instruct-q4_k_m.gguf", false);

    /** llama-server for this system, with the release's own checksum — null where no build ships. */
    public static Item engineItem() {
        LlamaCpp.Build build = LlamaCpp.current();
        return build == null ? null
            : new Item("движок llama-server b11026", build.url(), build.sha256(),
                build.size(), build.asset(), true);
    }

    /** whisper-server for this system, with the release's own checksum — null where none ships. */
    public static Item sttEngineItem() {
        String key = dev.milaria.fakefriend_ai.stt.WhisperCpp.platformKey(
            System.getProperty("os.name"), System.getProperty("os.arch"));
        if (key == null) return null;
        var b = dev.milaria.fakefriend_ai.stt.WhisperCpp.BUILDS.get(key);
        if (b == null) return null;
        return new Item("слух whisper-server b5130", b.url(), b.sha256(), b.bytes(), b.asset(), true,
            Item.Kind.STT);
    }

    /** The `base` checkpoint, on whisper.cpp's own repo — named file, no release needed. */
    public static Item sttModelItem() {
        // No checksum pinned: the download is verified by its size alone.
        return new Item("модель слуха ggml-base.bin",
            "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-base.bin",
            null, dev.milaria.fakefriend_ai.stt.WhisperCpp.MODEL_BYTES, "ggml-base.bin", false, Item.Kind.STT);
    }

    /** Where the speech engine lands: its own dir, apart from the llama build. */
    public Path sttEngineDir() { return dir.resolve("whisper").resolve("b5130"); }

    public Path sttBinary() {
        return dev.milaria.fakefriend_ai.stt.WhisperCpp.findBinary(sttEngineDir(), System.getProperty("os.name"));
    }

    /** The speech model's weights file. */
    public Path sttModelFile() { return dir.resolve("ggml-base.bin"); }

    public boolean haveStt() {
        Path b = sttBinary();
        return b != null && Files.isRegularFile(b) && Files.isRegularFile(sttModelFile());
    }

    /** Where the pieces live on disk. */
    private final Path dir;
    private final Supplier<Item> wanted;

    /** The lane we download on, alive only while bytes are moving. */
    private volatile Thread lane;
    /** Set by the player's stop button; checked between files and between chunks. */
    private volatile boolean cancelled;

    /** Progress you can read without a terminal. */
    private volatile String stage = "";
    private volatile long done, total;
    private volatile String error;
    private volatile boolean finished;
    /** What the last start() decided to fetch — the lane must not second-guess it once running. */
    private volatile java.util.List<Item> pending;

    /** Message key for "speech already present". */
    public static final String KEY_STT_PRESENT = "fakefriend_ai.said.stt_present";

    /** How often, in milliseconds, a running download logs its progress. */
    static final long LOG_PERIOD_MS = 2000L;

    public ModelDownload(Path dir) { this(dir, () -> Q8); }
    /** The supplier is asked afresh each time the wanted model is needed; null means Q8. */
    public ModelDownload(Path dir, Supplier<Item> wanted) {
        this.dir = dir;
        this.wanted = wanted == null ? () -> Q8 : wanted;
    }

    public Path dir() { return dir; }

    /** Caps downloading to this many bytes per second; 0 = no limit. */
    private volatile long cap;

    public void cap(long bytesPerSec) {
        this.cap = Math.max(0, bytesPerSec);
    }

    public long cap() { return cap; }

    /** Total size of what still has to be downloaded, minus what the .part files already hold. */
    public long todoBytes() {
        long left = 0;
        for (Item item : todo()) {
            long got = 0;
            try {
                Path p = part(item);
                if (Files.isRegularFile(p)) got = Files.size(p);
            } catch (IOException ignored) { }
            // Clamped at zero so a .part larger than the item, which fetch() would discard, never
            // makes the total negative.
            left += Math.max(0, item.size() - got);
        }
        return left;
    }

    /**
     * A once-a-second budget, usable mid-stream: bank bytes, and once the budget is spent,
     * sleep off the rest of the second and start over.
     */
    final class Pacer {
        private long windowStart = System.currentTimeMillis();
        private long windowBytes;

        void took(long bytes) throws InterruptedException {
            long limit = cap;
            // With no cap the window counter is reset on every call, so turning a cap on
            // mid-stream starts from an empty budget rather than a backlog.
            if (limit <= 0) { windowBytes = 0; return; }
            windowBytes += bytes;
            if (windowBytes < limit) return;
            // Example: cap 1 MB/s, budget spent 300 ms into the window, so sleep 700 ms; if the
            // budget took longer than a second, sleep is negative and no pause happens.
            long sleep = 1_000 - (System.currentTimeMillis() - windowStart);
            if (sleep > 0) Thread.sleep(sleep);
            windowStart = System.currentTimeMillis();
            windowBytes = 0;
        }
    }

    /** Where bytes come from, opened at a given byte offset. */
    public interface Source { java.io.InputStream open(long fromByte) throws IOException; }

    public Path fileOf(Item item) {
        return item.archive() ? dir.resolve("llama").resolve(item.fileName()) : dir.resolve(item.fileName());
    }

    public Path engineDir() { return LlamaCpp.dirIn(dir); }

    /** The engine binary in the engine directory. */
    public Path binary() { return LlamaCpp.findBinary(engineDir(), System.getProperty("os.name")); }

    /** The weights the brain should open — whichever checkpoint is actually here. */
    public Path modelFile() {
        Item now = present();
        // With no checkpoint present this still returns the wanted file's path, which does not
        // exist yet.
        return fileOf(now == null ? wanted() : now);
    }

    // ---------------------------------------------------------------- the facts the buttons read

    /** Engine present, as {@link Unpack#unpacked} judges it. */
    public boolean haveEngine() { return Unpack.unpacked(binary()); }

    public boolean haveModel() { return have(wanted()); }

    /** Both engine and wanted model are here and intact. */
    public boolean haveAll() { return haveEngine() && haveModel(); }

    /** What still has to come down for the judge — start() downloads exactly this. */
    public List<Item> todo() {
        List<Item> out = new ArrayList<>();
        Item engine = engineItem();
        if (engine != null && !haveEngine()) out.add(engine);
        if (!haveModel()) out.add(wanted());
        return out;
    }

    /**
     * Reads the volatile lane once into a local so a concurrent clear in work() cannot null it
     * between the two checks.
     */
    public boolean running() { Thread t = lane; return t != null && t.isAlive(); }

    /** Starts downloading the judge's engine and model on a background lane. */
    public synchronized List<Msg> start() {
        // Both start methods share one lane and are synchronized, so a judge and an STT download
        // never run at the same time.
        if (running()) return Msg.one("fakefriend_ai.said.busy",
            "загрузка уже идёт: %s%%", percent());
        if (LlamaCpp.platformKey() == null) return Msg.one("fakefriend_ai.said.no_build",
            "НЕ КАЧАЮ: сборки llama.cpp под эту систему (%s %s) у нас нет. Встроенный судья тут невозможен; работает ollama, облако или жребий.",
            System.getProperty("os.name"), System.getProperty("os.arch"));

        List<Item> todo = todo();
        if (todo.isEmpty()) return Msg.one("fakefriend_ai.said.all_present", "всё уже на месте: %s", dir.toString());

        pending = todo;
        // Reset before the thread starts, so status() does not show the previous run's error or
        // finished flag for the new one.
        cancelled = false; error = null; finished = false;
        Thread t = new Thread(this::work, "mind-model-download");
        t.setDaemon(true);
        lane = t;
        t.start();
        long bytes = todo.stream().mapToLong(Item::size).sum();
        return Msg.one("fakefriend_ai.said.started", "начал загрузку в %s — %s файл(а), %s", dir.toString(), todo.size(), Msg.size(bytes));
    }

    /** Percent for the one-line "busy" answer — the judge and the STT downloads share the lane. */
    private int percent() { long t = total; return t <= 0 ? 0 : (int) Math.min(100, done * 100 / t); }

    /**
     * Downloads the speech engine and model. Same lane as the judge's download, so only one
     * runs at a time, and the same stop button.
     */
    public synchronized List<Msg> startStt() {
        if (running()) return Msg.one("fakefriend_ai.said.busy",
            "загрузка уже идёт: %s%%", percent());
        Item engine = sttEngineItem();
        if (engine == null) return Msg.one("fakefriend_ai.said.stt_no_build", "НЕ КАЧАЮ: %s",
            dev.milaria.fakefriend_ai.stt.WhisperCpp.whyMsg(
                System.getProperty("os.name"), System.getProperty("os.arch")));

        List<Item> todo = new ArrayList<>();
        if (!haveSttEngine()) todo.add(engine);
        // The model counts as present when the file exists at any size, unlike have(), which
        // demands the exact size.
        if (!Files.isRegularFile(sttModelFile())) todo.add(sttModelItem());
        if (todo.isEmpty()) return Msg.one("fakefriend_ai.said.stt_present", "слух уже на месте: %s", sttEngineDir().toString());

        pending = todo;
        cancelled = false; error = null; finished = false;
        Thread t = new Thread(this::work, "mind-stt-download");
        t.setDaemon(true);
        lane = t;
        t.start();
        long bytes = todo.stream().mapToLong(Item::size).sum();
        return Msg.one("fakefriend_ai.said.stt_started", "качаю слух — %s файл(а), %s. Это один раз на машину.", todo.size(), Msg.size(bytes));
    }

    public boolean haveSttEngine() {
        Path b = sttBinary();
        return b != null && Files.isRegularFile(b);
    }

    /** The STOP button — the partial file stays, so the next GET resumes in the very same spot. */
    public synchronized List<Msg> cancel() {
        if (!running()) return Msg.one("fakefriend_ai.said.not_downloading", "загрузка не идёт");
        cancelled = true;
        // The interrupt wakes a Pacer sleep or blocking read; the cancelled flag covers the moment
        // between chunks.
        lane.interrupt();
        return Msg.one("fakefriend_ai.said.cancelled", "отменяю — скачанное сохранится, «model download» продолжит с того же места");
    }

    /**
     * The whole status, as lines any front end can print: folder, engine and model state,
     * adapter, download progress, download addresses, versions and licenses.
     */
    public String[] status() {
        List<String> out = new ArrayList<>();
        out.add("папка: " + dir);
        Item engine = engineItem();
        if (engine == null) {
            out.add("движок: сборки llama.cpp под эту систему ("
                + System.getProperty("os.name") + " " + System.getProperty("os.arch") + ") НЕТ — встроенный судья тут невозможен");
        } else if (haveEngine()) {
            out.add("движок llama-server b11026: на месте · " + binary());
        } else {
            out.add("движок llama-server b11026: " + fileState(engine) + " · " + mb(engine.size()));
        }
        Item want = wanted();
        for (Item model : MODELS) {
            out.add(model.name() + ": " + fileState(model) + " · " + mb(model.size())
                + (model == want ? "  ← нужна ступени" : ""));
        }
        Item now = present();
        if (now != null && now != want)
            out.add("!! работаю моделью " + quantOf(now) + ", а ступень просит "
                + quantOf(want) + " — скачайте её («model download») или смените ступень");
        else if (now == null)
            out.add("!! модели НЕТ ни одной — мимик отвечает жребием");
        out.add("адаптер: " + LoraAdapter.describe(dir));
        if (running()) out.add("идёт загрузка: " + progressLine());
        else if (error != null) out.add("последняя попытка сорвалась: " + error);
        else if (finished) out.add("загрузка закончена");
        if (engine != null) out.add("адрес движка: " + engine.url());
        out.add("адрес модели: " + want.url());
        out.add("движок — llama.cpp b11026, лицензия MIT, " + LlamaCpp.releasePage());
        out.add("модель — Qwen3, лицензия Apache 2.0, huggingface.co/ggml-org");
        out.add("накладка обучена на Qwen3-1.7B и годится ТОЛЬКО к ней");
        return out.toArray(new String[0]);
    }

    private String fileState(Item item) {
        Path p = fileOf(item);
        if (Files.isRegularFile(p)) {
            long got = -1;
            try { got = Files.size(p); } catch (IOException ignored) { }
            // A file at its final name with the expected size is reported as waiting to unpack,
            // which only applies to archives; for a model that state is simply complete.
            return got == item.size() ? "скачан, ждёт распаковки"
                : got < 0 ? "НЕ ЧИТАЕТСЯ" : "РАЗМЕР НЕ ТОТ (" + mb(got) + ")";
        }
        if (Files.exists(part(item))) {
            long got = 0;
            try { got = Files.size(part(item)); } catch (IOException ignored) { }
            return "недокачан " + mb(got) + " из " + mb(item.size());
        }
        return "НЕТ";
    }

    /** One decimal, in МБ. */
    private static String mb(long bytes) {
        return String.format(Locale.ROOT, "%.1f МБ", bytes / 1024.0 / 1024.0);
    }

    public String progressLine() {
        // The stage says what is actually happening — downloading or unpacking.
        long t = total, limit = cap;
        return stage + " " + mb(done)
            + (t > 0 ? " из " + mb(t) + " (" + (t == 0 ? 0 : done * 100 / t) + "%)" : "")
            + (limit > 0 ? " · придержано до " + mb(limit) + "/с, идёт игра" : "");
    }

    public long done() { return done; }
    public long total() { return total; }
    public String stage() { return stage; }
    public String error() { return error; }
    public boolean finished() { return finished; }

    // ------------------------------------------------------------------------ the download itself

    /**
     * One pass over the queue: resume each file where it left off, install what is an archive,
     * stop between files when asked to. A failure reaches the player as {@link #error} — the
     * lane has no one to throw to.
     */
    private void work() {
        try {
            Files.createDirectories(dir);
            List<Item> queue = pending == null ? todo() : pending;
            for (Item item : queue) {
                // Cancel is honoured between files here and between chunks inside fetch(); an
                // archive already fully fetched is still installed before this check is reached.
                if (cancelled) break;
                Path target = fileOf(item);
                Files.createDirectories(target.getParent());
                stage = item.name();
                total = item.size();
                fetch(item, target, from -> open(item, from));
                // Archives are installed only after fetch() returned, i.e. after the checksum or
                // size check passed.
                if (item.archive()) install(item, target);
            }
            // An error skips this line, so finished stays false and status() reports the error
            // instead.
            if (!cancelled) { finished = true; LOG.info("[MimicMind] скачано в {}", dir); }
        } catch (InterruptedException e) {
            // Restores the flag that the blocking call cleared when it threw; the thread ends
            // right after, but the flag stays consistent.
            Thread.currentThread().interrupt();
            LOG.info("[MimicMind] загрузка отменена, скачанное сохранено");
        } catch (Exception e) {
            error = e.toString();
            LOG.warn("[MimicMind] загрузка сорвалась: {} (скачанное сохранено, «model download» продолжит с того же места)", error);
        } finally {
            // Clearing lane lets running() report false right away, so a new start() can begin
            // even before the thread fully exits.
            lane = null;
        }
    }

    /** Unpacks an archive we just downloaded — once the bytes passed their checksum. */
    void install(Item item, Path archive) throws IOException {
        // One install path for both binaries.
        boolean stt = item.kind() == Item.Kind.STT;
        String os = System.getProperty("os.name");
        Path into = stt ? sttEngineDir() : engineDir();
        stage = item.name() + " — распаковка";
        Unpack.archive(archive, into, item.tarball());
        Path binary = stt
            ? dev.milaria.fakefriend_ai.stt.WhisperCpp.findBinary(into, os)
            : LlamaCpp.findBinary(into, os);
        // Throwing here lands in work()'s catch and becomes the status error; the unpacked folder
        // is not cleaned up.
        if (binary == null) throw new IOException("в архиве " + item.fileName()
            + " не нашлось " + (stt ? dev.milaria.fakefriend_ai.stt.WhisperCpp.binaryName(os)
                                    : LlamaCpp.binaryName(os))
            + " — возможно, у выпуска " + (stt ? "b5130" : "b11026") + " изменилась раскладка. "
            + "Папка оставлена как есть: " + into);
        LlamaCpp.makeExecutable(binary);
        // The archive is deleted only after a binary was found, so a failed unpack leaves both the
        // archive and the folder for inspection.
        Files.deleteIfExists(archive);
        LOG.info("[MimicMind] {} распакован: {} ({}, лицензия MIT)", stt ? "слух" : "движок", binary,
            stt ? "https://github.com/ggml-org/whisper.cpp"
                : "https://github.com/ggml-org/llama.cpp");
    }

    /**
     * Fetch from wherever bytes come from: resume where we stopped, take bytes until the source
     * ends, verify, publish. {@code source.open(from)} must honour "from" — the HTTP opener
     * sends the Range header.
     */
    void fetch(Item item, Path target, Source source) throws IOException, InterruptedException {
        Path part = part(item);
        long already = Files.exists(part) ? Files.size(part) : 0;
        // An oversized .part can never be a prefix of the expected file, so it is dropped; an
        // exact-size .part skips the GET and goes straight to verification.
        if (already > item.size()) { Files.deleteIfExists(part); already = 0; }  // larger than expected: start over
        done = already;

        if (already < item.size()) {
            // APPEND continues a resumed prefix; TRUNCATE_EXISTING on a fresh start clears any
            // zero-length leftover so no stale bytes survive.
            try (InputStream in = source.open(already);
                 OutputStream out = Files.newOutputStream(part, StandardOpenOption.CREATE,
                     StandardOpenOption.WRITE,
                     already > 0 ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
                // 64 KiB chunks bound memory per read and set the granularity of cancellation and
                // pacing.
                byte[] buf = new byte[65536];
                long lastLog = 0;
                Pacer pacer = new Pacer();
                for (int n; (n = in.read(buf)) > 0; ) {
                    // Checked before writing, so a cancelled chunk is never appended; the .part
                    // keeps only whole chunks already written and the next start resumes from its
                    // size.
                    if (cancelled || Thread.currentThread().isInterrupted())
                        throw new InterruptedException("отменено");
                    out.write(buf, 0, n);
                    done += n;
                    // Pacing after the write means a chunk can overshoot the cap by up to one 64
                    // KiB buffer before the lane sleeps.
                    pacer.took(n);
                    long now = System.currentTimeMillis();
                    // Logs at most once per LOG_PERIOD_MS; lastLog starts at 0, so the first chunk
                    // always logs.
                    if (now - lastLog > LOG_PERIOD_MS) {
                        lastLog = now;
                        LOG.info("[MimicMind] качаю {}: {}", item.name(), progressLine());
                    }
                }
            }
        }

        // A file with a pinned sum is verified against it; a file WITHOUT one is measured against
        // its known size, so "no pin" does not mean "no check at all".
        if (item.hasChecksum()) {
            String got = sha256(part);
            if (!got.equalsIgnoreCase(item.sha256())) {
                Files.deleteIfExists(part);
                throw new IOException("контрольная сумма " + item.name() + " не сошлась: "
                    + "ждали " + item.sha256() + ", получили " + got
                    + " — файл удалён, попробуйте снова");
            }
        } else {
            long got = Files.size(part);
            // A size of 0 or less disables the size check, so such an item is accepted at any
            // length.
            if (item.size() > 0 && got != item.size()) {
                Files.deleteIfExists(part);
                throw new IOException("размер " + item.name() + " не сошёлся: ждали " + item.size()
                    + " байт, получили " + got + " — файл удалён, попробуйте снова");
            }
            LOG.info("[MimicMind] {}: суммы у источника нет, сверено размером ({} байт)",
                item.name(), got);
        }
        // Only here does the file get its real name, so have() and haveEngine() never see
        // unverified bytes; REPLACE_EXISTING overwrites a previous file of the wrong size.
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        LOG.info("[MimicMind] {} скачан(а) и проверен(а): {}", item.name(), target);
    }

    /** Downloading happens under .part; only a verified file gets its real name. */
    Path part(Item item) { return fileOf(item).resolveSibling(item.fileName() + ".part"); }

    /** One GET, positioned at where our previous attempt left off. */
    private InputStream open(Item item, long from) throws IOException {
        // A fresh client per GET; redirects are followed because the download hosts answer with
        // redirects to the stored file.
        HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(item.url()))
            .timeout(Duration.ofMinutes(30)).GET();
        if (from > 0) {
            req.header("Range", "bytes=" + from + "-");
        }
        try {
            HttpResponse<InputStream> res = http.send(req.build(), HttpResponse.BodyHandlers.ofInputStream());
            int code = res.statusCode();
            // Only archives get the missing-release hint; a 404 on a plain model file falls
            // through to the generic status error below.
            if (code == 404 && item.archive()) {
                res.body().close();
                throw new IOException(LlamaCpp.missingReleaseHint());
            }
            // A 200 to a ranged request carries the whole file from byte 0; appending it after the
            // prefix would corrupt the .part, so the prefix is deleted and done reset to make the
            // next attempt start clean.
            if (code == 200 && from > 0) {
                // The server ignored Range and would send the whole file after our prefix —
                // splicing those together yields garbage that only the hash finds later.
                // Say so now.
                Files.deleteIfExists(part(item));
                done = 0;
                throw new IOException("сервер не поддержал продолжение — начните заново");
            }
            // 206 is the expected answer to a Range request, 200 to a plain one; anything else
            // closes the body so the connection is not left open.
            if (code != 200 && code != 206) {
                res.body().close();
                throw new IOException("ответ " + code + " на " + item.url());
            }
            return res.body();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before rethrowing as IOException, so the cancel still
            // shows up in fetch's interrupt check and in work().
            Thread.currentThread().interrupt();
            throw new IOException("прервано");
        }
    }

    /** Streaming, so a multi-gigabyte model never sits in memory whole. */
    public static String sha256(Path file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            // Lowercase hex, two digits per byte, 64 characters for SHA-256; compared
            // case-insensitively against the pin.
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("в этой Java нет SHA-256: " + e);
        }
    }
}
