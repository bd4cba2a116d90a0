// Stands in for Minecraft's ClientboundGameEventPacket: a small game event for one client (e.g. the arrow-hit ding).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type event, float param) implements Packet<Object> {
    public static final Type PLAY_ARROW_HIT_SOUND = new Type(6);

    public record Type(int id) {
    }
}
