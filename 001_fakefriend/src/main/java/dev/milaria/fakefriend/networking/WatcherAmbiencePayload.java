/*
 * Carries the Watcher's ambience, a fog amount and a silence flag, together in one
 * fakefriend:watcher_ambience message.
 */
package dev.milaria.fakefriend.networking;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The Watcher's ambience: a {@code fog} amount and a {@code silence} flag.
 */
public record WatcherAmbiencePayload(float fog, boolean silence) implements CustomPacketPayload {
    public static final Type<WatcherAmbiencePayload> ID = new Type<>(Identifier.fromNamespaceAndPath("fakefriend", "watcher_ambience"));

    /**
     * Writes fog as a four-byte float, followed by the silence byte, giving five bytes per
     * message. The fog value is sent as is, with no clamping or range check here.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WatcherAmbiencePayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.FLOAT, WatcherAmbiencePayload::fog,
                    ByteBufCodecs.BOOL, WatcherAmbiencePayload::silence,
                    WatcherAmbiencePayload::new
            );

    /**
     * Returning the shared ID lets the networking layer pick CODEC for this payload.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
