// Stands in for Minecraft's ConfigurationTask: a step a joining client goes through before play.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public interface ConfigurationTask {
    void start(Consumer<Packet<?>> sender);

    // True when the task is finished by waiting alone.
    default boolean tick() { return false; }

    Type type();

    record Type(String id) {
    }
}
