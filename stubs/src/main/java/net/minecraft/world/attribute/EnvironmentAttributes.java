// Stands in for Minecraft's EnvironmentAttributes: the attributes the mods change.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    private EnvironmentAttributes() {}

    public static final EnvironmentAttribute<Integer> SKY_COLOR = new EnvironmentAttribute<>("sky_color", 0xFF78A7FF);
    public static final EnvironmentAttribute<Integer> SUNRISE_SUNSET_COLOR =
            new EnvironmentAttribute<>("sunrise_sunset_color", 0xFFFFB24C);
}
