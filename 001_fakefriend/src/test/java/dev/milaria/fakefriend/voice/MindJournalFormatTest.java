/*
 * Tests MindJournalFormat in two parts: turning a tape line (JSON from the judging stage) into a
 * Tape and then into a journal line, and trimming the journal file. fromTape returns null when
 * candidates are missing or the text is not JSON. toJson writes said from the picked candidate and
 * keeps cue and said as null keys for a silent decision.
 */
package dev.milaria.fakefriend.voice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.milaria.fakefriend.voice.MindJournalFormat.Decision;
import dev.milaria.fakefriend.voice.MindJournalFormat.Tape;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MindJournalFormatTest {

    /**
     * Fills a Decision from a Tape, using fixed names for the other players and the caller's id,
     * time and speaker.
     */
    private static Decision decision(long id, long atMs, String speaker, Tape t) {
        return new Decision(id, atMs, "Bob", speaker, "Ann", t.stage(), t.judge(), t.judgedMs(),
                t.cue(), t.candidates(), t.pick());
    }

    @Test
    void tapeLineBecomesAJournalLineThatReplayReads() {
        Tape t = MindJournalFormat.fromTape("{\"speakerUuid\":\"u-1\",\"copiedUuid\":\"u-2\",\"stage\":\"reply\","
                + "\"judge\":\"j\",\"judgedMs\":41,\"cue\":\"ты \\\"где\\\"\\nну\",\"candidates\":[\"тут\",\"иду\"],\"pick\":1}");
        assertNotNull(t);
        JsonObject o = JsonParser.parseString(MindJournalFormat.toJson(decision(3, 5, "u-1", t), null)).getAsJsonObject();
        assertEquals("ты \"где\"\nну", o.get("cue").getAsString());
        // said is candidates[pick], here index 1, "иду".
        assertEquals("иду", o.get("said").getAsString());
        assertEquals(1, o.get("pick").getAsInt());
        assertEquals(41, o.get("judgedMs").getAsLong());
        assertEquals(2, o.getAsJsonArray("candidates").size());

        // молчание без реплики: ключи есть, значения null — Replay читает их через isJsonNull
        Tape silent = MindJournalFormat.fromTape("{\"candidates\":[\"тут\"],\"pick\":-2}");
        JsonObject s = JsonParser.parseString(MindJournalFormat.toJson(decision(4, 5, null, silent), null)).getAsJsonObject();
        assertTrue(s.get("cue").isJsonNull());
        assertTrue(s.get("said").isJsonNull());

        // A tape without candidates gives null, and tab-separated text that is not JSON also gives
        // null.
        assertNull(MindJournalFormat.fromTape("{\"cue\":\"нет кандидатов\",\"pick\":0}"));
        assertNull(MindJournalFormat.fromTape("cue\tpick"));
    }

    @Test
    void trimDropsOldLinesThenOldestOverTheSizeCap(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("resheniya.jsonl");
        Tape t = MindJournalFormat.fromTape("{\"cue\":\"эй\",\"candidates\":[\"а\"],\"pick\":0}");
        String old = MindJournalFormat.toJson(decision(1, 100, "u", t), null);
        String mid = MindJournalFormat.toJson(decision(2, 2000, "u", t), null);
        String last = MindJournalFormat.toJson(decision(3, 3000, "u", t), null);
        MindJournalFormat.append(file, List.of(old, mid, last));

        // The size cap equals one line plus its newline, so at most one line fits, and the newest
        // one is kept.
        MindJournalFormat.trim(file, last.getBytes(StandardCharsets.UTF_8).length + 1, 1000);
        assertEquals(List.of(last), Files.readAllLines(file));
        // The surviving line still gives scan its highest id, 3.
        assertEquals(3, MindJournalFormat.scan(file).maxId());
    }
}
