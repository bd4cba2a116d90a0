/*
 * Carries the server's answer to the settings panel: an encoded state frame, whether this player
 * may change settings, and the last button's report, empty when the player only asked.
 * Non-operators get the absent frame and false.
 */
package dev.milaria.fakefriend_ai.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Шпаргалка сервера для клиента.
 *
 * <p><b>{@code snapshot}</b> — закодированный кадр состояния.
 *
 * <p><b>{@code mayEdit}</b> — может ли игрок менять настройки.
 *
 * <p><b>{@code said}</b> — ответ на последнее действие (может быть пустым).
 */
public record AiStatePayload(String snapshot, boolean mayEdit, Component said)
        implements CustomPacketPayload {

    public static final Type<AiStatePayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("fakefriend_ai", "ai_state"));

    /**
     * Fields are written and read in declaration order, a UTF-8 string, one boolean, then the
     * component, so sender and receiver must share this exact layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AiStatePayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, AiStatePayload::snapshot,
                    ByteBufCodecs.BOOL, AiStatePayload::mayEdit,
                    ComponentSerialization.STREAM_CODEC, AiStatePayload::said,
                    AiStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
