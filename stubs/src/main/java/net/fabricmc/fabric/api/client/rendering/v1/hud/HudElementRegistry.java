// Stands in for Fabric API's HudElementRegistry: the HUD layers in drawing order (the vanilla ones first).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    /**
     * Sleep is the only vanilla anchor here, unlike Fabric API's full vanilla list.
     */
    private static final List<Identifier> ORDER = new ArrayList<>(List.of(VanillaHudElements.SLEEP));
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static synchronized void addLast(Identifier id, HudElement element) {
        ORDER.add(id);
        ELEMENTS.put(id, element);
    }

    public static synchronized void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        int at = ORDER.indexOf(after);
        if (at < 0) throw new IllegalArgumentException("no HUD element " + after);
        ORDER.add(at + 1, id);
        ELEMENTS.put(id, element);
    }

    /** Runs the mods' layers in order (the vanilla ones draw nothing here). */
    public static synchronized void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Identifier id : ORDER) {
            HudElement e = ELEMENTS.get(id);
            if (e != null) e.render(graphics, deltaTracker);
        }
    }
}
