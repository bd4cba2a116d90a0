package dev.milaria.fakefriend.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milaria.fakefriend.HostScript;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ToneCode;

/**
 * Запись: речь игрока режется на клипы по паузам и длине, проходит VoiceGate, хранится по игроку;
 * склад: сохранение при выходе и остановке, подъём при заходе и после перезапуска, сроки хранения.
 */
class RecordingAndStoreTest {
    /**
     * Name-based UUID built from "OfflinePlayer:Alice", the same derivation as an offline-mode
     * player id, so the scripted "join Alice" lands on this key.
     */
    private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));

    // Пары «громкость тона, кадров по 20 мс».
    private static short[] pcm(int... frames) {
        List<Short> out = new ArrayList<>();
        for (int i = 0; i < frames.length; i += 2) {
            // 960 samples are one 20 ms frame at 48 kHz, so the second number of each pair is a
            // frame count.
            for (int n = 0; n < frames[i + 1] * 960; n++) {
                // The phase follows out.size(), so the sine carries on across pairs without a
                // jump. Volume 0 gives digital silence.
                out.add((short) (frames[i] * Math.sin(2 * Math.PI * 440 * out.size() / 48000.0)));
            }
        }
        short[] a = new short[out.size()];
        for (int i = 0; i < a.length; i++) a[i] = out.get(i);
        return a;
    }

    // Клипы Alice в памяти: длина в кадрах, d|s — диалог/звук, + прошёл VoiceGate, - нет, ? ещё не проверен.
    private static List<String> clips() {
        MimicVoicechatPlugin.Recorder r = MimicVoicechatPlugin.recorders.get(ALICE);
        List<String> out = new ArrayList<>();
        if (r == null) return out;
        // Both pools are read under the recorder's monitor, the same lock VoiceVaultTest takes
        // when it fills them.
        synchronized (r) {
            for (var pool : List.of(r.dialogs, r.sounds)) {
                for (var s : pool) out.add(s.len + (s.isDialog ? "d" : "s") + (!s.speechChecked ? "?" : s.isSpeech ? "+" : "-"));
            }
        }
        return out;
    }

    @Test
    void speechBecomesClipsThatSurviveLeaveJoinAndRestart(@TempDir Path run) throws Exception {
        // микрофон шлёт кадр, пока громко, и ещё 10; 32 тихих — 440 мс без пакетов;
        // последний тон слышен микрофону, но тише порога речи VoiceGate
        Path wav = run.resolve("rules.wav");
        Files.write(wav, ToneCode.wav(pcm(9000, 100, 0, 32, 9000, 40, 0, 32, 9000, 3, 0, 32, 9000, 30, 0, 15, 9000, 30,
                0, 32, 150, 40), 48000));
        Path store = run.resolve("fakefriend-voices");
        Path mine = store.resolve(ALICE + ".voices");

        String first = new HostScript().lines("join Alice op", "click 2", "tick", "speak Alice " + wav,
                // 100+10 → диалог; 40+10 → звук; 3+10 → короче 15, выброшен; 30 + 15 тишины (10 ушли, пауза
                // 100 мс) + 30 + 10 — один звук; тихий 40 — звук, но не речь
                (HostScript.Step) () -> {
                    // The list is empty until the first clip arrives, so "no ?" alone would pass
                    // too early. The test waits for at least one clip and a gate verdict on every
                    // clip.
                    HostScript.await("the gate checked them", () -> !clips().isEmpty() && clips().stream().noneMatch(c -> c.endsWith("?")));
                    assertEquals(List.of("110d+", "50s+", "80s+", "40s-"), clips());
                },
                "/fakefriend voices", "leave Alice",
                (HostScript.Step) () -> HostScript.await("saved on leave", () -> HostScript.idle("fakefriend-vault") && Files.exists(mine)),
                "/fakefriend voices", "join Alice op", "click 2",
                (HostScript.Step) () -> HostScript.await("still there on join", () -> HostScript.idle("fakefriend-vault") && clips().size() == 4),
                "quit").run(run);
        assertTrue(first.contains("[console] Склад: игроков 0 ·") && first.contains("[console] Склад: игроков 1 ·"), first);
        // Four clips were recorded but only three are on disk: the quiet 40s- clip failed
        // VoiceGate and is not written.
        assertEquals(3, VoiceVaultFormat.read(mine).size(), "only what passed the gate is kept");

        // Перезапуск: память процесса пуста; свой срок Alice (30 дней) держит её файлы, чужой по умолчанию 14 стареет.
        MimicVoicechatPlugin.recorders.clear();
        String stranger = UUID.randomUUID() + ".voices";
        // One "uuid=days" line gives Alice a 30-day term. The stranger keeps the default 14.
        Files.writeString(store.resolve("hranenie.txt"), ALICE + "=30\n");
        Files.write(store.resolve(stranger), new byte[]{1});
        for (String f : new String[]{ALICE + ".voices", stranger, "next-id"}) {
            // 20 days old is past the 14-day default but inside Alice's 30. next-id is aged too,
            // to show bookkeeping survives.
            Files.setLastModifiedTime(store.resolve(f), FileTime.fromMillis(System.currentTimeMillis() - 20 * 86_400_000L));
        }
        String second = new HostScript().lines("join Alice op", "click 2",
                (HostScript.Step) () -> HostScript.await("loaded after restart", () -> HostScript.idle("fakefriend-vault") && clips().size() == 3),
                "/fakefriend voices", "/fakefriend voices clear Alice",
                (HostScript.Step) () -> assertFalse(Files.exists(mine), "cleared from disk"), "quit").run(run);
        assertEquals(List.of("110d+", "50s+", "80s+"), clips(), "the kept clips are back");
        assertFalse(Files.exists(store.resolve(stranger)), "a file past its term is dropped at start");
        assertTrue(Files.exists(store.resolve("next-id")), "bookkeeping never ages out");
        assertTrue(second.contains("· хранить 30 дн. ·"), second);
        assertTrue(second.matches("(?s).*\\[console] Склад Alice стёрт: удалено файлов [1-9].*"), second);
    }
}
