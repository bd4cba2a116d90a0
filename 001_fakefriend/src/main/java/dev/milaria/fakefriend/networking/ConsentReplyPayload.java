/*
 * Returns the player's answer as two flags, accepted and remembered, on fakefriend:consent_reply.
 */
package dev.milaria.fakefriend.networking;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The player's answer to the consent request.
 */
public record ConsentReplyPayload(
    boolean accepted,
    boolean remembered
) implements CustomPacketPayload {

    public static final Type<ConsentReplyPayload> ID =
        new Type<>(Identifier.fromNamespaceAndPath("fakefriend", "consent_reply"));

    /**
     * Writes accepted before remembered, giving two bytes per message, and reads them in that same
     * order. The codec works on a plain FriendlyByteBuf, so it needs no registry access.
     */
    public static final StreamCodec<FriendlyByteBuf, ConsentReplyPayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.BOOL, ConsentReplyPayload::accepted,
        ByteBufCodecs.BOOL, ConsentReplyPayload::remembered,
        ConsentReplyPayload::new
    );

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
