// Stands in for Minecraft's Options: the player's settings the mods read or change.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    /** In chunks. */
    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }
}
