// Stands in for Minecraft's ClientLevel: the client's copy of the level, its players and entities; the host
// keeps its time and contents in step with the server.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new CopyOnWriteArrayList<>();
    private final EnvironmentAttributeSystem.Builder environment =
            addEnvironmentAttributeLayers(new EnvironmentAttributeSystem.Builder());
    private volatile long gameTime;

    public ClientLevel() {
        super(Level.OVERWORLD, true);
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public long getGameTime() {
        // Changes only when the host sets it; Minecraft's client level also advances it each tick.
        return gameTime;
    }

    /** Host: the server's game time. */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return players;
    }

    /** Host: a player came into view. */
    public void addPlayer(AbstractClientPlayer player) {
        player.setLevel(this);
        players.add(player);
    }

    /** The entity or player with this network id, or null. */
    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        for (Entity p : players) if (p.getId() == id) return p;
        return null;
    }

    private EnvironmentAttributeSystem.Builder addEnvironmentAttributeLayers(EnvironmentAttributeSystem.Builder builder) {
        return builder;
    }
}
