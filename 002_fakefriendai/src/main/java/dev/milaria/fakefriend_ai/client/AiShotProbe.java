package dev.milaria.fakefriend_ai.client;

import dev.milaria.fakefriend_ai.FakeFriendAiMod;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/**
 * Самопроверка вёрстки: открыть экран {@link AiScreen} и сохранить кадры на заданных тиках.
 * <p>
 * Включается системными свойствами — по умолчанию ничего не делает.
 *
 * <ul>
 *   <li>{@code fakefriend_ai.shotAt} — номера тиков через запятую, где снимать кадр (например {@code 1,44}).</li>
 *   <li>{@code fakefriend_ai.openAt} — номер тика, где открыть экран настроек.</li>
 *   <li>{@code fakefriend_ai.shotQuit=true} — закрыть игру сразу после последнего кадра.</li>
 * </ul>
 */
final class AiShotProbe {
    private AiShotProbe() {
    }

    /**
     * The default -1, or a value that does not parse, means never open the screen, because only
     * values above 0 count.
     */
    private static final int OPEN_AT = num("fakefriend_ai.openAt", -1);
    private static final int[] SHOT_AT = list("fakefriend_ai.shotAt");
    private static final boolean QUIT = Boolean.getBoolean("fakefriend_ai.shotQuit");

    /**
     * Computed once at class load: system properties changed later have no effect.
     */
    private static final boolean ARMED = OPEN_AT > 0 || SHOT_AT.length > 0;

    private static int ticks;
    private static int next;
    private static boolean opened;

    /** Вызывать раз за клиентский тик; без свойств выходит сразу, ничего не трогая. */
    static void tick(Minecraft client) {
        if (!ARMED) {
            return;
        }
        ticks++;
        if (ticks == 1) {
            FakeFriendAiMod.LOGGER.info("[Снимок ИИ] вооружён: открыть на {}, кадры на {}", OPEN_AT, Arrays.toString(SHOT_AT));
        }

        // >= rather than == so the screen still opens if the probe starts ticking after OPEN_AT.
        if (!opened && OPEN_AT > 0 && ticks >= OPEN_AT) {
            opened = true;
            // The current screen becomes the parent, so closing settings returns to it.
            client.gui.setScreen(new AiScreen(client.gui.screen()));
            FakeFriendAiMod.LOGGER.info("[Снимок ИИ] тик {}: открыл экран настроек", ticks);
        }

        // Only one shot per tick. If several targets have already passed, they are taken one per
        // tick in following ticks, and a duplicate number gives two shots.
        if (next < SHOT_AT.length && ticks >= SHOT_AT[next]) {
            int at = SHOT_AT[next];
            next++;
            String name = "fakefriend-ai-экран-" + at + ".png";
            // A failed screenshot is only logged: the counter has already moved on, so it is not
            // retried.
            try {
                Screenshot.grab(client.gameDirectory, name, client.gameRenderer.mainRenderTarget(), 1,
                        text -> FakeFriendAiMod.LOGGER.info("[Снимок ИИ] {}: {}", name, text.getString()));
            } catch (Throwable t) {
                FakeFriendAiMod.LOGGER.error("[Снимок ИИ] {} не удался: {}", name, t.toString());
            }
            // The game closes only after the last shot. openAt on its own never closes the game.
            if (next >= SHOT_AT.length && QUIT) {
                FakeFriendAiMod.LOGGER.info("[Снимок ИИ] кадры сняты, закрываюсь");
                client.stop();
            }
        }
    }

    private static int num(String key, int fallback) {
        try {
            return Integer.parseInt(System.getProperty(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Parts that are not numbers are skipped, and the array is sorted so that next walks the ticks
     * in ascending order.
     */
    private static int[] list(String key) {
        String spec = System.getProperty(key);
        if (spec == null || spec.isBlank()) {
            return new int[0];
        }
        String[] parts = spec.split(",");
        int[] out = new int[parts.length];
        int n = 0;
        for (String p : parts) {
            try {
                int value = Integer.parseInt(p.trim());
                out[n++] = value;
            } catch (NumberFormatException e) {
                FakeFriendAiMod.LOGGER.warn("[Снимок ИИ] «{}» — не число, пропущено", p);
            }
        }
        int[] trimmed = Arrays.copyOf(out, n);
        Arrays.sort(trimmed);
        return trimmed;
    }
}
