// Stands in for Minecraft's CustomHeadLayer: a block or skull worn on the head.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.PlayerSkinRenderCache;

public class CustomHeadLayer<S, M> extends RenderLayer<S, M> {
    private final EntityModelSet models;
    private final PlayerSkinRenderCache skins;

    public CustomHeadLayer(RenderLayerParent<S, M> parent, EntityModelSet models, PlayerSkinRenderCache skins) {
        super(parent);
        this.models = models;
        this.skins = skins;
    }
}
