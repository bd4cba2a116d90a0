// Stands in for Minecraft's WarningScreen: a title, a message, an optional "don't show again" checkbox
// and the footer buttons a subclass supplies.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class WarningScreen extends Screen {
    private final Component content;
    private final Component check;
    private final Component narration;
    protected Checkbox stopShowing;

    protected WarningScreen(Component title, Component content, Component check, Component narration) {
        super(title);
        this.content = content;
        this.check = check;
        this.narration = narration;
    }

    /** The message under the title. */
    public Component content() {
        return content;
    }

    protected abstract Layout addFooterButtons();

    @Override
    protected void init() {
        int y = height - 56;
        if (check != null) {
            boolean was = stopShowing != null && stopShowing.selected();
            stopShowing = addRenderableWidget(new Checkbox(width / 2 - 100, y, 200, check, was));
        }
        Layout footer = addFooterButtons();
        footer.setPosition((width - footer.getWidth()) / 2, height - 28);
        footer.visitWidgets(this::addRenderableWidget);
    }
}
