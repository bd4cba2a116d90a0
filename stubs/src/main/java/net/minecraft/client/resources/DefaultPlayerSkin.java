// Stands in for Minecraft's DefaultPlayerSkin: the built-in skin a player without one gets, picked by UUID.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private DefaultPlayerSkin() {}

    private static final String[] NAMES = {"steve", "alex"};

    public static PlayerSkin get(UUID id) {
        // Only two skins here, where the game has many more: an even hash gives wide steve, an odd
        // one slim alex.
        int i = Math.floorMod(id.hashCode(), NAMES.length);
        PlayerModelType model = i == 0 ? PlayerModelType.WIDE : PlayerModelType.SLIM;
        Identifier body = Identifier.fromNamespaceAndPath("minecraft",
                "entity/player/" + model.name().toLowerCase() + "/" + NAMES[i]);
        return new PlayerSkin(new ClientAsset.ResourceTexture(body), null, null, model, true);
    }
}
