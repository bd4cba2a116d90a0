package dev.milaria.fakefriend.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.NameTagRule;
import dev.milaria.fakefriend.compat.IrisCompat;
import dev.milaria.fakefriend.compat.TLSkinCompat;
import dev.milaria.fakefriend.networking.BloodMoonMusicPayload;
import dev.milaria.fakefriend.networking.BloodMoonPreparePayload;
import dev.milaria.fakefriend.networking.FogPayload;
import dev.milaria.fakefriend.networking.LocatorSpoofPayload;
import dev.milaria.fakefriend.networking.MindTogglePayload;
import dev.milaria.fakefriend.networking.NameTagsPayload;
import dev.milaria.fakefriend.networking.PaleVeilPayload;
import dev.milaria.fakefriend.networking.RunWarningPayload;
import dev.milaria.fakefriend.networking.ShotPayload;
import dev.milaria.fakefriend.networking.WatcherAmbiencePayload;
import dev.milaria.fakefriend.registry.ModEntities;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

public class FakeFriendClient implements ClientModInitializer {

    /** Mind toggle key: K turns on, SHIFT+K turns off. */
    private static KeyMapping MIND_KEY;

    /**
     * blood-moon mode is active (set by the server, reset on disconnect).
     */
    public static boolean bloodMoonActive = false;

    /** is fog on (from FogPayload). */
    public static boolean isFoggy = false;

    /** Render distance saved before the blood moon lowered it. -1 — not touched. */
    private static int savedViewDistance = -1;
    /** render distance in chunks during a blood moon. */
    private static final int BLOOD_MOON_VIEW_DISTANCE = 4;

    public static float fogDensity = 0.0f;

    /** fog and silence before the blood moon (from the server). */
    public static float preMoonFog = 0f;
    public static boolean preMoonSilence = false;

    /**
     * Prepares pale variants of the skins of all players in the tab list.
     */
    public static void preparePaleSkins() {
        ClientPacketListener handler = Minecraft.getInstance().getConnection();
        if (handler == null) {
            return;
        }
        for (PlayerInfo entry : handler.getOnlinePlayers()) {
            java.util.UUID id = entry.getProfile().id();
            PaleSkins.prepare(id, MimicRenderer.resolveSkin(id));
        }
    }

    /**
     * Lowers the render distance to {@link #BLOOD_MOON_VIEW_DISTANCE} while the blood moon is on
     * (only if it was higher) and restores the saved value when it ends.
     */
    private static void applyBloodMoonViewDistance(boolean on) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        OptionInstance<Integer> option = mc.options.renderDistance();
        if (on) {
            // A second "on" signal must not overwrite the saved value with the already-lowered 4.
            if (savedViewDistance >= 0) {
                return; // already lowered
            }
            int current = option.get();
            // For example, a player at 2 chunks keeps 2, and nothing is saved, so the "off" path
            // also leaves it untouched.
            if (current <= BLOOD_MOON_VIEW_DISTANCE) {
                return; // already low enough, nothing to change
            }
            savedViewDistance = current;
            option.set(BLOOD_MOON_VIEW_DISTANCE);
            FakeFriendMod.LOGGER.info("[Mimic] кровавая ночь: дальность прорисовки {} → {} (вернём на рассвете)",
                    current, BLOOD_MOON_VIEW_DISTANCE);
        } else {
            if (savedViewDistance < 0) {
                return; // nothing was changed
            }
            option.set(savedViewDistance);
            FakeFriendMod.LOGGER.info("[Mimic] дальность прорисовки возвращена: {}", savedViewDistance);
            savedViewDistance = -1;
        }
    }

    /**
     * Draws the screen overlays: the pale veil and the run warning.
     */
    private static void renderOverlays(GuiGraphicsExtractor graphics) {
        PaleVeil.render(graphics);
        RunOverlay.render(graphics);
    }

    /**
     * Whether the HUD is hidden (F1).
     */
    private static boolean hudHidden() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.gui != null && mc.gui.hud.isHidden();
    }

    @Override
    public void onInitializeClient() {
        // consent to voice recording before entering the world
        ConsentClient.register();

        // mind toggle key, in the mod's own category in the "Controls" menu
        KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("fakefriend", "main"));
        MIND_KEY = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.fakefriend.mind_on",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_K,
                KEY_CATEGORY));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            boolean pressed = false;
            // All queued clicks are drained, so several presses within one tick send only a single
            // toggle.
            while (MIND_KEY.consumeClick()) {
                pressed = true;
            }
            // Clicks are consumed even without a player, so they are not replayed after joining a
            // world.
            if (!pressed || client.player == null) {
                return;
            }
            // SHIFT turns OFF, plain press turns on
            boolean off = client.hasShiftDown();
            ClientPlayNetworking.send(new MindTogglePayload(!off));
        });

        EntityRendererRegistry.register(ModEntities.MIMIC_ENTITY_TYPE, MimicRenderer::new);
        EntityRendererRegistry.register(ModEntities.WATCHER_ENTITY_TYPE, WatcherRenderer::new);

        // nametags hide/show - decided by the server
        ClientPlayNetworking.registerGlobalReceiver(
                NameTagsPayload.ID,
                (payload, context) -> context.client().execute(
                        () -> NameTagRule.namesVisible(payload.visible())));

        // overlays drawn as the last HUD element while the HUD is visible
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("fakefriend", "overlays"),
                (graphics, deltaTracker) -> {
                    // This element and the one after SLEEP check opposite conditions, so the
                    // overlays are drawn exactly once per frame.
                    if (!hudHidden()) {
                        renderOverlays(graphics);
                    }
                });
        // with the HUD hidden, the overlays are drawn from an element attached after the sleep overlay
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.SLEEP,
                Identifier.fromNamespaceAndPath("fakefriend", "overlays_hidden_hud"),
                (graphics, deltaTracker) -> {
                    if (hudHidden()) {
                        renderOverlays(graphics);
                    }
                });

        // run warning overlay
        ClientPlayNetworking.registerGlobalReceiver(
                RunWarningPayload.ID,
                (payload, context) -> {
                    // Payload fields are read on the network thread, and only the plain values are
                    // handed to the client thread.
                    int ticks = payload.ticks();
                    context.client().execute(() -> RunOverlay.trigger(ticks));
                });

        // pale veil on / off
        ClientPlayNetworking.registerGlobalReceiver(
                PaleVeilPayload.ID,
                (payload, context) -> {
                    boolean on = payload.active();
                    context.client().execute(() -> {
                        // onActivated runs only on an off-to-on change, not when "on" is repeated.
                        boolean wasOff = !PaleVeil.active;
                        PaleVeil.active = on;
                        if (on && wasOff) {
                            PaleVeil.onActivated();
                        }
                    });
                });

        // on join, log whether Iris is installed and a shader pack is in use
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                FakeFriendMod.LOGGER.info("[Mimic] Iris установлен: {}, шейдерпак активен: {}",
                        IrisCompat.loaded(), IrisCompat.shaderPackInUse()));
        // on join, log the skin compatibility status
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                FakeFriendMod.LOGGER.info("[Mimic] {}", TLSkinCompat.status()));

        // ambience before the blood moon: fog and silence
        ClientPlayNetworking.registerGlobalReceiver(
                WatcherAmbiencePayload.ID,
                (payload, context) -> {
                    float fog = payload.fog();
                    boolean silence = payload.silence();
                    context.client().execute(() -> {
                        preMoonFog = fog;
                        preMoonSilence = silence;
                    });
                });

        // fog on/off
        ClientPlayNetworking.registerGlobalReceiver(
                FogPayload.ID,
                (payload, context) -> {
                    boolean enable = payload.enable();
                    context.client().execute(() -> {
                        isFoggy = enable;
                    });
                });

        // screenshot on server request
        ClientPlayNetworking.registerGlobalReceiver(
                ShotPayload.ID,
                (payload, context) -> {
                    String name = payload.name();
                    context.client().execute(() -> {
                        Minecraft c = context.client();
                        if (c.gameRenderer == null || c.gameRenderer.mainRenderTarget() == null) {
                            return;
                        }
                        // a failed grab is logged instead of crashing the client
                        try {
                            java.nio.file.Path shotDir = c.gameDirectory.toPath()
                                    .resolve("screenshots").toAbsolutePath().normalize();
                            // The name comes from the server; after normalizing, a path that
                            // leaves the screenshots folder (for example "../x") or points at the
                            // folder itself is refused.
                            java.nio.file.Path target = shotDir.resolve(name + ".png").normalize();
                            if (!target.startsWith(shotDir) || target.equals(shotDir)) {
                                FakeFriendMod.LOGGER.warn("[Shot] недопустимое имя файла: {}", name);
                                return;
                            }
                            // grab is given the game directory and puts the file under
                            // "screenshots" itself, matching the shotDir checked above.
                            Screenshot.grab(c.gameDirectory, name + ".png",
                                    c.gameRenderer.mainRenderTarget(), 1,
                                    text -> FakeFriendMod.LOGGER.info("[Shot] {}: {}", name, text.getString()));
                        } catch (Throwable t) {
                            FakeFriendMod.LOGGER.error("[Shot] {} не удался: {}", name, t.toString());
                        }
                    });
                });

        // locator bar spoofing for a mimic
        ClientPlayNetworking.registerGlobalReceiver(
                LocatorSpoofPayload.ID,
                (payload, context) -> context.client().execute(() -> {
                    if (payload.active()) {
                        LocatorSpoofHandler.addSpoof(payload.sourceUuid(), payload.mimicEntityId());
                    } else {
                        LocatorSpoofHandler.removeSpoof(payload.sourceUuid());
                    }
                }));

        // Blood Moon start/stop: music, render distance, pale skins
        ClientPlayNetworking.registerGlobalReceiver(
                BloodMoonMusicPayload.ID,
                (payload, context) -> {
                    boolean play = payload.play();
                    context.client().execute(() -> {
                        // The flag is set before the other steps, so code reading bloodMoonActive
                        // already sees the new state.
                        bloodMoonActive = play;
                        // The render distance follows the same signal: it is lowered on start and
                        // restored on stop.
                        applyBloodMoonViewDistance(play);
                        if (play) {
                            BloodMoonMusic.start();
                            // Skins are prepared again at the start, so players who joined after
                            // the prepare signal also get a pale variant.
                            preparePaleSkins();
                        } else {
                            BloodMoonMusic.stop();
                        }
                    });
                });

        // before the blood moon: prepare pale skins in advance
        ClientPlayNetworking.registerGlobalReceiver(
                BloodMoonPreparePayload.ID,
                (payload, context) -> context.client().execute(FakeFriendClient::preparePaleSkins));

        LevelRenderEvents.COLLECT_SUBMITS.register(IrisProbe::render);

        LevelRenderEvents.AFTER_SOLID_FEATURES.register(NestedRenderProbe::tick);

        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(ShotProbe::tick);

        // on leaving the world, reset all client-side state
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            LocatorSpoofHandler.clear();
            BloodMoonMusic.stop();
            PaleSkins.clear();
            TLSkinCompat.forget();
            bloodMoonActive = false;
            // This restores the player's own render distance if they leave during a blood moon;
            // otherwise the setting would stay at 4.
            applyBloodMoonViewDistance(false);
            preMoonFog = 0f;
            preMoonSilence = false;
            PaleVeil.active = false;
            RunOverlay.clear();
        });

        // keep the music looping (the track ended - start again); before the blood moon the game's own music is silent
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK
                .register(client -> {
                    BloodMoonMusic.tick();
                    if (preMoonSilence) client.getMusicManager().stopPlaying();
                });
        // the jumpscare zoom runs down by one each tick
        ClientTickEvents.END_CLIENT_TICK.register(client -> MimicRenderer.tickZoom());

    }
}
