// Stands in for Minecraft's RenderLayerParent: the renderer a layer belongs to, and its model.
package net.minecraft.client.renderer.entity.layers;

public interface RenderLayerParent<S, M> {
    M getModel();
}
