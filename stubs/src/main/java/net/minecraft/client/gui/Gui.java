// Stands in for Minecraft's in-game GUI holder: the open screen, the loading overlay and the HUD.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private volatile Screen screen;
    private volatile Overlay overlay;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public Overlay overlay() {
        return overlay;
    }

    /** Opens a screen (null closes it): the screen builds its widgets, then AFTER_INIT fires. */
    public void setScreen(Screen next) {
        // The old screen gets no removed() call, unlike Minecraft.
        screen = next;
        if (next == null) return;
        int w = minecraft.getWindow().getGuiScaledWidth();
        int h = minecraft.getWindow().getGuiScaledHeight();
        next.init(w, h);
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, next, w, h);
    }

    /** The HUD; the host has no F1 to hide it. */
    public static class Hud {
        public boolean isHidden() {
            return false;
        }
    }
}
