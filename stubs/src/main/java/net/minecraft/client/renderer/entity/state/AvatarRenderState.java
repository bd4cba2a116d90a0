// Stands in for Minecraft's AvatarRenderState: a player-shaped entity's frame state, with its skin.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    public PlayerSkin skin;
}
