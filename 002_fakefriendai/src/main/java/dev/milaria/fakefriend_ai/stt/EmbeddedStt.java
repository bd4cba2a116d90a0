/*
 * Manages one whisper-server child process per instance. ensureUp starts it lazily under a lock,
 * polls it over HTTP until it answers or 90 seconds pass, and returns its local address. Every
 * started process is also put in a static list that a JVM shutdown hook empties, so children are
 * killed even if close is never called. Failures are not thrown; they are kept as text in
 * lastFailure and logged, and callers see an empty string.
 */
package dev.milaria.fakefriend_ai.stt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Встроенный распознаватель: сам поднимает {@code whisper-server} на свободном порту и
 * гасит его при закрытии или при завершении JVM.
 */
public final class EmbeddedStt {

    private static final Logger LOG = LoggerFactory.getLogger("MimicMind");

    // Все запущенные процессы — их добивает хук завершения JVM.
    private static final List<Process> LIVE = new CopyOnWriteArrayList<>();

    static {
        // The hook is registered once, when the class is initialised, and runs killAll on its own
        // thread at JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread(EmbeddedStt::killAll, "mind-stt-reaper"));
    }

    /** Сколько ждать, пока сервер начнёт отвечать. */
    private static final Duration LOAD_TIMEOUT = Duration.ofSeconds(90);

    private final Path binary;
    private final Path model;
    private final String language;
    private final String prompt;

    /** Только один запуск за раз. */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * process and port are written under the lock but read without it in url and the fast path of
     * ensureUp, which is why they are volatile.
     */
    private volatile Process process;
    private volatile int port;
    private volatile String lastFailure = "";
    /**
     * Once set, closed is never reset, so a closed instance cannot be started again.
     */
    private volatile boolean closed;

    public EmbeddedStt(Path binary, Path model, String language, String prompt) {
        this.binary = binary;
        this.model = model;
        this.language = language;
        this.prompt = prompt;
    }

    public boolean ready() {
        return binary != null && Files.isRegularFile(binary) &&
                model != null && Files.isRegularFile(model);
    }

    /**
     * Почему не готов — одной строкой. Пустая строка — готов.
     */
    public String why() {
        // The binary is checked first, so when both files are missing only the server message is
        // returned.
        if (binary != null && Files.isRegularFile(binary)) {
            if (model != null && Files.isRegularFile(model)) return "";
            return "нет модели ggml-base.bin — скачать: /fakefriend ai stt download";
        }
        return "нет whisper-server — скачать: /fakefriend ai stt download";
    }

    /** Адрес сервера, если процесс жив; иначе пустая строка. */
    public String url() {
        Process p = process;
        // The address is offered only while the process is alive; after exit or close the result
        // is empty even though port keeps its last value.
        return p != null && p.isAlive() ? "http://127.0.0.1:" + port : "";
    }

    public String lastFailure() {return lastFailure;}

    /**
     * Адрес живого распознавателя, поднимая его если нужно. Пустая строка — поднять не удалось.
     */
    public String ensureUp() {
        // The unlocked check returns quickly when a live process exists. The same checks are
        // repeated after taking the lock so two callers cannot both start a server, and start then
        // runs with the lock held.
        if (closed) return "";
        Process p = process;
        if (p != null && p.isAlive()) return url();
        lock.lock();
        try {
            if (closed) return "";
            p = process;
            if (p != null && p.isAlive()) return url();
            if (!ready()) {
                lastFailure = why();
                return "";
            }
            return start();
        } finally {lock.unlock();}
    }

    private String start() {
        // The port is stored before launch because both the command line and the probe URL use it.
        try {port = freePort();} catch (IOException e) {
            lastFailure = "не нашлось свободного порта: " + e;
            LOG.warn("[MimicMind] {}", lastFailure);
            return "";
        }
        try {
            List<String> cmd = WhisperCpp.command(binary, model, port, language, prompt);
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // The server runs in the binary's own directory; a binary path with no parent leaves
            // the builder's default working directory.
            Path dir = binary.toAbsolutePath().normalize().getParent();
            if (dir != null) pb.directory(dir.toFile());
            // Merging stderr into stdout lets the single reader thread in drainLog consume all of
            // the output.
            pb.redirectErrorStream(true);

            long t0 = System.currentTimeMillis();
            Process proc = pb.start();
            this.process = proc;
            // The process is registered before the wait so the shutdown hook can kill it even
            // while it is still loading.
            LIVE.add(proc);
            drainLog(proc);

            WhisperClient probe = new WhisperClient("http://127.0.0.1:" + port, language, Duration.ofSeconds(3));
            // The deadline counts from just before launch, so launch time is part of the 90 s.
            // Every 300 ms the loop first checks whether the process died, then whether the probe,
            // with its own 3 s timeout, gets an answer.
            long deadline = t0 + LOAD_TIMEOUT.toMillis();
            while (System.currentTimeMillis() < deadline) {
                if (!proc.isAlive()) {
                    lastFailure = "движок вышел с кодом " + proc.exitValue();
                    LOG.warn("[MimicMind] встроенный распознаватель не поднялся: {}", lastFailure);
                    process = null;
                    return "";
                }
                if (probe.alive()) {
                    long ms = System.currentTimeMillis() - t0;
                    LOG.info("[MimicMind] встроенный распознаватель поднят за {} мс · {} · порт {} · язык {}",
                            ms, model.getFileName(), port, language);
                    lastFailure = "";
                    return url();
                }
                // Interruption restores the flag and leaves the loop, so the process is shut down
                // as on a timeout.
                try {Thread.sleep(300);} catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            lastFailure = "не ответил за " + LOAD_TIMEOUT.toSeconds() + " с";
            LOG.warn("[MimicMind] встроенный распознаватель {}", lastFailure);
            // closeLocked does not take the lock itself; here it is already held by ensureUp.
            closeLocked();
            return "";
        }catch (Exception e) {
            lastFailure = e.toString();
            LOG.warn("[MimicMind] встроенный распознаватель не запустился: {}", lastFailure);
            process = null;
            return "";
        }
    }

    /**
     * Вычитывает вывод процесса и пересылает в лог игры только строки, похожие на ошибки.
     */
    private void drainLog(Process p) {
        Thread t = new Thread(() -> {
            // The thread reads until the stream ends when the process exits. It is a daemon, so it
            // never keeps the JVM alive. A line such as "Failed to load" lowercases to contain
            // "failed" and is logged.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    String l = line.toLowerCase(Locale.ROOT);
                    if (l.contains("error") || l.contains("failed") || l.contains("cannot")) {
                        LOG.warn("[MimicMind] слух: {}", line.strip());
                    }
                }
            } catch (Exception ignored) {}
        } , "mind-stt-log");
        t.setDaemon(true);
        t.start();
    }

    private static int freePort() throws IOException {
        // Port 0 asks the OS for any free port; the socket is closed on return so the server can
        // bind it.
        try (ServerSocket s = new ServerSocket(0)) {return s.getLocalPort();}
    }

    /**
     * Убить процесс. Идемпотентно.
     */
    public void close() {
        // Because close takes the same lock as ensureUp, it waits for a start in progress to
        // finish or time out before killing.
        lock.lock();
        try {
            closed = true;
            closeLocked();
        } finally {
            lock.unlock();
        }
    }

    private void closeLocked() {
        // Clearing the field before killing means a second call finds null and returns, which
        // makes close idempotent.
        Process p = this.process;
        this.process = null;
        if (p == null) return;
        LIVE.remove(p);
        p.destroy();
        try {
            // A normal destroy comes first, then a forced kill if the process has not exited
            // within 3 s; an interrupt goes straight to the forced kill and keeps the interrupt
            // flag set.
            if (!p.waitFor(3, TimeUnit.SECONDS)) p.destroyForcibly();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            p.destroyForcibly();
        }
    }

    /**
     * Добить всё, что ещё живо. Вызывается хуком завершения JVM.
     */
    public static void killAll() {
        // The loop walks a snapshot of the copy-on-write list, so removals by closeLocked during
        // shutdown do not disturb it.
        for (Process p : LIVE) {
            try {
                p.destroy();
                if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly();
            } catch (Exception ignored) {
                p.destroyForcibly();
            }
        }
        LIVE.clear();
    }
}
