// Stands in for Minecraft's GraphicsResourceAllocator: hands out frame-time GPU resources (none here).
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
}
