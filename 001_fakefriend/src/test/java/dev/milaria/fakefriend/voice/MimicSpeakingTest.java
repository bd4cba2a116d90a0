/*
 * Runs a scripted game session against a local speech server and then checks the log it produced.
 * Alice speaks a recording that yields two clips, and those clips go to two listeners at once. A
 * spawned mimic then plays one of her clips and relays her live voice. The test also checks a
 * per-entity frame budget and a lowered copy of a clip. Script steps run in order and pass the
 * mimic and the expected frame count through one-element arrays.
 */
package dev.milaria.fakefriend.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milaria.fakefriend.HostScript;
import dev.milaria.fakefriend.MindRun;
import dev.milaria.fakefriend.entity.MimicEntity;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import standin.SpeechServer;

/** Мимик с лицом Alice говорит её клипами (их слышит стенд речи), живой голос, два клипа разом, бюджет, пониженная копия. */
class MimicSpeakingTest {
    /**
     * Built the way offline-mode players get their UUID, from "OfflinePlayer:" plus the name, so
     * it matches the Alice who joins in the script.
     */
    private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
    private static final String ASK = "привет, ты где?";

    @Test
    void aMimicWithAlicesFacePlaysHerClips(@TempDir Path run) throws Exception {
        int port;
        // Port 0 lets the OS pick a free port; the socket closes before the speech server binds
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SpeechServer.main(new String[]{"--port", String.valueOf(port)});
        System.setProperty("host.speech", "http://127.0.0.1:" + port);
        // The pipe splits the recording into the two phrases the assertions later find as «ASK»
        // and «иду».
        String say = MindRun.wav(run, "say", ASK + "|иду");
        // One-element arrays, because the step lambdas can only capture effectively final locals.
        MimicEntity[] mimic = new MimicEntity[1];
        int[] low = new int[1];

        String out = new HostScript().lines("join Alice op", "click 2", "join Bob op", "click 2", "tick", "speak Alice " + say,
                (HostScript.Step) () -> HostScript.await("two clips checked", () -> MimicVoicechatPlugin.allowedSegments(ALICE, ALICE).length == 2),
                "join Carol", "click 2", "join Dave", "click 2",
                (HostScript.Step) () -> {
                    // длинный клип у Carol, следом короткий у Dave: короткий не ждёт конца длинного
                    var clips = MimicVoicechatPlugin.recorders.get(ALICE).sounds;
                    var players = Minecraft.getInstance().getSingleplayerServer().getPlayerList();
                    assertTrue(MimicVoicechatPlugin.playVoiceSegment(ALICE, players.getPlayerByName("Carol"), clips.getFirst().id));
                    // Both start back to back; the check on Dave before Carol in the output shows
                    // the short clip did not wait behind the long one.
                    assertTrue(MimicVoicechatPlugin.playVoiceSegment(ALICE, players.getPlayerByName("Dave"), clips.getLast().id));
                },
                "tick 100", "leave Carol", "leave Dave", "tp Alice 300 64 300", "/fakefriend spawn Bob Alice", "as Bob /fakefriend test speak", "tick 60",
                (HostScript.Step) () -> {
                    // Takes whichever mimic is active, which requires the spawn command to have
                    // created one.
                    mimic[0] = MimicEntity.ACTIVE_MIMICS.iterator().next();
                    assertTrue(MimicVoicechatPlugin.startLive(mimic[0], ALICE));
                },
                "speak Alice " + say,
                (HostScript.Step) () -> {
                    MimicVoicechatPlugin.stopLive(mimic[0].getUUID());
                    // бюджет: 1800 кадров на сущность за 3 минуты, клип целиком или никак
                    MimicVoicechatPlugin.Segment clip = MimicVoicechatPlugin.recorders.get(ALICE).sounds.getFirst();
                    Entity bob = mimic[0].level().getServer().getPlayerList().getPlayerByName("Bob");
                    int played = 0;
                    while (MimicVoicechatPlugin.playVoiceSegment(ALICE, bob, clip.id)) played++;
                    MimicVoicechatPlugin.cutOff(bob.getUUID());
                    assertEquals(1800 / clip.len, played);
                    // бледный охотник, став злым, кричит громким коротким клипом («иду»), ниже и длиннее в 1/0.78 раза
                    MimicVoicechatPlugin.prepareLowVoices();
                    // Waits until the "fakefriend-low-voice" work is idle, so the lowered copies
                    // exist before the hunter needs them.
                    HostScript.await("lowered copies made", () -> HostScript.idle("fakefriend-low-voice"));
                    mimic[0].beginAsEventHunter(false);
                    // Frames become samples at 960 each, are stretched by 1/0.78, truncated, then
                    // rounded up; a 50-frame clip gives 48000 / 0.78 = 61538, and 61538 / 960 =
                    // 64.1, rounded up to 65.
                    low[0] = (int) Math.ceil((int) (MimicVoicechatPlugin.recorders.get(ALICE).sounds.getLast().len * 960 / 0.78f) / 960.0);
                },
                "tick 60", "quit").run(run);

        assertTrue(out.matches("(?s).*\\[voice] Dave plays .*\\[voice] Carol plays .*"), "both at once, in real time: " + out);
        // Splits the log: before the first "ticked 60" is the mimic's own clip, up to "Alice said"
        // is the live relay, and after that is the hunter's lowered copy.
        int mimicSpoke = out.indexOf("ticked 60");
        int relayed = out.indexOf("Alice said", mimicSpoke);
        assertTrue(out.substring(0, mimicSpoke).matches("(?s).*\\[voice] Alice plays \\d+ frames «(" + Pattern.quote(ASK) + "|иду)»\n.*"),
                "the mimic played one of her clips: " + out);
        String live = out.substring(mimicSpoke, relayed);
        assertTrue(live.contains(" frames «" + ASK + "»\n") && live.contains(" frames «иду»\n"), "the live relay: " + live);
        Matcher m = Pattern.compile("\\[voice] Alice plays (\\d+) frames").matcher(out.substring(relayed));
        // The first play after the relay must have exactly the precomputed lowered length.
        assertTrue(m.find() && Integer.parseInt(m.group(1)) == low[0], "the lowered copy, " + low[0] + " frames: " + out);
        assertFalse(out.substring(relayed).contains("«иду»"), "lowered, it no longer sounds the same");
    }
}
