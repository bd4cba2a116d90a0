/*
 * Takes debug screenshots at chosen tick counts once a player is in a world, and can shut the
 * client down after the last one. The comma-separated tick list is parsed once into a sorted
 * array. Each call to tick counts one tick while a level and player exist and moves a cursor
 * through that array as each target is reached. Leaving the world restarts the count but not the
 * cursor, so frames already taken are not taken again.
 */
package dev.milaria.fakefriend.client;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.ModProperties;

import java.util.Arrays;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/**
 * Отладочный зонд скриншотов. Работает только в dev-окружении и только при заданном
 * свойстве {@code shot} (список тиков через запятую): на каждом из указанных тиков в мире
 * снимает кадр.
 *
 * <p>{@link #QUIT} (свойство {@code shotQuit}) после последнего кадра закрывает клиент.
 */
public final class ShotProbe {
    private ShotProbe() {}

    /**
     * A blank shot value still arms the probe, but parse then returns an empty array, so tick
     * returns at once.
     */
    private static final boolean ARMED = FabricLoader.getInstance().isDevelopmentEnvironment()
            && ModProperties.get("shot") != null;

    /** Закрыть клиент после последнего снятого кадра ({@code shotQuit}). */
    private static final boolean QUIT = ModProperties.flag("shotQuit");

    /**
     * Sorted ascending so the cursor can walk it in order; "40,40" yields two entries, taken at
     * ticks 40 and 41 under the same file name.
     */
    private static final int[] AT = parse(ModProperties.get("shot"));

    /**
     * -1 means not in a world; the first call inside one sets 0 and then increments, so it counts
     * as tick 1.
     */
    private static int ticks = -1;

    private static int next = 0;

    /**
     * Entries that fail to parse are logged and dropped, and the array is trimmed to the accepted
     * count; "20, x, 5" gives [5, 20].
     */
    private static int[] parse(String spec) {
        if (spec == null || spec.isBlank()) return new int[0];
        String[] parts = spec.split(",");
        int[] out = new int[parts.length];
        int n = 0;
        for (String p : parts) {
            try {
                out[n++] = Integer.parseInt(p.trim());
            } catch (NumberFormatException e) {
                FakeFriendMod.LOGGER.warn("[Снимок] «{}» — не число, пропущено", p);
            }
        }
        int[] trimmed = new int[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        Arrays.sort(trimmed);
        return trimmed;
    }

    public static void tick(Minecraft client) {
        if (!ARMED || next >= AT.length) return;
        // Resetting here makes the count start again from 1 on the next join.
        if (client.level == null || client.player == null) {
            ticks = -1;
            return;
        }
        if (ticks < 0) {
            ticks = 0;
            FakeFriendMod.LOGGER.info("[Снимок] вооружён, кадры на тиках {}", Arrays.toString(AT));
        }
        ticks++;
        // A target of 0 or below is taken on the first counted tick, since ticks is already 1.
        if (ticks < AT[next]) return;

        int at = AT[next++];
        String name = "fakefriend-кадр-" + at + ".png";
        // Throwable is caught so a failed grab cannot break the client tick; the cursor has
        // already moved, so that frame is not retried.
        try {
            Screenshot.grab(
                    client.gameDirectory,
                    name,
                    client.gameRenderer.mainRenderTarget(),
                    1,
                    text -> FakeFriendMod.LOGGER.info("[Снимок] {}: {}", name, text.getString()));
            FakeFriendMod.LOGGER.info(
                    "[Снимок] тик {}: {} — камера {} {} {}, поворот {}",
                    at,
                    name,
                    Math.round(client.player.getX()),
                    Math.round(client.player.getY()),
                    Math.round(client.player.getZ()),
                    Math.round(client.player.getYRot()));
        } catch (Throwable t) {
            FakeFriendMod.LOGGER.error("[Снимок] {} не удался: {}", name, t.toString());
        }

        // Stopping happens only after the final target and only when shotQuit is set.
        if (next >= AT.length && QUIT) {
            FakeFriendMod.LOGGER.info("[Снимок] кадры сняты, закрываюсь");
            client.stop();
        }
    }
}
