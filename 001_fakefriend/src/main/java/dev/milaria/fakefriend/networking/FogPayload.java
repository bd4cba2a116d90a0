/*
 * Carries one enable flag on fakefriend:fog_update to switch the fog on or off.
 */
package dev.milaria.fakefriend.networking;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Turns the fog on or off. */
public record FogPayload(boolean enable) implements CustomPacketPayload {
    /**
     * The channel path is fog_update rather than the record's name. Both ends must use this exact
     * ID for the codec to be found.
     */
    public static final Type<FogPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("fakefriend", "fog_update"));

    /**
     * The flag travels as a single boolean byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FogPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, FogPayload::enable,
            FogPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
