// Stands in for Minecraft's AbstractTexture: a texture the texture manager can hold and release.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    /**
     * Nothing is released here; Minecraft's closes the GPU texture.
     */
    @Override
    public void close() {
    }
}
