// Stands in for Minecraft's SkyRenderer: the sky pass with the members a mixin shadows and hooks; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.level.MoonPhase;

public class SkyRenderer {
    private final TextureAtlas celestialsAtlas = new TextureAtlas();
    private final RenderTarget renderTarget;
    /** Four vertices per moon phase. */
    private final GpuBuffer moonBuffer = new GpuBuffer(MoonPhase.values().length * 4L * 20);
    private final RenderSystem.AutoStorageIndexBuffer quadIndices = new RenderSystem.AutoStorageIndexBuffer();

    public SkyRenderer(RenderTarget renderTarget) {
        this.renderTarget = renderTarget;
    }

    /**
     * The game's version also draws the sun and stars; this one only calls renderMoon, and that
     * method's body is empty here.
     */
    public void renderSunMoonAndStars(PoseStack pose, float sunAngle, float moonAngle, float starAngle, MoonPhase phase,
                                      float moonBrightness, float starBrightness) {
        renderMoon(phase, moonBrightness, pose);
    }

    private void renderMoon(MoonPhase phase, float brightness, PoseStack pose) {
    }
}
