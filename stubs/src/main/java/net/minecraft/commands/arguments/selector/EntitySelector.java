// Stands in for Minecraft's EntitySelector: a player name or @s / @p, found when the command runs.
package net.minecraft.commands.arguments.selector;

import java.util.Comparator;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public record EntitySelector(String text) {
    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer found = switch (text) {
            case "@s" -> source.getPlayer();
            case "@p" -> source.getServer().getPlayerList().getPlayers().stream()
                    .min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition())))
                    .orElse(null);
            // Here @a, @r or a UUID is looked up as a player name, whereas Minecraft resolves them
            // as selectors.
            default -> source.getServer().getPlayerList().getPlayerByName(text);
        };
        if (found == null) throw new CommandSyntaxException("No player was found");
        return found;
    }
}
