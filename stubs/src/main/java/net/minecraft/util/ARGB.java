// Stands in for Minecraft's ARGB: colours packed as 0xAARRGGBB.
package net.minecraft.util;

import org.joml.Vector4f;

public final class ARGB {
    private ARGB() {}

    public static int alpha(int c) {
        return c >>> 24;
    }

    public static int red(int c) {
        return c >> 16 & 0xFF;
    }

    public static int green(int c) {
        return c >> 8 & 0xFF;
    }

    public static int blue(int c) {
        return c & 0xFF;
    }

    public static int color(int a, int r, int g, int b) {
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    /** The same colour with alpha 0. */
    public static int transparent(int c) {
        return c & 0xFFFFFF;
    }

    /** Channels as 0..1 in the order r, g, b, a. */
    public static Vector4f vector4fFromARGB32(int c) {
        return new Vector4f(red(c) / 255f, green(c) / 255f, blue(c) / 255f, alpha(c) / 255f);
    }
}
