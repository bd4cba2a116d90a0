/*
 * Carries one visible flag on fakefriend:name_tags that sets whether name tags are shown.
 */
package dev.milaria.fakefriend.networking;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Toggle for whether name tags are visible. */
public record NameTagsPayload(boolean visible) implements CustomPacketPayload {
    public static final Type<NameTagsPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("fakefriend", "name_tags"));

    /**
     * The flag travels as a single boolean byte, decoded straight into the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NameTagsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, NameTagsPayload::visible,
            NameTagsPayload::new
    );

    /**
     * Returning the shared ID lets the networking layer pick CODEC for this payload.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
