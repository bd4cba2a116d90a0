// Stands in for Minecraft's RenderLayer: something drawn on top of an entity's model (nothing is drawn here).
package net.minecraft.client.renderer.entity.layers;

public abstract class RenderLayer<S, M> {
    private final RenderLayerParent<S, M> parent;

    protected RenderLayer(RenderLayerParent<S, M> parent) {
        this.parent = parent;
    }
}
