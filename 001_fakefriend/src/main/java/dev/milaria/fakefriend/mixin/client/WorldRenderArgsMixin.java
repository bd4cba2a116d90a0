/*
 * Captures every argument of the level render call at its head and forwards them, with the
 * renderer itself, to NestedRenderProbe.capture before the method's own body runs. The injection
 * keeps no state of its own.
 */
package dev.milaria.fakefriend.mixin.client;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import dev.milaria.fakefriend.client.NestedRenderProbe;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reads the LevelRenderer.render(...) args at the start of each frame and hands them
 * to NestedRenderProbe.capture.
 */
@Mixin(LevelRenderer.class)
public abstract class WorldRenderArgsMixin {

    /**
     * The parameters must match the target render method's parameters in order and type, followed
     * by the CallbackInfo, or the mixin fails to apply.
     */
    @Inject(method = "render", at = @At("HEAD"))
    private void mimic$captureFrameArgs(
            GraphicsResourceAllocator allocator,
            DeltaTracker deltaTracker,
            boolean renderOutline,
            CameraRenderState cameraState,
            Matrix4fc modelViewMatrix,
            GpuBufferSlice terrainFog,
            Vector4f fogColor,
            boolean shouldRenderSky,
            CallbackInfo ci
    ) {
        // The cast goes through Object because the compiler sees this as the mixin class. At
        // runtime the method is merged into LevelRenderer, so the cast holds.
        NestedRenderProbe.capture(
                (LevelRenderer) (Object) this,
                allocator, deltaTracker, renderOutline, cameraState,
                modelViewMatrix, terrainFog, fogColor, shouldRenderSky
        );
    }
}
