/*
 * Sends the day for which the blood moon is prepared, as one variable-length long on
 * fakefriend:blood_moon_prepare.
 */
package dev.milaria.fakefriend.networking;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Prepares the blood moon for the given day. */
public record BloodMoonPreparePayload(long forDay) implements CustomPacketPayload {
    public static final Type<BloodMoonPreparePayload> ID = new Type<>(Identifier.fromNamespaceAndPath("fakefriend", "blood_moon_prepare"));

    /**
     * VAR_LONG keeps small values short. For example, day 5 fits in one byte, while any negative
     * day costs the full ten bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BloodMoonPreparePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, BloodMoonPreparePayload::forDay,
            BloodMoonPreparePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
