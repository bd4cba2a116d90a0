// Stands in for Minecraft's PlayerList: who is online, joining, leaving and respawning.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }

    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    // A game message every player would see; a listener may hold it back.
    public void broadcastSystemMessage(Component message, boolean overlay) {
        if (!ServerMessageEvents.ALLOW_GAME_MESSAGE.invoker().allowGameMessage(server, message, overlay)) return;
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }

    // A chat message from a command (/say); a listener may hold it back.
    public void broadcastChatMessage(PlayerChatMessage message, CommandSourceStack source, ChatType.Bound params) {
        if (!ServerMessageEvents.ALLOW_COMMAND_MESSAGE.invoker().allowCommandMessage(message, source, params)) return;
        Component line = Component.literal("[" + params.name().getString() + "] " + message.text());
        for (ServerPlayer p : players) p.sendSystemMessage(line);
    }

    // The player enters play: placed in its level, then the join listeners run.
    public void placeNewPlayer(ServerPlayer player) {
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        player.level().addPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, payload -> player.connection.send(
                new net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket(payload)), server);
    }

    // The player's connection closed: the leave listeners run, then the player is taken out.
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        players.remove(player);
        player.level().removeEntity(player);
    }

    // A dead player comes back as a new player object at its respawn point (or the world spawn).
    public ServerPlayer respawn(ServerPlayer old, boolean keepInventory, Entity.RemovalReason reason) {
        // keepInventory is never read here, unlike Minecraft, which uses it when carrying state
        // over to the new player.
        players.remove(old);
        old.remove(reason);
        ServerPlayer.RespawnConfig config = old.getRespawnConfig();
        ServerLevel level = server.overworld();
        // Without respawn data this is x 0, z 0 at Level.GROUND_Y, not the world spawn Minecraft
        // uses.
        BlockPos at = new BlockPos(0, Level.GROUND_Y, 0);
        float yaw = 0f;
        if (config != null) {
            LevelData.RespawnData data = config.respawnData();
            ServerLevel wanted = server.getLevel(data.dimension());
            if (wanted != null) level = wanted;
            at = data.pos();
            yaw = data.yaw();
        }
        ServerPlayer fresh = new ServerPlayer(server, level, old.getGameProfile(), old.clientInformation());
        fresh.setRespawnPosition(config, false);
        fresh.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0f);
        old.connection.setPlayer(fresh);
        players.add(fresh);
        level.addPlayer(fresh);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, fresh, false);
        return fresh;
    }
}
