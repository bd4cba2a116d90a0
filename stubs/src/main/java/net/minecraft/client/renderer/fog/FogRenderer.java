// Stands in for Minecraft's FogRenderer: works out the fog of a frame (nothing is drawn with it here).
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;

import org.joml.Vector4f;

public class FogRenderer {
    private final FogEnvironment environment = new AtmosphericFogEnvironment();

    /** viewDistance in chunks; returns the fog colour. */
    public Vector4f setupFog(int viewDistance, Camera camera, ClientLevel level, DeltaTracker deltaTracker) {
        FogData fog = new FogData();
        // This colour is fixed here; Minecraft's works it out from the level and camera.
        fog.color.set(0.75f, 0.85f, 1f, 1f);
        environment.setupFog(fog, camera, level, viewDistance * 16f, deltaTracker);
        return fog.color;
    }
}
