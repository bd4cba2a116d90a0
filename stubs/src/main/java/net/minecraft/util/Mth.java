// Stands in for Minecraft's Mth: small maths helpers.
package net.minecraft.util;

/**
 * Uses exact Math.sin and Math.cos, unlike Minecraft's table-based approximations.
 */
public final class Mth {
    private Mth() {}

    public static float sin(float rad) { return (float) Math.sin(rad); }

    public static float cos(float rad) { return (float) Math.cos(rad); }

    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }

    public static float sign(double v) { return v == 0 ? 0f : v > 0 ? 1f : -1f; }

    // The angle brought into [-180, 180).
    public static float wrapDegrees(float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }
}
