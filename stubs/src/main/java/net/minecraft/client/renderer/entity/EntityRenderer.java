// Stands in for Minecraft's EntityRenderer: turns an entity into a render state each frame; draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context, float shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    public abstract S createRenderState();

    public void extractRenderState(T entity, S state, float partialTick) {
        // This is the current position, and partialTick is ignored; Minecraft's interpolates
        // between ticks.
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.isInWater = entity.level() != null && entity.isInWater();
        state.nameTag = entity instanceof Player || entity.getCustomName() != null ? entity.getDisplayName() : null;
        state.nameTagAttachment = state.nameTag == null ? null : new Vec3(0, entity.getBbHeight() + 0.5, 0);
    }

    // Hands the entity's model, name tag and shadow to the collector; here nothing is drawn.
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
