// Stands in for Minecraft's Style: colour, bold/italic and click/hover actions of a text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color, boolean bold, boolean italic, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, false, false, null, null);

    public Style withColor(ChatFormatting c) { return new Style(c, bold, italic, clickEvent, hoverEvent); }

    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, e, hoverEvent); }

    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, clickEvent, e); }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) {
            // Unlike Minecraft, formats other than BOLD and ITALIC, even RESET, all become the
            // colour.
            if (f == ChatFormatting.BOLD) s = new Style(s.color, true, s.italic, s.clickEvent, s.hoverEvent);
            else if (f == ChatFormatting.ITALIC) s = new Style(s.color, s.bold, true, s.clickEvent, s.hoverEvent);
            else s = s.withColor(f);
        }
        return s;
    }
}
