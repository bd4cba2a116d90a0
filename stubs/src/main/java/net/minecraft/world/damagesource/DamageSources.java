// Stands in for Minecraft's DamageSources: makes the damage sources of a level.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Three fixed damage types here, unlike Minecraft, which reads them from a registry.
 */
public class DamageSources {
    private static final DamageType MOB = new DamageType("mob", DamageEffects.HURT);
    private static final DamageType ARROW = new DamageType("arrow", DamageEffects.HURT);
    private static final DamageType PLAYER = new DamageType("player", DamageEffects.HURT);

    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(MOB, mob, mob); }

    public DamageSource playerAttack(Player player) { return new DamageSource(PLAYER, player, player); }

    public DamageSource arrow(Entity arrow, Entity owner) { return new DamageSource(ARROW, arrow, owner); }
}
