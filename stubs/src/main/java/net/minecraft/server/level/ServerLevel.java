// Stands in for Minecraft's ServerLevel: a level on the server; ticks its entities, keeps its players and seed.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private long gameTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public long getSeed() { return seed; }

    @Override
    public long getGameTime() { return gameTime; }

    // The overworld clock's ticks: the time of day is this modulo 24000.
    public long getOverworldClockTime() {
        return server.clockManager().getTotalTicks(registryAccess().getOrThrow(WorldClocks.OVERWORLD));
    }

    public RegistryAccess registryAccess() { return server.registryAccess(); }

    @Override
    public List<ServerPlayer> players() { return players; }

    public void addPlayer(ServerPlayer player) {
        player.setLevel(this);
        if (!players.contains(player)) players.add(player);
    }

    @Override
    public void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer p) players.remove(p);
        else super.removeEntity(entity);
    }

    public Iterable<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>(players);
        all.addAll(entities);
        return all;
    }

    @Override
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        if (sound == null) return;
        double range = 16.0 * Math.max(1f, volume);
        for (ServerPlayer p : players) {
            if (p == except || p.connection == null || p.distanceToSqr(x, y, z) > range * range) continue;
            // The sound seed here is always 0, whereas Minecraft's level passes a random seed for
            // each sound.
            p.connection.send(new ClientboundSoundPacket(Holder.direct(sound), source, x, y, z, volume, pitch, 0L));
        }
    }

    /**
     * No particle packet is sent and 0 is returned, unlike Minecraft, which sends the particles to
     * nearby players and returns how many received them.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return 0;
    }

    /**
     * Only the game time, entities and players are ticked here, with none of Minecraft's weather,
     * block or chunk updates.
     */
    public void tick() {
        gameTime++;
        for (Entity e : new ArrayList<>(entities)) if (!e.isRemoved()) e.tick();
        for (ServerPlayer p : new ArrayList<>(players)) p.tick();
    }
}
