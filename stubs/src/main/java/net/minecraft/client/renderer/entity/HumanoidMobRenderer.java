// Stands in for Minecraft's HumanoidMobRenderer: fills a humanoid's frame state from the entity.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.LivingEntity;

public final class HumanoidMobRenderer {
    private HumanoidMobRenderer() {}

    public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTick,
                                                  ItemModelResolver items) {
        // Only the pitch is copied here; Minecraft's also fills arm poses, swimming and more.
        state.xRot = entity.getXRot();
    }
}
