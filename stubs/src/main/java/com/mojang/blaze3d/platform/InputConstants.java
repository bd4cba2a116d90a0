// Stands in for Minecraft's InputConstants: the kind of input a key code names.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }
}
