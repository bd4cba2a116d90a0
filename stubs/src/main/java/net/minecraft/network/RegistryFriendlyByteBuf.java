// Stands in for Minecraft's RegistryFriendlyByteBuf: the play-phase payload buffer.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
