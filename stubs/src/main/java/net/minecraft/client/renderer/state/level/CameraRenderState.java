// Stands in for Minecraft's CameraRenderState: where the camera is and which way it looks, for one frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public float yRot;
    public Quaternionf orientation = new Quaternionf();
}
