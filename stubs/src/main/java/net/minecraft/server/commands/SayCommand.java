// Stands in for Minecraft's SayCommand: `/say <message>` (operators) puts "[name] message" in everyone's chat.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;

public final class SayCommand {
    private SayCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The message is a plain greedy string, so unlike Minecraft's /say, which takes a message
        // argument, any entity selectors in it stay as typed and are not resolved to names.
        dispatcher.register(Commands.literal("say").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("message", StringArgumentType.greedyString()).executes(ctx -> {
                    CommandSourceStack source = ctx.getSource();
                    UUID sender = source.getPlayer() != null ? source.getPlayer().getUUID() : new UUID(0L, 0L);
                    PlayerChatMessage message = new PlayerChatMessage(sender, StringArgumentType.getString(ctx, "message"));
                    source.getServer().getPlayerList().broadcastChatMessage(message, source,
                            new ChatType.Bound(Component.literal(source.getTextName())));
                    return 1;
                })));
    }
}
