package dev.milaria.fakefriend;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

/** Строки консоли хоста вперемешку с проверками: проверка идёт, когда хост отработал всё до неё. */
final class HostScript extends BufferedReader {
    private record Until(BooleanSupplier done, String line, int[] left) {}

    private final Deque<Object> steps = new ArrayDeque<>();
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    final PrintStream out = new PrintStream(buf, true, StandardCharsets.UTF_8);
    private int seen;

    HostScript() {
        super(Reader.nullReader());
    }

    HostScript lines(String... lines) {
        for (String l : lines) steps.add(l);
        return this;
    }

    HostScript check(Runnable r) {
        steps.add(r);
        return this;
    }

    /** Повторяет строку, пока условие не выполнится (не больше max раз). */
    HostScript until(BooleanSupplier done, String line, int max) {
        steps.add(new Until(done, line, new int[] {max}));
        return this;
    }

    /** Что хост напечатал с прошлого вызова. */
    String fresh() {
        String all = buf.toString(StandardCharsets.UTF_8);
        String s = all.substring(seen);
        seen = all.length();
        return s;
    }

    String all() {
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Override
    public String readLine() {
        for (Object s; (s = steps.poll()) != null; ) {
            if (s instanceof String l) return l;
            if (s instanceof Runnable r) r.run();
            if (s instanceof Until u && !u.done().getAsBoolean()) {
                if (u.left()[0]-- <= 0) fail("not reached with `" + u.line() + "`:\n" + all());
                steps.push(u);
                return u.line();
            }
        }
        return null;
    }
}
