/*
 * Links a source player's UUID to a mimic entity's network id, with an active flag switching the
 * link on or off, on fakefriend:locator_spoof.
 */
package dev.milaria.fakefriend.networking;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Locator spoof state: links a source player to the mimic entity with
 * {@link #mimicEntityId}, switched on or off by {@code active}.
 */
public record LocatorSpoofPayload(
        UUID sourceUuid,
        int mimicEntityId,
        boolean active
) implements CustomPacketPayload {

    public static final Type<LocatorSpoofPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("fakefriend", "locator_spoof"));

    /**
     * Written in order: the UUID as two longs (16 bytes), the entity id as a fixed four-byte int
     * rather than a var int, then the active byte. That gives 21 bytes per message.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LocatorSpoofPayload> CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, LocatorSpoofPayload::sourceUuid,
            ByteBufCodecs.INT, LocatorSpoofPayload::mimicEntityId,
            ByteBufCodecs.BOOL, LocatorSpoofPayload::active,
            LocatorSpoofPayload::new
    );

    /**
     * Returning the shared ID lets the networking layer pick CODEC for this payload.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
