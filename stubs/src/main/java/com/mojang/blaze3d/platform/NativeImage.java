// Stands in for Minecraft's NativeImage: an image held as packed ARGB ints (PNG read through ImageIO).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(Format format, int width, int height, boolean clear) {
        this.format = format;
        this.width = width;
        this.height = height;
        // Clear is ignored: Java arrays start zeroed, while the real class zero-fills only when
        // asked.
        this.pixels = new int[width * height];
    }

    public NativeImage(int width, int height, boolean clear) {
        this(Format.RGBA, width, height, clear);
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("not an image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        img.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixel(int x, int y) {
        // Unchecked: an x past the width lands in the next row, where the real class throws.
        return live()[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        live()[y * width + x] = argb;
    }

    /** Copies the other image's pixels over the overlapping area. */
    public void copyFrom(NativeImage other) {
        int w = Math.min(width, other.width);
        for (int y = 0; y < Math.min(height, other.height); y++) {
            System.arraycopy(other.live(), y * other.width, live(), y * width, w);
        }
    }

    public boolean isClosed() {
        return pixels == null;
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] live() {
        if (pixels == null) throw new IllegalStateException("image is closed");
        return pixels;
    }

    public enum Format {
        RGBA, RGB, LUMINANCE
    }
}
