// Stands in for Minecraft's Packet: something the server sends down a connection.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
