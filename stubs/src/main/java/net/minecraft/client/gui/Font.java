// Stands in for Minecraft's Font: fixed-width glyphs, 6 units wide and 9 high; draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int GLYPH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        // Six units per char; Minecraft measures each glyph, so widths differ.
        return text.length() * GLYPH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** Wraps the text at word breaks into lines no wider than maxWidth (a longer word gets a line of its own). */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && width(line + " " + word) > maxWidth) {
                    lines.add(FormattedCharSequence.forward(line.toString()));
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(FormattedCharSequence.forward(line.toString()));
        }
        return lines;
    }
}
