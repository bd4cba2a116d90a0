// Stands in for Minecraft's PrimitiveTopology: how vertices form shapes.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    TRIANGLES, QUADS, LINES
}
