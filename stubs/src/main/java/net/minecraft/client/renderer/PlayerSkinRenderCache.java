// Stands in for Minecraft's PlayerSkinRenderCache: skins ready for drawing heads (none are drawn here).
package net.minecraft.client.renderer;

public class PlayerSkinRenderCache {
}
