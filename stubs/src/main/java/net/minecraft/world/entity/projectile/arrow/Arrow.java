// Stands in for Minecraft's Arrow: an arrow shot from a bow; it hurts what it hits.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends Projectile {
    private double baseDamage = 2.0;

    /**
     * Pickup and weapon stacks are ignored; Minecraft keeps them for the drop and enchantments.
     */
    public Arrow(Level level, LivingEntity owner, ItemStack pickup, ItemStack weapon) {
        super(EntityTypes.ARROW, level, owner);
    }

    public void setBaseDamage(double damage) { this.baseDamage = damage; }

    @Override
    protected void onHitEntity(LivingEntity target) {
        if (level() instanceof ServerLevel sl) {
            float damage = (float) Math.ceil(getDeltaMovement().length() * baseDamage);
            target.hurtServer(sl, damageSources().arrow(this, getOwner()), damage);
        }
    }
}
