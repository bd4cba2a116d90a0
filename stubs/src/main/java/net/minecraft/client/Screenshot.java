// Stands in for Minecraft's Screenshot: saves the frame buffer as a PNG (nothing is drawn here, so it is blank).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    private static final List<File> saved = new ArrayList<>();

    private Screenshot() {}

    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try {
            file.getParentFile().mkdirs();
            // An all-black image; Minecraft saves the rendered frame's pixels.
            ImageIO.write(new BufferedImage(target.width / downscale, target.height / downscale, BufferedImage.TYPE_INT_RGB), "png", file);
            synchronized (saved) {
                saved.add(file);
            }
            callback.accept(Component.literal("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            callback.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }

    // The files saved since the last call (a host prints them).
    public static List<File> takeSaved() {
        synchronized (saved) {
            List<File> out = new ArrayList<>(saved);
            saved.clear();
            return out;
        }
    }
}
