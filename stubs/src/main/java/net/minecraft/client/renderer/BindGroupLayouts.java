// Stands in for Minecraft's BindGroupLayouts: the common uniform layouts.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;

import java.util.List;

public final class BindGroupLayouts {
    private BindGroupLayouts() {}

    public static final BindGroupLayout MATRICES_PROJECTION = new BindGroupLayout(List.of("DynamicTransforms", "Projection"));
}
