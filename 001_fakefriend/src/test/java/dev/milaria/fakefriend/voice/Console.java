package dev.milaria.fakefriend.voice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ToneCode;

/** Ведёт хост по строкам консоли, как StartTest; шаги-проверки между строками идут на том же потоке. */
final class Console {
    interface Step {
        void run(Host host) throws Exception;
    }

    private Console() {}

    /** Строки консоли (String) вперемешку с шагами (Step); возвращает то, что видели игроки. */
    static String run(Path dir, Object... script) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Host host = new Host(dir, new PrintStream(buf, true, StandardCharsets.UTF_8));
        Iterator<Object> it = List.of(script).iterator();
        host.run(new BufferedReader(Reader.nullReader()) {
            @Override
            public String readLine() throws IOException {
                while (it.hasNext()) {
                    Object next = it.next();
                    if (next instanceof String line) return line;
                    try {
                        ((Step) next).run(host);
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }
                return null;
            }
        });
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** Ждёт фоновый поток мода (сохранение, подъём, проверку речи) до 10 с. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean(), what);
    }

    /** Нет живых потоков мода с таким началом имени (fakefriend-vault, fakefriend-low-voice). */
    static boolean idle(String thread) {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive() && t.getName().startsWith(thread));
    }

    /** Фразы тоновым кодом стенда речи — WAV, который можно сказать командой speak. */
    static Path wav(Path dir, String text) throws IOException {
        Path file = dir.resolve("say.wav");
        Files.write(file, ToneCode.wav(ToneCode.pcm48(text), 48000));
        return file;
    }
}
