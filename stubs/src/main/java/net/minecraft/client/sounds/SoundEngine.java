// Stands in for Minecraft's SoundEngine: only the volume rule a mixin targets.
package net.minecraft.client.sounds;

import net.minecraft.sounds.SoundSource;

public class SoundEngine {
    /** The volume a sound plays at, kept within 0..1. */
    public float calculateVolume(float volume, SoundSource source) {
        // The source is ignored here; Minecraft's first multiplies by that source's volume
        // setting.
        return Math.max(0f, Math.min(1f, volume));
    }
}
