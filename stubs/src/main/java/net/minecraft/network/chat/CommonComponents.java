// Stands in for Minecraft's CommonComponents: the texts of the standard buttons.
package net.minecraft.network.chat;

public final class CommonComponents {
    private CommonComponents() {}

    public static final Component GUI_DONE = Component.translatableWithFallback("gui.done", "Done");
    public static final Component GUI_BACK = Component.translatableWithFallback("gui.back", "Back");
    public static final Component GUI_CANCEL = Component.translatableWithFallback("gui.cancel", "Cancel");
}
