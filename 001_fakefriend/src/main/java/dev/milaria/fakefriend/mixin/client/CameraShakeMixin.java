package dev.milaria.fakefriend.mixin.client;

import dev.milaria.fakefriend.client.MimicRenderer;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Zoom: narrows the field of view while the mimic zoom effect is running.
 */
@Mixin(Camera.class)
public abstract class CameraShakeMixin {

    /** Scales the final FOV down to 40% while {@link MimicRenderer#zoomTicks} is positive. */
    @Inject(method = "modifyFovBasedOnDeathOrFluid(FF)F", at = @At("RETURN"),
            cancellable = true)
    private void mimic$zoomFov(float partialTicks, float fov, CallbackInfoReturnable<Float> cir) {
        // The scale is applied at RETURN, after vanilla's death and fluid changes. For example, 70
        // becomes 28 while zoomTicks is above 0.
        double scale = MimicRenderer.zoomTicks > 0 ? 0.4 : 1.0;
        if (scale < 1.0) {
            cir.setReturnValue((float)(cir.getReturnValue() * scale));
        }
    }
}
