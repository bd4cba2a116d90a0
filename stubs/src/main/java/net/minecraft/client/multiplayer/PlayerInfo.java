// Stands in for Minecraft's PlayerInfo: one entry of the tab list, with the player's skin.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;
    private final PlayerSkin skin;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
        // Always the default skin here; Minecraft's PlayerInfo fetches the profile's own skin.
        this.skin = DefaultPlayerSkin.get(profile.id());
    }

    public GameProfile getProfile() {
        return profile;
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
