// Stands in for Minecraft's PlayerModelType: the slim or wide player arms.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM, WIDE
}
