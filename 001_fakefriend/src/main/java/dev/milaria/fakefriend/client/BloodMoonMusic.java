package dev.milaria.fakefriend.client;

import dev.milaria.fakefriend.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

/**
 * Repeated playback of the Blood Moon theme as background music.
 *
 * The track is started/stopped by server signal, and re-requested every client tick
 * while active: once the current instance is no longer playing, a new one is started.
 * On start, the player's current music and jukebox records are stopped.
 */
public final class BloodMoonMusic {

    private BloodMoonMusic() {}

    /** Track volume (0..1). */
    private static final float VOLUME = 1.0f;

    /**
     * Null whenever no instance is owned; play() refuses to start while it is set, so there is at
     * most one playing copy.
     */
    private static SimpleSoundInstance current = null;
    /**
     * Set by start() and cleared by stop(); tick() only restarts the track while this is true.
     */
    private static boolean wanted = false;

    public static void start() {
        wanted = true;
        final Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            // stop background music and jukebox records so they don't play in parallel
            mc.getSoundManager().stop(null, SoundSource.MUSIC);
            mc.getSoundManager().stop(null, SoundSource.RECORDS);
        }
        // play() does nothing while current is still set, so a repeated start() does not layer a
        // second copy.
        play();
    }

    public static void stop() {
        wanted = false;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && current != null) {
            mc.getSoundManager().stop(current);
            // Cleared so the next start() can create a fresh instance instead of being blocked by
            // the stopped one.
            current = null;
        }
    }

    /**
     * If the blood moon is active and the track has finished, start it again.
     */
    public static void tick() {
        if (!wanted) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        // if the track is still playing, nothing to do
        if (current != null && mc.getSoundManager().isActive(current)) {
            return;
        }
        // track over (or never started): start a new one
        current = null;
        play();
    }

    private static void play() {
        final Minecraft mc = Minecraft.getInstance();
        if (mc == null || current != null) {
            return;
        }
        // no attenuation, relative to the listener: heard the same everywhere
        current = new SimpleSoundInstance(
            ModSounds.BLOOD_MOON_THEME.location(),
            SoundSource.MUSIC,
            VOLUME,
            1.0f,
            SoundInstance.createUnseededRandom(),
            false,
            0,
            SoundInstance.Attenuation.NONE,
            0.0, 0.0, 0.0,
            true);
        // Looping is off, so repetition comes only from tick() noticing the end and calling play()
        // again.
        mc.getSoundManager().play(current);
    }
}
