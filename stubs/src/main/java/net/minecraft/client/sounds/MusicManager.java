// Stands in for Minecraft's MusicManager: the game's own background music. In a world one track plays; once it has
// stopped, the next starts after a pause of 6000 ticks. No audio: the track is a sound kept by the SoundManager.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public class MusicManager {
    private static final int PAUSE = 6000;
    private final Minecraft minecraft;
    private SoundInstance current;
    private int delay;

    public MusicManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Host: once a client tick. */
    public void tick() {
        if (current != null && !minecraft.getSoundManager().isActive(current)) stopPlaying();
        if (current == null && minecraft.player != null && delay-- <= 0) {
            current = new SimpleSoundInstance(Identifier.fromNamespaceAndPath("minecraft", "music.game"), SoundSource.MUSIC,
                    1f, 1f, SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
            minecraft.getSoundManager().play(current);
        }
    }

    public void stopPlaying() {
        if (current != null) minecraft.getSoundManager().stop(current);
        current = null;
        // The pause is fixed here; Minecraft's draws a random delay from the track's music
        // settings.
        delay = PAUSE;
    }
}
