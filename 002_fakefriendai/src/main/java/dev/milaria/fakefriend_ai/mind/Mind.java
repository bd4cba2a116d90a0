/*
 * A process-wide singleton that turns players' voice clips into transcripts and picks which
 * recorded clip a mimic plays back as a reply. Clips enter through onUtterance, are transcribed on
 * a single hearing thread and stored per speaker in a VoiceLibrary. requestReply starts a decision
 * on the thinking pool, and pollDecision collects it, with an early filler and a deadline.
 * Configuration must come first through adopt or start. raise and lower build and tear down the
 * executors, hearing clients and judge under the instance lock, while clips and libraries outlive
 * a lower. A watch task refreshes health flags once a second.
 */
package dev.milaria.fakefriend_ai.mind;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.milaria.fakefriend_ai.MindApi;
import dev.milaria.fakefriend_ai.MindConfig;
import dev.milaria.fakefriend_ai.core.Accusation;
import dev.milaria.fakefriend_ai.core.Adjacency;
import dev.milaria.fakefriend_ai.core.Coached;
import dev.milaria.fakefriend_ai.core.Names;
import dev.milaria.fakefriend_ai.core.PhraseCuts;
import dev.milaria.fakefriend_ai.core.SpeechAct;
import dev.milaria.fakefriend_ai.core.SpeechGate;
import dev.milaria.fakefriend_ai.core.Topic;
import dev.milaria.fakefriend_ai.core.Transcript;
import dev.milaria.fakefriend_ai.core.Turn;
import dev.milaria.fakefriend_ai.core.Utterance;
import dev.milaria.fakefriend_ai.core.VoiceLibrary;
import dev.milaria.fakefriend_ai.core.Word;
import dev.milaria.fakefriend_ai.judge.EmbeddedJudge;
import dev.milaria.fakefriend_ai.judge.Judge;
import dev.milaria.fakefriend_ai.judge.LoraAdapter;
import dev.milaria.fakefriend_ai.judge.ModelDownload;
import dev.milaria.fakefriend_ai.judge.NetJudge;
import dev.milaria.fakefriend_ai.judge.VerifyingJudge;
import dev.milaria.fakefriend_ai.stt.EmbeddedStt;
import dev.milaria.fakefriend_ai.stt.WhisperClient;
import dev.milaria.fakefriend_ai.stt.WhisperCpp;
import dev.milaria.fakefriend_ai.ui.Msg;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Рассудок мимика: слух, библиотеки реплик игроков и судья. Один на процесс, без Minecraft и
 * Fabric — его же гоняет стенд (ConsoleRig).
 */
public final class Mind {

    private static final Logger LOG = LoggerFactory.getLogger("MimicMind");
    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static final Mind INSTANCE = new Mind();

    public static Mind get() {
        return INSTANCE;
    }

    private Mind() {
    }

    /** Каждое решение судьи: реплика, кандидаты, номер выбранного или код судьи, сколько думал. */
    @FunctionalInterface
    public interface Journal {
        /**
         * pick is the judge's raw result: a zero-based index into candidates or a judge code.
         * judgedMs times the judge call alone.
         */
        void decided(String cue, List<String> candidates, int pick, long judgedMs);
    }

    /** Короткое «ага» двухходового ответа — не раньше этого после повода. */
    private static final long FILLER_AFTER_MS = 300;
    /** Лента решений, пока её не сняли: старше — выбрасывается. */
    private static final int TAPE_MAX = 500;
    /** Сколько последних тем мимика не повторять. */
    private static final int TOPICS_KEPT = 3;
    /**
     * importLibrary skips this header because it has no tabs and so fewer than eight fields.
     */
    private static final String HEADER = "# fakefriend_ai mind v1: id recordedAtMs frames speechMs turn avgLogProb text words";
    /**
     * serializeNulls keeps null speakerUuid or judge fields in tape entries; characters such as <
     * and & stay literal.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final List<Msg> MIND_DOWN = Msg.one("fakefriend_ai.said.mind_down", "рассудок не поднят");

    // ---- состояние служб ----
    private volatile MindConfig cfg;
    /**
     * Created by adopt; supplies model paths, the embedded hearing binary and downloads.
     */
    private volatile ModelDownload download;
    private volatile boolean started;
    private volatile Judge judge;
    private volatile WhisperClient outerStt;
    private volatile EmbeddedStt embeddedStt;
    private volatile WhisperClient innerStt;
    private volatile String innerUrl = "";
    /**
     * Cached by refreshHealth, so isReady and judgeAlive don't probe anything themselves.
     */
    private volatile boolean sttAlive, judgeAlive;
    /**
     * hearing is one thread, so transcriptions run one at a time in arrival order. thinking is a
     * cached pool, so replies for several mimics run in parallel.
     */
    private volatile ExecutorService hearing, thinking;
    private volatile ScheduledExecutorService watch;

    // ---- что услышано ----
    private record Clip(UUID speaker, long atMs) {}

    /**
     * One library per speaker, created on first use and guarded by its own monitor.
     */
    private final Map<UUID, VoiceLibrary> libraries = new ConcurrentHashMap<>();
    /** Принятые клипы, пока их помнят. */
    private final Map<Long, Clip> clips = new ConcurrentHashMap<>();
    /** Расшифрованные клипы (и без текста тоже). */
    private final Map<Long, Transcript> heard = new ConcurrentHashMap<>();

    // ---- ответы ----
    private static final class Pending {
        /**
         * deadlineMs counts from t0. filler is the segment id of a backchannel that may be played
         * early, or -1 when there is none.
         */
        final long cueSeg, t0, deadlineMs, filler;
        /**
         * decide sets wantsFiller once it knows the cue needs an answer. fillerGiven makes
         * pollDecision hand out the filler at most once.
         */
        volatile boolean wantsFiller, fillerGiven;
        /**
         * result stays THINKING until the worker writes a segment id or code; road records which
         * path produced it.
         */
        volatile long result = MindApi.THINKING;
        volatile int road = MindApi.ROAD_JUDGE;

        Pending(long cueSeg, long t0, long deadlineMs, long filler) {
            this.cueSeg = cueSeg;
            this.t0 = t0;
            this.deadlineMs = deadlineMs;
            this.filler = filler;
        }
    }

    /**
     * One request per mimic. A new requestReply replaces the old Pending; its worker finishes, but
     * nothing polls its result.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    /** Чьим именем зовётся мимик (узнаётся из accusationOf по его поводу): «ты не Имя» — тоже обвинение. */
    private final Map<UUID, String> mimicNames = new ConcurrentHashMap<>();
    /**
     * Per mimic: {cue segment id, age of the cue in ms when answered, road}.
     */
    private final Map<UUID, long[]> answers = new ConcurrentHashMap<>();
    /**
     * Newest topic first, at most TOPICS_KEPT per mimic.
     */
    private final Map<UUID, Deque<String>> saidTopics = new ConcurrentHashMap<>();
    /**
     * Last opening segment per mimic, so the same opening is not picked twice in a row.
     */
    private final Map<UUID, Long> lastOpening = new ConcurrentHashMap<>();

    /**
     * Set by setVoiceFocus; onUtterance refuses clips tagged with a different epoch.
     */
    private volatile long focusEpoch;
    private volatile Journal journal;
    /**
     * While armed, each judge decision is also kept as a JSON line in tape until drained.
     */
    private volatile boolean journalArmed;
    private final ConcurrentLinkedQueue<String> tape = new ConcurrentLinkedQueue<>();

    /**
     * Held and returned unparsed for whoever reads voicePacks.
     */
    private volatile String voicePacks = "";
    /**
     * Replaced as a whole immutable set, so readers never see one half-built.
     */
    private volatile Set<UUID> voiceAdmins = Set.of();
    /**
     * Any thread may queue; drainVoiceCommands takes them in order.
     */
    private final ConcurrentLinkedQueue<String> voiceCommands = new ConcurrentLinkedQueue<>();

    // =========================================================================== жизнь

    /** Принять настройки, ничего не поднимая. */
    public synchronized void adopt(MindConfig c) {
        // Only stores the config and configures names; nothing starts until raise.
        cfg = c;
        Names.configure(c.names);
        // Without a config dir, the relative path config is the model root.
        Path root = c.configDir == null ? Path.of("config") : c.configDir;
        download = new ModelDownload(MindConfig.modelDir(root, m -> LOG.info("[MimicMind] {}", m),
                m -> LOG.warn("[MimicMind] {}", m)), () -> ModelDownload.byQuant(c.quant()));
    }

    /** Принять настройки и поднять слух и судью. */
    public synchronized void start(MindConfig c) {
        // raise does nothing when already started, so start on a running mind only replaces the
        // stored config; the judge and clients built from the old one stay.
        adopt(c);
        raise();
    }

    /** Погасить слух, судью и работников; клипы остаются. */
    public synchronized void stop() {
        lower();
    }

    /** Проснуться или уснуть; null — принято, иначе причина отказа. */
    public synchronized String setActive(boolean on) {
        MindConfig c = cfg;
        // No config means adopt was never called.
        if (c == null) return "настроек нет — утилита не загрузилась";
        if (!on) {
            lower();
            return null;
        }
        // Waking is refused while disabled in config; going to sleep is accepted whenever a config
        // exists.
        if (!c.enabled) return "выключен в настройках (enabled=false в " + MindConfig.FILE + ")";
        raise();
        return null;
    }

    public boolean started() {
        return started;
    }

    public MindConfig config() {
        return cfg;
    }

    private synchronized void raise() {
        MindConfig c = cfg;
        // Does nothing before adopt or while already started, so repeated calls are harmless.
        if (c == null || started) return;
        hearing = Executors.newSingleThreadExecutor(daemon("mind-hear"));
        thinking = Executors.newCachedThreadPool(daemon("mind-think"));
        watch = Executors.newSingleThreadScheduledExecutor(daemon("mind-watch"));
        outerStt = new WhisperClient(c.whisperUrl, c.whisperLang, Duration.ofMillis(c.sttTimeoutMs));
        // Must come after hearing exists, because raiseEmbeddedStt queues the embedded start-up on
        // it.
        raiseEmbeddedStt(c);
        judge = buildJudge(c);
        // started is set before refreshHealth, which reports everything down unless started.
        started = true;
        refreshHealth();
        // First run after 1 s, then 1 s after each run ends.
        watch.scheduleWithFixedDelay(this::tick, 1, 1, TimeUnit.SECONDS);
        LOG.info("[MimicMind] рассудок поднят: слух {} · судья {}", sttWhere(), judgeDescribe());
    }

    private synchronized void lower() {
        // started goes false first, so onUtterance and requestReply refuse new work during
        // shutdown.
        if (!started) return;
        started = false;
        sttAlive = false;
        judgeAlive = false;
        // shutdownNow interrupts running work; an interrupted awaitHeard returns null and that
        // decision ends as silence.
        for (ExecutorService e : new ExecutorService[]{hearing, thinking, watch}) if (e != null) e.shutdownNow();
        Judge j = judge;
        // The field is cleared before close, so readers get null rather than a closing judge.
        judge = null;
        if (j != null) j.close();
        EmbeddedStt e = embeddedStt;
        embeddedStt = null;
        if (e != null) e.close();
        // Outstanding requests are dropped and pollDecision then returns SILENCE. Clips, libraries
        // and transcripts are kept.
        pending.clear();
        LOG.info("[MimicMind] рассудок уснул: судья и слух погашены, клипы целы");
    }

    private void raiseEmbeddedStt(MindConfig c) {
        ModelDownload d = download;
        // Reset, so stt() builds a fresh client for the new embedded server.
        innerUrl = "";
        // Without a downloaded hearing model, embeddedStt stays null and stt() uses the outer
        // whisper URL.
        if (d == null || !d.haveStt()) return;
        EmbeddedStt e = new EmbeddedStt(d.sttBinary(), d.sttModelFile(), c.whisperLang, c.whisperPrompt);
        embeddedStt = e;
        // Start-up runs on the hearing thread, so the caller does not wait for it.
        hearing.execute(e::ensureUp);
    }

    private Judge buildJudge(MindConfig c) {
        Duration t = Duration.ofMillis(c.judgeTimeoutMs);
        // ollama and openrouter use NetJudge; any other provider uses the embedded model.
        switch (c.effectiveProvider()) {
            case "ollama":
                return ollama(c);
            case "openrouter":
                return new NetJudge("сеть", c.judgeUrl, c.netModel(), c.judgeApiKey(), c.fewshot(), t);
            default:
                ModelDownload d = download;
                // A blank judgeModelPath means the downloaded model. Otherwise the given file is
                // used, and the LoRA is resolved with ourModel false.
                boolean ourModel = c.judgeModelPath == null || c.judgeModelPath.isBlank();
                Path model = ourModel ? d.modelFile() : Path.of(c.judgeModelPath.strip());
                Path lora = c.loraWanted() ? LoraAdapter.resolve(c.judgeLoraPath, d.dir(), ourModel) : null;
                Judge e = new EmbeddedJudge(d::binary, model, lora, c.fewshot(), c.threads(), c.ctxSize(),
                        c.judgeNumGpu, t, c.keepAliveMs());
                // judgeWhy and fallBack unwrap the VerifyingJudge through inner() to reach the
                // embedded judge.
                return c.verifying() ? new VerifyingJudge(e) : e;
        }
    }

    private static Judge ollama(MindConfig c) {
        // A null key means none is needed, so alive skips the key check.
        return new NetJudge("ollama", c.ollamaUrl, c.judgeModel, null, c.fewshot(), Duration.ofMillis(c.judgeTimeoutMs));
    }

    /** Раз в секунду: простой судьи и кто отвечает. */
    private void tick() {
        // A task that throws would stop all later runs of scheduleWithFixedDelay, so runtime
        // errors are caught and logged.
        try {
            Judge j = judge;
            if (j != null) j.tickIdle();
            refreshHealth();
        } catch (RuntimeException e) {
            LOG.warn("[MimicMind] сторож споткнулся: {}", e.toString());
        }
    }

    private void refreshHealth() {
        EmbeddedStt e = embeddedStt;
        WhisperClient o = outerStt;
        // An embedded hearing server counts as alive when its URL is non-empty, with no probe;
        // otherwise the outer client is asked.
        sttAlive = started && (e != null ? !e.url().isEmpty() : o != null && o.alive());
        Judge j = judge;
        // alive() may make a network check; this runs on the watch thread or under the instance
        // lock.
        judgeAlive = started && j != null && j.alive();
    }

    /** Клиент слуха: встроенный, если скачан, иначе по whisper.url; null — слуха нет. */
    private WhisperClient stt() {
        EmbeddedStt e = embeddedStt;
        if (e == null) return outerStt;
        // ensureUp returns the current URL, empty when the server is not up; then there is no
        // client.
        String url = e.ensureUp();
        if (url.isEmpty()) return null;
        // A client is rebuilt only when the URL changes; otherwise the cached one is reused.
        if (!url.equals(innerUrl)) {
            innerStt = new WhisperClient(url, cfg.whisperLang, Duration.ofMillis(cfg.sttTimeoutMs));
            innerUrl = url;
        }
        return innerStt;
    }

    private String sttWhere() {
        EmbeddedStt e = embeddedStt;
        if (e != null) return "встроенный" + (e.url().isEmpty() ? "" : " " + e.url());
        MindConfig c = cfg;
        return c == null ? "—" : c.whisperUrl;
    }

    /** Запустить services.command; false — он не задан или не запустился. */
    public boolean startServices() {
        MindConfig c = cfg;
        // No config or no command gives an empty string, and the method returns false.
        String cmd = c == null || c.servicesCommand == null ? "" : c.servicesCommand.strip();
        if (cmd.isEmpty()) return false;
        // Windows runs the command through cmd /c, other systems through sh -c.
        boolean win = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        ProcessBuilder pb = win ? new ProcessBuilder("cmd", "/c", cmd) : new ProcessBuilder("sh", "-c", cmd);
        // Runs in the parent of the config directory, taken as an absolute path.
        Path root = c.configDir == null ? null : c.configDir.toAbsolutePath().getParent();
        if (root != null) pb.directory(root.toFile());
        // Вывод служб — в консоль сервера; ввод консоли им не достаётся.
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT);
        try {
            // Not waited on: true only means the process started.
            pb.start();
            LOG.info("[MimicMind] поднимаю службы: {}", cmd);
            return true;
        } catch (Exception e) {
            LOG.warn("[MimicMind] службы не запустились ({}): {}", cmd, e.toString());
            return false;
        }
    }

    // =========================================================================== здоровье

    public boolean isReady() {
        // Judge health is separate; this needs only started and the cached hearing flag.
        return started && sttAlive;
    }

    public boolean judgeAlive() {
        return started && judgeAlive;
    }

    public Judge judge() {
        return judge;
    }

    public void warmJudge() {
        Judge j = judge;
        if (j != null) j.warmUp();
    }

    public String judgeDescribe() {
        Judge j = judge;
        if (j != null) return j.describe();
        MindConfig c = cfg;
        return c == null ? "нет" : "не поднят (" + c.effectiveProvider() + ")";
    }

    /** Почему судья не отвечает; пусто — отвечает. */
    public String judgeWhy() {
        Judge j = judge;
        // Tells apart no config, started without a judge, and asleep.
        if (j == null) return cfg == null ? "настроек нет" : started ? "судья не собран" : "рассудок спит";
        if (judgeAlive) return "";
        // Unwraps a VerifyingJudge, so an embedded judge that is not ready reports its own reason.
        Judge inner = j instanceof VerifyingJudge v ? v.inner() : j;
        if (inner instanceof EmbeddedJudge e && !e.ready()) return e.why();
        String f = j.lastFailure();
        return f == null ? "" : f;
    }

    // =========================================================================== слух

    public boolean onUtterance(UUID speaker, long segId, short[] pcm, long msSinceOther) {
        // Passes the current focus epoch, so the caller's clip is not filtered by epoch.
        return onUtterance(speaker, segId, pcm, msSinceOther, focusEpoch);
    }

    /** Принять клип игрока (48 кГц моно); true — он уйдёт на расшифровку и годится поводом. */
    public boolean onUtterance(UUID speaker, long segId, short[] pcm, long msSinceOther, long epoch) {
        // Returns false and stores nothing when asleep or when the speaker or audio is missing or
        // empty.
        ExecutorService lane = hearing;
        if (!started || lane == null || speaker == null || pcm == null || pcm.length == 0) return false;
        // A clip tagged with another focus epoch is dropped before it is registered.
        if (epoch != focusEpoch) return false;
        long at = System.currentTimeMillis();
        // Registered before transcription; remember and awaitHeard check this entry.
        clips.put(segId, new Clip(speaker, at));
        // Clips not worth transcribing are stored at once with an empty transcript and are not
        // offered as a cue.
        if (!SpeechGate.worthTranscribing(pcm)) {
            remember(speaker, segId, pcm, msSinceOther, at, Transcript.none());
            return false;
        }
        try {
            lane.execute(() -> hearNow(speaker, segId, pcm, msSinceOther, at));
            return true;
        } catch (RejectedExecutionException e) {
            // The executor is shut down, so the clip is unregistered again.
            clips.remove(segId);
            return false;
        }
    }

    private void hearNow(UUID speaker, long segId, short[] pcm, long msSinceOther, long at) {
        Transcript t = Transcript.none();
        WhisperClient c = stt();
        if (c != null) {
            // Blocking request on the single hearing thread.
            WhisperClient.Heard h = c.hear(pcm);
            if (!h.answered()) LOG.warn("[MimicMind] слух {} не ответил на клип #{}", sttWhere(), segId);
            // pcm.length / 48 is the length in ms at 48 kHz: 96 000 samples gives 2000 ms.
            t = h.text().withClipLength(pcm.length / 48);
            // A doubtful transcript is replaced by none, but the clip still goes into the library.
            if (t.suspicious()) {
                LOG.info("[MimicMind] #{} разобран неуверенно ({}) — без текста", segId, t);
                t = Transcript.none();
            }
        }
        remember(speaker, segId, pcm, msSinceOther, at, t);
    }

    private void remember(UUID speaker, long segId, short[] pcm, long msSinceOther, long at, Transcript t) {
        // Забытый за время расшифровки клип назад не возвращается.
        if (!clips.containsKey(segId)) return;
        // The frame count is at least 1 even for a clip shorter than one frame. Turn comes from
        // how long ago another player spoke.
        Utterance u = new Utterance(segId, speaker, at, Math.max(1, pcm.length / SpeechGate.FRAME_SAMPLES), SpeechGate.speechMs(pcm),
                Turn.observe(msSinceOther), t);
        VoiceLibrary lib = library(speaker);
        synchronized (lib) {
            lib.add(u);
        }
        // Written last, so isTranscribed turns true only after the utterance is in the library.
        heard.put(segId, t);
    }

    private VoiceLibrary library(UUID player) {
        return libraries.computeIfAbsent(player, VoiceLibrary::new);
    }

    public void setVoiceFocus(long epoch, UUID[] victims) {
        focusEpoch = epoch;
    }

    public void forgetSegment(long segId) {
        // The speaker, and so the library to clean, is found through clips.
        Clip c = clips.remove(segId);
        heard.remove(segId);
        VoiceLibrary lib = c == null ? null : libraries.get(c.speaker());
        if (lib != null) synchronized (lib) {
            lib.forget(segId);
        }
    }

    public void forgetSpeaker(UUID speaker) {
        libraries.remove(speaker);
        // Transcripts are removed inside the predicate while the speaker's clips are scanned.
        clips.entrySet().removeIf(e -> {
            if (!e.getValue().speaker().equals(speaker)) return false;
            heard.remove(e.getKey());
            return true;
        });
    }

    public boolean isTranscribed(long segId) {
        return heard.containsKey(segId);
    }

    /** Годный текст клипа; null — текста нет. */
    public String textOf(long segId) {
        Transcript t = heard.get(segId);
        // A missing transcript and one without usable text both give null.
        return t == null || !t.hasUsableText() ? null : t.raw();
    }

    public int speechKind(long segId) {
        Transcript t = heard.get(segId);
        if (t == null) return MindApi.KIND_WORDLESS;
        String raw = t.raw();
        // Pain is checked on the raw text even when it is not usable text, and wins over speech.
        if (!raw.isBlank() && Accusation.isPainSound(raw)) return MindApi.KIND_PAIN;
        return t.hasUsableText() ? MindApi.KIND_SPEECH : MindApi.KIND_WORDLESS;
    }

    /** 1 — обвинение, 0 — нет, меньше нуля — клип ещё расшифровывается. */
    public int accusationOf(long segId, String impersonatedName) {
        // Side effect: any pending reply whose cue is this segment learns the name the mimic goes
        // by, which decide checks later.
        if (impersonatedName != null) pending.forEach((m, p) -> { if (p.cueSeg == segId) mimicNames.put(m, impersonatedName); });
        String text = textOf(segId);
        // No text gives 0 if transcription finished or the clip was forgotten, and -1 while the
        // clip is still registered but not yet heard.
        if (text == null) return heard.containsKey(segId) || !clips.containsKey(segId) ? 0 : -1;
        if (Accusation.isAccusation(text, impersonatedName)) return 1;
        // Also tries each name that Names links to the impersonated name.
        for (String n : Names.namesOf(impersonatedName)) if (Accusation.isAccusation(text, n)) return 1;
        return 0;
    }

    /** Где резать длинный кусок речи, мс от начала; пусто — не резать. */
    public long[] proposeCuts(short[] pcm) {
        // Transcribes on the caller's thread and blocks until the hearing service replies or gives
        // up.
        if (!started || pcm == null) return new long[0];
        WhisperClient c = stt();
        if (c == null) return new long[0];
        WhisperClient.Heard h = c.hear(pcm);
        // A request that got no answer gives no cuts.
        return h.answered() ? PhraseCuts.plan(h.text().words(), pcm) : new long[0];
    }

    public boolean libraryReady(UUID player) {
        VoiceLibrary lib = player == null ? null : libraries.get(player);
        if (lib == null) return false;
        synchronized (lib) {
            return lib.isReady();
        }
    }

    public int withTextCount(UUID player) {
        VoiceLibrary lib = libraries.get(player);
        if (lib == null) return 0;
        synchronized (lib) {
            // Counts only answerable utterances, not the whole library.
            return lib.answerable().size();
        }
    }

    // =========================================================================== ответ

    /** Заказать ответ мимика на повод; решение забирается pollDecision. deadlineMs 0 — из настроек. */
    public void requestReply(UUID mimic, UUID copied, long cueSeg, long[] allowed, long deadlineMs) {
        ExecutorService lane = thinking;
        MindConfig c = cfg;
        if (!started || lane == null || c == null || mimic == null || copied == null) return;
        // A deadline of 0 or less takes replyDeadlineMs from the config.
        long deadline = deadlineMs > 0 ? deadlineMs : c.replyDeadlineMs;
        Set<Long> ok = idSet(allowed);
        // With twoStage, a random backchannel from the copied player's allowed clips is chosen now
        // as a possible filler. It plays only if decide finds the cue needs an answer.
        Utterance filler = c.twoStage ? random(pool(copied, ok, cueSeg, u -> u.fitsDutyRoster() && u.hasText()
                && (SpeechAct.isBackchannel(u.transcript().raw()) || SpeechAct.isNeutralBackchannel(u.transcript().raw())))) : null;
        // t0 is set here, so the deadline and the filler delay both count from the request.
        Pending p = new Pending(cueSeg, System.currentTimeMillis(), deadline, filler == null ? -1 : filler.segmentId());
        // Stored before the task is submitted, so pollDecision sees THINKING at once.
        pending.put(mimic, p);
        try {
            lane.execute(() -> {
                long r;
                try {
                    // A runtime error becomes SILENCE, so result does not stay THINKING.
                    r = decide(p, mimic, copied, ok);
                } catch (RuntimeException e) {
                    LOG.warn("[MimicMind] ответ не собрался: {}", e.toString());
                    r = MindApi.SILENCE;
                }
                // Опоздавший ответ выбрасывается.
                p.result = System.currentTimeMillis() - p.t0 > p.deadlineMs ? MindApi.SILENCE : r;
            });
        } catch (RejectedExecutionException e) {
            // The executor is shut down, so the request ends as silence at once.
            p.result = MindApi.SILENCE;
        }
    }

    /** THINKING, пока думает; номер клипа; DECLINED — судья решил молчать; SILENCE — нечего сказать. */
    public long pollDecision(UUID mimic) {
        Pending p = mimic == null ? null : pending.get(mimic);
        if (p == null) return MindApi.SILENCE;
        long now = System.currentTimeMillis();
        long r = p.result;
        if (r == MindApi.THINKING) {
            // Past the deadline the request is dropped even if the worker is still running; its
            // later result is never read.
            if (now - p.t0 > p.deadlineMs) {
                pending.remove(mimic, p);
                return MindApi.SILENCE;
            }
            // The filler needs all of these: the cue needs an answer, a filler exists, it was not
            // given yet, and 300 ms have passed. A poll at 250 ms returns THINKING; a poll at 320
            // ms returns the filler id.
            if (p.wantsFiller && p.filler >= 0 && !p.fillerGiven && now - p.t0 >= FILLER_AFTER_MS) {
                p.fillerGiven = true;
                // Recorded with ROAD_FILLER, while the request stays pending so the real answer
                // can still follow.
                answered(mimic, p, p.filler, MindApi.ROAD_FILLER);
                return p.filler;
            }
            return MindApi.THINKING;
        }
        // The two-argument remove only takes out this request, not a newer one put in its place.
        pending.remove(mimic, p);
        // Only results of 0 or more are clip ids and get recorded; codes are passed back without a
        // record.
        if (r >= 0) answered(mimic, p, r, p.road);
        return r;
    }

    /** {повод, возраст повода в мс, дорога}; null — ответов не было. */
    public long[] lastAnswer(UUID mimic) {
        return mimic == null ? null : answers.get(mimic);
    }

    private void answered(UUID mimic, Pending p, long seg, int road) {
        Clip cue = clips.get(p.cueSeg);
        // The cue's age is 0 if its clip was already forgotten.
        answers.put(mimic, new long[]{p.cueSeg, cue == null ? 0 : System.currentTimeMillis() - cue.atMs(), road});
        String topic = Topic.of(textOf(seg));
        // No text or no topic leaves the topic history unchanged.
        if (topic == null) return;
        Deque<String> d = saidTopics.computeIfAbsent(mimic, k -> new ArrayDeque<>());
        synchronized (d) {
            // Move to front, then trim to three. With [a,b,c], adding b gives [b,a,c]; then adding
            // d gives [d,b,a].
            d.remove(topic);
            d.addFirst(topic);
            while (d.size() > TOPICS_KEPT) d.removeLast();
        }
    }

    private long decide(Pending p, UUID mimic, UUID copied, Set<Long> ok) {
        MindConfig c = cfg;
        // Waits for the cue's transcript until t0 + sttTimeoutMs, not until the reply deadline.
        Transcript cueT = awaitHeard(p.cueSeg, p.t0 + c.sttTimeoutMs);
        String cue = cueT == null ? null : cueT.forJudge();
        // Without cue text fit for the judge, the mimic stays silent.
        if (cue == null) return MindApi.SILENCE;
        Adjacency.Cue kind = Adjacency.cueOf(cue);
        boolean must = Adjacency.needsAnswer(kind);
        // Set before any choice is made, so pollDecision can play the filler while the judge
        // works.
        p.wantsFiller = must;
        // Candidates are allowed clips with text, excluding the cue itself, coaching and pain
        // sounds.
        List<Utterance> cands = pool(copied, ok, p.cueSeg, u -> u.hasText()
                && !Coached.isCoaching(u.transcript().raw()) && !Accusation.isPainSound(u.transcript().raw()));
        if (cands.isEmpty()) return MindApi.SILENCE;

        String name = mimicNames.get(mimic);
        // Accusations skip the judge. Either the cue's kind or a check against the mimic's known
        // name leads to a random denial clip, if there is one.
        if (kind == Adjacency.Cue.ACCUSATION || name != null && accusationOf(p.cueSeg, name) == 1) {
            Utterance no = random(filter(cands, u -> SpeechAct.isDenial(u.transcript().raw())));
            if (no != null) return road(p, no, MindApi.ROAD_DENIAL);
        }
        // A greeting cue gets a random greeting clip when one exists.
        if (kind == Adjacency.Cue.GREETING) {
            Utterance hi = random(filter(cands, u -> Adjacency.funcOf(u.transcript().raw()) == Adjacency.Func.GREETING));
            if (hi != null) return road(p, hi, MindApi.ROAD_GREETING);
        }

        String cueTopic = Topic.of(cue);
        // A mimic with no history gets a fresh empty deque that is not stored.
        Deque<String> said = saidTopics.getOrDefault(mimic, new ArrayDeque<>());
        String[] texts = new String[cands.size()];
        boolean[] repeats = new boolean[cands.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = cands.get(i).transcript().forJudge();
            String t = Topic.of(texts[i]);
            synchronized (said) {
                // A candidate counts as a repeat when its topic was said recently, unless that
                // topic is the cue's own.
                repeats[i] = t != null && !t.equals(cueTopic) && said.contains(t);
            }
        }
        // Adjacency narrows the texts to a list of indices; c.candidates is passed for both
        // limits.
        Adjacency.Picked picked = Adjacency.choose(kind, texts, repeats, c.candidates, c.candidates);
        // If nothing is left after narrowing, the safe answer for the cue kind is used.
        if (picked.empty()) return safe(p, kind, cands);
        List<String> list = new ArrayList<>();
        for (int i : picked.indices()) list.add(texts[i]);

        Judge j = judge;
        // Starts as UNREACHABLE, so a missing judge takes the same path as a failed one.
        int pick = Judge.UNREACHABLE;
        long t0 = System.currentTimeMillis();
        if (j != null) pick = j.choose(cue, list, must);
        long ms = System.currentTimeMillis() - t0;
        note(clips.get(p.cueSeg), copied, j, cue, list, pick, ms);
        // An embedded judge that failed this way may be replaced by ollama for later requests.
        if (pick == Judge.UNREACHABLE && j != null) fallBack(j);
        // pick indexes list and maps back to cands through picked.indices(): with indices [4,1],
        // pick 1 gives cands[1].
        if (pick >= 0 && pick < list.size()) return road(p, cands.get(picked.indices()[pick]), MindApi.ROAD_JUDGE);
        // The judge chose silence, which returns DECLINED, distinct from having nothing to say.
        if (pick == Judge.SILENCE) return MindApi.DECLINED;
        // Any other code, such as an unparsable reply, falls back to the safe answer.
        return safe(p, kind, cands);
    }

    /** Встроенный судья не запускается вовсе — переходим на ollama. */
    private synchronized void fallBack(Judge j) {
        Judge inner = j instanceof VerifyingJudge v ? v.inner() : j;
        // Switches only if this judge is still current, is or wraps an embedded judge that reports
        // hopeless, and a config exists.
        if (judge != j || !(inner instanceof EmbeddedJudge e) || !e.hopeless() || cfg == null) return;
        judge = ollama(cfg);
        // Closed after the field already points at ollama, so new callers never pick up the closed
        // judge.
        j.close();
        LOG.warn("[MimicMind] встроенный судья невозможен — судит {}", judge.describe());
    }

    /** Судья не ответил: безопасный ответ по роду повода, иначе молчание. */
    private long safe(Pending p, Adjacency.Cue kind, List<Utterance> cands) {
        Adjacency.Func f = Adjacency.safe(kind);
        // With no safe function for this kind of cue, the result is silence.
        Utterance u = f == null ? null : random(filter(cands, x -> Adjacency.funcOf(x.transcript().raw()) == f));
        return u == null ? MindApi.SILENCE : road(p, u, MindApi.ROAD_SAFE);
    }

    private static long road(Pending p, Utterance u, int road) {
        // road is written before the id is returned; the worker then writes result, which
        // pollDecision reads before it reads road.
        p.road = road;
        return u.segmentId();
    }

    private Transcript awaitHeard(long seg, long untilMs) {
        while (true) {
            Transcript t = heard.get(seg);
            // Returns the transcript once heard. If the time limit passes or the clip has been
            // forgotten first, it returns null.
            if (t != null || System.currentTimeMillis() >= untilMs || !clips.containsKey(seg)) return t;
            try {
                // Checks every 20 ms.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; decide turns the null into silence.
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /** Клипы игрока из разрешённых, кроме повода, подходящие под условие — в порядке библиотеки. */
    private List<Utterance> pool(UUID player, Set<Long> ok, long except, Predicate<Utterance> fits) {
        VoiceLibrary lib = libraries.get(player);
        if (lib == null) return List.of();
        List<Utterance> all;
        synchronized (lib) {
            // Read under the library's lock and filtered after the lock is released.
            all = lib.all();
        }
        // except removes the cue; callers with no cue pass Long.MIN_VALUE.
        return filter(all, u -> u.segmentId() != except && ok.contains(u.segmentId()) && fits.test(u));
    }

    private static List<Utterance> filter(List<Utterance> in, Predicate<Utterance> p) {
        List<Utterance> out = new ArrayList<>();
        for (Utterance u : in) if (p.test(u)) out.add(u);
        return out;
    }

    private static Utterance random(List<Utterance> in) {
        return in.isEmpty() ? null : in.get(ThreadLocalRandom.current().nextInt(in.size()));
    }

    private static Set<Long> idSet(long[] ids) {
        Set<Long> s = new HashSet<>();
        // A null allowed list gives an empty set, so no clip qualifies.
        if (ids != null) for (long id : ids) s.add(id);
        return s;
    }

    /** Дежурная реплика, с которой мимик заговорит сам; SILENCE — нечем. */
    public long pickOpening(UUID mimic, UUID copied, long[] allowed, boolean allowQuestion) {
        VoiceLibrary lib = copied == null ? null : libraries.get(copied);
        if (lib == null) return MindApi.SILENCE;
        boolean ask;
        synchronized (lib) {
            // Questions need both the caller's permission and the library's.
            ask = allowQuestion && lib.mayAskQuestions();
        }
        List<Utterance> pool = pool(copied, idSet(allowed), Long.MIN_VALUE, u -> {
            String raw = u.transcript().raw();
            if (Accusation.isPainSound(raw) || Coached.isCoaching(raw)) return false;
            // Duty-roster clips always qualify; a question qualifies only if it opened a turn and
            // asks back.
            return u.fitsDutyRoster() || ask && u.turn() == Turn.OPENING && u.asksBack();
        });
        Long last = mimic == null ? null : lastOpening.get(mimic);
        // The previous opening is skipped when there is another choice; a pool of one may repeat
        // it.
        if (last != null && pool.size() > 1) pool = filter(pool, u -> u.segmentId() != last);
        Utterance u = random(pool);
        if (u == null) return MindApi.SILENCE;
        if (mimic != null) lastOpening.put(mimic, u.segmentId());
        return u.segmentId();
    }

    /** Случайный крик боли из разрешённых; SILENCE — нет такого. */
    public long pickPainSound(UUID copied, long[] allowed) {
        Utterance u = random(pool(copied, idSet(allowed), Long.MIN_VALUE,
                x -> speechKind(x.segmentId()) == MindApi.KIND_PAIN));
        return u == null ? MindApi.SILENCE : u.segmentId();
    }

    // =========================================================================== журнал

    public void setJournal(Journal j) {
        journal = j;
    }

    public void setJournalArmed(boolean on) {
        journalArmed = on;
        // Turning the tape off throws away unread entries.
        if (!on) tape.clear();
    }

    public String[] drainJournal() {
        List<String> out = new ArrayList<>();
        // Takes entries until the queue is empty; one added at the same time lands in this drain
        // or the next.
        for (String s; (s = tape.poll()) != null; ) out.add(s);
        return out.toArray(new String[0]);
    }

    private void note(Clip cue, UUID copied, Judge j, String cueText, List<String> list, int pick, long ms) {
        Journal hook = journal;
        if (hook != null) {
            try {
                // The hook gets a copy of the list; a hook failure is logged and does not stop
                // taping.
                hook.decided(cueText, List.copyOf(list), pick, ms);
            } catch (RuntimeException e) {
                LOG.warn("[MimicMind] журнал не принял решение: {}", e.toString());
            }
        }
        if (!journalArmed) return;
        JsonObject o = new JsonObject();
        // The speaker comes from the cue clip and is null if that clip was forgotten.
        o.addProperty("speakerUuid", cue == null ? null : cue.speaker().toString());
        o.addProperty("copiedUuid", copied.toString());
        o.addProperty("stage", cfg.judgeQuality);
        o.addProperty("judge", j == null ? null : j.describe());
        o.addProperty("judgedMs", ms);
        o.addProperty("cue", cueText);
        JsonArray arr = new JsonArray();
        list.forEach(arr::add);
        o.add("candidates", arr);
        o.addProperty("pick", pick);
        tape.add(GSON.toJson(o));
        while (tape.size() > TAPE_MAX) tape.poll();
    }

    // =========================================================================== библиотека на диск

    /** Заголовок и по строке на клип: id, время, кадры, речь мс, очерёдность, logprob, текст, слова. */
    public String[] exportLibrary(UUID player) {
        List<String> out = new ArrayList<>();
        out.add(HEADER);
        VoiceLibrary lib = player == null ? null : libraries.get(player);
        if (lib == null) return out.toArray(new String[0]);
        List<Utterance> all;
        synchronized (lib) {
            all = lib.all();
        }
        for (Utterance u : all) {
            Transcript t = u.transcript();
            StringBuilder words = new StringBuilder();
            for (Word w : t.words()) {
                if (words.length() > 0) words.append(' ');
                // Each word is written as confidence:start:end:text with four decimals. Whitespace
                // inside a word becomes a no-break space, so the field can be split on plain
                // spaces.
                words.append(String.format(Locale.ROOT, "%.4f:%d:%d:", w.confidence(), w.startMs(), w.endMs()))
                        .append(w.text().replaceAll("\\s", "\u00A0"));
            }
            // Tabs and line breaks in the text become spaces, so each clip stays one line of eight
            // tab-separated fields.
            out.add(u.segmentId() + "\t" + u.recordedAtMs() + "\t" + u.frames() + "\t" + u.speechMs() + "\t"
                    + u.turn().name() + "\t" + t.avgLogProb() + "\t" + t.raw().replaceAll("[\\t\\r\\n]", " ")
                    + "\t" + words);
        }
        return out.toArray(new String[0]);
    }

    /** Поднять библиотеку из строк exportLibrary; сколько клипов с текстом. */
    public int importLibrary(UUID player, String[] lines) {
        if (player == null || lines == null) return 0;
        VoiceLibrary lib = library(player);
        int withText = 0;
        for (String line : lines) {
            // -1 keeps trailing empty fields, so a clip with no words still has eight.
            String[] f = line.split("\t", -1);
            // The header and any short line are skipped.
            if (f.length < 8) continue;
            try {
                long id = Long.parseLong(f[0].trim());
                long at = Long.parseLong(f[1]);
                int frames = Integer.parseInt(f[2]);
                List<Word> words = new ArrayList<>();
                for (String w : f[7].split(" ")) {
                    // A limit of 4 keeps colons that are part of the word text.
                    String[] p = w.split(":", 4);
                    if (p.length == 4) words.add(new Word(p[3].replace('\u00A0', ' '), Double.parseDouble(p[0]),
                            Long.parseLong(p[1]), Long.parseLong(p[2])));
                }
                // The transcript is rebuilt from the words and the log-prob; the raw text column
                // is not read back. Without words it is none. With words, clip length is frames ×
                // MS_PER_FRAME.
                Transcript t = words.isEmpty() ? Transcript.none()
                        : Transcript.of(words, Double.parseDouble(f[5])).withClipLength((long) frames * Utterance.MS_PER_FRAME);
                Utterance u = new Utterance(id, player, at, frames, Long.parseLong(f[3]), Turn.valueOf(f[4]), t);
                synchronized (lib) {
                    lib.add(u);
                }
                // Imported clips go into clips and heard, so they count as transcribed, just like
                // live ones.
                clips.put(id, new Clip(player, at));
                heard.put(id, t);
                if (u.hasText()) withText++;
            } catch (RuntimeException skip) {
                // строка не той формы — пропускаем
            }
        }
        return withText;
    }

    // =========================================================================== состояние

    public String[] statusLines() {
        MindConfig c = cfg;
        List<String> out = new ArrayList<>();
        if (c == null) return new String[]{"рассудок: настроек нет"};
        if (!started) {
            out.add("рассудок спит: судья и слух погашены, клипы целы");
        } else {
            out.add("слух " + sttWhere() + ": " + (sttAlive ? "отвечает" : "НЕ ОТВЕЧАЕТ"));
            String why = judgeWhy();
            out.add("судья " + judgeDescribe() + ": " + (judgeAlive ? "отвечает" : "НЕ ОТВЕЧАЕТ" + (why.isEmpty() ? "" : " — " + why)));
        }
        out.add("ступень " + c.judgeQuality + " · кандидатов " + c.candidates + " · срок ответа " + c.replyDeadlineMs + " мс");
        for (VoiceLibrary lib : libraries.values()) {
            synchronized (lib) {
                out.add(lib.status());
            }
        }
        return out.toArray(new String[0]);
    }

    public String[] modelStatus() {
        ModelDownload d = download;
        MindConfig c = cfg;
        if (d == null || c == null) return new String[]{"рассудок не поднят: настроек нет"};
        List<String> out = new ArrayList<>(Arrays.asList(d.status()));
        EmbeddedStt e = embeddedStt;
        if (d.haveStt()) {
            out.add("слух встроенный: " + (e == null ? "погашен" : !e.url().isEmpty() ? "поднят, " + e.url()
                    : "НЕ поднят" + (e.lastFailure().isEmpty() ? "" : " (" + e.lastFailure() + ")")));
        } else {
            String why = WhisperCpp.why(System.getProperty("os.name"), System.getProperty("os.arch"));
            out.add("слух встроенный: нет — " + (why.isEmpty() ? "«/fakefriend ai stt download»" : why));
            out.add("слух внешний: " + c.whisperUrl);
        }
        return out.toArray(new String[0]);
    }

    // =========================================================================== настройки

    /** Загрузчик модели; null, пока рассудок не поднят. */
    public ModelDownload download() {
        // Hidden while asleep, so download commands report that the mind is down.
        return started ? download : null;
    }

    public List<Msg> sttDownload() {
        ModelDownload d = download();
        return d == null ? MIND_DOWN : d.startStt();
    }

    public String modelCancel() {
        ModelDownload d = download();
        return d == null ? Msg.plain(MIND_DOWN) : Msg.plain(d.cancel());
    }

    public String quality() {
        MindConfig c = cfg;
        return c == null ? "" : c.judgeQuality;
    }

    public List<Msg> setQuality(String raw) {
        MindConfig c = cfg;
        if (c == null) return MIND_DOWN;
        String tier = MindConfig.normalizeQuality(raw);
        if (tier == null) return Msg.one("fakefriend_ai.said.unknown_quality", "не знаю ступени «%s»", raw);
        // The shared config is changed in place before it is saved, even if saving fails.
        c.judgeQuality = tier;
        Msg saved = save(c, "judge.quality", tier);
        synchronized (this) {
            if (started) {
                Judge old = judge;
                // A running mind swaps in a new judge at once and closes the old one; health is
                // refreshed on the watch thread.
                judge = buildJudge(c);
                if (old != null) old.close();
                watch.execute(this::refreshHealth);
            }
        }
        return Msg.join(Msg.of("fakefriend_ai.said.quality_set", "ступень «%s»: судья %s", tier, judgeDescribe()), saved);
    }

    public List<Msg> setEnabled(boolean on) {
        MindConfig c = cfg;
        if (c == null) return MIND_DOWN;
        c.enabled = on;
        Msg saved = save(c, "enabled", String.valueOf(on));
        // raise and lower are synchronized and do nothing when already in the wanted state.
        if (on) raise();
        else lower();
        return Msg.join(on ? Msg.of("fakefriend_ai.said.enabled", "рассудок включён")
                : Msg.of("fakefriend_ai.said.disabled", "рассудок выключен — мимик отвечает по-старому"), saved);
    }

    public List<Msg> setLang(String code) {
        MindConfig c = cfg;
        if (c == null) return MIND_DOWN;
        c.whisperLang = code;
        Msg saved = save(c, "whisper.language", code);
        synchronized (this) {
            if (started) {
                // A language change rebuilds both hearing clients; raiseEmbeddedStt resets
                // innerUrl, so stt() makes a new inner client.
                outerStt = new WhisperClient(c.whisperUrl, code, Duration.ofMillis(c.sttTimeoutMs));
                EmbeddedStt old = embeddedStt;
                embeddedStt = null;
                if (old != null) old.close();
                raiseEmbeddedStt(c);
            }
        }
        return Msg.join(Msg.of("fakefriend_ai.said.lang_set", "язык распознавания: %s", code), saved);
    }

    public void markSetupDone() {
        MindConfig c = cfg;
        if (c == null) return;
        c.setupDone = true;
        save(c, "setup.done", "true");
    }

    /** Записать настройку; null — записано, иначе что сказать. */
    private static Msg save(MindConfig c, String key, String value) {
        try {
            c.save(key, value);
            // null means saved; otherwise a message is returned to join onto the reply, and the
            // in-memory change stays.
            return null;
        } catch (Exception e) {
            LOG.warn("[MimicMind] {} не записалось в настройки: {}", key, e.toString());
            return Msg.of("fakefriend_ai.said.not_saved", " · не записалось в настройки (%s)", e.toString());
        }
    }

    // =========================================================================== голоса

    public void setVoicePacks(String packed) {
        // null is stored as an empty string, so readers never get null.
        voicePacks = packed == null ? "" : packed;
    }

    public String voicePacks() {
        return voicePacks;
    }

    public void setVoiceAdmins(UUID[] admins) {
        Set<UUID> s = new HashSet<>();
        if (admins != null) for (UUID a : admins) if (a != null) s.add(a);
        // null entries are dropped; the immutable copy is published in one write.
        voiceAdmins = Set.copyOf(s);
    }

    public boolean isVoiceAdmin(UUID who) {
        return who != null && voiceAdmins.contains(who);
    }

    public void queueVoiceCommand(String cmd) {
        // null and blank commands are ignored.
        if (cmd != null && !cmd.isBlank()) voiceCommands.add(cmd);
    }

    public String[] drainVoiceCommands() {
        List<String> out = new ArrayList<>();
        for (String s; (s = voiceCommands.poll()) != null; ) out.add(s);
        return out.toArray(new String[0]);
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            // Daemon threads don't keep the JVM running at exit.
            t.setDaemon(true);
            return t;
        };
    }
}
