package dev.milaria.fakefriend.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.client.FakeFriendClient;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Fog for the event: pulls the fog in around the player and recolours it.
 * Works on the finished FogData after the vanilla fog environment has filled it.
 */
@Mixin(FogRenderer.class)
public class FogRendererMixin {

    /**
     * This is a static flag so the log line appears once per game session, not once per frame.
     */
    private static boolean mimic$loggedOnce = false;

    /**
     * After the original setup, pulls atmospheric fog in to half the render
     * distance (capped at 192) while the eve fog is on or the pre-moon ramp is
     * at least half.
     */
    @WrapOperation(method = "setupFog", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/fog/environment/FogEnvironment;setupFog("
                    + "Lnet/minecraft/client/renderer/fog/FogData;"
                    + "Lnet/minecraft/client/Camera;"
                    + "Lnet/minecraft/client/multiplayer/ClientLevel;"
                    + "F"
                    + "Lnet/minecraft/client/DeltaTracker;"
                    + ")V"))
    private void mimic$forceThickFog(FogEnvironment environment, FogData fog, Camera camera,
                                     ClientLevel level, float renderDistance, DeltaTracker deltaTracker,
                                     Operation<Void> original) {
        // The vanilla setup has to run first, because the fog distances below overwrite what it
        // wrote.
        original.call(environment, fog, camera, level, renderDistance, deltaTracker);
        if (!(environment instanceof AtmosphericFogEnvironment)) {
            return; // only the regular atmospheric fog is changed
        }
        // The fog is pulled in during the eve fog, or once the ramp reaches 0.5. Below that, only
        // the colour and view distance change.
        if (!FakeFriendClient.isFoggy && !(FakeFriendClient.preMoonFog >= 0.5F)) return;
        fog.environmentalStart = renderDistance * 0.05F;
        // For example, a render distance of 256 is capped to 192, which gives an end of 96 and a
        // start of 12.8.
        fog.environmentalEnd = Math.min(renderDistance, 192.0F) * 0.5F;
        // The sky and clouds fade out at the same distance as the terrain, so nothing shows beyond
        // the fog wall.
        fog.skyEnd = fog.environmentalEnd;
        fog.cloudEnd = fog.environmentalEnd;
    }

    /** During the blood moon, halves the view distance (at least 4). */
    @ModifyVariable(method = "setupFog", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int mimic$thickenBloodMoonFog(int viewDistance) {
        if (!FakeFriendClient.bloodMoonActive) return viewDistance;
        // For example, 12 becomes 6 and 6 becomes 4, because of the floor of 4.
        return Math.max(4, viewDistance / 2);
    }

    /**
     * Before the blood moon, shortens the view distance by up to 40% as the
     * pre-moon fog ramp rises (at least 6).
     */
    @ModifyVariable(method = "setupFog", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int mimic$preMoonFogDistance(int viewDistance) {
        // This hook and the blood-moon hook change the same argument. The early return keeps the
        // two reductions from being applied on top of each other.
        if (FakeFriendClient.bloodMoonActive) return viewDistance; // handled by mimic$thickenBloodMoonFog
        float k = FakeFriendClient.preMoonFog;
        if (k <= 0.0F) return viewDistance;
        // For example, a view distance of 12 at a full ramp gives round(7.2) = 7; 8 at a full ramp
        // gives 5, which is raised to 6.
        return Math.max(6, Math.round(viewDistance * (1.0F - 0.4F * k)));
    }

    /**
     * Recolours the finished fog: red during the blood moon, blended towards
     * red by the pre-moon ramp, and near-black in the eve fog.
     */
    @WrapOperation(method = "setupFog", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/fog/environment/FogEnvironment;setupFog("
                    + "Lnet/minecraft/client/renderer/fog/FogData;"
                    + "Lnet/minecraft/client/Camera;"
                    + "Lnet/minecraft/client/multiplayer/ClientLevel;"
                    + "F"
                    + "Lnet/minecraft/client/DeltaTracker;"
                    + ")V"))
    private void mimic$darkenFogColor(FogEnvironment environment, FogData fog, Camera camera,
                                      ClientLevel level, float renderDistance, DeltaTracker deltaTracker,
                                      Operation<Void> original) {
        // Both wrappers target the same setupFog call, so this colour pass and the distance pass
        // each call through to the original.
        original.call(environment, fog, camera, level, renderDistance, deltaTracker);
        Vector4f color = fog.color;
        // No fog active: leave the colour alone.
        if (!FakeFriendClient.isFoggy && FakeFriendClient.preMoonFog <= 0.0F) return;

        if (!mimic$loggedOnce) {
            mimic$loggedOnce = true;
            FakeFriendMod.LOGGER.info("[Mimic] FogRendererMixin активен — туман перекрашен");
        }

        // The alpha is kept from the vanilla colour; only the RGB channels are replaced.
        float a = color.w;
        if (FakeFriendClient.bloodMoonActive) {
            // Brightened red tint derived from the fog's own brightness.
            float lum = Math.max(color.x, Math.max(color.y, color.z));
            // Three times the brightness plus a small base, capped at 1. For example, lum 0.2
            // gives k 0.645, so the colour is (0.645, 0.47, 0.50).
            float k = Math.min(1.0F, 0.045F + lum * 3.0F);
            color.set(k, k * 0.73F, k * 0.77F, a);
        } else if (!FakeFriendClient.isFoggy) {
            // Blend from the vanilla colour towards the same red tint by the ramp.
            float k = Math.min(1.0F, FakeFriendClient.preMoonFog);
            float lum = Math.max(color.x, Math.max(color.y, color.z));
            float tint = Math.min(1.0F, 0.045F + lum * 3.0F);
            color.set(color.x * (1.0F - k) + tint * k,
                    color.y * (1.0F - k) + tint * 0.73F * k,
                    color.z * (1.0F - k) + tint * 0.77F * k, a);
        } else {
            // Eve fog: near-black.
            color.set(0.02F, 0.02F, 0.025F, a);
        }
    }
}
