// Stands in for Minecraft's pause screen (its own buttons are not modelled).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.literal("Game Menu"));
        this.showPauseMenu = showPauseMenu;
    }

    /** False when the menu is hidden (F3+Esc pause). */
    public boolean showsPauseMenu() {
        return showPauseMenu;
    }
}
