// Stands in for Minecraft's OptionInstance: one value of the options screen.
package net.minecraft.client;

public class OptionInstance<T> {
    private volatile T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    public T get() {
        return value;
    }

    /**
     * No range check or listener, unlike Minecraft.
     */
    public void set(T value) {
        this.value = value;
    }
}
