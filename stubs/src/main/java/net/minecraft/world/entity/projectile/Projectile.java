// Stands in for Minecraft's Projectile: a thrown or shot thing that flies until it hits something.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private final Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level, LivingEntity owner) {
        super(type, level);
        this.owner = owner;
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public Entity getOwner() { return owner; }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        // Inaccuracy is ignored, so the flight is exact; Minecraft adds a random spread scaled by
        // it.
        setDeltaMovement(new Vec3(x, y, z).normalize().scale(velocity));
    }

    public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
        double p = Math.toRadians(xRot), yw = Math.toRadians(yRot);
        // The shooter's own motion is not added to the velocity, unlike in Minecraft.
        shoot(-Math.sin(yw) * Math.cos(p), -Math.sin(Math.toRadians(xRot + roll)), Math.cos(yw) * Math.cos(p),
                velocity, inaccuracy);
    }

    @Override
    public void tick() {
        Vec3 from = position();
        super.tick();
        Vec3 to = position();
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.3),
                e -> e != owner && e.isAlive())) {
            onHitEntity(e);
            discard();
            return;
        }
        if (onGround() || horizontalCollision || from.equals(to)) {
            onHitBlock();
            discard();
        }
    }

    protected void onHitEntity(LivingEntity target) {
    }

    protected void onHitBlock() {
    }
}
