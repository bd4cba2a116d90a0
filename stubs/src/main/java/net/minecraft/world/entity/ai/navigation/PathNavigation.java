// Stands in for Minecraft's PathNavigation: walks a mob straight toward a point or an entity.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private double targetX;
    private double targetY;
    private double targetZ;
    private Entity targetEntity;
    private double speed;
    private boolean moving;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetEntity = null;
        targetX = x;
        targetY = y;
        targetZ = z;
        this.speed = speed;
        moving = true;
        // This is always true because no path is searched, while Minecraft's navigation returns
        // false when it finds no path.
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
        targetEntity = entity;
        return true;
    }

    public void stop() {
        moving = false;
        targetEntity = null;
    }

    public boolean isDone() { return !moving; }

    /** Walking straight, nothing swims here. */
    public void setCanFloat(boolean canFloat) {}

    public void tick() {
        if (!moving) return;
        if (targetEntity != null) {
            if (targetEntity.isRemoved()) {
                stop();
                return;
            }
            // The entity's position is read again every tick here, while Minecraft's navigation
            // paths to where the entity stood when moveTo ran.
            targetX = targetEntity.getX();
            targetY = targetEntity.getY();
            targetZ = targetEntity.getZ();
        }
        double dx = targetX - mob.getX(), dz = targetZ - mob.getZ();
        double reach = Math.max(0.5, mob.getBbWidth());
        if (dx * dx + dz * dz < reach * reach && Math.abs(targetY - mob.getY()) < 1.5) {
            moving = false;
            return;
        }
        mob.getMoveControl().setWantedPosition(targetX, targetY, targetZ, speed);
    }

    public Path createPath(BlockPos pos, int accuracy) {
        return straightPath(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, accuracy);
    }

    public Path createPath(Entity entity, int accuracy) {
        return straightPath(entity.getX(), entity.getY(), entity.getZ(), accuracy);
    }

    // The straight line at the mob's feet: it reaches when every block on it can be walked through
    // and the end is within a step of the ground the mob walks on.
    private Path straightPath(double x, double y, double z, int accuracy) {
        List<BlockPos> nodes = new ArrayList<>();
        double dx = x - mob.getX(), dz = z - mob.getZ();
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz));
        int feetY = mob.blockPosition().getY();
        boolean clear = true;
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 1 : (double) i / steps;
            BlockPos p = BlockPos.containing(mob.getX() + dx * t, feetY, mob.getZ() + dz * t);
            nodes.add(p);
            if (!passable(p) || !passable(p.above())) clear = false;
        }
        boolean reaches = clear && Math.abs(y - feetY) <= accuracy + 1;
        return new Path(nodes, reaches);
    }

    private boolean passable(BlockPos p) {
        return level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }
}
