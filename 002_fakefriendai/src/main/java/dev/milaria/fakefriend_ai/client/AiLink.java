package dev.milaria.fakefriend_ai.client;

import dev.milaria.fakefriend_ai.net.AiAskPayload;
import dev.milaria.fakefriend_ai.net.AiDoPayload;
import dev.milaria.fakefriend_ai.ui.AiCache;
import dev.milaria.fakefriend_ai.ui.AiControl;
import dev.milaria.fakefriend_ai.ui.AiSnapshot;
import dev.milaria.fakefriend_ai.ui.Msg;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The one place that answers "where am I pressing these buttons, and what do
 * they change?". Everything on the AI tab goes through here, so the screen
 * never has to ask the question itself.
 *
 * On a SERVER the snapshot and the buttons do not belong to the player's PC —
 * they belong to the server, and the right to press them is the server's to give.
 */
public final class AiLink {
    private AiLink() {}

    /** Which house we are in — decides who answers and who may do. */
    public enum Where {
        /** The title screen. There is nobody yet — show the saved settings. */
        MENU,
        /** Our own singleplayer world. The server is inside us — the card is local, and buttons work on it. */
        OWN_WORLD,
        /** A server that speaks FakeFriend AI. The snapshot is its, the right is its. */
        SERVER,
        /** A server without FakeFriend AI — nothing here to show or change. */
        SERVER_BEZ_AI,
    }

    // ===== what the server sent =====

    private static volatile AiSnapshot fromServer = AiSnapshot.absent();
    /** What the server let. Comes with the snapshot. */
    private static volatile boolean serverMayEdit;
    /** The last reply — to a button or from the server. Lives a little and dies quietly. */
    private static volatile Component said;
    private static volatile long saidAt;
    private static final long SAID_MS = 12_000L;

    /** Where we are right now. */
    public static Where where() {
        var mc = Minecraft.getInstance();
        // A singleplayer server is checked before the connection, because our own world also has a
        // connection and would otherwise read as SERVER.
        if (mc.getSingleplayerServer() != null) return Where.OWN_WORLD;
        if (mc.getConnection() == null) return Where.MENU;
        // A server counts as speaking FakeFriend AI only if it registered the ask channel; canSend
        // is false otherwise.
        return ClientPlayNetworking.canSend(AiAskPayload.ID) ? Where.SERVER : Where.SERVER_BEZ_AI;
    }

    /** whether buttons go to a remote server. */
    public static boolean remote() { return where() == Where.SERVER; }

    /** what the screen draws. From the title screen and our own world — the local cache. */
    public static AiSnapshot snapshot() {
        return switch (where()) {
            case SERVER -> fromServer;
            case SERVER_BEZ_AI -> AiSnapshot.absent();
            default -> AiCache.get();
        };
    }

    /** is pressing real. From the title screen yes — the card is local. */
    public static boolean mayEdit() {
        return switch (where()) {
            case SERVER -> serverMayEdit;
            case SERVER_BEZ_AI -> false;
            default -> true;
        };
    }

    public static Component said() {
        // Gone 12 seconds after it was said; with saidAt still zero nothing was ever said, so the
        // difference is huge and null comes back.
        return System.currentTimeMillis() - saidAt > SAID_MS ? null : said;
    }

    /** Takes what the server sent. */
    public static void accept(String snapshotLine, boolean mayEdit, Component line) {
        fromServer = AiSnapshot.decode(snapshotLine);
        serverMayEdit = mayEdit;
        // A blank line keeps the old reply alive instead of wiping it, so a plain snapshot refresh
        // does not erase the answer to a button.
        if (line != null && !line.getString().isBlank()) say(line);
    }

    private static void say(Component line) {
        // said is written before saidAt; a reader between the two may briefly see the new line
        // under the old time.
        said = line;
        saidAt = System.currentTimeMillis();
    }

    /** Pull the card — refresh locally, or ask the server for a fresh snapshot. */
    public static void poll() {
        var w = where();
        if (w == Where.SERVER) {
            ClientPlayNetworking.send(new AiAskPayload());
            return;
        }
        if (w == Where.SERVER_BEZ_AI) return;
        // The cap follows whether a world is loaded, so the title screen and our own world can get
        // different limits.
        AiControl.cap(Minecraft.getInstance().level != null);
        AiCache.get();
    }

    /**
     * Button pulled. Local — on a background lane; on the server — one payload going out,
     * and its reply comes with the next snapshot (see {@link #accept}).
     */
    public static void press(String action, String arg) {
        var w = where();
        if (w == Where.SERVER) {
            ClientPlayNetworking.send(new AiDoPayload(action, arg));
            return;
        }
        if (w == Where.SERVER_BEZ_AI) {
            say(AiText.c("fakefriend_ai.where.no_ai",
                    "на этом сервере утилиты FakeFriend AI нет — менять тут нечего"));
            return;
        }
        // The work may be slow, so it runs off the render thread.
        boolean inGame = Minecraft.getInstance().level != null;
        lane().execute(() -> {
            List<Msg> out;
            try {
                out = switch (action) {
                    case "lang" -> AiControl.setLang(arg);
                    // Only the exact string "да" turns it on; anything else, null included, turns
                    // it off.
                    case "enabled" -> AiControl.setEnabled("да".equals(arg));
                    case "quality" -> AiControl.setQuality(arg);
                    case "download" -> AiControl.download(inGame);
                    case "cancel" -> AiControl.cancel();
                    case "install" -> AiControl.install(inGame);
                    case "skip" -> AiControl.skipSetup();
                    default -> Msg.one("fakefriend_ai.said.unknown_button", "не знаю такой кнопки: %s", action);
                };
            } catch (RuntimeException e) {
                out = Msg.one("fakefriend_ai.said.failed", "не вышло: %s", e.toString());
            }
            say(AiText.of(out));
            // Refreshed after every press, failed ones too, so the next draw shows what really
            // changed.
            AiCache.refresh();
        });
    }

    /**
     * One lane for the AI tab, so its actions never run at the same time.
     */
    private static volatile ExecutorService lane;
    private static ExecutorService lane() {
        // Double-checked creation: the volatile read skips the lock once the lane exists, and the
        // second check under the lock keeps it to one executor.
        var l = lane;
        if (l != null) return l;
        synchronized (AiLink.class) {
            if (lane == null) lane = Executors.newSingleThreadExecutor(r -> {
                var t = new Thread(r, "ai-settings");
                // Daemon, so a pending setting never holds the game open on exit.
                t.setDaemon(true);
                return t;
            });
            return lane;
        }
    }
}
