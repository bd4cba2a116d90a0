// Stands in for Fabric API's KeyMappingHelper: the key mappings mods add, kept so a host can press them.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        MAPPINGS.add(mapping);
        return mapping;
    }

    /** The registered mappings, in order. */
    public static List<KeyMapping> mappings() {
        return List.copyOf(MAPPINGS);
    }
}
