// Stands in for Minecraft's RenderPipelines: the game's own pipelines the mods use.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    private RenderPipelines() {}

    public static final RenderPipeline CELESTIAL = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/celestial")).build();
}
