/*
 * Starts a host with decisions.persist=true and a journal file already holding two decisions, then
 * sends mark commands from the console. It checks the summary before and after marking, the
 * replies to marks given by id, and the refusal of a mark without an id when nothing was decided
 * since start. It also checks the refusal once the journal is switched off. Finally it reads the
 * file to see the marks stored as JSON fields, and that switching off did not write persist=false
 * to the properties file.
 */
package dev.milaria.fakefriend.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.milaria.fakefriend.HostScript;
import dev.milaria.fakefriend.voice.MindJournalFormat.Decision;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Тетрадь решений: decisions.persist включает её с запуска, отметки с консоли ложатся в файл и в сводку. */
class JournalMarksTest {

    /**
     * Builds one journal line for a reply decision: the given id, current time, speaker Bob,
     * copied player Alice, 40 ms judging, two candidates and pick 0.
     */
    private static String decision(long id) {
        return MindJournalFormat.toJson(new Decision(id, System.currentTimeMillis(), "Bob",
                "00000000-0000-0000-0000-00000000000b", "Alice", "reply", "j", 40, "ты где",
                List.of("тут", "иду"), 0), null);
    }

    @Test
    void persistedJournalTakesMarksFromTheConsole(@TempDir Path run) throws Exception {
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/fakefriend-voices.properties"), "decisions.persist=true\n");
        Path file = run.resolve("fakefriend-voices/resheniya.jsonl");
        // два решения, оставленные рассудком в прошлый запуск
        Files.createDirectories(file.getParent());
        MindJournalFormat.append(file, List.of(decision(1), decision(2)));

        // The first await lets the journal settle after loading the old file; the second lets both
        // marks settle before the summary is asked for.
        String out = new HostScript().lines((HostScript.Step) () -> MindJournal.awaitQuietForTest(),
                "/fakefriend ai marks", "/fakefriend ai mark в тему #1", "/fakefriend ai mark надо 2 #2",
                "/fakefriend ai mark мимо",
                (HostScript.Step) () -> MindJournal.awaitQuietForTest(),
                "/fakefriend ai marks", "/fakefriend ai marks off", "/fakefriend ai mark мимо #1", "quit").run(run);

        assertTrue(out.contains("[console]   решений 2 · отмечено 0\n"), out);
        assertTrue(out.contains("[console] Решение #1: в тему\n[console] Решение #2: надо было №2\n"), out);
        // "мимо" without an id targets a decision made since start, and none was made, so it is
        // refused.
        assertTrue(out.contains("[console] Отмечать нечего: с подъёма сервера судья ещё не решал.\n"), "no decision since start: " + out);
        assertTrue(out.contains("[console]   решений 2 · отмечено 2\n"
                + "[console]   из них: в тему 1 · мимо 0 · надо было молчать 0 · надо было другое 1\n"), out);
        assertTrue(out.contains("[console] Тетрадь решений ВЫКЛЮЧЕНА — новые решения не пишутся\n"
                + "[console]   записанное раньше остаётся: стереть — /fakefriend voices clear\n"
                + "[console] Тетрадь решений выключена — отмечать нечего.\n"), out);

        List<String> lines = Files.readAllLines(file);
        JsonObject first = JsonParser.parseString(lines.get(0)).getAsJsonObject();
        JsonObject second = JsonParser.parseString(lines.get(1)).getAsJsonObject();
        // "в тему" is stored as ok, while "надо 2" is stored as should with mark_pick 1, the
        // second candidate counted from zero.
        assertEquals("ok", first.get("mark").getAsString());
        assertEquals("should", second.get("mark").getAsString());
        assertEquals(1, second.get("mark_pick").getAsInt());
        // Switching the journal off from the console must not rewrite the setting in the
        // properties file.
        assertFalse(Files.readString(run.resolve("config/fakefriend-voices.properties")).contains("decisions.persist=false"));
    }
}
