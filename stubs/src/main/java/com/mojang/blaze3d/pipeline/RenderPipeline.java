// Stands in for Minecraft's RenderPipeline: shaders, vertex layout and fixed state for drawing (kept, never run).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader,
                             List<BindGroupLayout> bindGroups, VertexFormat vertexFormat, PrimitiveTopology topology,
                             boolean cull, DepthStencilState depthStencil) {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<BindGroupLayout> bindGroups = new ArrayList<>();
        private VertexFormat vertexFormat;
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private boolean cull = true;
        private DepthStencilState depthStencil;

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroups.add(layout);
            return this;
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            this.vertexFormat = format;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencil = state;
            return this;
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("pipeline without a location");
            return new RenderPipeline(location, vertexShader, fragmentShader, List.copyOf(bindGroups), vertexFormat,
                    topology, cull, depthStencil);
        }
    }
}
