// Stands in for Minecraft's HitResult: where a traced line stopped.
package net.minecraft.world.phys;

public abstract class HitResult {
    public abstract Type getType();

    /**
     * No ENTITY type, which Minecraft has.
     */
    public enum Type { MISS, BLOCK }
}
