// Stands in for Minecraft's Overlay: a loading overlay over the screen (none is shown here).
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
