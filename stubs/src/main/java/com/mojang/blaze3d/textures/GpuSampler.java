// Stands in for Minecraft's GpuSampler: how a texture is sampled (there is no GPU here).
package com.mojang.blaze3d.textures;

public class GpuSampler {
}
