// Stands in for Minecraft's Entity: position, rotation, motion, synced values and life of a thing in a level.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps position, rotation, motion and removal in plain fields, with sizes taken from the type;
 * unlike Minecraft, ticking moves the entity and collision treats blocks as whole cubes.
 */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    protected final RandomSource random = new RandomSource();
    protected final SynchedEntityData entityData;
    public int tickCount;
    public boolean needsSync;
    public boolean hurtMarked;
    public boolean horizontalCollision;

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private RemovalReason removalReason;
    private Component customName;
    private boolean customNameVisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean silent;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    public SynchedEntityData getEntityData() { return entityData; }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public String getStringUUID() { return getUUID().toString(); }

    public RandomSource getRandom() { return random; }

    // —— place and motion

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void snapTo(Vec3 at) { setPos(at.x, at.y, at.z); }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = Math.max(-90f, Math.min(90f, xRot)); }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }

    public void setDeltaMovement(double dx, double dy, double dz) { setDeltaMovement(new Vec3(dx, dy, dz)); }

    public boolean onGround() { return onGround; }

    /**
     * partialTick is ignored here, unlike Minecraft, which interpolates between last tick's
     * rotation and the current one.
     */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double h = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * h, -Math.sin(pitch), Math.cos(yaw) * h);
    }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public float getEyeHeight() { return dimensions.eyeHeight(); }

    public double getEyeY() { return y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    /**
     * Any liquid block at the feet counts, lava included, unlike Minecraft, which tracks contact
     * with water.
     */
    public boolean isInWater() { return level.getBlockState(blockPosition()).getBlock() instanceof LiquidBlock; }

    // Moves by (dx, dy, dz), stopping at full blocks along each axis in turn.
    public void move(Vec3 by) {
        // No stepping up onto ledges here, unlike Minecraft, which lets entities climb up to their
        // step height.
        double dy = collide(1, by.y);
        y += dy;
        double dx = collide(0, by.x);
        x += dx;
        double dz = collide(2, by.z);
        z += dz;
        horizontalCollision = dx != by.x || dz != by.z;
        onGround = by.y < 0 && dy != by.y;
        deltaMovement = new Vec3(dx != by.x ? 0 : deltaMovement.x, dy != by.y ? 0 : deltaMovement.y,
                dz != by.z ? 0 : deltaMovement.z);
    }

    private double collide(int axis, double d) {
        if (d == 0) return 0;
        AABB b = getBoundingBox();
        AABB moved = new AABB(b.minX + (axis == 0 ? d : 0), b.minY + (axis == 1 ? d : 0), b.minZ + (axis == 2 ? d : 0),
                b.maxX + (axis == 0 ? d : 0), b.maxY + (axis == 1 ? d : 0), b.maxZ + (axis == 2 ? d : 0));
        double allowed = d;
        for (int bx = (int) Math.floor(moved.minX); bx < moved.maxX; bx++) {
            for (int by = (int) Math.floor(moved.minY); by < moved.maxY; by++) {
                for (int bz = (int) Math.floor(moved.minZ); bz < moved.maxZ; bz++) {
                    BlockPos p = new BlockPos(bx, by, bz);
                    // Any non-empty collision shape counts as a whole cube here, unlike Minecraft,
                    // which collides with the shape itself.
                    if (level.getBlockState(p).getCollisionShape(level, p).isEmpty()) continue;
                    AABB block = new AABB(p);
                    if (block.intersects(b)) continue;
                    double lo = axis == 0 ? block.minX - b.maxX : axis == 1 ? block.minY - b.maxY : block.minZ - b.maxZ;
                    double hi = axis == 0 ? block.maxX - b.minX : axis == 1 ? block.maxY - b.minY : block.maxZ - b.minZ;
                    allowed = d > 0 ? Math.min(allowed, Math.max(0, lo)) : Math.max(allowed, Math.min(0, hi));
                }
            }
        }
        return allowed;
    }

    // —— life

    public void tick() {
        // Unlike Minecraft, whose base Entity tick moves nothing, this moves the entity and
        // applies gravity and drag.
        tickCount++;
        move(deltaMovement);
        double drag = onGround ? 0.5 : 0.98;
        deltaMovement = new Vec3(deltaMovement.x * drag, (deltaMovement.y - 0.04) * 0.98, deltaMovement.z * drag);
    }

    public boolean isAlive() { return !isRemoved(); }

    public boolean isRemoved() { return removalReason != null; }

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        onRemoval(reason);
        if (level != null) level.removeEntity(this);
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void onRemoval(RemovalReason reason) {
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    /**
     * Only removal counts here; Minecraft also honours the invulnerable flag and fire or fall
     * immunity.
     */
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) { return isRemoved(); }

    public boolean fireImmune() { return false; }

    public DamageSources damageSources() { return level.damageSources(); }

    public void addAdditionalSaveData(ValueOutput out) {
    }

    public void readAdditionalSaveData(ValueInput in) {
    }

    // —— names, pose and flags

    public Component getName() { return customName != null ? customName : Component.literal(String.valueOf(EntityType.getKey(type))); }

    public Component getDisplayName() { return getName(); }

    public Component getCustomName() { return customName; }

    public void setCustomName(Component name) { this.customName = name; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    /**
     * No setter exists here, so this stays false and playSound always plays, unlike Minecraft with
     * setSilent.
     */
    public boolean isSilent() { return silent; }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) {
        this.pose = pose;
        this.dimensions = getDefaultDimensions(pose);
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) { return type.getDimensions(); }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        // Always the NEUTRAL source here, unlike Minecraft, which asks the entity for its sound
        // source.
        if (!silent) level.playSound(null, x, y, z, sound, SoundSource.NEUTRAL, volume, pitch);
    }

    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor.apply(this);
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        setXRot((float) -Math.toDegrees(Math.atan2(dy, flat)));
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90f);
    }

    public enum RemovalReason {
        KILLED, DISCARDED, CHANGED_DIMENSION
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", " + position() + "]";
    }
}
