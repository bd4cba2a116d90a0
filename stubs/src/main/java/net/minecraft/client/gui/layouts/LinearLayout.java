// Stands in for Minecraft's LinearLayout: widgets in a row, a set spacing apart.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

/**
 * setPosition places the children left to right, spacing apart, with every top at y; getWidth sums
 * their widths and the gaps.
 */
public class LinearLayout implements Layout {
    private final List<AbstractWidget> children = new ArrayList<>();
    private int spacing;

    public static LinearLayout horizontal() {
        return new LinearLayout();
    }

    public LinearLayout spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public <T extends AbstractWidget> T addChild(T child) {
        children.add(child);
        return child;
    }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        children.forEach(visitor);
    }

    @Override
    public void setPosition(int x, int y) {
        for (AbstractWidget w : children) {
            w.setPosition(x, y);
            x += w.getWidth() + spacing;
        }
    }

    @Override
    public int getWidth() {
        int w = 0;
        for (AbstractWidget c : children) w += c.getWidth();
        return w + Math.max(0, children.size() - 1) * spacing;
    }
}
