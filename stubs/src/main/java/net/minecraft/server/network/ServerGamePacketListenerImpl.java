// Stands in for Minecraft's ServerGamePacketListenerImpl: a joined player's play connection.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    private ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        super(server);
        setPlayer(player);
    }

    public ServerPlayer getPlayer() { return player; }

    // After a respawn the connection carries the new player object.
    public void setPlayer(ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    @Override
    protected void onDisconnect(Component reason) { server.getPlayerList().remove(player); }
}
