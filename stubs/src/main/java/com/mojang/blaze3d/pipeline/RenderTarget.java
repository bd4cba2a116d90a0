// Stands in for Minecraft's RenderTarget: a frame buffer's colour and depth views (nothing is drawn to them).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderTarget {
    public int width = 854;    // the game window's default size
    public int height = 480;
    private final GpuTextureView colour = new GpuTextureView();
    private final GpuTextureView depth = new GpuTextureView();

    public GpuTextureView getColorTextureView() {
        return colour;
    }

    public GpuTextureView getDepthTextureView() {
        return depth;
    }
}
