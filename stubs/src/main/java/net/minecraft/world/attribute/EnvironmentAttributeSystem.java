// Stands in for Minecraft's EnvironmentAttributeSystem: the layers that turn an attribute's default value
// into its current one, kept per attribute in order.
package net.minecraft.world.attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnvironmentAttributeSystem {
    @FunctionalInterface
    public interface TimeBasedLayer<T> {
        T apply(T value, int tick);
    }

    public static class Builder {
        private final Map<EnvironmentAttribute<?>, List<TimeBasedLayer<?>>> layers = new HashMap<>();

        public <T> Builder addTimeBasedLayer(EnvironmentAttribute<T> attribute, TimeBasedLayer<T> layer) {
            layers.computeIfAbsent(attribute, a -> new ArrayList<>()).add(layer);
            return this;
        }
    }
}
