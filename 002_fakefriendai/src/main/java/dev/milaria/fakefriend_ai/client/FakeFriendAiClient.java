package dev.milaria.fakefriend_ai.client;

import dev.milaria.fakefriend_ai.net.AiStatePayload;
import dev.milaria.fakefriend_ai.ui.AiCache;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

/**
 * Клиентская точка входа: принимает снимок состояния демона, ставит кнопку «ИИ мимика…» на заставку
 * и в меню паузы и предлагает настройку при первом запуске.
 */
public class FakeFriendAiClient implements ClientModInitializer {

    /** Отступ кнопки от края экрана и её размер. */
    private static final int EDGE = 4;
    private static final int BTN_W = 118;
    private static final int BTN_H = 20;

    /** Показали ли уже мастер в этом запуске игры. */
    private static boolean setupShown;

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(
                AiStatePayload.ID,
                (payload, context) -> context.client()
                        .execute(
                                () -> AiLink.accept(
                                        payload.snapshot(), payload.mayEdit(), payload.said()
                                )
                        )
        );

        ClientTickEvents.END_CLIENT_TICK.register(AiShotProbe::tick);
        // Registered after the probe, so within one tick the probe runs first.
        ClientTickEvents.END_CLIENT_TICK.register(FakeFriendAiClient::tickSetup);

        // Called once at client start.
        AiCache.refresh();

        // Кнопка на заставке — в левом нижнем углу, в меню паузы — в правом нижнем.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (screen instanceof TitleScreen) {
                // The extra 12 lifts the button on the title screen.
                add(screen, EDGE, h - BTN_H - EDGE - 12);
            } else if (screen instanceof PauseScreen pause && pause.showsPauseMenu()) {
                add(screen, w - BTN_W - EDGE, h - BTN_H - EDGE);
            }
        });
    }

    /** Открываем мастер сами, один раз за запуск: на заставке и когда нет оверлея. */
    private static void tickSetup(Minecraft mc) {
        // The flag is set once and never reset, so the wizard opens on its own at most once per
        // game launch, even if it is closed without a choice.
        if (setupShown) {
            return;
        }
        // While an overlay is present (for example during loading), wait for the next tick.
        if (mc.gui.overlay() != null) {
            return;
        }
        if (!(mc.gui.screen() instanceof TitleScreen title)) {
            return;
        }
        if (!AiSetupScreen.needed(AiLink.snapshot())) {
            return;
        }
        setupShown = true;
        // The title screen is the parent, so "Not now" returns to it.
        mc.gui.setScreen(new AiSetupScreen(title));
    }

    private static void add(Screen screen, int x, int y) {
        Screens.getWidgets(screen)
                .add(Button.builder(AiText.c("fakefriend_ai.button", "ИИ мимика…"), b -> {
                            // Пока настройка не пройдена — окно установки, иначе экран настроек.
                            Minecraft.getInstance().gui.setScreen(AiSetupScreen.needed(AiLink.snapshot())
                                    ? new AiSetupScreen(screen)
                                    : new AiScreen(screen));
                        })
                        .bounds(x, y, BTN_W, BTN_H).build()
                );
    }
}
