// Stands in for Minecraft's ServerConfigurationPacketListenerImpl: a joining client's configuration phase and its tasks.
package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;

public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl {
    private final GameProfile profile;
    private final ClientInformation clientInformation;
    private final Set<Identifier> clientChannels;
    private final Queue<ConfigurationTask> tasks = new ArrayDeque<>();
    private ConfigurationTask current;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, GameProfile profile,
                                                 ClientInformation clientInformation, Set<Identifier> clientChannels) {
        super(server);
        this.profile = profile;
        this.clientInformation = clientInformation;
        this.clientChannels = Collections.unmodifiableSet(new HashSet<>(clientChannels));
    }

    public GameProfile playerProfile() { return profile; }

    public ClientInformation clientInformation() { return clientInformation; }

    public Set<Identifier> clientChannels() { return clientChannels; }

    public void addTask(ConfigurationTask task) { tasks.add(task); }

    /**
     * Only tasks added by code run here, with none of Minecraft's own configuration tasks queued
     * first.
     */
    public void startConfiguration() {
        ServerConfigurationConnectionEvents.CONFIGURE.invoker().onSendConfiguration(this, server);
        startNextTask();
    }

    public void completeTask(ConfigurationTask.Type type) {
        if (current == null || !current.type().equals(type)) {
            throw new IllegalStateException("Unexpected request for task finish, current task: "
                    + (current == null ? null : current.type()) + ", requested: " + type);
        }
        current = null;
        startNextTask();
    }

    public void tick() {
        if (current != null && disconnectReason() == null && current.tick()) completeTask(current.type());
    }

    // Configuration is over when every task completed and the client is still there.
    public boolean isDone() { return current == null && tasks.isEmpty() && disconnectReason() == null; }

    /**
     * An empty queue sends nothing, while Minecraft ends this phase by sending the client a
     * finish-configuration packet, so callers poll isDone instead.
     */
    private void startNextTask() {
        if (current != null || disconnectReason() != null) return;
        current = tasks.poll();
        if (current != null) current.start(this::send);
    }
}
