// Stands in for Minecraft's PlayerChatMessage: a chat line a player typed.
package net.minecraft.network.chat;

import java.util.UUID;

public record PlayerChatMessage(UUID sender, String text) {
}
