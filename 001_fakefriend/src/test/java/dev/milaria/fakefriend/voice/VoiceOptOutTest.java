/*
 * Tests VoiceOptOut, which reads opt-out.txt under fakefriend-voices in the run directory and
 * combines it with VoiceConsent. A player who has consented and is not listed may be recorded, and
 * a player without consent counts as opted out. A saved choice rewrites the file as two comment
 * lines followed by sorted UUIDs. A file that can't be decoded pauses recording for everyone,
 * refuses new choices and is left byte for byte as it was.
 */
package dev.milaria.fakefriend.voice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milaria.fakefriend.server.VoiceConsent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Файл отказов opt-out.txt: что в нём действует, как он пишется и что бывает, когда он не читается. */
class VoiceOptOutTest {
    /**
     * Fixed UUIDs so that A sorts before B in the rewritten list.
     */
    private static final UUID A = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID B = UUID.fromString("00000000-0000-0000-0000-00000000000b");

    @Test
    void uuidsCountJunkDoesNotAndTheListIsWrittenSorted(@TempDir Path run) throws Exception {
        Path file = run.resolve("fakefriend-voices/opt-out.txt");
        Files.createDirectories(file.getParent());
        // The file holds a comment, B with spaces around it, a junk line and a blank line; only B
        // should count.
        Files.writeString(file, "# отказы\n  " + B + "  \nnot-a-uuid\n\n");
        VoiceOptOut.init(run);
        // A has consented, so the list alone decides for A.
        VoiceConsent.accept(A);

        assertTrue(VoiceOptOut.hasChosenOut(B));
        assertFalse(VoiceOptOut.isOptedOut(A));
        assertTrue(VoiceOptOut.isOptedOut(UUID.randomUUID()), "no consent, no recording");
        // true means the choice was written to the file.
        assertTrue(VoiceOptOut.choose(A, true));
        List<String> lines = Files.readAllLines(file);
        // Entries follow the two comment lines, sorted with A before B, and the junk line is gone
        // after the rewrite.
        assertEquals(List.of(A.toString(), B.toString()), lines.subList(2, lines.size()));
        assertTrue(lines.get(0).startsWith("# ") && lines.get(1).startsWith("# "));
    }

    @Test
    void anUnreadableListPausesRecordingForEveryoneAndIsNeverOverwritten(@TempDir Path run) throws Exception {
        Path file = run.resolve("fakefriend-voices/opt-out.txt");
        Files.createDirectories(file.getParent());
        byte[] broken = {(byte) 0xff, (byte) 0xfe, 'x', '\n'};   // не UTF-8
        Files.write(file, broken);
        VoiceOptOut.init(run);
        VoiceConsent.accept(A);

        assertTrue(VoiceOptOut.recordingPaused());
        // A consenting player still counts as opted out while the list can't be read.
        assertTrue(VoiceOptOut.isOptedOut(A));
        assertFalse(VoiceOptOut.choose(A, false), "the choice is not saved");
        // The failed choose left the file's bytes unchanged.
        assertArrayEquals(broken, Files.readAllBytes(file));
    }
}
