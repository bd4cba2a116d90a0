/*
 * Runs a local llama-server child process as a judge that picks one of several candidate replies
 * and checks answers, and keeps that process alive only while it is needed. Requests from choose,
 * verify and warmUp take the lock and go through ensureUp. ensureUp either reuses the running
 * server, counts a crash and restarts, or calls start, which spawns the binary on a free loopback
 * port, drains its output into tail and polls its health endpoint. The process, http and noiseLane
 * fields are shared under the lock, while the volatile givenUp and cannotLaunch flags switch the
 * judge off for good. tickIdle stops an unused server, close stops it permanently, and a JVM
 * shutdown hook kills every process registered in LIVE.
 */
package dev.milaria.fakefriend_ai.judge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Judge backed by a local llama-server process: started on demand, restarted a limited
 * number of times after crashes, and stopped again after a period of inactivity.
 */
public final class EmbeddedJudge implements Judge {

    /**
     * The logger name is a fixed string rather than this class, so these messages share a channel
     * with the rest of the mod.
     */
    private static final Logger LOG = LoggerFactory.getLogger("MimicMind");

    /** Crashes tolerated within the restart window before the judge gives up for good. */
    public static final int MAX_RESTARTS = 3;

    /** Crashes further apart than this start the count over. */
    private static final long RESTART_WINDOW_MS = 10 * 60_000L;

    /**
     * Upper bound for waitReady; at HEALTH_POLL_MS of 250, this allows at most 720 polls when
     * every health check returns at once.
     */
    private static final Duration LOAD_TIMEOUT = Duration.ofSeconds(180);

    /** Delay between health checks while the server is loading. */
    private static final long HEALTH_POLL_MS = 250;

    // the binary is asked for again whenever the cached one is missing
    private final Supplier<Path> binarySource;
    /**
     * Last binary path that existed; volatile because ready() reads it from any thread without the
     * lock.
     */
    private volatile Path foundBinary;
    private final Path modelPath;
    /**
     * Absolute and normalized, or null; null means no adapter, which switches every request to
     * Lora.ABSENT.
     */
    private final Path loraPath;
    /**
     * Passed to LlamaCpp.command; the start log shows it as a number only when it is above zero.
     */
    private final int threads;
    private final boolean fewshot;
    private final int ctxSize;
    private final int gpuLayers;
    /**
     * Per-request timeout handed to every http.chat call.
     */
    private final Duration timeout;
    /**
     * Zero or less disables idle shutdown in tickIdle.
     */
    private final long idleMs;

    /**
     * Guards process, http, noiseLane, restarts and firstRestartMs, and serializes all requests to
     * the single server.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private Process process;
    /**
     * Set only after a health check passes, so process and http both being non-null means the
     * server started healthy.
     */
    private LlamaHttp http;
    private Thread noiseLane;
    /**
     * Volatile because tickIdle reads it before taking the lock.
     */
    private volatile long lastUsedMs;
    private int restarts;
    /**
     * Starts at 0, so the first countRestart always falls outside the window and resets the count.
     */
    private long firstRestartMs;
    private volatile String lastFailure;
    private volatile boolean givenUp;
    /**
     * Neither this nor givenUp is cleared anywhere here; once set, ready() stays false for the
     * life of the object.
     */
    private volatile boolean cannotLaunch;
    private volatile String launchFailure = "";

    private volatile boolean closed = false;

    public EmbeddedJudge(Supplier<Path> binarySource, Path modelPath, Path loraPath,
                         boolean fewshot, int threads, int ctxSize, int gpuLayers,
                         Duration timeout, long idleMs) {
        // A null supplier becomes one that yields null, so binary() can call get() without a null
        // check.
        this.binarySource = binarySource == null ? () -> null : binarySource;
        this.modelPath = abs(modelPath);
        this.loraPath = abs(loraPath);
        this.fewshot = fewshot;
        this.threads = threads;
        this.ctxSize = ctxSize;
        this.gpuLayers = gpuLayers;
        this.timeout = timeout;
        this.idleMs = idleMs;
    }

    private static Path abs(Path p) {
        return p == null ? null : p.toAbsolutePath().normalize();
    }

    Path binary() {
        // The cached path is reused only while the file still exists; otherwise the supplier is
        // asked again. For example, if the binary is deleted and a new one is downloaded, the next
        // call caches the new path, while a missing result caches null.
        Path was = foundBinary;
        if (was != null && Files.isRegularFile(was)) {
            return was;
        }
        Path now = binarySource.get();
        foundBinary = now != null && Files.isRegularFile(now) ? now : null;
        return foundBinary;
    }

    /** Configured and not given up on; whether the server actually works shows on first use. */
    public boolean ready() {
        // binary() comes first and may query the supplier, so ready() can also refresh the cached
        // binary.
        return binary() != null && modelPath != null && Files.isRegularFile(modelPath) && !hopeless();
    }

    /** True once the engine has crashed too often or cannot be launched at all. */
    public boolean hopeless() {
        return givenUp || cannotLaunch;
    }

    public boolean withLora() {
        return loraPath != null;
    }

    /** A busy lock or a not-yet-started server counts as alive; a running one is health-checked. */
    @Override public boolean alive() {
        if (closed) {
            return false;
        }
        if (!ready() || givenUp) {
            return false;
        }
        // tryLock avoids blocking behind a start or a request in progress; a held lock is reported
        // as alive.
        if (!lock.tryLock()) {
            return true;
        }
        try {
            // A missing or dead process counts as alive because the next request will start it
            // through ensureUp.
            if (process == null || !process.isAlive()) {
                return true;
            }
            return http != null && http.healthy(Duration.ofSeconds(2));
        } finally {
            lock.unlock();
        }
    }

    /** Brings the server up ahead of the first request. */
    @Override public boolean warmUp() {
        if (closed) {
            return false;
        }
        if (!ready()) {
            lastFailure = why();
            return false;
        }
        long t0 = System.currentTimeMillis();
        lock.lock();
        try {
            // Checked again after acquiring the lock, since close may have run while this thread
            // waited.
            if (closed) {
                return false;
            }
            if (!ensureUp()) {
                return false;
            }
        } finally {
            lock.unlock();
        }
        // The measured time includes waiting for the lock, not just the server load.
        long took = System.currentTimeMillis() - t0;
        if (took > 1000) {
            LOG.info("[MimicMind] встроенный судья прогрет за {} мс ({})", took, modelPath.getFileName());
        }
        return true;
    }

    @Override public int choose(String cue, List<String> candidates) {
        return choose(cue, candidates, false);
    }

    @Override public int choose(String cue, List<String> candidates, boolean mustAnswer) {
        // An empty list returns SILENCE before any readiness check, so no server is started for
        // it.
        if (candidates.isEmpty()) {
            return SILENCE;
        }
        if (!ready()) {
            lastFailure = why();
            return UNREACHABLE;
        }

        lock.lock();
        try {
            if (!ensureUp()) {
                return UNREACHABLE;
            }
            // Marked used before the request, so the idle clock counts from the start of the call.
            lastUsedMs = System.currentTimeMillis();
            // picking uses the adapter when one is loaded
            LlamaHttp.Answer answer = http.chat(
                    JudgePrompt.messagesJson(cue, candidates, fewshot, mustAnswer),
                    JudgePrompt.schemaFor(candidates.size(), mustAnswer), "judge_pick",
                    withLora() ? LlamaHttp.Lora.ON : LlamaHttp.Lora.ABSENT,
                    timeout);

            // Failed requests are logged at a limited rate, and afterFailure checks whether the
            // failure was the server dying.
            if (!answer.ok()) {
                lastFailure = answer.error();
                logFailure();
                afterFailure();
                return UNREACHABLE;
            }
            if (!answer.timings().isEmpty()) {
                LOG.info("[Судья] сам о себе: {}", answer.timings());
            }
            // The reply content is turned into an index, bounded by the number of candidates.
            return JudgePrompt.pickFrom(answer.content(), candidates.size());
        } finally {
            lock.unlock();
        }
    }

    @Override public boolean verify(String cue, String answer) {
        // verify approves whenever the judge cannot answer: not ready, not up, or a failed request
        // all return true.
        if (!ready()) {
            return true;
        }
        lock.lock();
        try {
            if (!ensureUp()) {
                return true;
            }
            lastUsedMs = System.currentTimeMillis();
            // verification runs on the base model, with the adapter switched off
            LlamaHttp.Answer res = http.chat(JudgePrompt.verifyMessagesJson(cue, answer),
                    "{\"type\":\"object\",\"properties\":{\"ok\":{\"type\":\"boolean\"}},\"required\":[\"ok\"]}",
                    "judge_verify", withLora() ? LlamaHttp.Lora.OFF : LlamaHttp.Lora.ABSENT,
                    timeout);
            // Unlike choose, a failed check is not passed to logFailure; only the reason and the
            // restart accounting are updated.
            if (!res.ok()) {
                lastFailure = res.error();
                afterFailure();
                return true;
            }
            // The reply is constrained by the schema above to an object with a boolean ok, which
            // okFrom reads.
            return JudgePrompt.okFrom(res.content());
        } finally {
            lock.unlock();
        }
    }

    @Override public String lastFailure() {
        String s = lastFailure;
        // Falls back to a fixed message when no failure has been recorded yet.
        return s == null ? "ответ не разобрался" : s;
    }

    @Override public String describe() {
        // The file name is shown with an adapter marker and a note when few-shot examples are off.
        String name = modelPath == null ? "модель не выбрана" : modelPath.getFileName().toString();
        return name + " встроенно" + (withLora() ? " + адаптер" : "") + (fewshot ? "" : " (без примеров)");
    }

    /** Human-readable reason why the judge cannot run. */
    public String why() {
        // Checks run from the most basic cause to the most specific, and only the first reason
        // that applies is returned; a missing platform build is reported before anything else.
        if (LlamaCpp.platformKey() == null) {
            return "для этой системы (" + System.getProperty("os.name") + " "
                    + System.getProperty("os.arch") + ") сборки llama.cpp у нас нет — "
                    + "встроенный судья невозможен; работает ollama, облако или жребий";
        }
        if (binary() == null) {
            return "нет движка llama-server — «/fakefriend ai model download»";
        }
        if (modelPath == null) {
            return "не задан judge.modelPath";
        }
        if (!Files.isRegularFile(modelPath)) {
            return "нет файла модели " + modelPath + " — «/fakefriend ai model download»";
        }
        // A launch failure carries the exception text and, when there is any, the captured server
        // output.
        if (cannotLaunch) {
            return "движок не запускается (" + launchFailure + ")"
                    + (tail.isEmpty() ? "" : "; последнее от него: " + lastLines());
        }
        if (givenUp) {
            return "движок падал " + MAX_RESTARTS
                    + " раза подряд, больше не поднимаю" + (tail.isEmpty() ? "" : "; последнее от него: " + lastLines());
        }
        // Reached when everything is in place, so the reason is the generic reply-parse message.
        return "ответ не разобрался";
    }

    /** Stops the server once it has been unused for longer than idleMs. */
    @Override public void tickIdle() {
        // The first checks run without the lock as a cheap exit. For example, with idleMs at
        // 600000 and the last use nine minutes ago, the method returns here.
        if (idleMs > 0L && process != null && process.isAlive()) {
            if (System.currentTimeMillis() - lastUsedMs < idleMs) {
                return;
            }
            // tryLock means a request in progress is never waited on; a later tick tries again.
            if (!lock.tryLock()) {
                return;
            }
            try {
                if (process == null || !process.isAlive()) {
                    return;
                }
                // Rechecked under the lock because a request may have finished and updated
                // lastUsedMs in between.
                if (System.currentTimeMillis() - lastUsedMs < idleMs) {
                    return;
                }
                LOG.info("[MimicMind] встроенный судья простаивал {} с — гашу движок, память возвращается машине",
                        idleMs / 1000L);
                // closed is not set, so the next request starts a fresh server; with process
                // already null this is not counted as a restart.
                closeLocked();
            } finally {
                lock.unlock();
            }
        }
    }

    @Override public void close() {
        lock.lock();
        try {
            // Set under the lock, so any request that acquires it afterwards is refused by the
            // closed checks.
            closed = true;
            closeLocked();
        } finally {
            lock.unlock();
        }
    }

    // ---- process supervision ----------------------------------------------------------

    /** Last lines of the server's output, kept for error messages. */
    private final ArrayDeque<String> tail = new ArrayDeque<>();
    /**
     * Size cap for tail, enforced in drainLog.
     */
    private static final int TAIL_LINES = 12;

    /** Minimum interval between "not answered" warnings. */
    private static final long FAIL_LOG_PERIOD_MS = 30_000;
    /**
     * Starts at 0, so the first failure is always logged.
     */
    private volatile long lastFailLogMs;

    /** Every running server, so a shutdown hook can kill them when the JVM exits. */
    private static final Set<Process> LIVE =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    static {
        // The set is locked while iterating, which a synchronizedSet needs for traversal; each
        // live process is killed forcibly.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            synchronized (LIVE) {
                for (Process p : LIVE) {
                    if (p.isAlive()) {
                        p.destroyForcibly();
                    }
                }
            }
        }, "mind-llama-reaper"));
    }

    /** Stops the server if there is one; safe to call repeatedly. Caller holds the lock. */
    private void closeLocked() {
        // Fields are cleared first, so the judge shows no server even if the wait below is
        // interrupted.
        Process p = process;
        process = null;
        http = null;
        if (p == null) {
            return;
        }
        LIVE.remove(p);
        // Polite stop first; if the process has not exited within 3 s, it is killed forcibly.
        p.destroy();
        try {
            if (!p.waitFor(3, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
        } catch (InterruptedException e) {
            p.destroyForcibly();
            // Restores the interrupt flag after the forced kill so the caller still sees the
            // interruption.
            Thread.currentThread().interrupt();
        }
        Thread t = noiseLane;
        if (t != null) {
            t.interrupt();
        }
        noiseLane = null;
    }

    /** Makes sure a healthy server is running, restarting a dead one if the limit allows. */
    private boolean ensureUp() {
        if (closed) {
            lastFailure = "судья закрыт";
            return false;
        }
        if (givenUp) {
            lastFailure = why();
            return false;
        }
        // the server died since the last call: report it and count the restart
        if (process != null && !process.isAlive()) {
            // exitValue is read only after isAlive returned false, so it does not throw here.
            LOG.warn("[MimicMind] движок встроенного судьи умер (код {}){} — поднимаю заново",
                    process.exitValue(), tail.isEmpty() ? "" : ": " + lastLines());
            // Clearing process makes the code below fall through to start once the restart is
            // allowed.
            closeLocked();
            if (!countRestart()) {
                return false;
            }
        }
        if (process != null && http != null) {
            return true;
        }
        // Reached on first use, after an idle shutdown and after a counted crash.
        return start();
    }

    /**
     * Counts a restart within the restart window.
     *
     * @return true if another attempt is allowed, false once the judge has given up
     */
    private boolean countRestart() {
        long now = System.currentTimeMillis();
        // Example with a 10-minute window: crashes one minute apart make restarts 1, 2, 3, then 4;
        // the fourth exceeds MAX_RESTARTS and sets givenUp. A crash more than 10 minutes after the
        // window's first restart resets the count to 1. The window is measured from that first
        // restart, not from the previous crash.
        if (now - firstRestartMs > RESTART_WINDOW_MS) {
            firstRestartMs = now;
            restarts = 0;
        }
        if (++restarts <= MAX_RESTARTS) {
            return true;
        }
        givenUp = true;

        // A framed error block is logged once, when the judge gives up.
        LOG.error("[MimicMind] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        LOG.error("[MimicMind] ВСТРОЕННЫЙ СУДЬЯ ВЫКЛЮЧЕН: движок упал {} раз подряд.",
                MAX_RESTARTS);
        LOG.error("[MimicMind] Причина последнего: {}", lastFailure());
        if (!tail.isEmpty()) {
            LOG.error("[MimicMind] Сказал он вот что: {}", lastLines());
        }
        LOG.error("[MimicMind] Мимик отвечает жребием. Проверьте файлы:");
        LOG.error("[MimicMind]   /fakefriend ai model status");
        LOG.error("[MimicMind] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        return false;
    }

    /** After a failed request, a dead server is cleaned up and counted as a restart. */
    private void afterFailure() {
        // Only a dead process is counted; a live server that timed out or returned an error is
        // left running.
        Process p = process;
        if (p != null && !p.isAlive()) {
            closeLocked();
            // The result is not needed here, because countRestart sets givenUp itself.
            countRestart();
        }
    }

    /**
     * Launches the server. Called from ensureUp, which holds the lock.
     *
     * @return true once the server answers its health check
     */
    private boolean start() {
        // Logs the credit line once per JVM, at the first launch.
        credit();
        // Drops any leftover process so this judge tracks only one server at a time.
        if (process != null) {
            closeLocked();
        }

        Path exe = binary();
        if (exe == null) {
            lastFailure = why();
            return false;
        }
        int port;
        try {
            port = freePort();
        } catch (IOException e) {
            lastFailure = "не нашлось свободного порта: " + e;
            LOG.warn("[MimicMind] {}", lastFailure);
            return false;
        }
        // Made absolute so the command and the working directory below both refer to the same
        // file.
        exe = exe.toAbsolutePath().normalize();

        try {
            // The argument list is built by LlamaCpp from the model, the adapter and the settings.
            List<String> command = LlamaCpp.command(exe, modelPath, loraPath,
                    ctxSize, threads, port, gpuLayers);
            ProcessBuilder pb = new ProcessBuilder(command);
            // run from the binary's own directory
            pb.directory(exe.getParent() == null ? null : exe.getParent().toFile());
            // stderr is merged into stdout so one drain thread reads everything.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            process = p;
            // Registered right after spawning, so the shutdown hook also covers a server that is
            // still loading.
            LIVE.add(p);

            // the output is drained continuously so the pipe never fills up
            noiseLane = drainLog(p);

            // Restarts the idle clock at launch.
            lastUsedMs = System.currentTimeMillis();
            LlamaHttp candidate = new LlamaHttp(URI.create("http://127.0.0.1:" + port));
            long t0 = System.currentTimeMillis();
            // The message tells a load timeout from an early exit, and includes the exit code and
            // the captured output.
            if (!waitReady(p, candidate)) {
                lastFailure = p.isAlive()
                        ? "движок не поднялся за " + LOAD_TIMEOUT.toSeconds() + " с"
                        : "движок вышел с кодом " + p.exitValue() + (tail.isEmpty() ? "" : ": " + lastLines());
                LOG.warn("[MimicMind] встроенный судья не поднялся: {}", lastFailure);
                closeLocked();
                // A failed load counts as a crash, so repeated load failures also lead to givenUp.
                countRestart();
                return false;
            }
            // Published only after the health check, which keeps the process-and-http check in
            // ensureUp meaningful.
            http = candidate;
            LOG.info("[MimicMind] встроенный судья поднят за {} мс · {} · порт {} · потоков {} · окно {}{}",
                    System.currentTimeMillis() - t0, modelPath.getFileName(), port,
                    threads > 0 ? threads : "по усмотрению", ctxSize,
                    withLora() ? " · адаптер загружен (в проверке выключается)" : "");
            return true;
        } catch (Exception e) {
            // Any exception while building the command or spawning marks the engine as impossible
            // to launch, which is never retried.
            process = null;
            // the engine cannot be launched at all; this is not retried
            cannotLaunch = true;
            launchFailure = e.toString();
            lastFailure = why();
            LOG.error("[MimicMind] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            LOG.error("[MimicMind] ВСТРОЕННЫЙ СУДЬЯ НЕВОЗМОЖЕН: движок не запускается.");
            LOG.error("[MimicMind] {}", launchFailure);
            LOG.error("[MimicMind] Переключаюсь на прежнего судью; если и его нет —");
            LOG.error("[MimicMind] мимик отвечает жребием, как без утилиты.");
            LOG.error("[MimicMind] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            return false;
        }
    }

    /** Polls the health endpoint until the server answers, dies, or the load timeout passes. */
    private boolean waitReady(Process p, LlamaHttp candidate) {
        // Death is checked before each health probe, so a crashed server fails at once instead of
        // waiting for the deadline.
        long deadline = System.currentTimeMillis() + LOAD_TIMEOUT.toMillis();
        while (System.currentTimeMillis() < deadline) {
            if (!p.isAlive()) {
                return false;
            }
            if (candidate.healthy(Duration.ofSeconds(2))) {
                return true;
            }
            try {
                Thread.sleep(HEALTH_POLL_MS);
            } catch (InterruptedException e) {
                // The interrupt is restored and loading counts as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Picks a free loopback port by briefly binding to port 0. */
    static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port; try-with-resources closes the socket before
        // returning, which frees the port for the server.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            s.setReuseAddress(true);
            return s.getLocalPort();
        }
    }

    /** Reads the server's output, keeps the last lines and logs those mentioning errors. */
    private Thread drainLog(Process p) {
        Thread t = new Thread(
                () -> {
                    try (BufferedReader err = new BufferedReader(
                            new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = err.readLine()) != null) {
                            // Lines are stripped and blank ones skipped, so tail keeps only lines
                            // with content.
                            String s = line.strip();
                            if (s.isEmpty()) {
                                continue;
                            }
                            // Synchronized on tail because lastLines reads it from request
                            // threads.
                            synchronized (tail) {
                                tail.addLast(s);
                                // Keeps only the newest TAIL_LINES entries; older ones drop off
                                // the front.
                                while (tail.size() > TAIL_LINES) {
                                    tail.removeFirst();
                                }
                            }
                            String low = s.toLowerCase(Locale.ROOT);
                            // A line is logged only if it contains error or failed in any case;
                            // every other line goes only into tail.
                            if (!low.contains("error") && !low.contains("failed")) {
                                continue;
                            }
                            LOG.warn("[MimicMind] движок: {}", s);
                        }
                    } catch (IOException ignored) {
                    }
                },
                "mind-llama-log"
        );
        // A daemon thread does not keep the JVM running, and its lowered priority keeps log
        // draining behind other work.
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 2);
        t.start();
        return t;
    }

    private String lastLines() {
        synchronized (tail) {
            // Joined with a vertical bar so the captured output fits on one log line.
            return String.join(" | ", tail);
        }
    }

    /** Set once the llama.cpp credit line has been logged. */
    private static volatile boolean creditPrinted;

    private static void credit() {
        if (creditPrinted) {
            return;
        }
        creditPrinted = true;
        LOG.info("[MimicMind] движок вывода — llama.cpp {} ({}, лицензия {})",
                "b11026", "https://github.com/ggml-org/llama.cpp", "MIT");
    }

    /** Logs a failed request at most once per FAIL_LOG_PERIOD_MS. */
    private void logFailure() {
        // Example: failures at 0 s, 10 s and 31 s log at 0 s and at 31 s, because only 10000 ms
        // have passed at 10 s.
        long now = System.currentTimeMillis();
        if (now - lastFailLogMs > FAIL_LOG_PERIOD_MS) {
            lastFailLogMs = now;
            LOG.warn("[MimicMind] встроенный судья НЕ ОТВЕТИЛ ({})", lastFailure());
        }
    }
}
