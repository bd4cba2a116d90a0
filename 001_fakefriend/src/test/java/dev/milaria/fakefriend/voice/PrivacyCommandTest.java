/*
 * Runs a host where Bob joins, turns on /mimicvoice, speaks, leaves and rejoins, then opts out and
 * back in with /fakefriendvoice. Between steps it checks the clip count in Bob's recorder, his
 * .voices file and the opt-out list. Opting out must clear the clips and the file and add Bob's
 * uuid, and speech after it must create no recorder. Opting in must remove the uuid, and recording
 * must resume. The output is then checked for the number of privacy notices and for each command's
 * reply.
 */
package dev.milaria.fakefriend.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milaria.fakefriend.HostScript;
import dev.milaria.fakefriend.MindRun;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /fakefriendvoice: уведомление при входе, статус, отказ стирает сказанное и останавливает запись, возврат. */
class PrivacyCommandTest {
    /**
     * Built the same way as Bob's offline id, so his recorder and files can be found by it.
     */
    private static final UUID BOB = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
    private static final String NOTICE = "[to Bob] [FakeFriend] На этом сервере мод FakeFriend записывает ваш голос";

    /**
     * Counts dialog plus sound clips, reading both lists under the recorder's own lock; 0 when Bob
     * has no recorder.
     */
    private static int clips() {
        MimicVoicechatPlugin.Recorder r = MimicVoicechatPlugin.recorders.get(BOB);
        if (r == null) return 0;
        synchronized (r) {
            return r.dialogs.size() + r.sounds.size();
        }
    }

    @Test
    void optOutForgetsAndStopsRecordingOptInTakesItBack(@TempDir Path run) throws Exception {
        String say = MindRun.wav(run, "say", "привет, ты где?");
        Path optOut = run.resolve("fakefriend-voices/opt-out.txt");
        String out = new HostScript().lines("join Alice op", "click 2", "join Bob", "click 2", "as Bob /mimicvoice",
                "speak Bob " + say,
                (HostScript.Step) () -> HostScript.await("Bob's phrase is kept", () -> clips() == 1),
                "leave Bob", "join Bob", "click 2",
                (HostScript.Step) () -> HostScript.await("kept on leave, back on join", () -> HostScript.idle("fakefriend-vault")
                        && clips() == 1 && Files.exists(run.resolve("fakefriend-voices/" + BOB + ".voices"))),
                "as Bob /fakefriendvoice optout",
                (HostScript.Step) () -> {
                    assertEquals(0, clips(), "what was kept is forgotten");
                    assertFalse(Files.exists(run.resolve("fakefriend-voices/" + BOB + ".voices")));
                    assertTrue(Files.readAllLines(optOut).contains(BOB.toString()));
                },
                "speak Bob " + say, "tick 20",
                (HostScript.Step) () -> assertNull(MimicVoicechatPlugin.recorders.get(BOB), "nothing is recorded"),
                "as Bob /fakefriendvoice",
                "as Bob /fakefriendvoice optin",
                (HostScript.Step) () -> assertFalse(Files.readAllLines(optOut).contains(BOB.toString())),
                "speak Bob " + say,
                (HostScript.Step) () -> HostScript.await("recorded again right after optin", () -> clips() == 1),
                "quit").run(run);

        // \Q..\E quotes the brackets, and the -1 limit keeps trailing empty pieces, so pieces
        // minus one is the count even when the text ends with a notice.
        int notices = out.split("\\Q" + NOTICE + "\\E", -1).length - 1;
        int joins = out.split("Bob joined the game", -1).length - 1;
        // One notice per join, plus one after /mimicvoice and one after optin.
        assertEquals(joins + 2, notices, "the notice at every join, on /mimicvoice and after optin: " + out);
        // Opting out must report at least one file deleted from disk.
        assertTrue(out.matches("(?s).*\\[to Bob] Saved data deleted: .*files deleted from disk: [1-9].*"), out);
        assertTrue(out.contains("[to Bob] [FakeFriend] Ваш голос на этом сервере не записывается: вы отказались."), out);
        assertTrue(out.contains("[to Bob] Voice recording is on again for you."), out);
    }
}
