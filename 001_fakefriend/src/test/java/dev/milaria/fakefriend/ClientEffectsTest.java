package dev.milaria.fakefriend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.milaria.fakefriend.client.FakeFriendClient;
import dev.milaria.fakefriend.client.LocatorSpoofHandler;
import dev.milaria.fakefriend.client.MimicRenderer;
import dev.milaria.fakefriend.entity.MimicEntity;
import dev.milaria.fakefriend.registry.ModEntities;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Имена над головами, туман, подмена точки, снимок по заказу сервера; зум скримера гаснет, значок микрофона рисуется. */
class ClientEffectsTest {
    /**
     * Set inside check steps, which run only after the host has handled every earlier line; later
     * steps reuse them.
     */
    private MimicEntity mimic;
    private MimicRenderer renderer;

    /** Кадр мимика: состояние, затем сдача на отрисовку; сколько фигур ушло в сборщик. */
    private int frame() {
        AvatarRenderState state = renderer.createRenderState();
        renderer.extractRenderState(mimic, state, 0f);
        List<Object> submitted = new ArrayList<>();
        // Records only the type of each submitted shape, so the list size is the number of shapes
        // the mimic drew.
        SubmitNodeCollector collector = (pose, type, geometry) -> submitted.add(type);
        renderer.submit(state, new PoseStack(), collector, new CameraRenderState());
        return submitted.size();
    }

    @Test
    void namesFogLocatorShotZoomAndMic(@TempDir Path run) throws Exception {
        // The offline-mode UUID the game derives from a player name; the spoof map is keyed by it.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes());
        HostScript s = new HostScript();
        s.lines("join Alice op", "click 2", "/fakefriend names off", "join Bob", "click 2")
                .check(() -> {
                    String o = s.fresh();
                    assertTrue(o.contains("[payload Alice] NameTagsPayload[visible=false]"), o);
                    // Bob joins after names were turned off, so his payload proves the rule is
                    // sent at join and not only when it changes.
                    assertTrue(o.contains("[payload Bob] NameTagsPayload[visible=false]"), "the rule at join: " + o);
                    assertFalse(NameTagRule.namesVisible());
                })
                .lines("/fakefriend names on")
                .check(() -> assertTrue(s.fresh().contains("[payload Bob] NameTagsPayload[visible=true]") && NameTagRule.namesVisible()))
                .lines("as Alice /fakefriend test fog true")
                .check(() -> assertTrue(FakeFriendClient.isFoggy))
                .lines("as Alice /fakefriend test fog false")
                .check(() -> assertFalse(FakeFriendClient.isFoggy))
                .lines("as Alice /fakefriend test shot pic")
                .check(() -> {
                    Path pic = run.resolve("screenshots/pic.png");
                    assertTrue(s.fresh().contains("[screenshot] " + pic), "the host prints the screenshot");
                    assertTrue(pic.toFile().length() > 0);
                })
                .lines("as Alice /fakefriend test shot ../out")
                .check(() -> assertFalse(s.fresh().contains("[screenshot]") || Files.exists(run.resolve("out.png")), "no escape"))
                .lines("as Alice /fakefriend test spawn", "as Alice /fakefriend test locator true")
                .check(() -> {
                    // Relies on the mimic just spawned being the only active one.
                    mimic = MimicEntity.ACTIVE_MIMICS.iterator().next();
                    assertEquals(mimic.getId(), LocatorSpoofHandler.getSpoofMap().get(alice), "Alice's dot shows the mimic");
                })
                .lines("as Alice /fakefriend test locator false")
                .check(() -> assertFalse(LocatorSpoofHandler.hasAnySpoof()))
                .lines("as Alice /fakefriend test jumpscare")
                .check(() -> {
                    // Built from the renderer the host registered, so frames are drawn the way the
                    // mod draws them.
                    renderer = (MimicRenderer) EntityRendererRegistry.get(ModEntities.MIMIC_ENTITY_TYPE)
                            .create(new EntityRendererProvider.Context());
                    assertEquals(0, frame(), "a silent mimic has no mic icon");
                    // The zoom starts at 30 ticks: 29 ticks leave 1, and one more tick reaches 0.
                    assertEquals(30, MimicRenderer.zoomTicks, "the jumpscare zooms in");
                })
                .lines("tick 29")
                .check(() -> assertEquals(1, MimicRenderer.zoomTicks))
                .lines("tick 1")
                .check(() -> {
                    assertEquals(0, MimicRenderer.zoomTicks, "the zoom ends");
                    assertTrue(s.fresh().contains("[client sound] fakefriend:jumpscare_sound ui"));
                    // Only the speaking flag changes, so the count going from 0 to 1 is the mic
                    // icon.
                    mimic.setSpeaking(true);
                    assertEquals(1, frame(), "a speaking mimic gets its mic icon");
                })
                .lines("quit");
        // The script acts as the host's console; its checks run between lines.
        new Host(run, s.out).run(s);
        // Any "error:" in the host's output fails the test, even if every check passed.
        assertFalse(s.all().contains("error:"), s.all());
    }
}
