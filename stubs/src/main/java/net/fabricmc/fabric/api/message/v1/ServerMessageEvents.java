// Stands in for Fabric API's ServerMessageEvents: listeners that may stop a chat, /say or game message.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerMessageEvents {
    private ServerMessageEvents() {}

    public static final Event<AllowChatMessage> ALLOW_CHAT_MESSAGE = EventFactory.createArrayBacked(
            AllowChatMessage.class, listeners -> (message, sender, params) -> {
                for (AllowChatMessage l : listeners) if (!l.allowChatMessage(message, sender, params)) return false;
                return true;
            });

    public static final Event<AllowCommandMessage> ALLOW_COMMAND_MESSAGE = EventFactory.createArrayBacked(
            AllowCommandMessage.class, listeners -> (message, source, params) -> {
                for (AllowCommandMessage l : listeners) if (!l.allowCommandMessage(message, source, params)) return false;
                return true;
            });

    public static final Event<AllowGameMessage> ALLOW_GAME_MESSAGE = EventFactory.createArrayBacked(
            AllowGameMessage.class, listeners -> (server, message, overlay) -> {
                for (AllowGameMessage l : listeners) if (!l.allowGameMessage(server, message, overlay)) return false;
                return true;
            });

    @FunctionalInterface
    public interface AllowChatMessage {
        boolean allowChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound params);
    }

    @FunctionalInterface
    public interface AllowCommandMessage {
        boolean allowCommandMessage(PlayerChatMessage message, CommandSourceStack source, ChatType.Bound params);
    }

    @FunctionalInterface
    public interface AllowGameMessage {
        boolean allowGameMessage(MinecraftServer server, Component message, boolean overlay);
    }
}
