/*
 * Carries one active flag on fakefriend:pale_veil that enables or disables the pale veil.
 */
package dev.milaria.fakefriend.networking;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Enables or disables the pale veil. */
public record PaleVeilPayload(boolean active) implements CustomPacketPayload {
    public static final Type<PaleVeilPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("fakefriend", "pale_veil"));

    /**
     * The flag travels as a single boolean byte, decoded straight into the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PaleVeilPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, PaleVeilPayload::active,
            PaleVeilPayload::new
    );

    /**
     * Returning the shared ID lets the networking layer pick CODEC for this payload.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
