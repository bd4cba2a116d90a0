// Stands in for Minecraft's HumanoidArmorLayer: worn armour, one model per slot.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.renderer.entity.ArmorModelSet;

public class HumanoidArmorLayer<S, M, A> extends RenderLayer<S, M> {
    private final ArmorModelSet<A> models;
    private final EquipmentLayerRenderer equipment;

    public HumanoidArmorLayer(RenderLayerParent<S, M> parent, ArmorModelSet<A> models, EquipmentLayerRenderer equipment) {
        super(parent);
        this.models = models;
        this.equipment = equipment;
    }
}
