// Stands in for Minecraft's ModelPart: a baked model, known here only by its layer.
package net.minecraft.client.model.geom;

public record ModelPart(ModelLayerLocation layer) {
}
