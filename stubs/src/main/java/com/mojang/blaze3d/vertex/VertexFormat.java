// Stands in for Minecraft's VertexFormat: the named attributes of one vertex.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record VertexFormat(List<String> elements) {
    public enum IndexType {
        SHORT, INT
    }
}
