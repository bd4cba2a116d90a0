// Stands in for Minecraft's OverlayTexture: the packed overlay coordinates (hurt flash, white overlay).
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    private OverlayTexture() {}

    /**
     * This is 0 here; Minecraft's is pack(0, 10), which is not zero.
     */
    public static final int NO_OVERLAY = 0;
}
