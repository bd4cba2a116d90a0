/*
 * Carries an empty client-to-server request for the AI settings frame; the server replies with an
 * AiStatePayload.
 */
package dev.milaria.fakefriend_ai.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Клиент просит свежую шпаргалку. Пакет пустой; сервер отвечает
 * {@link AiStatePayload} со своим кадром.
 */
public record AiAskPayload() implements CustomPacketPayload {

    public static final Type<AiAskPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("fakefriend_ai", "ai_ask"));

    /**
     * The unit codec writes no bytes and always decodes to this one shared instance, as the record
     * holds no data.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AiAskPayload> CODEC =
            StreamCodec.unit(new AiAskPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
