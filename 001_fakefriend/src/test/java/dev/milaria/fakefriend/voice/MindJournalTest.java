/*
 * Opens MindJournal on a directory with one stored decision and checks mark handling. "pick 2 #1"
 * is stored as a should mark with the zero-based candidate index. An unrecognised mark gets a
 * reply but nothing is written. The journal is static, so each test closes it afterwards.
 */
package dev.milaria.fakefriend.voice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.milaria.fakefriend.voice.MindJournalFormat.Decision;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MindJournalTest {

    @AfterEach
    void closeJournal() {
        MindJournal.close();
    }

    /**
     * One reply decision with three candidates and pick 0, serialised as a journal line.
     */
    private static String line(long id) {
        return MindJournalFormat.toJson(new Decision(id, System.currentTimeMillis(), "Bob",
                "00000000-0000-0000-0000-00000000000b", "Ann", "reply", "j", 40, "ты где",
                List.of("тут", "иду", "не скажу"), 0), null);
    }

    private static JsonObject lineOf(Path file, int i) throws IOException {
        return JsonParser.parseString(Files.readAllLines(file).get(i)).getAsJsonObject();
    }

    @Test
    void theButtonsPickIsTheShouldMark(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("resheniya.jsonl");
        MindJournalFormat.append(file, List.of(line(1)));
        MindJournal.open(dir, true);
        // Waits for open's loading to settle before marking.
        MindJournal.awaitQuietForTest();

        // The button number 2 is one-based, so it becomes mark_pick 1, and scan then counts one
        // should mark.
        assertEquals(List.of("Решение #1: надо было №2"), MindJournal.mark("pick 2 #1", "op"));
        MindJournal.awaitQuietForTest();
        JsonObject a = lineOf(file, 0);
        assertEquals("should", a.get("mark").getAsString());
        assertEquals(1, a.get("mark_pick").getAsInt());          // второй кандидат, с нуля
        assertEquals(1, MindJournalFormat.scan(file).should());
    }

    @Test
    void unknownMarkIsNotWritten(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("resheniya.jsonl");
        MindJournalFormat.append(file, List.of(line(1)));
        MindJournal.open(dir, true);

        // Unknown text gets one reply quoting it, and after the journal settles the line still has
        // no mark key.
        assertEquals("Не понял отметку «надо бы #1».", MindJournal.mark("надо бы #1", "op").get(0));
        MindJournal.awaitQuietForTest();
        assertFalse(lineOf(file, 0).has("mark"));
    }
}
