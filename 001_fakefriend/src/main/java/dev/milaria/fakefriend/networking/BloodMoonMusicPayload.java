/*
 * Carries a single play flag on the fakefriend:blood_moon_music channel, encoded by CODEC and
 * tagged by ID through type().
 */
package dev.milaria.fakefriend.networking;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Toggle for the blood moon music: true plays it, false stops it. */
public record BloodMoonMusicPayload(boolean play) implements CustomPacketPayload {
    /**
     * Both sides must register this same type, since the networking layer matches a payload to its
     * codec by it.
     */
    public static final Type<BloodMoonMusicPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("fakefriend", "blood_moon_music"));

    /**
     * Encodes play as one boolean byte, and composite reads it back into the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BloodMoonMusicPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, BloodMoonMusicPayload::play,
            BloodMoonMusicPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
