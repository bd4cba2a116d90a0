// Stands in for Fabric API's CommandRegistrationCallback: mods add their commands to the dispatcher.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(CommandRegistrationCallback.class,
            listeners -> (dispatcher, access, selection) -> {
                for (CommandRegistrationCallback l : listeners) l.register(dispatcher, access, selection);
            });

    void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext access,
                  Commands.CommandSelection selection);
}
