package dev.milaria.fakefriend.client;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.networking.ConsentAskPayload;
import dev.milaria.fakefriend.networking.ConsentReplyPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * CLIENT side of consent to record voice, handled during the configuration phase,
 * before entering the world.
 *
 * Memory: if the player agreed and asked to be remembered in the world with this
 * identifier and text version, the window is not shown again
 * ({@link ConsentMemory}), unless the server insists on asking.
 */
public final class ConsentClient {

    private ConsentClient() {}

    public static void register() {
        // Registered for the configuration phase, so the reply is sent before the player is in the
        // world.
        ClientConfigurationNetworking.registerGlobalReceiver(ConsentAskPayload.ID, (payload, context) -> {
            Minecraft mc = context.client();
            // this world has already agreed - do not show the window
            if (!payload.mustAsk()
                    && ConsentMemory.alreadyAgreed(payload.serverId(), payload.textVersion())) {
                // Skipped when the server sets mustAsk; the stored memory is then ignored and the
                // window always opens.
                FakeFriendMod.LOGGER.info("[Согласие] этот мир уже согласован — отвечаю без окна");
                // The reply is (agreed, remember) = (true, true), the same as if the player had
                // chosen "agree and remember".
                ClientConfigurationNetworking.send(new ConsentReplyPayload(true, true));
                return;
            }

            // The screen is opened on the client thread, since the packet handler may run on a
            // network thread.
            mc.execute(() -> {
                // remember the current screen to return to it afterwards
                Screen lastScreen = mc.gui.screen();
                mc.gui.setScreen(new VoiceConsentScreen(lastScreen, termKey(payload.termDays()), (agreed, forever) -> {
                    // "agree and remember" - store on disk so this world does not ask again
                    if (agreed && forever) {
                        // Only "agree" together with "remember" is stored; a refusal or a one-time
                        // agreement leaves no entry.
                        ConsentMemory.remember(payload.serverId(), payload.textVersion());
                    }
                    // ALWAYS answer the server: it is waiting in configuration before entering the world
                    ClientConfigurationNetworking.send(new ConsentReplyPayload(agreed, forever));
                    // return the player to the screen that was before the window
                    mc.gui.setScreen(lastScreen);
                }));
            });
        });
    }

    /** code of the chosen storage period → translation key of the description */
    private static String termKey(int days) {
        // Only 0, 14, 30 and 90 have their own text; 0 means forever, and any other value shows
        // the generic "other" text.
        return switch (days) {
            case 0 -> "gui.fakefriend.consent.term.forever";
            case 14 -> "gui.fakefriend.consent.term.14";
            case 30 -> "gui.fakefriend.consent.term.30";
            case 90 -> "gui.fakefriend.consent.term.90";
            default -> "gui.fakefriend.consent.term.other";
        };
    }
}
