// Stands in for Minecraft's LevelRenderer: one frame of the level; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;
import org.joml.Vector4f;

/**
 * render ignores every argument and returns at once, so the frame buffer stays blank.
 */
public class LevelRenderer {
    public void render(GraphicsResourceAllocator allocator, DeltaTracker deltaTracker, boolean renderOutline,
                       CameraRenderState camera, Matrix4fc modelView, GpuBufferSlice terrainFog, Vector4f fogColor,
                       boolean renderSky) {
    }
}
