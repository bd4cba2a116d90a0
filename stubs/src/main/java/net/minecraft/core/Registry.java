// Stands in for Minecraft's Registry: named entries of one kind, in registration order.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> implements Iterable<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new LinkedHashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        // Never frozen here, whereas Minecraft rejects registrations once its registries are
        // frozen after startup.
        synchronized (registry) {
            if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
            registry.byId.put(id, value);
            registry.keys.put(value, id);
        }
        return value;
    }

    public T getValue(Identifier id) { return byId.get(id); }

    public Identifier getKey(T value) { return keys.get(value); }

    @Override
    public Iterator<T> iterator() { return byId.values().iterator(); }
}
