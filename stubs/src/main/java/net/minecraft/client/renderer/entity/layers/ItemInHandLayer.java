// Stands in for Minecraft's ItemInHandLayer: the items held in the hands.
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer<S, M> extends RenderLayer<S, M> {
    public ItemInHandLayer(RenderLayerParent<S, M> parent) {
        super(parent);
    }
}
