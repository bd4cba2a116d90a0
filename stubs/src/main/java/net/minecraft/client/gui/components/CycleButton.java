// Stands in for Minecraft's CycleButton: a button that steps through a list of values, labelled "name: value".
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A button labelled "name: value" that steps forward to the next listed value on each click,
 * wrapping round to the first, then calls its listener; setValue alone changes only the label. A
 * value missing from the list steps to the first. Unlike Minecraft, holding Shift does not step
 * backward.
 */
public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueName;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values,
                        Function<T, Component> valueName, T value, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.valueName = valueName;
        this.onValueChange = onValueChange;
        setValue(value);
    }

    public static Builder<Boolean> booleanBuilder(Component on, Component off, boolean initial) {
        return new Builder<Boolean>(v -> v ? on : off, initial).withValues(true, false);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueName, T initial) {
        return new Builder<>(valueName, initial);
    }

    public T getValue() {
        return value;
    }

    /** Shows the value without calling the listener. */
    public void setValue(T value) {
        this.value = value;
        setMessage(Component.literal(name.getString() + ": " + valueName.apply(value).getString()));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int at = values.indexOf(value);
        setValue(values.get((at + 1) % values.size()));
        onValueChange.onValueChange(this, value);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueName;
        private final T initial;
        private List<T> values = List.of();

        Builder(Function<T, Component> valueName, T initial) {
            this.valueName = valueName;
            this.initial = initial;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, values, valueName, initial, onValueChange);
        }
    }
}
