package dev.milaria.fakefriend;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Старт: хост грузит оба мода, игрок входит через окно согласия, команды, остановка пишет склады. */
class StartTest {

    @Test
    void playersAgreeAtJoinRunCommandsAndQuitWritesTheStores(@TempDir Path run) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Button 2 confirms consent, and button 3 goes back and refuses; Carol refuses.
        String input = String.join("\n", "join Alice op", "click 2", "join Bob", "click 2",
                "/fakefriend status", "as Bob /fakefriend status", "join Carol", "click 3", "entities", "quit");
        new Host(run, new PrintStream(buf, true, StandardCharsets.UTF_8)).run(new BufferedReader(new StringReader(input)));
        String out = buf.toString(StandardCharsets.UTF_8);

        assertTrue(out.contains("mods: fakefriend, fakefriend_ai"), out);
        assertTrue(out.contains("  2. Подтвердить\n  3. Назад к списку серверов"), "the consent screen and its buttons");
        assertTrue(out.contains("Alice joined the game") && out.contains("Bob joined the game"), out);
        assertTrue(out.contains("[console] enabled=true"), "the status lines reach the console");
        // A non-operator gets the game's unknown-command reply, and no status line leaks to him.
        assertTrue(out.contains("[to Bob] Unknown command") && !out.contains("[to Bob] enabled="), "Bob is no operator");
        assertTrue(out.contains("[disconnect Carol] Вы отказались от записи голоса."), out);
        // Only Alice and Bob count, because Carol was disconnected.
        assertTrue(out.contains("2 entities\n  Alice (player) at 0.5 64.0 0.5 in overworld"), out);
        // Stopping disconnects the remaining players, and the output must end with the stop line.
        assertTrue(out.contains("[disconnect Bob] Server closed\n") && out.endsWith("server stopped\n"), out);

        String agreed = Files.readString(run.resolve("fakefriend-voices/soglasiya.log"));
        // The consent log is tab-separated; Carol refused, so she never appears.
        assertTrue(agreed.contains("\tAlice\t") && agreed.contains("\tBob\t") && !agreed.contains("Carol"), agreed);
        // Stopping also writes the blood-night day file.
        assertTrue(Files.exists(run.resolve("fakefriend-bloodmoon/last-run-day")));
    }
}
