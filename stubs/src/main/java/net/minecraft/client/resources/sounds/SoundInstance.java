// Stands in for Minecraft's SoundInstance: one playing of a sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    Identifier getLocation();

    SoundSource getSource();

    static RandomSource createUnseededRandom() {
        return new RandomSource();
    }

    enum Attenuation {
        NONE, LINEAR
    }
}
