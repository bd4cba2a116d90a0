// Stands in for Minecraft's RegistryAccess: looks up registry entries by key.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Object> values = new HashMap<>();

    public <T> void put(ResourceKey<T> key, T value) { values.put(key, value); }

    @SuppressWarnings("unchecked")
    public <T> Holder<T> getOrThrow(ResourceKey<T> key) {
        Object v = values.get(key);
        if (v == null) throw new IllegalStateException("Missing registry entry " + key);
        // Gives a direct holder here, whereas Minecraft returns a registry reference holder.
        return Holder.direct((T) v);
    }
}
