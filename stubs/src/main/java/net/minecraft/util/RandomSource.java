// Stands in for Minecraft's RandomSource: an entity's or a level's random numbers.
package net.minecraft.util;

public class RandomSource extends java.util.Random {
}
