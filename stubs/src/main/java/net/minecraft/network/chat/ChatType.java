// Stands in for Minecraft's ChatType: how a chat line is framed (here only who said it).
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {}

    public record Bound(Component name) {
    }
}
