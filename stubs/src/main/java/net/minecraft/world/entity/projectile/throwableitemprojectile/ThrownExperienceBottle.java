// Stands in for Minecraft's ThrownExperienceBottle: a bottle o' enchanting; where it lands it leaves experience.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownExperienceBottle extends Projectile {
    public ThrownExperienceBottle(Level level, LivingEntity owner, ItemStack item) {
        super(EntityTypes.EXPERIENCE_BOTTLE, level, owner);
    }

    @Override
    protected void onHitBlock() {
        // This spawns one evenly rolled orb of 3 to 11; Minecraft sums two rolls and may split
        // them into orbs.
        level().addFreshEntity(new ExperienceOrb(level(), getX(), getY(), getZ(), 3 + getRandom().nextInt(9)));
    }

    @Override
    protected void onHitEntity(LivingEntity target) { onHitBlock(); }
}
