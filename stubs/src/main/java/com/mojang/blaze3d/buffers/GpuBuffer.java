// Stands in for Minecraft's GpuBuffer: a buffer on the GPU (there is none here; only its size is kept).
package com.mojang.blaze3d.buffers;

public class GpuBuffer {
    private final long size;

    public GpuBuffer(long size) {
        this.size = size;
    }

    /** The whole buffer. */
    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size);
    }
}
