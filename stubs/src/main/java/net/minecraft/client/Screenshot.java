// Stands in for Minecraft's Screenshot: nothing is drawn here, so no picture is written; the callback says so.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {}

    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        callback.accept(Component.literal("no picture to save as " + file.getPath() + " (nothing is drawn)"));
    }
}
