// Stands in for Minecraft's BindGroupLayout: the uniforms a pipeline binds.
package com.mojang.blaze3d.pipeline;

import java.util.List;

public record BindGroupLayout(List<String> uniforms) {
}
