package dev.milaria.fakefriend.mixin.client;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.milaria.fakefriend.client.FakeFriendClient;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.MoonPhase;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blood moons: while the blood moon is active the vanilla moon is hidden and
 * two red full moons are drawn instead, one where the vanilla moon would be
 * and one rotated 36 degrees away from it.
 */
@Mixin(SkyRenderer.class)
public class SkyRenderingMixin {

    @Shadow @Final private TextureAtlas celestialsAtlas;
    @Shadow @Final private RenderTarget renderTarget;
    @Shadow @Final private GpuBuffer moonBuffer;
    @Shadow @Final private RenderSystem.AutoStorageIndexBuffer quadIndices;

    /**
     * 32 is half the quad's width, and it is used as the X and Z scale of the unit quad held in
     * moonBuffer.
     */
    private static final float MIMIC$HALF = 32.0F;      // half size of the moon quad
    private static final float MIMIC$DIST = 100.0F;     // distance of the moon from the camera
    private static final float MIMIC$ANGLE_DEG = -36.0F; // angle of the second moon

    /** Hides the vanilla moon during the blood moon. */
    @Inject(method = "renderMoon", at = @At("HEAD"), cancellable = true)
    private void mimic$hideVanillaMoon(MoonPhase moonPhase, float rainBrightness,
                                       PoseStack poseStack, CallbackInfo ci) {
        // The vanilla moon is cancelled here, and the replacements are drawn at the renderMoon
        // call site in renderSunMoonAndStars.
        if (FakeFriendClient.bloodMoonActive) ci.cancel();
    }

    /** Blood red (255, 38, 28) with the given alpha. */
    private static int mimic$bloodColour(float alpha) {
        return ARGB.color((int)(alpha * 255.0F), 255, 38, 28);
    }

    /** Draws the two blood moons right after the vanilla moon would have been drawn. */
    @Inject(method = "renderSunMoonAndStars",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SkyRenderer;"
                    + "renderMoon(Lnet/minecraft/world/level/"
                    + "MoonPhase;FLcom/mojang/blaze3d/vertex/PoseStack;)V", shift = At.Shift.AFTER))
    private void mimic$bloodMoons(PoseStack poseStack,
                                  float sunAngle, float moonAngle, float starAngle,
                                  MoonPhase phase, float moonBrightness, float starBrightness,
                                  CallbackInfo ci) {
        if (!FakeFriendClient.bloodMoonActive) return;
        // The moon brightness sets the alpha, so at zero the quad would be invisible and is
        // skipped.
        if (moonBrightness <= 0.0F) return;
        int colour = mimic$bloodColour(moonBrightness);
        // One moon in the vanilla moon's place, one rotated away from it.
        mimic$drawMoon(poseStack, colour, 0.0F);
        mimic$drawMoon(poseStack, colour, MIMIC$ANGLE_DEG);
    }

    // Draws a tinted full-moon quad rotated by angleDeg around Z in the sky's pose.
    private void mimic$drawMoon(PoseStack poseStack, int colour, float angleDeg) {
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        // The push is paired with the pop at the end, so the shared model-view stack is left as it
        // was found.
        mv.pushMatrix();
        mv.mul(poseStack.last().pose());
        // The angle is negated, so MIMIC$ANGLE_DEG of -36 rotates the second moon by +36
        // radians-converted degrees around Z.
        mv.rotateZ((float)Math.toRadians(-angleDeg));

        // The quad is moved out along +Y at the vanilla moon distance, then scaled in X and Z
        // only, so it lies flat facing the camera.
        mv.translate(0.0F, MIMIC$DIST, 0.0F);
        mv.scale(MIMIC$HALF, 1.0F, MIMIC$HALF);

        GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms()
                .writeTransform(new Matrix4f(mv), ARGB.vector4fFromARGB32(colour));

        GpuTextureView colourTex = this.renderTarget.getColorTextureView();
        GpuTextureView depthTex  = this.renderTarget.getDepthTextureView();
        // Six indices draw one quad as two triangles.
        GpuBuffer indexBuffer    = this.quadIndices.getBuffer(6);

        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Mimic blood moon",
                colourTex, Optional.empty(),
                depthTex, OptionalDouble.empty())) {

            pass.setPipeline(RenderPipelines.CELESTIAL);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", dynamicTransforms);
            pass.bindTexture("Sampler0", this.celestialsAtlas.getTextureView(),
                    this.celestialsAtlas.getSampler());
            pass.setVertexBuffer(0, this.moonBuffer.slice());
            pass.setIndexBuffer(indexBuffer, this.quadIndices.type());
            // The moon buffer holds four vertices per phase; draw the full moon.
            pass.drawIndexed(6, 1, 0, MoonPhase.FULL_MOON.index() * 4, 0);
        }
        mv.popMatrix();
    }
}
