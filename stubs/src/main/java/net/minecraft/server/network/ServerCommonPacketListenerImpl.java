// Stands in for Minecraft's ServerCommonPacketListenerImpl: one client's connection; keeps what was sent to it.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();
    private Component disconnectReason;

    protected ServerCommonPacketListenerImpl(MinecraftServer server) { this.server = server; }

    /**
     * The packet is only recorded for drainSent, nothing is written to a network connection as in
     * Minecraft.
     */
    public synchronized void send(Packet<?> packet) { sent.add(packet); }

    // Hands over what was sent since the last call.
    public synchronized List<Packet<?>> drainSent() {
        List<Packet<?>> out = new ArrayList<>(sent);
        sent.clear();
        return out;
    }

    public void disconnect(Component reason) {
        if (disconnectReason != null) return;
        disconnectReason = reason;
        send(new ClientboundDisconnectPacket(reason));
        onDisconnect(reason);
    }

    public Component disconnectReason() { return disconnectReason; }

    protected void onDisconnect(Component reason) {
    }
}
