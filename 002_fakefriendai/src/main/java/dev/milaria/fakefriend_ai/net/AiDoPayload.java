package dev.milaria.fakefriend_ai.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Курки в панели. Строка, не enum: сервер, который не узнаёт кнопку,
 * просто говорит "не знаю такой" — а не падает парсить пакет.
 */
public record AiDoPayload(String action, String arg) implements CustomPacketPayload {

    /** Действия кнопок. */
    public static final String QUALITY = "quality";
    /**
     * These strings are the wire contract with the client: renaming one makes older clients fall
     * into the unknown-button reply instead of acting.
     */
    public static final String ENABLED = "enabled";
    public static final String DOWNLOAD = "download";
    public static final String CANCEL = "cancel";
    public static final String LANG = "lang";
    /** Установить модель. */
    public static final String INSTALL = "install";
    /** Пропустить настройку моделей. */
    public static final String SKIP = "skip";
    /** Кнопки голосов; сервер пускает их только по
     *  {@link dev.milaria.fakefriend_ai.MindApi#isVoiceAdmin}. */
    public static final String VOICE_KEEP = "voice_keep";
    /**
     * The server receiver matches these two by literal string before the operator check, so the
     * literals there must stay equal to these values.
     */
    public static final String VOICE_DROP = "voice_drop";

    public static final Type<AiDoPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("fakefriend_ai", "ai_do"));

    /**
     * Both strings are always written, so a button without an argument still sends arg as an empty
     * string, never null.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AiDoPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, AiDoPayload::action,
                    ByteBufCodecs.STRING_UTF8, AiDoPayload::arg,
                    AiDoPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
