// Stands in for Minecraft's ResourceManager: finds assets/<namespace>/<path> on the class path (the mods' jars).
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    static ResourceManager fromClassPath() {
        return id -> {
            URL url = ResourceManager.class.getClassLoader()
                    .getResource("assets/" + id.getNamespace() + "/" + id.getPath());
            return Optional.ofNullable(url).map(Resource::new);
        };
    }
}
