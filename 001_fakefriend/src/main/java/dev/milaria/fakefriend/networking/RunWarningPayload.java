/*
 * Carries a duration in ticks for the run warning on fakefriend:run_warning.
 */
package dev.milaria.fakefriend.networking;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Run warning lasting {@code ticks}. */
public record RunWarningPayload(int ticks) implements CustomPacketPayload {
    public static final Type<RunWarningPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("fakefriend", "run_warning"));

    /**
     * VAR_INT sizes the value by magnitude. For example, 100 ticks fits in one byte and 200 needs
     * two, while a negative count always takes five bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RunWarningPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RunWarningPayload::ticks,
            RunWarningPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
