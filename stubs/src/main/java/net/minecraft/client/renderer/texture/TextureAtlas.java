// Stands in for Minecraft's TextureAtlas: sprites packed in one GPU texture (there is no GPU here).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public class TextureAtlas extends AbstractTexture {
    private final GpuTextureView view = new GpuTextureView();
    private final GpuSampler sampler = new GpuSampler();

    public GpuTextureView getTextureView() {
        return view;
    }

    public GpuSampler getSampler() {
        return sampler;
    }
}
