// Stands in for Minecraft's MoveControl: turns a mob toward its wanted point and walks it there.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }

    public boolean hasWanted() { return operation == Operation.MOVE_TO; }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    public void setWait() { operation = Operation.WAIT; }

    public void tick() {
        if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX();
            double dy = wantedY - mob.getY();
            double dz = wantedZ - mob.getZ();
            if (dx * dx + dy * dy + dz * dz < 2.5000003E-7) {
                mob.setZza(0f);
                return;
            }
            float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
            mob.setYRot(rotlerp(mob.getYRot(), yaw, 90f));
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            boolean stepUp = dy > mob.maxUpStep() && dx * dx + dz * dz < Math.max(1.0f, mob.getBbWidth());
            if ((stepUp || mob.horizontalCollision) && mob.onGround()) {
                mob.getJumpControl().jump();
                operation = Operation.JUMPING;
            }
        } else if (operation == Operation.JUMPING) {
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            if (mob.onGround()) operation = Operation.WAIT;
        } else {
            mob.setZza(0f);
        }
    }

    protected float rotlerp(float from, float to, float maxStep) {
        float d = to - from;
        d = (d % 360f + 540f) % 360f - 180f;
        return from + Math.max(-maxStep, Math.min(maxStep, d));
    }

    /**
     * This stub has no STRAFE operation and no strafing, both of which Minecraft's MoveControl
     * has.
     */
    public enum Operation { WAIT, MOVE_TO, JUMPING }
}
