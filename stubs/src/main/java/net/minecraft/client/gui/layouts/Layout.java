// Stands in for Minecraft's Layout: widgets arranged together.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public interface Layout {
    void visitWidgets(Consumer<AbstractWidget> visitor);

    /** Places the layout with its top-left corner at x, y. */
    void setPosition(int x, int y);

    int getWidth();
}
