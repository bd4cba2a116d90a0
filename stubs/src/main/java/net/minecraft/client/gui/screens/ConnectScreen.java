// Stands in for Minecraft's "connecting to server" screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    public ConnectScreen() {
        super(Component.literal("Connecting to the server..."));
    }
}
