/*
 * Carries a shot's name as a single string on fakefriend:shot.
 */
package dev.milaria.fakefriend.networking;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A shot, identified by name. */
public record ShotPayload(String name) implements CustomPacketPayload {
    public static final Type<ShotPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("fakefriend", "shot"));

    /**
     * STRING_UTF8 writes a var-int length prefix and then the UTF-8 bytes, and it rejects strings
     * longer than its default limit of 32767 characters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ShotPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ShotPayload::name,
            ShotPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
