// Stands in for Minecraft's SoundSource: the volume category a sound plays in.
package net.minecraft.sounds;

public enum SoundSource {
    MUSIC, HOSTILE, NEUTRAL, PLAYERS, BLOCKS
}
