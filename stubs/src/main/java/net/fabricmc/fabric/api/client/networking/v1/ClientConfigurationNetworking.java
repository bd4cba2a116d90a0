// Stands in for Fabric API's ClientConfigurationNetworking: configuration-phase receivers kept by payload
// type for the host to deliver to; what the client sends goes to the link the host sets while configuring.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientConfigurationNetworking {
    private static final Map<CustomPacketPayload.Type<?>, ConfigurationPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile PacketSender server;

    private ClientConfigurationNetworking() {}

    /** False if the type already has a receiver. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                ConfigurationPayloadHandler<T> handler) {
        // Fabric API throws for a payload type whose codec is not registered; this stub takes any
        // type.
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** The payload types that have a receiver. */
    public static Set<Identifier> getGlobalReceivers() {
        return RECEIVERS.keySet().stream().map(CustomPacketPayload.Type::id).collect(Collectors.toSet());
    }

    public static void send(CustomPacketPayload payload) {
        PacketSender link = server;
        if (link == null) throw new IllegalStateException("not configuring a connection");
        link.sendPacket(payload);
    }

    /** Host: the configuration phase starts (a link) or ends (null). */
    public static void connect(PacketSender toServer) {
        server = toServer;
    }

    /** Host: hands a payload from the server to its receiver; false if none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean deliver(T payload) {
        ConfigurationPayloadHandler<T> handler = (ConfigurationPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler == null) return false;
        handler.receive(payload, Minecraft::getInstance);
        return true;
    }

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
