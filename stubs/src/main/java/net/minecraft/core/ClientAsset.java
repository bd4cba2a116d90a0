// Stands in for Minecraft's ClientAsset: a texture a client shows.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    interface Texture {
        Identifier texturePath();
    }

    /** A texture from the resource packs: id "ns:path" is found at "ns:textures/path.png". */
    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
        public ResourceTexture(Identifier id) {
            this(id, Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/" + id.getPath() + ".png"));
        }
    }

    /** A texture downloaded from a URL (a player's skin). */
    record DownloadedTexture(Identifier texturePath, String url) implements Texture {
    }
}
