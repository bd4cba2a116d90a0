// Stands in for Minecraft's AbstractSliderButton: a slider holding a value in 0..1 set by where it is pressed.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** The handle is 8 wide, so the value runs from x+4 to x+width-4. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        double v = (event.x() - (getX() + 4)) / (double) (getWidth() - 8);
        double was = value;
        value = Math.max(0.0, Math.min(1.0, v));
        if (was != value) applyValue();
        updateMessage();
    }
}
