/*
 * Tests VoiceVault, the on-disk store of recorded voice segments. The first test saves a player's
 * segments from MimicVoicechatPlugin's per-player Recorder, empties memory, reopens the store and
 * loads them back. It checks that each segment returns to dialogs or sounds with its id, origin,
 * loudness and packets, and that noise is not kept. The second test shows that opening the store
 * removes .voices files older than the age limit and leaves the consent files alone. The first
 * test registers the voicechat mod and the player's consent before it records anything.
 */
package dev.milaria.fakefriend.voice;

import dev.milaria.fakefriend.server.VoiceConsent;
import dev.milaria.fakefriend.voice.MimicVoicechatPlugin.Origin;
import dev.milaria.fakefriend.voice.MimicVoicechatPlugin.Recorder;
import dev.milaria.fakefriend.voice.MimicVoicechatPlugin.Segment;

import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class VoiceVaultTest {

    @Test
    void savedClipsComeBackAfterARestartOfTheStore(@TempDir Path run) {
        FabricLoader.getInstance().addMod("voicechat");   // как у хоста с голосовым чатом
        UUID player = UUID.randomUUID();
        VoiceConsent.accept(player);
        VoiceVault.init(run);
        // recorders is a shared static map keyed by player; the test fills one recorder directly.
        Recorder r = MimicVoicechatPlugin.recorders.computeIfAbsent(player, Recorder::new);
        // Segment arguments: id, packets, isDialog, whether it passed the speech check, loudness,
        // origin. Only noise has the fourth flag false.
        Segment said = new Segment(41, new byte[][]{{1, 2, 3}, {4}}, true, true, 0.5f, Origin.MIC);
        Segment sound = new Segment(42, new byte[][]{{9, 8}}, false, true, 0.25f, Origin.LEGACY);
        Segment noise = new Segment(43, new byte[][]{{7}}, false, false, 0.1f, Origin.MIC);
        // The lists are changed while holding the recorder's monitor.
        synchronized (r) {
            r.dialogs.add(said);
            r.sounds.add(sound);
            r.sounds.add(noise);
        }
        // The save completes before the store is reopened below.
        VoiceVault.saveBlocking(player);

        // перезапуск: память пуста, склад открывается заново
        MimicVoicechatPlugin.recorders.clear();
        VoiceVault.init(run);
        assertEquals(2, VoiceVault.load(player));   // шум речевой проверки не прошёл и не сохранялся

        // load recreates the recorder in the static map and sorts each segment into dialogs or
        // sounds by its isDialog flag.
        Recorder back = MimicVoicechatPlugin.recorders.get(player);
        Segment d = back.dialogs.getFirst();
        Segment s = back.sounds.getFirst();
        assertEquals(1, back.dialogs.size());
        assertEquals(1, back.sounds.size());
        assertEquals(41, d.id);
        assertEquals(Origin.MIC, d.origin);
        assertEquals(0.5f, d.loudness);
        assertArrayEquals(said.packets, d.packets);
        assertEquals(42, s.id);
        assertFalse(s.isDialog);
        assertEquals(Origin.LEGACY, s.origin);
        assertArrayEquals(sound.packets, s.packets);
        // Loading moves the shared segment id counter past the highest loaded id, 42, so new
        // segments don't reuse an id.
        assertTrue(MimicVoicechatPlugin.SEGMENT_IDS.get() > 42);
    }

    @Test
    void theAgeOutSparesTheConsentBookkeeping(@TempDir Path run) throws Exception {
        Path dir = Files.createDirectories(run.resolve("fakefriend-voices"));
        // Backdated 15 days: 15 × 86 400 000 = 1 296 000 000 ms ago.
        FileTime old = FileTime.fromMillis(System.currentTimeMillis() - 15 * 86_400_000L);
        Path clips = dir.resolve(UUID.randomUUID() + ".voices");
        for (Path f : new Path[]{dir.resolve("consent-server-id.txt"), dir.resolve("soglasiya.log"), clips}) {
            // writeString returns the path, so the time is set on the file just written.
            Files.setLastModifiedTime(Files.writeString(f, "x"), old);
        }
        VoiceVault.init(run);
        assertFalse(Files.exists(clips), "stale clips go");
        assertTrue(Files.exists(dir.resolve("consent-server-id.txt")) && Files.exists(dir.resolve("soglasiya.log")));
    }
}
