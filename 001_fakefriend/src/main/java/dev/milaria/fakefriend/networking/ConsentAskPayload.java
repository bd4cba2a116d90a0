/*
 * Bundles a server id, a consent text version, a term length in days and a must-ask flag into one
 * fakefriend:consent_ask message.
 */
package dev.milaria.fakefriend.networking;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Request to ask the player for consent; the answer is a ConsentReplyPayload.
 */
public record ConsentAskPayload(
    String serverId,
    int textVersion,
    int termDays,
    boolean mustAsk
) implements CustomPacketPayload {

    public static final Type<ConsentAskPayload> ID =
        new Type<>(Identifier.fromNamespaceAndPath("fakefriend", "consent_ask"));

    /**
     * Fields are written and read in the listed order: a length-prefixed UTF-8 string, two var
     * ints, then a boolean. Reordering a line changes the wire format for both ends. The codec
     * works on a plain FriendlyByteBuf, so it needs no registry access.
     */
    public static final StreamCodec<FriendlyByteBuf, ConsentAskPayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8, ConsentAskPayload::serverId,
        ByteBufCodecs.VAR_INT, ConsentAskPayload::textVersion,
        ByteBufCodecs.VAR_INT, ConsentAskPayload::termDays,
        ByteBufCodecs.BOOL, ConsentAskPayload::mustAsk,
        ConsentAskPayload::new
    );

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
