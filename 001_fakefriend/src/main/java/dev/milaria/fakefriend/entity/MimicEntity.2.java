package dev.milaria.fakefriend.entity;

import dev.milaria.fakefriend.compat.MindCompat;
import dev.milaria.fakefriend.event.BloodMoonManager;
import dev.milaria.fakefriend.server.MimicManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class MimicEntity extends Monster {
    public static final EntityDataAccessor<String> MIMIC_UUID_STR =
            SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.STRING);

    public static final EntityDataAccessor<Boolean> IS_PALE =
            SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.BOOLEAN);

    public static final EntityDataAccessor<Integer> SCARE_TRIGGER =
            SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.INT);

    public static final EntityDataAccessor<Boolean> IS_SPEAKING =
            SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.BOOLEAN);

    public static final EntityDataAccessor<Boolean> IS_AGGRESSIVE =
            SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * This is the calm walking speed in blocks per second, converted to the attribute scale. The
     * same value seeds MOVEMENT_SPEED in createMobAttributes.
     */
    public static final double DEFAULT_SPEED_CALM = attrForBlocksPerSecond(4.317);

    /**
     * This set is backed by a ConcurrentHashMap, so it can be iterated while mimics add or remove
     * themselves.
     */
    public static final Set<MimicEntity> ACTIVE_MIMICS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private boolean isAggressive = false;
    private Set<Player> aggressiveTargets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private Set<UUID> playersEverInRadius = new HashSet<>();

    private final List<ItemEntity> tidyDrops = new ArrayList<>();

    public static boolean playerLikeRotation = true;
    private boolean rotationLocked       = false;

    private BlockPos propPos = null;

    private final List<ItemEntity> mirrorDropProps = new ArrayList<>();

    private boolean waterColumnActive = false;

    private boolean jumpInProgress = false;
    private boolean placedThisJump = false;
    private double  jumpFromY      = 0.0;

    private int statJumps = 0;
    private int statPlacedUp = 0;
    private int statPlacedAcross = 0;
    private int statMissWindow = 0;
    private int statMissCell = 0;
    private int statDodges = 0;
    private int statPhaseFlips = 0;

    public static boolean axeBreachEnabled = true;
    public static boolean debugBreach = false;

    private static final Item AXE_ITEM = Items.IRON_AXE;

    /**
     * Outside the event, at most 16 blocks are broken, each within 4.5 blocks' reach. A new scan
     * happens every 10 ticks.
     */
    private static final int AXE_MAX_BLOCKS = 16;

    private static final double AXE_REACH = 4.5;

    private static final int AXE_SCAN_COOLDOWN = 10;

    private static final int AXE_SWING_PERIOD = 5;

    private static final int AXE_HIT_PERIOD = 4;

    /**
     * After 40 ticks without progress, the breach counts as stuck.
     */
    private static final int AXE_STUCK_TICKS = 40;

    private static final int AXE_AFTER_BREAK_COOLDOWN = 200;

    private static final int EVENT_AXE_AFTER_BREAK_COOLDOWN = 80;

    private static final int EVENT_AXE_MAX_BLOCKS = 240;

    /**
     * During the event, breaching recovers faster, 80 ticks instead of 200, and may break up to
     * 240 blocks instead of 16.
     */
    private int axeAfterBreakCooldown() {
        return eventRulesSuspended() ? EVENT_AXE_AFTER_BREAK_COOLDOWN : AXE_AFTER_BREAK_COOLDOWN;
    }

    /**
     * These expose the rule-dependent limits without making the private helpers public.
     */
    public int testAxeAfterBreakCooldown() {
        return this.axeAfterBreakCooldown();
    }
    public int testAxeMaxBlocks() {
        return this.axeMaxBlocks();
    }

    private int axeMaxBlocks() {
        return eventRulesSuspended() ? EVENT_AXE_MAX_BLOCKS : AXE_MAX_BLOCKS;
    }

    private int axeBlocksBroken = 0;
    private BlockPos axeTargetPos =
            null;

    private float axeProgress = 0f;

    /**
     * These fields remember a partly broken block, so progress can resume on that same block and
     * position.
     */
    private BlockPos axeMemoryPos = null;

    private float axeMemoryProgress = 0f;

    private Block axeMemoryBlock = null;

    /**
     * -1 means no block is being broken.
     */
    private int axeStage = -1;

    private int axeTicks = 0;

    private int axeScanCooldown = 0;

    /**
     * This starts far in the past, so the first breach is never held back by the after-break
     * cooldown.
     */
    private int lastAxeBreakAge = -100_000;

    /**
     * This holds the main-hand item while the axe is held, so it can be restored afterwards.
     */
    private ItemStack axeSavedMainHand = ItemStack.EMPTY;

    private boolean axeHolding = false;

    private int axeSwings = 0;

    private float axeFacingErrorMax = 0f;

    private final ItemStack axeStack = new ItemStack(AXE_ITEM);

    private boolean wasCarrier = false;

    private final ItemStack carrierPickStack = new ItemStack(Items.DIAMOND_PICKAXE);

    /**
     * A non-carrier always breaches with the axe. A carrier switches to the diamond pickaxe for
     * blocks that are not axe-mineable.
     */
    private ItemStack breachStackFor(BlockState st) {
        if (!wasCarrier) return axeStack;

        return axeSuitsBlock(st) ? axeStack : carrierPickStack;
    }

    /**
     * This must pick the same item as breachStackFor for the same block state.
     */
    private Item breachItemFor(BlockState st) {
        if (!wasCarrier) return AXE_ITEM;
        return axeSuitsBlock(st) ? AXE_ITEM : Items.DIAMOND_PICKAXE;
    }

    public static boolean axeSuitsBlock(BlockState st) {

        return st.is(BlockTags.MINEABLE_WITH_AXE);
    }

    private boolean axeTargetIsDoor = false;

    /**
     * A door takes a fixed 20 ticks to break, whatever its hardness.
     */
    private static final int DOOR_BREAK_TICKS = 20;

    private float traitChattiness  = 1.0f;
    private float traitBoldness    = 1.0f;
    private float traitRestlessness= 1.0f;
    private int   traitQuirks      = 0;
    /**
     * The personality traits stay at 1.0, with no quirks, until they are rolled.
     */
    private boolean personalityRolled = false;

    private int nextQuirkTick = 0;
    /**
     * -1 means no quirk is active or has run yet.
     */
    private int activeQuirk = -1;
    private int lastQuirk = -1;
    private int quirkTimer = 0;
    private int quirkSubTimer = 0;
    private Vec3 quirkLookTarget = Vec3.ZERO;

    private int nextToolSwitchTick = 0;
    private int nextComplexActionTick = 0;
    private boolean contactMade = false;
    private int onScreenTicks = 0;

    /**
     * The mimic is registered in ACTIVE_MIMICS only on the server. Client copies never enter the
     * shared set.
     */
    public MimicEntity(EntityType<? extends Monster> type, Level world) {
        super(type, world);
        this.moveControl = new PlayerLikeMoveControl(this);
        this.getNavigation().setCanFloat(true);
        if (this.getNavigation() instanceof GroundPathNavigation gpn) {
            gpn.setCanOpenDoors(true);
        }
        this.skipDropExperience();
        if (!world.isClientSide()) {
            ACTIVE_MIMICS.add(this);
        }
    }

    /**
     * The hurt sound follows the damage type's own sound rather than a fixed mob sound.
     */
    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return source.type().effects().sound();
    }
    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PLAYER_DEATH;
    }

    @Override
    public LivingEntity.Fallsounds getFallSounds() {
        return new LivingEntity.Fallsounds(SoundEvents.PLAYER_SMALL_FALL, SoundEvents.PLAYER_BIG_FALL);
    }
    @Override
    public int getMaxHeadYRot() { return 50; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // An empty string means no copied player has been set yet.
        builder.define(MIMIC_UUID_STR, "");
        builder.define(SCARE_TRIGGER, 0);
        builder.define(IS_SPEAKING,   false);
        builder.define(IS_AGGRESSIVE, false);
        builder.define(IS_PALE,       false);
    }

    private boolean serverCleanupDone = false;

    @Override
    public void onRemoval(Entity.RemovalReason reason) {
        super.onRemoval(reason);

        clearVictimLocatorSpoof();

        abortAxeBreach();

        for (ItemEntity prop : mirrorDropProps) {
            if (prop != null && !prop.isRemoved()) prop.discard();
        }
        mirrorDropProps.clear();

        for (ItemEntity junk : tidyDrops) {
            if (junk != null && !junk.isRemoved()) junk.discard();
        }
        tidyDrops.clear();

        // The prop is closed and taken only on the server side.
        if (propPos != null && !this.level().isClientSide()) {
            closeAndTakeProp();
        }

        // The client returns here, after the props, drops and axe state have been cleared.
        // Everything below touches server-only state.
        if (this.level().isClientSide()) {

            return;
        }

        // onRemoval can be called more than once for the same entity. This flag makes the block
        // cleanup, the removal from ACTIVE_MIMICS and the BloodMoonManager notice run only once on
        // the server.
        if (serverCleanupDone) return;
        serverCleanupDone = true;

        int cleaned = removePlacedBlocks();
        if (cleaned > 0) {
            log("\u043f\u043e\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0443\u0431\u0440\u0430\u043d\u044b: {} \u0431\u043b\u043e\u043a\u043e\u0432 ({})", cleaned, reason.name());
        }
        ACTIVE_MIMICS.remove(this);

        BloodMoonManager.onMimicRemoved(this.getUUID(), reason.name());

        stopLiveVoice();

        playersEverInRadius.clear();
        aggressiveTargets.clear();

        // Only a kill or a discard goes on to the encounter teardown. Other removal reasons, such
        // as unloading a chunk, stop here with the shared state left untouched.
        if (reason != Entity.RemovalReason.KILLED
                && reason != Entity.RemovalReason.DISCARDED) {

            return;
        }

        // The voice teardown and the reset check run only for a mimic the blood moon event tracks,
        // or one whose event rules are suspended.
        if (!BloodMoonManager.isEventMimic(this.getUUID())
                && !this.eventRulesSuspended()) return;

        cleanUpVoiceOnRemoval();

        MimicManager.checkReset(this.level().getServer());
    }

    private void cleanUpVoiceOnRemoval() {

        // The voice plugin is only present alongside the voicechat mod, so it is reached by reflection.
        if (!FabricLoader.getInstance().isModLoaded("voicechat")) return;
        // Any failure here is swallowed. A missing class or method must never break entity
        // removal.
        try {
            Class<?> clazz = Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
            Method end = clazz.getMethod("endEncounter", UUID.class);
            end.invoke(null, this.getUUID());
        } catch (Throwable ignored) {

        }
        // While event rules are suspended, the encounter is ended but no voice library is touched.
        if (this.eventRulesSuspended()) {
            return;
        }

        // With MindCompat on, the copied player's library is kept so that it grows over time
        // instead of being reset.
        if (MindCompat.isOn()) {
            log("\u0431\u0438\u0431\u043b\u0438\u043e\u0442\u0435\u043a\u0430 {} \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430: \u043f\u0440\u0438 \u0436\u0438\u0432\u043e\u043c \u0440\u0430\u0441\u0441\u0443\u0434\u043a\u0435 \u043e\u043d\u0430 \u0434\u043e\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f, \u0430 \u043d\u0435 \u043d\u0430\u0431\u0438\u0440\u0430\u0435\u0442\u0441\u044f \u0437\u0430\u043d\u043e\u0432\u043e",
                    this.getCopiedPlayerUUID().map(u -> u.toString().substring(0, 8)).orElse("-"));
            return;           }
        this.getCopiedPlayerUUID().ifPresent(sourceUuid -> {

            // The library is reset only when no other live mimic still wears the same face.
            // Otherwise that mimic would lose its voice.
            if (!shouldResetVoiceLibrary(sourceUuid, this)) return;
            try {
                Class<?> clazz = Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
                Method reset = clazz.getMethod("resetPlayerLibrary", UUID.class);
                reset.invoke(null, sourceUuid);
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Returns true when no mimic other than leaving copies face. Null, removed and leaving entries
     * are skipped, so a dying mimic never blocks its own reset.
     */
    public static boolean shouldResetVoiceLibrary(UUID face, MimicEntity leaving) {
        for (MimicEntity m : ACTIVE_MIMICS) {
            if (m == null || m == leaving || m.isRemoved()) continue;
            if (m.getCopiedPlayerUUID().map(face::equals).orElse(false)) return false;
        }
        return true;
    }

    /**
     * Mimics never take fall damage. Together with the 512-block maximum fall distance,
     * pathfinding may plan long drops.
     */
    @Override
    public boolean causeFallDamage(double fallDistance, float damagePerDistance, DamageSource damageSource) {
        return false;
    }

    @Override
    public int getMaxFallDistance() { return 512; }

    public static AttributeSupplier.Builder createMobAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.ATTACK_DAMAGE, 7.0)
                .add(Attributes.MOVEMENT_SPEED, DEFAULT_SPEED_CALM)

                .add(Attributes.FOLLOW_RANGE, 96.0);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));

        // The melee goal can only start while the mimic is aggressive. Once started, it continues
        // without that check, stopping only when it is blocked, the target is protected or the
        // base goal gives up.
        this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.0, true) {
            @Override
            public boolean canUse() {
                return isAggressive && !meleeGoalBlocked()
                        && !targetProtectedFromMe() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !meleeGoalBlocked() && !targetProtectedFromMe()
                        && super.canContinueToUse();
            }
        });

        this.goalSelector.addGoal(2, new MimicStalkGoal(this));
    }

    private boolean hasPlayerLookedAtMe = false;

    private boolean victimWatching = false;

    private boolean actingHuman = false;

    private static Method cachedPlaySegment;
    private static boolean cachedSegmentTried;

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) return;
        if (!this.isAlive()) return;
        // Outside a mod world the mimic discards itself on its first server tick.
        if (!MimicManager.isModWorld(this.level())) {

            log("\u0447\u0443\u0436\u043e\u0435 \u0438\u0437\u043c\u0435\u0440\u0435\u043d\u0438\u0435 \u2014 \u0438\u0441\u0447\u0435\u0437\u0430\u044e");
            this.discard();
            return;
        }

        keepAfloat();

        tickMirrorDropProps();

        // rotationLocked is cleared before tickBehaviour, so a lock only lasts for the tick that
        // sets it. Player rotation runs afterwards and is skipped if the behaviour removed the
        // entity.
        rotationLocked = false;
        tickBehaviour();

        if (!this.isRemoved() && playerLikeRotation) {
            tickPlayerRotation();
        }
    }

    public static final String ROAD_RU_MEANING  = "\u041f\u041e \u0421\u041c\u042b\u0421\u041b\u0423";
    public static final String ROAD_RU_FILLER   = "\u041e\u0422\u041a\u041b\u0418\u041a\u041e\u041c";

    public static final String ROAD_RU_DENIAL   = "\u041e\u0422\u0420\u0418\u0426\u0410\u041d\u0418\u0415\u041c";

    public static final String ROAD_RU_GREETING = "\u041f\u0420\u0418\u0412\u0415\u0422\u0421\u0422\u0412\u0418\u0415\u041c";
    public static final String ROAD_RU_SAFE     = "\u0411\u0415\u0417\u041e\u041f\u0410\u0421\u041d\u042b\u041c";
    public static final String ROAD_RU_DUTY     = "\u0414\u0415\u0416\u0423\u0420\u041d\u042b\u041c";

    public static final String ROAD_RU_HURT        = "\u0412\u0421\u041a\u0420\u0418\u041a\u041e\u041c";
    public static final String ROAD_RU_SCREAM      = "\u041a\u0420\u0418\u041a\u041e\u041c";
    public static final String ROAD_RU_CONFESSION = "\u041f\u0420\u0418\u0417\u041d\u0410\u041d\u0418\u0415";

    private static final double FLEE_NEAR_BLOCKS = 5.0;

    private static final double FLEE_NEAR_ACCUSED_BLOCKS = 8.0;
    private static final double FLEE_FAR_BLOCKS  = 10.0;

    /**
     * The flee windows are in milliseconds, not ticks. An accused mimic flees from farther away, 8
     * blocks instead of 5, and for longer, 8 s instead of 3 s.
     */
    private static final long FLEE_WINDOW_MS = 3000L;

    private static final long FLEE_WINDOW_ACCUSED_MS = 8000L;
    /**
     * An accusation is remembered for 20 s. A cue is resolved after 4 s.
     */
    private static final long ACCUSED_MEMORY_MS = 20_000L;
    private static final long CUE_RESOLVE_MS = 4000L;

}
