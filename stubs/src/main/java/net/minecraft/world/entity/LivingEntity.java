// Stands in for Minecraft's LivingEntity: health, attributes, equipment, walking physics and death.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Holds attributes, health and equipment in maps and walks by movement input each tick; hurt,
 * death, falls and jumps are simpler than in Minecraft.
 */
public abstract class LivingEntity extends Entity {
    // Ground speed per tick settles at input * speed / (1 - GROUND_DRAG).
    private static final double GROUND_DRAG = 0.546;

    public float yBodyRot;
    public float yBodyRotO;
    public boolean swinging;
    public int swingTime;

    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float yHeadRot;
    private float speed;
    private float xxa;
    private float zza;
    protected boolean jumping;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private int invulnerableTime;
    private InteractionHand usingHand;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier defaults = DefaultAttributes.getSupplier(type);
        if (defaults != null) defaults.values().forEach((a, v) -> attributes.put(a, new AttributeInstance(v)));
        this.health = getMaxHealth();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // —— attributes and health

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a.defaultValue()));
    }

    public double getAttributeValue(Attribute attribute) { return getAttribute(attribute).getValue(); }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0f, Math.min(health, getMaxHealth())); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public void heal(float amount) {
        if (health > 0) setHealth(health + amount);
    }

    public boolean isDeadOrDying() { return health <= 0f; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0f; }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying() || invulnerableTime > 0) return false;
        // Every hit is blocked for 10 ticks, unlike Minecraft, which sets 20 and lets a larger hit
        // through for the excess; armour, effects and knockback are not applied here.
        invulnerableTime = 10;
        if (source.getEntity() instanceof LivingEntity attacker) lastHurtByMob = attacker;
        setHealth(health - amount);
        SoundEvent hurt = getHurtSound(source);
        if (hurt != null) playSound(hurt, 1f, 1f);
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        SoundEvent sound = getDeathSound();
        if (sound != null) playSound(sound, 1f, 1f);
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        // Non-players are removed at once here, unlike Minecraft, which plays a death animation
        // first.
        if (!(this instanceof net.minecraft.world.entity.player.Player)) remove(RemovalReason.KILLED);
    }

    protected SoundEvent getHurtSound(DamageSource source) { return null; }

    protected SoundEvent getDeathSound() { return null; }

    /**
     * Null here, unlike Minecraft's generic small and big fall sounds; causeFallDamage below
     * likewise does nothing.
     */
    public Fallsounds getFallSounds() { return null; }

    public boolean causeFallDamage(double fallDistance, float damagePerDistance, DamageSource source) { return false; }

    public int getMaxFallDistance() { return 3; }

    // —— equipment and hands

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingTime = 0;
    }

    public float getAttackAnim(float partialTick) { return swinging ? Math.min(1f, swingTime / 6f) : 0f; }

    public void startUsingItem(InteractionHand hand) { usingHand = hand; }

    public void releaseUsingItem() { usingHand = null; }

    // —— rotation and movement input

    public float getYHeadRot() { return yHeadRot; }

    public void setYHeadRot(float rot) { this.yHeadRot = rot; }

    public void setYBodyRot(float rot) { this.yBodyRot = rot; }

    public int getMaxHeadYRot() { return 75; }

    public float getMaxHeadRotationRelativeToBody() { return getMaxHeadYRot(); }

    protected void tickHeadTurn(float bodyRotation) {
        float diff = wrap(bodyRotation - yBodyRot);
        yBodyRot += diff * 0.3f;
        float head = wrap(getYRot() - yBodyRot);
        float limit = getMaxHeadRotationRelativeToBody();
        if (Math.abs(head) > limit) yBodyRot += head - Math.signum(head) * limit;
    }

    private static float wrap(float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public void setXxa(float xxa) { this.xxa = xxa; }

    public void setZza(float zza) { this.zza = zza; }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    public float maxUpStep() { return 0.6f; }

    public void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        // No sprint boost here, unlike Minecraft, which pushes a sprinting entity forward.
        setDeltaMovement(v.x, 0.42, v.z);
    }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        return level().clearLine(getEyePosition(), other.getEyePosition());
    }

    // —— ticking

    @Override
    public void tick() {
        tickCount++;
        yBodyRotO = yBodyRot;
        if (invulnerableTime > 0) invulnerableTime--;
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        if (!isDeadOrDying()) aiStep();
        tickHeadTurn(getYRot());
    }

    // Runs the mob's brain (in Mob), then walks by the movement input.
    protected void aiStep() {
        if (jumping && onGround()) jumpFromGround();
        travel(xxa, zza);
    }

    private void travel(float strafe, float forward) {
        double len = Math.sqrt(strafe * strafe + forward * forward);
        double inX = strafe, inZ = forward;
        if (len > 1) {
            inX /= len;
            inZ /= len;
        }
        boolean ground = onGround();
        double accel = ground ? speed : 0.02;
        double yaw = Math.toRadians(getYRot());
        double ax = (inX * Math.cos(yaw) - inZ * Math.sin(yaw)) * accel;
        double az = (inZ * Math.cos(yaw) + inX * Math.sin(yaw)) * accel;
        Vec3 v = getDeltaMovement().add(ax, 0, az);
        if (isInWater()) v = new Vec3(v.x * 0.8, v.y * 0.8 + 0.01, v.z * 0.8);
        setDeltaMovement(v);
        move(v);
        // Ground drag is fixed, so slippery blocks such as ice are ignored, unlike Minecraft,
        // which uses the friction of the block below.
        double drag = ground ? GROUND_DRAG : 0.91;
        Vec3 after = getDeltaMovement();
        setDeltaMovement(after.x * drag, (after.y - 0.08) * 0.98, after.z * drag);
    }

    public record Fallsounds(SoundEvent small, SoundEvent big) {
    }
}
