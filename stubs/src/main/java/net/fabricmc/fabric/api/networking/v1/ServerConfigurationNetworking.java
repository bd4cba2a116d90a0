// Stands in for Fabric API's ServerConfigurationNetworking: configuration-phase payloads to and from a joining client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationNetworking {
    private ServerConfigurationNetworking() {}

    private static final Map<Identifier, ConfigurationPacketHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                  ConfigurationPacketHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    // Whether the joining client said it can receive this payload type.
    public static boolean canSend(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        return handler.clientChannels().contains(type.id());
    }

    public static void send(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload payload) {
        CustomPacketPayload sent = PayloadTypeRegistry.clientboundConfiguration().roundTrip(payload, new FriendlyByteBuf());
        handler.send(new ClientboundCustomPayloadPacket(sent));
    }

    // A payload from the joining client reaches the receiver registered for its type.
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(ServerConfigurationPacketListenerImpl handler,
                                                                  MinecraftServer server, T payload) {
        T read = PayloadTypeRegistry.serverboundConfiguration().roundTrip(payload, new FriendlyByteBuf());
        ConfigurationPacketHandler<T> receiver = (ConfigurationPacketHandler<T>) RECEIVERS.get(payload.type().id());
        if (receiver == null) return false;
        receiver.receive(read, new Context() {
            @Override public MinecraftServer server() { return server; }

            @Override public ServerConfigurationPacketListenerImpl packetListener() { return handler; }
        });
        return true;
    }

    @FunctionalInterface
    public interface ConfigurationPacketHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * This Context offers only the server and the packet listener, with no responseSender(), which
     * Fabric API's configuration-phase Context provides for replying to the client.
     */
    public interface Context {
        MinecraftServer server();

        ServerConfigurationPacketListenerImpl packetListener();
    }
}
