// Stands in for Minecraft's DefaultVertexFormat: the common vertex layouts.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {}

    public static final VertexFormat POSITION_COLOR = new VertexFormat(List.of("Position", "Color"));
}
