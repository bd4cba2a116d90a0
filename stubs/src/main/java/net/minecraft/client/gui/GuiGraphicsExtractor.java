// Stands in for Minecraft's GuiGraphicsExtractor: the 2D drawing calls of screens and the HUD; it keeps its
// pose stack and draws nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
    }

    public void centeredText(Font font, String text, int x, int y, int argb) {
    }

    public void centeredText(Font font, Component text, int x, int y, int argb) {
    }

    public void text(Font font, Component text, int x, int y, int argb) {
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb) {
    }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int argb) {
    }
}
