/*
 * Tests the client half of join consent: a disk memory of world@version entries and the screen
 * that opens when the server asks. The static setup points the loader's config directory at a temp
 * folder and seeds the memory file, then registers the client. The second test makes a list the
 * outgoing connection, so every reply the client sends lands in it. It delivers ask payloads and
 * drives the screen with simulated clicks. It then checks what was sent, which screen is left open
 * and what memory now holds.
 */
package dev.milaria.fakefriend.client;

import dev.milaria.fakefriend.networking.ConsentAskPayload;
import dev.milaria.fakefriend.networking.ConsentReplyPayload;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import static org.junit.jupiter.api.Assertions.*;

/** Согласие при входе, клиентская половина: окно, ответ серверу, память «мир@редакция». */
class ConsentClientTest {
    /**
     * Static and shared by both tests, so entries one test remembers stay visible to the other;
     * each test's assertions are chosen so they hold in either run order.
     */
    @TempDir
    static Path config;
    private static Path file;

    @BeforeAll
    static void memoryFile() throws Exception {
        // память читается один раз за запуск, поэтому файл готов до первого обращения
        FabricLoader.getInstance().setConfigDir(config);
        file = config.resolve("fakefriend-soglasie.txt");
        // The seed mixes a comment line, CRLF endings, padding spaces and a blank line, so
        // alreadyAgreed("abc", 3) below passes only if the reader skips comments and blanks and
        // trims "  abc@3 " to abc@3.
        Files.writeString(file, "# комментарий\r\n  abc@3 \r\n\r\n", StandardCharsets.UTF_8);
        ConsentClient.register();
    }

    /**
     * A press then a release one pixel inside the widget's top-left corner, the pair a real mouse
     * click produces.
     */
    private static void press(Screen screen, AbstractWidget w) {
        MouseButtonEvent at = new MouseButtonEvent(w.getX() + 1, w.getY() + 1);
        screen.mouseClicked(at, false);
        screen.mouseReleased(at);
    }

    /**
     * Buttons in widget order; the test treats index 0 as agree and index 1 as the reply that
     * comes back as (false, false).
     */
    private static List<Button> buttons(Screen screen) {
        return screen.widgets().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
    }

    @Test
    void memoryKeepsWorldAtTextVersion() throws Exception {
        // A match needs both the world and the exact version; an empty or null world never
        // matches.
        assertTrue(ConsentMemory.alreadyAgreed("abc", 3));
        assertFalse(ConsentMemory.alreadyAgreed("abc", 4), "новая редакция текста — спросить снова");
        assertFalse(ConsentMemory.alreadyAgreed("", 3));
        assertFalse(ConsentMemory.alreadyAgreed(null, 3));
        // Remembering the same pair twice must leave one line, and an empty world must write
        // nothing, which shows as no "@2" line.
        ConsentMemory.remember("xyz", 2);
        ConsentMemory.remember("xyz", 2);
        ConsentMemory.remember("", 2);
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        assertEquals(1, lines.stream().filter("xyz@2"::equals).count(), "без повторов в файле");
        assertFalse(lines.contains("@2"));
    }

    @Test
    void askOpensTheScreenAndTheAnswerGoesBackOnce() {
        List<CustomPacketPayload> sent = new ArrayList<>();
        ClientConfigurationNetworking.connect(sent::add);
        Minecraft mc = Minecraft.getInstance();
        Screen connecting = new ConnectScreen();
        mc.gui.setScreen(connecting);

        // Nothing is remembered for srv@5 yet, so the ask must replace the connecting screen with
        // the consent screen.
        assertTrue(ClientConfigurationNetworking.deliver(new ConsentAskPayload("srv", 5, 30, false)));
        Screen consent = mc.gui.screen();
        assertInstanceOf(VoiceConsentScreen.class, consent);
        assertFalse(consent.shouldCloseOnEsc());
        Checkbox remember = (Checkbox) consent.widgets().stream().filter(Checkbox.class::isInstance).findFirst().orElseThrow();
        Button agree = buttons(consent).get(0);
        // Ticking remember before agreeing makes the reply (true, true) and should store srv@5.
        press(consent, remember);
        press(consent, agree);
        // The second press checks that a repeated click sends no second reply.
        press(consent, agree);
        assertEquals(List.of(new ConsentReplyPayload(true, true)), sent, "ответ уходит один раз");
        // Answering returns to the very screen that was open before the ask.
        assertSame(connecting, mc.gui.screen());
        assertTrue(ConsentMemory.alreadyAgreed("srv", 5));

        // запомненный мир отвечает сразу, без окна
        sent.clear();
        ClientConfigurationNetworking.deliver(new ConsentAskPayload("srv", 5, 30, false));
        assertEquals(List.of(new ConsentReplyPayload(true, true)), sent);
        assertSame(connecting, mc.gui.screen());

        // сервер настаивает: окно снова, отказ без «запомнить» не оставляет записи
        sent.clear();
        ClientConfigurationNetworking.deliver(new ConsentAskPayload("other", 1, 0, true));
        Screen again = mc.gui.screen();
        // Pressing the second button without ticking remember sends (false, false).
        press(again, buttons(again).get(1));
        assertEquals(List.of(new ConsentReplyPayload(false, false)), sent);
        assertFalse(ConsentMemory.alreadyAgreed("other", 1));
        // Detaches the test list so nothing later sends into it.
        ClientConfigurationNetworking.connect(null);
    }
}
