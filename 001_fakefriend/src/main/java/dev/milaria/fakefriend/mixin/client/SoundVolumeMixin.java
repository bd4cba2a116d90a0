package dev.milaria.fakefriend.mixin.client;

import dev.milaria.fakefriend.client.PaleVeil;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the pale veil is active, music and records get louder and the rest of
 * the world gets quieter; master, UI and voice are left as they are.
 */
@Mixin(SoundEngine.class)
public class SoundVolumeMixin {

    private static final float MUSIC_GAIN = 1.15f;
    private static final float WORLD_DUCK = 0.55f;

    @Inject(method = "calculateVolume(FLnet/minecraft/sounds/SoundSource;)F",
            at = @At("RETURN"), cancellable = true)
    private void mimic$paleHearing(float volume, SoundSource category, CallbackInfoReturnable<Float> cir) {
        if (!PaleVeil.active) return;
        if (category == null) return;
        float base = cir.getReturnValue();
        switch (category) {
            // Music is capped at 1 so that boosted volume never goes above full. For example, 0.9
            // becomes 1.0 instead of 1.035.
            case MUSIC, RECORDS -> cir.setReturnValue(Math.min(1f, base * MUSIC_GAIN));
            case MASTER, UI, VOICE -> cir.setReturnValue(base); // unchanged
            // Every other category, such as blocks or hostile sounds, is scaled to 55% of its
            // volume.
            default -> cir.setReturnValue(base * WORLD_DUCK); // all other world sounds
        }
    }
}
