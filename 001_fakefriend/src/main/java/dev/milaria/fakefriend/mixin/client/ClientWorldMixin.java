/*
 * Adds a layer to the client level's environment attributes that, while the shared blood-moon flag
 * is set, replaces each sky colour with a red one of matching brightness.
 */
package dev.milaria.fakefriend.mixin.client;

import dev.milaria.fakefriend.client.FakeFriendClient;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.ARGB;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.EnvironmentAttributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blood-red sky: while the blood moon is active, a time-based layer on the
 * sky colour attribute turns the sky red.
 */
@Mixin(ClientLevel.class)
public class ClientWorldMixin {

    /**
     * Runs at RETURN, after the level has built its own layers.
     */
    @Inject(method = "addEnvironmentAttributeLayers", at = @At("RETURN"))
    private void mimic$addBloodSkyLayer(EnvironmentAttributeSystem.Builder builder,
                                        CallbackInfoReturnable<EnvironmentAttributeSystem.Builder> cir) {
        // The flag is read inside the lambda on every evaluation, so turning it on or off takes
        // effect without rebuilding layers.
        builder.addTimeBasedLayer(EnvironmentAttributes.SKY_COLOR,
                (skyColor, cacheTickId) -> FakeFriendClient.bloodMoonActive
                        ? mimic$bloodSky(skyColor)
                        : skyColor);
    }

    private static int mimic$bloodSky(int original) {
        int r = ARGB.red(original);
        int g = ARGB.green(original);
        int b = ARGB.blue(original);
        // Brightness is the largest channel. For example, sky (120, 160, 255) gives level 255, red
        // min(255, 408 + 12) = 255, green 28 and blue 36, fully opaque.
        int level = Math.max(r, Math.max(g, b));
        // Keep the sky's brightness, shift its hue to deep red.
        int red = Math.min(255, (int)(level * 1.6f) + 12);
        int green = level / 9;
        int blue = level / 7;
        return ARGB.color(255, red, green, blue);
    }
}
