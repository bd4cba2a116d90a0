/*
 * While the shared fog flag is set, a layer on the client level's environment attributes clears
 * the sunrise and sunset colour's alpha, so dawn and dusk glow vanish.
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
 * No sunrise or sunset glow while the fog is active: a time-based layer makes
 * the sunrise/sunset colour transparent.
 */
@Mixin(ClientLevel.class)
public class DimensionEffectsMixin {

    /**
     * Runs at RETURN, after the level has registered its own attribute layers.
     */
    @Inject(method = "addEnvironmentAttributeLayers", at = @At("RETURN"))
    private void mimic$addNoSunriseLayer(EnvironmentAttributeSystem.Builder builder,
                                         CallbackInfoReturnable<EnvironmentAttributeSystem.Builder> cir) {
        // The flag is checked each time the layer is evaluated, and when it is off the colour
        // passes through unchanged.
        builder.addTimeBasedLayer(EnvironmentAttributes.SUNRISE_SUNSET_COLOR,
                (color, cacheTickId) -> FakeFriendClient.isFoggy ? ARGB.transparent(color) : color);
    }
}
