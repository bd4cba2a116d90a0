/*
 * Calls the volume hook of the mixin directly by reflection with a hand-made callback, so the
 * effect of the pale veil can be checked without a sound engine. The hook reads the static
 * PaleVeil.active; the AfterEach lowers it again so the raised veil does not leak into other
 * tests.
 */
package dev.milaria.fakefriend.mixin.client;

import dev.milaria.fakefriend.client.PaleVeil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;

import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import static org.junit.jupiter.api.Assertions.*;

/** Слух под бледной пеленой: музыка громче (не выше 1), мир тише, голос и интерфейс как есть. */
class SoundVolumeMixinTest {

    @AfterEach
    void liftVeil() {
        PaleVeil.active = false;
    }

    private static float heard(SoundSource source, float volume) throws Exception {
        Method hook = SoundVolumeMixin.class.getDeclaredMethod("mimic$paleHearing",
                float.class, SoundSource.class, CallbackInfoReturnable.class);
        hook.setAccessible(true);
        // The callback is cancellable and preloaded with the input volume, so a hook that sets
        // nothing returns the input unchanged.
        CallbackInfoReturnable<Float> cir = new CallbackInfoReturnable<>("calculateVolume", true, volume);
        hook.invoke(new SoundVolumeMixin(), volume, source, cir);
        return cir.getReturnValue();
    }

    @Test
    void veilReshapesVolumesBySource() throws Exception {
        assertEquals(0.5f, heard(SoundSource.HOSTILE, 0.5f), "без пелены ничего не меняется");
        PaleVeil.active = true;
        // Worked numbers: music 0.5 becomes 0.575, a factor of 1.15. Records at 0.9 × 1.15 = 1.035
        // would pass 1, and the expected value is 1.0. Hostile 0.5 becomes 0.275, a factor of
        // 0.55.
        assertEquals(0.575f, heard(SoundSource.MUSIC, 0.5f), 1e-6);
        assertEquals(1.0f, heard(SoundSource.RECORDS, 0.9f), 1e-6);
        assertEquals(0.5f, heard(SoundSource.VOICE, 0.5f));
        assertEquals(0.5f, heard(SoundSource.UI, 0.5f));
        assertEquals(0.275f, heard(SoundSource.HOSTILE, 0.5f), 1e-6);
    }
}
