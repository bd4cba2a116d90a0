/*
 * Carries one on flag on fakefriend:mind_toggle to switch the mind view.
 */
package dev.milaria.fakefriend.networking;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Switches the mind view on or off.
 */
public record MindTogglePayload(boolean on) implements CustomPacketPayload {

    public static final Type<MindTogglePayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("fakefriend", "mind_toggle"));

    /**
     * The flag travels as a single boolean byte, decoded straight into the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MindTogglePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, MindTogglePayload::on,
            MindTogglePayload::new
    );

    /**
     * Returning the shared ID lets the networking layer pick CODEC for this payload.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
