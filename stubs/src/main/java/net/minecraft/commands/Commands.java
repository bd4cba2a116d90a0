// Stands in for Minecraft's Commands: the server's command dispatcher and the builders commands are made with.
package net.minecraft.commands;

import java.util.function.Predicate;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * The game registers its whole command set here; this constructor adds only say, one gamerule
     * and a plain setblock before the Fabric callback.
     */
    public Commands(CommandSelection selection) {
        net.minecraft.server.commands.SayCommand.register(dispatcher);
        // the game's own /gamerule, for the one rule the mods touch: players see command replies only while it is on
        dispatcher.register(literal("gamerule").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(literal(GameRules.SEND_COMMAND_FEEDBACK.id()).then(argument("value", BoolArgumentType.bool()).executes(ctx -> {
                    boolean on = BoolArgumentType.getBool(ctx, "value");
                    ctx.getSource().getServer().getGameRules().set(GameRules.SEND_COMMAND_FEEDBACK, on, ctx.getSource().getServer());
                    ctx.getSource().sendSuccess(() -> Component.literal("Gamerule sendCommandFeedback is now set to: " + on), true);
                    return 1;
                }))));
        // the game's own /setblock X Y Z BLOCK, for the blocks this world knows
        dispatcher.register(literal("setblock").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("x", IntegerArgumentType.integer(-30000000, 30000000))
                .then(argument("y", IntegerArgumentType.integer(-64, 320))
                .then(argument("z", IntegerArgumentType.integer(-30000000, 30000000))
                .then(argument("block", StringArgumentType.greedyString()).executes(ctx -> {
                    // Block properties or NBT after the id, which the game accepts, match no block
                    // here. An unknown id throws IllegalArgumentException, which is reported as an
                    // unexpected error rather than as the game's parse error.
                    Block block = block(StringArgumentType.getString(ctx, "block").replaceFirst("^minecraft:", ""));
                    BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "y"),
                            IntegerArgumentType.getInteger(ctx, "z"));
                    Entity e = ctx.getSource().getEntity();
                    (e != null ? e.level() : ctx.getSource().getServer().overworld()).setBlockAndUpdate(pos, block.defaultBlockState());
                    ctx.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
                    return 1;
                }))))));
        // The build context given to registrants is empty here, unlike the game's, which offers
        // registry lookups.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() { }, selection);
    }

    private static Block block(String id) {
        try {
            for (java.lang.reflect.Field f : Blocks.class.getFields()) {
                if (f.get(null) instanceof Block b && b.id().equals(id)) return b;
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("Unknown block type: " + id);
    }

    // Runs a typed line (with or without the leading slash); a line that does not parse is told to the source.
    public int performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
            return 0;
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) { return source -> source.hasPermission(level); }

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
}
