// Stands in for Minecraft's ClientAsset: a texture a client shows.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    interface Texture {
        Identifier texturePath();
    }
}
