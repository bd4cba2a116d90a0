// Stands in for Minecraft's Camera: only the field-of-view hook a mixin targets.
package net.minecraft.client;

public class Camera {
    /** The field of view after death and fluid effects; there are none here. */
    public float modifyFovBasedOnDeathOrFluid(float partialTicks, float fov) {
        return fov;
    }
}
