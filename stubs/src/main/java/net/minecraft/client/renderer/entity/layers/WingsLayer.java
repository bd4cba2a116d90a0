// Stands in for Minecraft's WingsLayer: worn elytra.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.geom.EntityModelSet;

/**
 * There is no render step, so unlike the game's layer no elytra is ever drawn.
 */
public class WingsLayer<S, M> extends RenderLayer<S, M> {
    private final EntityModelSet models;
    private final EquipmentLayerRenderer equipment;

    public WingsLayer(RenderLayerParent<S, M> parent, EntityModelSet models, EquipmentLayerRenderer equipment) {
        super(parent);
        this.models = models;
        this.equipment = equipment;
    }
}
