// Stands in for Fabric API's ClientPlayNetworking: play-phase receivers kept by payload type for the host to
// deliver to; what the client sends goes to the server link the host sets on connect.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Set<CustomPacketPayload.Type<?>> SERVER_TAKES = ConcurrentHashMap.newKeySet();
    private static volatile PacketSender server;

    private ClientPlayNetworking() {}

    /** False if the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                PlayPayloadHandler<T> handler) {
        // Fabric API throws for a type whose codec is unregistered; this stub takes any.
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** The payload types that have a receiver. */
    public static Set<Identifier> getGlobalReceivers() {
        return RECEIVERS.keySet().stream().map(CustomPacketPayload.Type::id).collect(Collectors.toSet());
    }

    public static void send(CustomPacketPayload payload) {
        PacketSender link = server;
        if (link == null) throw new IllegalStateException("not connected to a server");
        link.sendPacket(payload);
    }

    /** Whether the connected server takes payloads of this type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return server != null && SERVER_TAKES.contains(type);
    }

    /** Host: the client joined a server that takes the given payload types. */
    public static void connect(PacketSender toServer, Set<? extends CustomPacketPayload.Type<?>> serverTakes) {
        SERVER_TAKES.clear();
        SERVER_TAKES.addAll(serverTakes);
        server = toServer;
    }

    /** Host: the client left the server. */
    public static void disconnect() {
        server = null;
        SERVER_TAKES.clear();
    }

    /** Host: hands a payload from the server to its receiver; false if none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean deliver(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler == null) return false;
        handler.receive(payload, Minecraft::getInstance);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        /**
         * Fabric API's context also gives the player and a response sender.
         */
        Minecraft client();
    }
}
