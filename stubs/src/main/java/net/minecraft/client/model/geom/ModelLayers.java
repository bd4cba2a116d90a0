// Stands in for Minecraft's ModelLayers: the player's model layers.
package net.minecraft.client.model.geom;

import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.resources.Identifier;

/**
 * The player's main layer and its four armor layers, all under minecraft:player.
 */
public final class ModelLayers {
    private ModelLayers() {}

    private static final Identifier PLAYER_ID = Identifier.fromNamespaceAndPath("minecraft", "player");

    public static final ModelLayerLocation PLAYER = new ModelLayerLocation(PLAYER_ID, "main");
    public static final ArmorModelSet<ModelLayerLocation> PLAYER_ARMOR = new ArmorModelSet<>(
            new ModelLayerLocation(PLAYER_ID, "helmet"), new ModelLayerLocation(PLAYER_ID, "chestplate"),
            new ModelLayerLocation(PLAYER_ID, "leggings"), new ModelLayerLocation(PLAYER_ID, "boots"));
}
