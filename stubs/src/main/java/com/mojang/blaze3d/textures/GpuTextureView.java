// Stands in for Minecraft's GpuTextureView: a handle to a GPU texture (there is no GPU here).
package com.mojang.blaze3d.textures;

public class GpuTextureView {
}
