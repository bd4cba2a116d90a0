// Stands in for Minecraft's DynamicUniforms: per-draw transform and colour written to a uniform buffer.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class DynamicUniforms {
    /** 16 floats of the matrix and 4 of the colour. */
    public GpuBufferSlice writeTransform(Matrix4f modelView, Vector4f colour) {
        return new GpuBuffer(80).slice();
    }
}
