// Stands in for Minecraft's ChatFormatting: text colours and styles.
package net.minecraft;

/**
 * Fewer constants than Minecraft's enum; BLACK and RESET are absent.
 */
public enum ChatFormatting {
    DARK_AQUA, DARK_RED, DARK_GRAY, GRAY, RED, GREEN, AQUA, LIGHT_PURPLE, YELLOW, WHITE, GOLD, BOLD, ITALIC
}
