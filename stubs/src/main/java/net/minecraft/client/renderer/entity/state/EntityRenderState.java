// Stands in for Minecraft's EntityRenderState: what one frame of an entity is drawn from.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public boolean isInWater;
    public Component nameTag;
    public Vec3 nameTagAttachment;
}
