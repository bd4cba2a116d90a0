// Stands in for Minecraft's ServerGamePacketListenerImpl: a joined player's play connection.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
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

    // The player typed a chat line: unless a listener stops it, everyone sees "<name> text".
    public void chat(String text) {
        PlayerChatMessage message = new PlayerChatMessage(player.getUUID(), text);
        ChatType.Bound params = new ChatType.Bound(player.getName());
        if (!ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(message, player, params)) return;
        Component line = Component.literal("<" + player.getName().getString() + "> " + text);
        // Sent as a plain system line, unlike Minecraft, which broadcasts a signed player chat
        // message.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) p.sendSystemMessage(line);
    }

    @Override
    protected void onDisconnect(Component reason) { server.getPlayerList().remove(player); }
}
