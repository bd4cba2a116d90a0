package dev.milaria.fakefriend;

import host.Host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.JudgeServer;
import standin.SpeechServer;
import standin.ToneCode;

/** Хост в этом процессе, слух и судья — заменители на свободных портах; что увидели игроки и что ушло в лог. */
public final class MindRun {
    private static String settings;

    final ByteArrayOutputStream out = new ByteArrayOutputStream(), log = new ByteArrayOutputStream();
    final Host host;

    /** Поднимает мир: config/fakefriend_ai.properties смотрит на заменители (до первого хоста в процессе). */
    MindRun(Path run) throws Exception {
        Path cfg = run.resolve("config/fakefriend_ai.properties");
        if (!Files.exists(cfg)) {
            Files.createDirectories(cfg.getParent());
            Files.writeString(cfg, settings());
        }
        PrintStream err = System.err;
        // The mod already logs during host construction, so stderr is captured here too.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            host = new Host(run, new PrintStream(out, true, StandardCharsets.UTF_8));
        } finally {
            System.setErr(err);
        }
    }

    /** Строки консоли до конца (и остановка сервера). */
    MindRun feed(String... lines) throws Exception {
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            // The reader ends after the last line, which also ends the host's run.
            host.run(new BufferedReader(new StringReader(String.join("\n", lines))));
        } finally {
            System.setErr(err);
        }
        return this;
    }

    String out() { return out.toString(StandardCharsets.UTF_8); }

    String log() { return log.toString(StandardCharsets.UTF_8); }

    static synchronized String settings() throws Exception {
        if (settings == null) {
            int speech = freePort(), judge = freePort();
            SpeechServer.main(new String[]{"--port", "" + speech});
            JudgeServer.main(new String[]{"--port", "" + judge});
            settings = "whisper.url=http://127.0.0.1:" + speech + "\njudge.provider=ollama\nollama.url=http://127.0.0.1:"
                    + judge + "\njudge.url=http://127.0.0.1:" + judge + "/v1\n";
        }
        return settings;
    }

    /** Речь тоновым кодом заменителя слуха: WAV 48 кГц моно. */
    public static String wav(Path dir, String name, String text) throws Exception {
        Path f = dir.resolve(name + ".wav");
        Files.write(f, ToneCode.wav(ToneCode.pcm48(text), 48_000));
        return f.toString();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS choose a free port, bound to loopback only.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }
}
