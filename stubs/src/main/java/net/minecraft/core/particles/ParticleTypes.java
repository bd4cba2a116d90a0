// Stands in for Minecraft's ParticleTypes: the particle kinds the mods show.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final ParticleType<ItemParticleOption> ITEM = new ParticleType<>("item");
}
