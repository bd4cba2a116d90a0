package dev.milaria.fakefriend;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import host.Host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Строки консоли хоста вперемешку с проверками: проверка идёт, когда хост отработал всё до неё. */
public final class HostScript extends BufferedReader {
    /** Проверка или шаг между строками. */
    public interface Step {
        void run() throws Exception;
    }

    /**
     * A one-element array lets the counter go down while the same record is pushed back again and
     * again.
     */
    private record Until(BooleanSupplier done, String line, int[] left) {}

    private final Deque<Object> steps = new ArrayDeque<>();
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
    public final PrintStream out = new PrintStream(buf, true, StandardCharsets.UTF_8);
    /** Хост, пока идёт run. */
    public Host host;
    private int seen;

    public HostScript() {
        // This reader is never read; readLine below supplies every line.
        super(Reader.nullReader());
    }

    /** Строки (String; Supplier — строка, составленная в свой черёд) и шаги (Runnable, Step). */
    public HostScript lines(Object... lines) {
        steps.addAll(List.of(lines));
        return this;
    }

    public HostScript check(Step r) {
        steps.add(r);
        return this;
    }

    /** Повторяет строку, пока условие не выполнится (не больше max раз). */
    public HostScript until(BooleanSupplier done, String line, int max) {
        steps.add(new Until(done, line, new int[] {max}));
        return this;
    }

    /** Хост в этом процессе до конца сценария; лог мода — в log(). Возвращает, что видели игроки. */
    public String run(Path dir) throws Exception {
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            host = new Host(dir, out);
            host.run(this);
        } finally {
            System.setErr(stderr);
        }
        return all();
    }

    /** Что хост напечатал с прошлого вызова. */
    public String fresh() {
        // The buffer only grows, so the previous length is always a valid start for the new text.
        String all = buf.toString(StandardCharsets.UTF_8);
        String s = all.substring(seen);
        seen = all.length();
        return s;
    }

    public String all() {
        return buf.toString(StandardCharsets.UTF_8);
    }

    public String log() {
        return err.toString(StandardCharsets.UTF_8);
    }

    @Override
    public String readLine() throws IOException {
        // Steps are taken in order. Returning a line hands control back to the host, so a check
        // only runs once every earlier line has been handled.
        for (Object s; (s = steps.poll()) != null; ) {
            if (s instanceof String l) return l;
            if (s instanceof Supplier<?> l) return (String) l.get();
            if (s instanceof Runnable r) r.run();
            if (s instanceof Step r) {
                try {
                    r.run();
                } catch (Exception e) {
                    // readLine may only throw IOException, so a failed check reaches the host
                    // wrapped as a read error.
                    throw new IOException(e);
                }
            }
            // While the condition is unmet, the step goes back to the front and its line is sent
            // again. With max 40 the line is sent at most 40 times, and the 41st unmet check
            // fails.
            if (s instanceof Until u && !u.done().getAsBoolean()) {
                if (u.left()[0]-- <= 0) fail("not reached with `" + u.line() + "`:\n" + all());
                steps.push(u);
                return u.line();
            }
        }
        // Null is end of input for the host.
        return null;
    }

    /** Ждёт фоновый поток мода (сохранение, подъём, проверку речи) до 10 с. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        // 200 polls of 50 ms give the 10 s limit.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean(), what);
    }

    /** Нет живых потоков мода с таким началом имени (fakefriend-vault, fakefriend-low-voice). */
    public static boolean idle(String thread) {
        // Matched by name prefix, so numbered threads of one kind all count.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive() && t.getName().startsWith(thread));
    }
}
