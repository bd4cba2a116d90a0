// Stands in for Minecraft's ParticleType: a kind of particle.
package net.minecraft.core.particles;

public record ParticleType<T extends ParticleOptions>(String name) {
}
