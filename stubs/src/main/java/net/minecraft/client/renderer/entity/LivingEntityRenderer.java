// Stands in for Minecraft's LivingEntityRenderer: a living entity's model, its layers and the hooks
// subclasses override (pose, tint, white flash, texture); draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected final M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, shadowRadius);
        this.model = model;
    }

    @Override
    public M getModel() {
        return model;
    }

    protected final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    public abstract Identifier getTextureLocation(S state);

    /**
     * This is empty here; Minecraft's turns the pose by body rotation and applies death and
     * sleeping poses.
     */
    protected void setupRotations(S state, PoseStack pose, float bodyRot, float scale) {
    }

    /** ARGB multiplied into the model's colour; white leaves it as is. */
    protected int getModelTint(S state) {
        return 0xFFFFFFFF;
    }

    protected float getWhiteOverlayProgress(S state) {
        return 0f;
    }
}
