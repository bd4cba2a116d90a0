// Stands in for Minecraft's SoundManager: keeps which sounds are playing and which were started, so a host
// can print them, and which were stopped; no audio is made. A sound plays until it is stopped.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> started = new ArrayList<>();
    private final List<SoundInstance> stopped = new ArrayList<>();

    public synchronized void play(SoundInstance sound) {
        playing.add(sound);
        started.add(sound);
    }

    public synchronized void stop(SoundInstance sound) {
        if (playing.remove(sound)) stopped.add(sound);
    }

    /** Stops the sounds with this id (any id if null) in this source (any source if null). */
    public synchronized void stop(Identifier id, SoundSource source) {
        playing.removeIf(s -> (id == null || id.equals(s.getLocation())) && (source == null || source == s.getSource())
                && stopped.add(s));
    }

    public synchronized boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** Host: the sounds started since the last call. */
    public synchronized List<SoundInstance> takeStarted() {
        List<SoundInstance> out = new ArrayList<>(started);
        started.clear();
        return out;
    }

    /** Host: the sounds stopped since the last call. */
    public synchronized List<SoundInstance> takeStopped() {
        List<SoundInstance> out = new ArrayList<>(stopped);
        stopped.clear();
        return out;
    }
}
