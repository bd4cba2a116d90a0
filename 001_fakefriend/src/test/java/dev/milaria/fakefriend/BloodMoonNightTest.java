/*
 * Plays one full blood-moon night with a console-driven host and checks every phase as it happens.
 * A HostScript is built first as a queue of input lines and checks, and Host runs it only after
 * two server event listeners are registered. Those listeners feed the test's own state:
 * killedByMimic is set when a mimic kills a player, and every respawn after that adds a line
 * recording whether the player is untouchable and how many non-pale mimics wear their face. The
 * checks read that state, client flags, HUD text and live mimics, and finally the night counter
 * saved on disk, which a second host start must load back.
 */
package dev.milaria.fakefriend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milaria.fakefriend.client.FakeFriendClient;
import dev.milaria.fakefriend.client.PaleVeil;
import dev.milaria.fakefriend.entity.MimicEntity;
import dev.milaria.fakefriend.event.BloodMoonManager;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Кровавая ночь с консоли: заряд, закат, немота чата, охотники, смерть от мимика, будильник, рассвет, счёт ночей. */
class BloodMoonNightTest {
    /**
     * Filled by the respawn listener with lines such as "Alice untouchable, carriers 2"; the check
     * after the death reads only the first entry.
     */
    private final List<String> respawns = new ArrayList<>();
    /**
     * Set from the death listener and polled by the until condition, so volatile keeps the write
     * visible to the thread that checks it.
     */
    private volatile boolean killedByMimic;

    /** Что HUD мода рисует в этом кадре. */
    static List<String> hud() {
        // Only centered text is recorded, since the extractor overrides just that call; other
        // drawing by HUD elements is ignored.
        List<String> drawn = new ArrayList<>();
        HudElementRegistry.render(new GuiGraphicsExtractor() {
            @Override
            public void centeredText(Font font, String text, int x, int y, int argb) {
                drawn.add(text);
            }
        }, Minecraft.getInstance().getDeltaTracker());
        return drawn;
    }

    private static long faces(UUID face, boolean pale) {
        // Only mimics that are not removed, whose pale-hunter flag matches, and whose
        // copied-player UUID equals face are counted.
        return MimicEntity.ACTIVE_MIMICS.stream().filter(m -> !m.isRemoved() && m.isPaleHunter() == pale
                && m.getCopiedPlayerUUID().filter(face::equals).isPresent()).count();
    }

    @Test
    void aNightFromArmingToDawn(@TempDir Path run) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // Offline-mode player UUIDs, the name-based UUID of "OfflinePlayer:" plus the name, so
        // they match the players the host joins.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes());
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes());
        HostScript s = new HostScript();
        // The check right after arming expects a prepare payload for day 0, before any night time
        // is set.
        s.lines("join Alice op", "click 2", "join Bob", "click 2", "/fakefriend test bloodmoon true")
                .check(() -> assertTrue(s.fresh().contains("[payload Bob] BloodMoonPreparePayload[forDay=0]")))
                .lines("time 12600")
                .check(() -> {
                    String o = s.fresh();
                    assertTrue(o.contains("[payload Alice] BloodMoonMusicPayload[play=true]")
                            && o.contains("[payload Bob] FogPayload[enable=true]")
                            && o.contains("[to Bob] The moon isn't right tonight.")
                            && o.contains("[client sound] fakefriend:blood_moon_theme music"), o);
                    assertTrue(FakeFriendClient.bloodMoonActive && FakeFriendClient.isFoggy);
                    // Render distance drops to 4 for the night; the dawn check expects 12 again.
                    assertEquals(4, mc.options.renderDistance().get(), "render distance lowered for the night");
                })
                .lines("chat Alice hi", "as Alice /say hello", "tick 20")
                .check(() -> {
                    String o = s.fresh();
                    assertTrue(o.contains("[to Alice] (hotbar) Nobody hears you in chat tonight.")
                            && o.contains("[to Alice] Blood Moon: /say and /me are silent tonight."), o);
                    // Neither the chat line nor the /say text may reach anyone during the night.
                    assertFalse(o.contains("<Alice> hi") || o.contains("[Alice] hello"), o);
                    // бледные охотники в лицах обоих игроков — открывающая волна
                    assertEquals(2, faces(alice, true));
                    assertEquals(2, faces(bob, true));
                })
                .until(() -> killedByMimic && !respawns.isEmpty(), "tick 5", 600)
                .check(() -> {
                    String o = s.fresh();
                    assertTrue(o.contains("YOUR IDENTITY WAS STOLEN"), o);
                    // Untouchable right after respawn, with two non-pale mimics now carrying the
                    // dead player's face.
                    assertTrue(respawns.get(0).endsWith("untouchable, carriers 2"), respawns.toString());
                    assertTrue(PaleVeil.active);
                    assertTrue(hud().contains("They stole your identity!"), "the veil's text after a death");
                })
                .lines("sleep Alice", "tick 2", "entities")
                .check(() -> {
                    String o = s.fresh();
                    // Lying down while the night lasts sends a 40-tick run warning and puts a
                    // watcher with an iron axe at the bed.
                    assertTrue(o.contains("[payload Alice] RunWarningPayload[ticks=40]"), o);
                    assertTrue(o.contains("(fakefriend:watcher)") && o.contains("holding iron_axe"), "a guard at the bed");
                    assertTrue(hud().contains("RUN"));
                })
                .lines("sleep Alice", "tick 2")
                .check(() -> assertFalse(mc.getSingleplayerServer().getPlayerList().getPlayerByName("Alice").isSleeping(),
                        "лёг снова при стороже — снова разбужен"))
                .lines("time 0")
                .check(() -> {
                    // Time 0 ends the night: music stops, fog, veil and blood-moon flags clear,
                    // and every mimic is removed.
                    assertTrue(s.fresh().contains("[payload Bob] BloodMoonMusicPayload[play=false]"));
                    assertFalse(FakeFriendClient.bloodMoonActive || FakeFriendClient.isFoggy || PaleVeil.active);
                    assertEquals(12, mc.options.renderDistance().get(), "render distance back at dawn");
                    assertTrue(MimicEntity.ACTIVE_MIMICS.stream().allMatch(MimicEntity::isRemoved), "the hunt is over");
                })
                .lines("chat Alice morning", "as Alice /say hello")
                .check(() -> {
                    String o = s.fresh();
                    assertTrue(o.contains("[to Bob] <Alice> morning") && o.contains("[to Bob] [Alice] hello"), o);
                })
                .lines("quit");

        Host host = new Host(run, s.out);
        // Registered before host.run so the listeners already exist when the script's death and
        // respawn happen.
        ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
            if (victim instanceof ServerPlayer && source.getEntity() instanceof MimicEntity) killedByMimic = true;
        });
        ServerPlayerEvents.AFTER_RESPAWN.register((old, fresh, alive) -> {
            if (killedByMimic) respawns.add(fresh.getName().getString()
                    + (BloodMoonManager.isUntouchable(fresh.getUUID(), fresh.level().getGameTime()) ? " untouchable" : "")
                    + ", carriers " + faces(fresh.getUUID(), false));
        });
        host.run(s);
        assertTrue(s.all().endsWith("server stopped\n"), s.all());
        // The finished night is saved as day 0 in last-run-day.
        assertEquals("0", Files.readString(run.resolve("fakefriend-bloodmoon/last-run-day")).strip());

        // следующий старт поднимает счёт с диска: ночь дня 0 отыграна
        assertEquals(-1L, BloodMoonManager.testLastRunDay(), "reset at stop");
        HostScript again = new HostScript();
        new Host(run, again.out).run(again.check(() -> assertEquals(0L, BloodMoonManager.testLastRunDay())).lines("quit"));
    }
}
