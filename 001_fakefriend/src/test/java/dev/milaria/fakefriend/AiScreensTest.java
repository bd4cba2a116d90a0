/*
 * Runs two scripted sessions through MindRun against the built-in client and checks both the
 * console transcript and the saved settings file. The first test clicks through the setup, pause
 * and mind screens in its own world and compares the reported mind and tier states. The second
 * adds Alice as voice owner, lets Alice and Bob both speak, then drives the voice screen to check
 * that keep-time and erase requests reach VoiceAdmin and that a non-owner's erase is refused. Both
 * tests share the single run directory below, so settings written by one remain on disk for the
 * other.
 */
package dev.milaria.fakefriend;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Экраны ИИ во встроенном клиенте: в своём мире через AiControl, на сервере через ai_ask / ai_do / ai_state. */
class AiScreensTest {

    @TempDir
    static Path run;   // один мир на класс: утилита читает свои настройки один раз на процесс

    @Test
    void buttonsInTheOwnWorldChangeWhatTheConsoleReports() throws Exception {
        String out = new MindRun(run).feed("join Alice op", "click 2", "wait 0.5",
                "screen title", "wait 1", "click 1", "click 3", "wait 0.5",
                "screen pause", "click 1", "wait 0.5",
                "click 1", "wait 1", "/fakefriend ai", "click 1", "wait 1", "/fakefriend ai",
                "click 2", "wait 0.5", "/fakefriend ai quality", "click 3", "wait 0.5",
                "click 4", "quit").out();
        // Read after the session ends, so it holds what the clicks saved: setup.done, the quality
        // word, language and enabled flag.
        String cfg = Files.readString(run.resolve("config/fakefriend_ai.properties"));

        assertTrue(out.contains("[screen] Minecraft\n  1. ИИ мимика…\n"), out);
        assertTrue(out.contains("[screen] FakeFriend AI\n  1. Язык: Определять самому\n  2. Установить\n  3. Не сейчас\n"),
                "the setup screen opens by itself on the title screen");
        assertTrue(out.contains("clicked 3: Не сейчас\n[screen] Minecraft") && cfg.contains("setup.done=true"), out);
        assertTrue(out.contains("[screen] Game Menu\n  1. ИИ мимика…\nclicked 1: ИИ мимика…\n[screen] FakeFriend AI\n"
                + "  1. Рассудок мимика: включён\n  2. Где думает: на этом компьютере\n"), out);
        // Each press is checked only against the console lines before the next click, so a report
        // from a later toggle cannot satisfy an earlier assertion.
        assertTrue(after(out, "clicked 1: Рассудок мимика: включён").contains("[console] Рассудок: включён, службы молчат"), out);
        assertTrue(after(out, "clicked 1: Рассудок мимика: ВЫКЛЮЧЕН").contains("[console] Рассудок: включён, службы отвечают"), out);
        assertTrue(out.contains("[console] Ступень: net") && cfg.contains("judge.quality=сеть"), out);
        assertTrue(cfg.contains("whisper.language=ru") && cfg.contains("enabled=true"), cfg);
        assertTrue(out.contains("[screen] Голоса игроков\n"), out);
    }

    /** Что консоль показала после нажатия и до следующего. */
    static String after(String out, String press) {
        // The press text must be present and followed by another "clicked" line; otherwise one of
        // the substring calls throws instead of returning.
        String tail = out.substring(out.indexOf(press) + press.length());
        return tail.substring(0, tail.indexOf("clicked"));
    }

    @Test
    void voiceRowsReachVoiceAdminAndAStrangersDropIsRefused() throws Exception {
        Files.createDirectories(run.resolve("config"));
        // Appended with CREATE and APPEND, so whatever the shared directory already holds stays in
        // the file and the owner line is added below it.
        Files.writeString(run.resolve("config/fakefriend-voices.properties"), "\nvoices.admin=Alice\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        MindRun r = new MindRun(run).feed("join Alice op", "click 2", "join Bob op", "click 2",
                "speak Alice " + MindRun.wav(run, "alice", "привет"), "speak Bob " + MindRun.wav(run, "bob", "привет"),
                "wait 2", "remote on", "screen pause", "click 1", "wait 1", "/fakefriend ai quality", "click 2", "wait 1",
                "/fakefriend ai quality", "click 4", "wait 0.5",
                "click 1", "wait 2.5", "/fakefriend voices", "click 4", "click 1", "wait 2.5",
                "leave Alice", "click 2", "click 1", "wait 2.5", "/fakefriend voices", "quit");
        String out = r.out();

        // ступень с экрана уходит на сервер пакетом ai_do и меняется там
        String[] tiers = out.lines().filter(l -> l.startsWith("[console] Ступень: ")).toArray(String[]::new);
        // Exactly two tier reports must appear and differ, which shows the screen's quality press
        // changed the tier on the server.
        assertTrue(tiers.length == 2 && !tiers[0].equals(tiers[1]), out);
        // Two voices each get a keep-time button and an erase button, showing both players' clips
        // reached the voice list.
        assertTrue(out.contains("[screen] Голоса игроков\n  1. хранить: 14 дн.\n  2. Стереть\n  3. хранить: 14 дн.\n  4. Стереть\n"), out);
        assertTrue(out.contains("[to Alice] хранить 90 дней") && out.contains("(у 1 задан свой)"), out);
        assertTrue(out.contains("[to Alice] Голос Bob стёрт"), out);
        // клиент теперь играет за Bob, экран с кнопками Alice ещё открыт: сервер сам проверяет, кто просит
        String last = out.substring(out.indexOf("Alice left"));
        // After Alice leaves, the client acts as Bob on a screen still showing Alice's buttons, so
        // the refusal proves the server checks the sender rather than trusting the screen.
        assertTrue(last.contains("said=голосами распоряжается хозяин мира]"), "Bob is no voice admin: " + last);
        // The row beginning 10920508 is still listed with its 90-day keep time, while no row
        // begins faa5dca3.
        assertTrue(last.contains("[console]   10920508 · ") && last.contains("· хранить 90 дн. ·"), last);
        assertFalse(last.contains("faa5dca3 · "), last);
    }
}
