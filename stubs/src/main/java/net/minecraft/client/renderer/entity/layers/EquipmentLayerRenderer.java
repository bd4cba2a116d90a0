// Stands in for Minecraft's EquipmentLayerRenderer: draws worn equipment (nothing is drawn here).
package net.minecraft.client.renderer.entity.layers;

public class EquipmentLayerRenderer {
}
