// Stands in for Minecraft's DamageType: a kind of damage and its effects.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, DamageEffects effects) {
}
