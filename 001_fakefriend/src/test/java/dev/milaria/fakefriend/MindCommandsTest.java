package dev.milaria.fakefriend;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /fakefriend ai: состояние, вкл/выкл, клавиша K, загрузки, ступень после перезапуска; старт утилиты одной. */
class MindCommandsTest {

    @Test
    void aiCommandsAnswerAndTheTierSurvivesARestart(@TempDir Path run) throws Exception {
        // Each status query sits between switches, so every output line below can be matched to
        // one step.
        String out = new MindRun(run).feed("join Alice op", "click 2", "join Bob", "click 2", "wait 0.5",
                "/fakefriend ai", "/fakefriend ai off", "/fakefriend ai", "/fakefriend mind on",
                "key K shift", "/fakefriend ai", "key K", "leave Alice", "key K", "/fakefriend ai",
                "/fakefriend ai model cancel", "/fakefriend ai quality net", "/fakefriend ai mark", "/fakefriend ai marks on",
                "/fakefriend ai marks", "quit").out();
        assertTrue(out.contains("[console] Рассудок: включён, службы отвечают"), out);
        assertTrue(out.contains("[console] Рассудок: ВЫКЛЮЧЕН РУКАМИ, службы молчат"), out);
        assertTrue(out.contains("[console] Рассудок включён — мимик снова отвечает по смыслу"), out);
        // The lines must be adjacent: Alice's shift+K, one tick, then the console status showing
        // the mind off.
        assertTrue(out.contains("as Alice, ticked 1\n[to Alice] Mimic AI is OFF — the mimic answers at random.\n"
                + "[console] Рассудок: ВЫКЛЮЧЕН РУКАМИ"), out);
        assertTrue(out.contains("[to Alice] Mimic AI is on, its services already answer."), out);
        // Bob's K press must leave the state on, with no change in between.
        assertTrue(out.contains("as Bob, ticked 1\n[to Bob] Only the server operator controls the Mimic AI.\n"
                + "[console] Рассудок: включён, службы отвечают"), "Bob is no operator: the switch stays");
        assertTrue(out.contains("[console] загрузка не идёт"), out);
        assertTrue(out.contains("[console] ступень «сеть»: судья meta-llama/llama-3.3-70b-instruct через сеть"), out);
        assertTrue(out.contains("/fakefriend ai mark в тему | мимо | молчать | надо 1"), out);
        assertTrue(out.contains("[console]   решений 0 · отмечено 0"), out);

        // новый процесс читает записанную ступень; загрузки идут к настоящим хостам — тут их имён не найти
        String[] again = host(run, true, "wait 0.5", "/fakefriend ai quality", "/fakefriend ai model download", "wait 1",
                "/fakefriend ai model status", "/fakefriend ai stt download", "wait 1", "/fakefriend ai model status", "quit");
        // A fresh process reads back the tier "net" set in the first run.
        assertTrue(again[0].contains("[console] Ступень: net (бывают: fast, exact, net)"), again[0]);
        assertTrue(again[0].contains("[console] начал загрузку в ") && again[0].contains("[console] качаю слух — 2 файл(а)"), again[0]);
        // The failed download is reported as a connection error and is not hidden.
        assertTrue(again[0].contains("[console]   последняя попытка сорвалась: java.net.ConnectException"), again[0]);
        assertFalse(again[0].contains("модель Qwen3-1.7B (Q8_0, поточнее): есть"), "nothing is faked");
    }

    @Test
    void withoutFakeFriendTheMindStartsAtOnce(@TempDir Path run) throws Exception {
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/fakefriend_ai.properties"), MindRun.settings());
        String[] alone = host(run, false, "quit");
        assertTrue(alone[0].startsWith("mods: fakefriend_ai "), alone[0]);
        assertTrue(alone[1].contains("рассудок поднят") && !alone[1].contains("жду мод"), alone[1]);
        assertTrue(alone[1].contains("[MimicMind] распознаватель отвечает: http://127.0.0.1:")
                && alone[1].contains("[MimicMind] обе службы на месте — мимик готов отвечать по смыслу"), alone[1]);
    }

    /** Хост в новом процессе (перезапуск), имён хостов не знает (только петля); с модом FakeFriend или без него. */
    static String[] host(Path run, boolean withFakeFriend, String... lines) throws Exception {
        // Under Surefire the test classpath is in its own property. Dropping entries that contain
        // "001_fakefriend" starts the host without FakeFriend.
        String cp = Arrays.stream(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
                        .split(File.pathSeparator))
                .filter(e -> withFakeFriend || !e.contains("001_fakefriend")).collect(Collectors.joining(File.pathSeparator));
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=" + run.resolve("no-hosts"), "-cp", cp, "host.Host", run.toString())
                .redirectError(run.resolve("err.txt").toFile()).start();
        // All lines are written and stdin is closed, so the host also sees end of input.
        p.getOutputStream().write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // stdout is read to the end before waitFor, so a full pipe cannot stall the child. stderr
        // goes to a file and cannot stall it either.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child must exit within 60 s.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return new String[]{out, Files.readString(run.resolve("err.txt"))};
    }
}
