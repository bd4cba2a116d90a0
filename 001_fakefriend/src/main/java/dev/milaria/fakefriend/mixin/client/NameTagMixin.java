package dev.milaria.fakefriend.mixin.client;

import dev.milaria.fakefriend.NameTagRule;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides name tags above entities as decided by {@link NameTagRule}.
 */
@Mixin(EntityRenderer.class)
public abstract class NameTagMixin {

    /**
     * Name tags are taken from {@code EntityRenderState.nameTag}; clearing it
     * after extraction means no tag is drawn.
     */
    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void mimic$nameTags(Entity entity, EntityRenderState state, float tickProgress,
                                CallbackInfo ci) {
        // A tag that is already absent needs no decision.
        if (state.nameTag == null) return;
        // NameTagRule decides from the entity type and the current name visibility.
        if (!NameTagRule.hides(entity.getType(), NameTagRule.namesVisible())) return;
        state.nameTag = null;
    }
}
