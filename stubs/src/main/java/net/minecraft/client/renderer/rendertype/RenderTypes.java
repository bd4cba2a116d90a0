// Stands in for Minecraft's RenderTypes: the game's own render types the mods use.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {}

    private static final RenderPipeline TEXT_SEE_THROUGH = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/text_see_through")).build();

    /** Text drawn through walls, with the given glyph texture. */
    public static RenderType textSeeThrough(Identifier texture) {
        return RenderType.create("text_see_through " + texture, RenderSetup.builder(TEXT_SEE_THROUGH).createRenderSetup());
    }
}
