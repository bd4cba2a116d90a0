// Stands in for Minecraft's FormattedText: a piece of text before it is laid out.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
