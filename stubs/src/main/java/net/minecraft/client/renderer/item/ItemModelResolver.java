// Stands in for Minecraft's ItemModelResolver: picks the model an item is drawn with (none are drawn here).
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
}
