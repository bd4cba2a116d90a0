/*
 * Gives other code read access to two private members of the server's configuration-phase packet
 * listener: its player profile method and its client information field.
 */
package dev.milaria.fakefriend.mixin;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Reads the connecting player's GameProfile and ClientInformation during the
 * configuration phase.
 */
@Mixin(ServerConfigurationPacketListenerImpl.class)
public interface ConfigurationProfileAccessor {

    /**
     * Calls the listener's own playerProfile method.
     */
    @Invoker("playerProfile")
    GameProfile fakefriend$playerProfile();

    /**
     * Reads the listener's clientInformation field directly.
     */
    @Accessor("clientInformation")
    ClientInformation fakefriend$clientInformation();
}
