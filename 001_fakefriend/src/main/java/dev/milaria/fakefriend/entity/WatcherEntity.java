/*
 * A server-side monster that either watches players from a distance or, once switched to near
 * mode, fights them. Each server tick it first removes itself if it is outside the mod's world, if
 * it has outlived MAX_LIFE_TICKS while not near, or if no player is within ABANDON_RADIUS (bed
 * guards only need some player to exist). In near mode it shakes, arms itself within
 * BOLD_ARM_RADIUS and picks a target. Otherwise it stares until a player comes within FLEE_RADIUS
 * or approaches deliberately, then flees and vanishes after being unseen briefly. Every removal
 * goes through discardQuietly, which reports the reason to WatcherManager.
 */
package dev.milaria.fakefriend.entity;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.event.WatcherManager;
import dev.milaria.fakefriend.server.MimicManager;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class WatcherEntity extends Monster {

    /**
     * Synced to clients and defined with default false in defineSynchedData. Set true every tick
     * for a distant watcher, and for a near one only while a player is within BOLD_ARM_RADIUS.
     */
    public static final EntityDataAccessor<Boolean> SHAKING =
            SynchedEntityData.defineId(WatcherEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Distance in blocks. A distant watcher starts fleeing once the nearest player is at or inside
     * 18 blocks.
     */
    public static final double FLEE_RADIUS = 18.0;

    /**
     * Cosine threshold for looksAt. 0.85 allows about 32 degrees between a player's view and the
     * direction to the watcher.
     */
    private static final double APPROACH_LOOK_DOT = 0.85;
    /**
     * Approach detection samples every 4 ticks and adds 4 per deliberate sample, so 10 such
     * samples in a row (40 ticks) trigger flight. Each sample needs the distance to drop by at
     * least 0.15 blocks since the last one.
     */
    private static final int APPROACH_TICKS = 40;
    private static final int APPROACH_CHECK_PERIOD = 4;
    private static final double APPROACH_MIN_CLOSING = 0.15;

    public static final double BOLD_ARM_RADIUS = 6.0;
    private static final int VANISH_UNSEEN_TICKS = 10;
    /**
     * 6000 ticks; only watchers that are not near are removed for age.
     */
    public static final int MAX_LIFE_TICKS = 6000;
    public static final double ABANDON_RADIUS = 128.0;

    /**
     * When true the watcher never flees, ignores its lifespan, takes damage and fights.
     */
    private boolean near = false;
    private boolean bedGuard = false;
    private boolean testFigure = false;
    private boolean fleeing = false;
    private int unseenTicks = 0;
    private int lifeTicks = 0;
    private int repathCooldown = 0;

    /**
     * Per-player pair {distance at the last sample, accumulated approach ticks}. A distance of -1
     * means no sample has been taken yet.
     */
    private final java.util.Map<java.util.UUID, double[]> approachState = new java.util.HashMap<>();

    /**
     * No experience reward. Persistence is required so the game's normal despawning does not
     * remove it, matching removeWhenFarAway returning false.
     */
    public WatcherEntity(EntityType<? extends Monster> type, Level world) {
        super(type, world);
        this.xpReward = 0;
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createWatcherAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 20)
                .add(Attributes.ATTACK_DAMAGE, 4)
                .add(Attributes.MOVEMENT_SPEED, BASE_SPEED)
                .add(Attributes.FOLLOW_RANGE, 64);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SHAKING, false);
    }

    /**
     * Only floating and melee goals are registered; melee attacks only happen once tick or
     * hurtServer sets a target.
     */
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.0, false));
    }

    public void setNear(boolean value) {
        this.near = value;
    }

    public boolean isNear() {
        return near;
    }


    private java.util.UUID bedGuardOwner = null;

    /**
     * Becoming a bed guard also turns on near mode. The guard stays while any player exists,
     * however far away.
     */
    public void setBedGuard(java.util.UUID owner) {
        this.bedGuard = true;
        this.bedGuardOwner = owner;
        this.near = true;
    }

    public boolean isBedGuard() {
        return bedGuard;
    }

    public java.util.UUID getBedGuardOwner() {
        return bedGuardOwner;
    }

    public void markTestFigure() {
        this.testFigure = true;
    }

    public boolean isTestFigure() {
        return testFigure;
    }

    public boolean shouldShowName() {
        return false;
    }

    @Override
    public Component getName() {
        return Component.empty();
    }

    @Override
    public Component getDisplayName() {
        return Component.empty();
    }

    /**
     * The allowed cone narrows with distance: the threshold is 1 - 0.025/dist, so at 1 block the
     * dot must exceed 0.975 and at 10 blocks 0.9975. Line of sight is also required, and a player
     * standing at the watcher's position counts as watching.
     */
    public boolean isWatchedBy(Player player) {
        Vec3 look = player.getViewVector(1.0F).normalize();
        Vec3 toMe = new Vec3(getX() - player.getX(), getEyeY() - player.getEyeY(), getZ() - player.getZ());
        double dist = toMe.length();
        if (dist < 1.0e-4) return true;
        double dot = look.dot(toMe.normalize());
        return dot > (1.0 - 0.025 / dist) && player.hasLineOfSight(this);
    }

    /**
     * Counts only line of sight, not view direction, for living non-spectators within
     * ABANDON_RADIUS.
     */
    private boolean seenByAnyone() {
        for (Player p : level().players()) {
            if (p.isSpectator() || p.isDeadOrDying()) continue;
            if (p.distanceToSqr(this) > ABANDON_RADIUS * ABANDON_RADIUS) continue;
            if (p.hasLineOfSight(this)) return true;
        }
        return false;
    }

    /**
     * Applies no distance limit; returns null when no living non-spectator player is present.
     */
    private Player nearestPlayer() {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : level().players()) {
            if (p.isSpectator() || p.isDeadOrDying()) continue;
            double d = p.distanceToSqr(this);
            if (d < bestSq) {
                bestSq = d;
                best = p;
            }
        }
        return best;
    }

    @Override
    public void tick() {
        super.tick();
        // All behaviour runs on the server only.
        if (!(level() instanceof ServerLevel)) return;

        if (!MimicManager.isModWorld(level())) {
            discardQuietly("чужое измерение");
            return;
        }

        // lifeTicks also sets the phase of the approach sampling in someoneIsApproaching.
        lifeTicks++;
        if (lifeTicks > MAX_LIFE_TICKS && !near) {
            discardQuietly("устал ждать");
            return;
        }

        Player player = nearestPlayer();

        if (bedGuard) {
            if (player == null) return;
        } else if (player == null || player.distanceToSqr(this) > ABANDON_RADIUS * ABANDON_RADIUS) {
            discardQuietly("рядом никого");
            return;
        }

        // Straight-line distance, compared directly against the block radii.
        double dist = this.distanceTo(player);

        if (near) {
            boolean close = dist <= BOLD_ARM_RADIUS;
            this.entityData.set(SHAKING, close);

            // Arms itself once, the first tick a player is close; a drop chance of zero keeps the
            // axe from dropping.
            if (close && !getMainHandItem().is(Items.IRON_AXE)) {
                setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
                setDropChance(EquipmentSlot.MAINHAND, 0.0F);
            }

            if (getTarget() != null && !getTarget().isAlive()) setTarget(null);
            if (getTarget() == null) {
                // A bed guard goes after its owner if the owner is online and alive, otherwise the
                // nearest player. Other near watchers without a target stand still and stare.
                if (bedGuard) {
                    Player own = bedGuardOwner == null ? null : level().getPlayerByUUID(bedGuardOwner);
                    setTarget(own != null && own.isAlive() ? own : player);
                } else {
                    getNavigation().stop();
                    this.getLookControl().setLookAt(player, 30f, 30f);
                }
            }
            return;
        }

        this.entityData.set(SHAKING, true);

        // Fleeing never switches back to watching; the only way out is vanishing. unseenTicks
        // counts consecutive unseen ticks and resets whenever any player regains sight.
        if (fleeing) {
            if (!seenByAnyone()) {
                if (++unseenTicks >= VANISH_UNSEEN_TICKS) {
                    discardQuietly("ушёл за угол");
                    return;
                }
            } else {
                unseenTicks = 0;
            }

            // Repaths every 10 ticks toward a point 16 blocks directly away from the nearest
            // player.
            if (--repathCooldown <= 0) {
                repathCooldown = 10;
                Vec3 away = this.position().subtract(player.position()).normalize().scale(16.0);
                Vec3 to = this.position().add(away);
                getNavigation().moveTo(to.x, to.y, to.z, fleeSpeedMultiplier());
            }
            return;
        }

        // Resetting the counters makes the first fleeing tick path at once and start the unseen
        // count from zero.
        if (dist <= FLEE_RADIUS || someoneIsApproaching()) {
            fleeing = true;
            unseenTicks = 0;
            repathCooldown = 0;
            return;
        }

        getNavigation().stop();
        this.getLookControl().setLookAt(player, 30f, 30f);
    }

    /**
     * Between sampling ticks it reuses the stored counters. On a sampling tick it updates each
     * nearby player's pair and drops pairs for players who are gone or beyond ABANDON_RADIUS.
     */
    private boolean someoneIsApproaching() {
        if (lifeTicks % APPROACH_CHECK_PERIOD != 0) {
            for (double[] s : approachState.values()) if (s[1] >= APPROACH_TICKS) return true;
            return false;
        }

        boolean any = false;
        java.util.Set<java.util.UUID> nearby = new java.util.HashSet<>();

        for (Player p : level().players()) {
            if (p.isSpectator() || p.isDeadOrDying()) continue;
            double d = this.distanceTo(p);
            if (d > ABANDON_RADIUS) continue;
            nearby.add(p.getUUID());

            double[] s = approachState.computeIfAbsent(p.getUUID(), k -> new double[] { -1, 0 });
            double lastDist = s[0];
            s[0] = d;
            // A player's first sample only records a distance, because there is nothing yet to
            // compare it with.
            if (lastDist < 0) continue;

            boolean closing = (lastDist - d) >= APPROACH_MIN_CLOSING;
            // A sample is deliberate only if the player closed in, faced the watcher within the
            // looksAt cone and can see it.
            boolean deliberate = closing && looksAt(p) && p.hasLineOfSight(this);
            s[1] = approachTicksAfter((int) s[1], deliberate);
            if (s[1] >= APPROACH_TICKS) any = true;
        }

        approachState.keySet().retainAll(nearby);
        return any;
    }

    /**
     * Any non-deliberate sample resets the count to 0; otherwise it adds 4 up to the cap, e.g. 36
     * becomes 40 and 40 stays 40.
     */
    public static int approachTicksAfter(int current, boolean deliberate) {
        if (!deliberate) return 0;
        return Math.min(APPROACH_TICKS, current + APPROACH_CHECK_PERIOD);
    }

    public static int approachTicksNeeded() { return APPROACH_TICKS; }
    public static int approachCheckPeriod() { return APPROACH_CHECK_PERIOD; }
    public static double approachMinClosing() { return APPROACH_MIN_CLOSING; }

    /**
     * A fixed wide cone, unlike the distance-scaled one in isWatchedBy; a player at the watcher's
     * own position counts as looking.
     */
    private boolean looksAt(Player player) {
        Vec3 look = player.getViewVector(1.0F).normalize();
        Vec3 toMe = new Vec3(getX() - player.getX(), getEyeY() - player.getEyeY(), getZ() - player.getZ());
        if (toMe.lengthSqr() < 1.0e-8) return true;
        return look.dot(toMe.normalize()) > APPROACH_LOOK_DOT;
    }

    /**
     * Sets the flee speed to 1.3 times MimicEntity.SPEED_AGGRO, divided by BASE_SPEED so the
     * result is a multiplier on the watcher's own base movement speed.
     */
    public static double fleeSpeedMultiplier() {
        double want = MimicEntity.SPEED_AGGRO * 1.3;
        return want / BASE_SPEED;
    }

    /**
     * The reason is reported before discard. The debug log shows only the first 8 characters of
     * the UUID.
     */
    private void discardQuietly(String why) {
        WatcherManager.noteVanish(why);
        if (FakeFriendMod.LOGGER.isDebugEnabled()) {
            FakeFriendMod.LOGGER.debug("[Watcher] {} исчез: {}", getStringUUID().substring(0, 8), why);
        }
        this.discard();
    }


    @Override
    public boolean hurtServer(ServerLevel world, DamageSource source, float amount) {
        if (!near) { discardQuietly("в него попали"); return false; }

        if (source.getEntity() instanceof LivingEntity attacker) {
            this.setTarget(attacker);
            this.entityData.set(SHAKING, true);
            if (!getMainHandItem().is(Items.IRON_AXE)) {
                setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
                setDropChance(EquipmentSlot.MAINHAND, 0.0F);
            }
        }
        return super.hurtServer(world, source, amount);
    }

    @Override
    public void die(DamageSource source) {
        discardQuietly("убит");
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel world, DamageSource source) {
        return !near;
    }

    @Override protected SoundEvent getAmbientSound() { return null; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Override protected SoundEvent getDeathSound() { return null; }

    @Override
    public boolean removeWhenFarAway(double distanceSquared) {
        return false;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    protected LivingEntity asValidTarget(LivingEntity target) {
        return target;
    }

    /**
     * Used both as the movement speed attribute and as the divisor in fleeSpeedMultiplier.
     */
    public static final double BASE_SPEED = 0.32;
}
