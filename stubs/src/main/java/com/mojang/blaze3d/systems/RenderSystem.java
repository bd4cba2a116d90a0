// Stands in for Minecraft's RenderSystem: the model-view stack, the device and shared buffers; draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.joml.Matrix4fStack;

public final class RenderSystem {
    private RenderSystem() {}

    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final GpuDevice DEVICE = new GpuDevice();

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
    }

    /** An index buffer for quads, grown to the largest count asked for. */
    public static final class AutoStorageIndexBuffer {
        private int indexCount;

        public GpuBuffer getBuffer(int needed) {
            indexCount = Math.max(indexCount, needed);
            return new GpuBuffer(indexCount * 4L);
        }

        /**
         * Always INT here; Minecraft uses SHORT until the count outgrows it.
         */
        public VertexFormat.IndexType type() {
            return VertexFormat.IndexType.INT;
        }
    }
}
