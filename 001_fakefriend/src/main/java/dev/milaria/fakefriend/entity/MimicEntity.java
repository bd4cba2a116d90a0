package dev.milaria.fakefriend.entity;
import dev.milaria.fakefriend.event.BloodMoonManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimicEntity extends Monster {
    private static final Item AXE_ITEM = Items.IRON_AXE;
    private static final Logger LOGGER = LoggerFactory.getLogger("mimic");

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

    public static final double GROUND_DRAG = 0.546;

    public static final double PLAYER_WALK_BPS = 4.317;
    public static final double PLAYER_SNEAK_BPS = 1.295;
    /**
     * Ratio of the attribute values, not of the speeds, because speed grows with the square of the
     * attribute. 1.295 and 4.317 bps give about 0.548.
     */
    public static final double SNEAK_SPEED_FACTOR =
            attrForBlocksPerSecond(PLAYER_SNEAK_BPS) / attrForBlocksPerSecond(PLAYER_WALK_BPS);

    public enum EncounterEndReason {
        TARGET_FLED,
        SWIM_TOO_LONG,
        HORIZONTAL_STUCK,
        MAIN_SOURCE_CLOSE,
        TARGET_DEAD,
        NO_PLAYER_FOUND,
        SOURCE_LEFT
    }

    // Converts between the movement-speed attribute and ground speed in blocks per second.
    public static double groundBlocksPerSecond(double attrValue) {
        // Ground speed is attr / (1 - drag) per tick, and the attribute also scales input
        // acceleration, hence attr squared. With drag 0.546, attr 0.1 gives 0.01 / 0.454 * 20 ≈
        // 0.44 blocks per second.
        return attrValue * attrValue / (1.0 - GROUND_DRAG) * 20.0;
    }
    public static double attrForBlocksPerSecond(double bps) {
        // Inverse of groundBlocksPerSecond. Walking at 4.317 bps gives sqrt(4.317 / 20 * 0.454) ≈
        // 0.313.
        return Math.sqrt(bps / 20.0 * (1.0 - GROUND_DRAG));
    }

    public static final double DEFAULT_SPEED_CALM  = attrForBlocksPerSecond(PLAYER_WALK_BPS);
    public static final double DEFAULT_SPEED_AGGRO = 0.30;
    public static final double PLAYER_SPRINT_BPS = 5.612;
    public static final double SPRINT_ATTR_MULTIPLIER = 1.30;
    /**
     * The sprint multiplier is divided out so that the boosted attribute matches 5.612 bps. That
     * is about 0.337 / 1.30 ≈ 0.259.
     */
    public static final double DEFAULT_SPEED_PALE_AGGRO =
            attrForBlocksPerSecond(PLAYER_SPRINT_BPS) / SPRINT_ATTR_MULTIPLIER;
    /**
     * These are mutable statics shared by every mimic. The DEFAULT_ constants keep the values they
     * are reset from.
     */
    public static double SPEED_CALM  = DEFAULT_SPEED_CALM;
    public static double SPEED_AGGRO = DEFAULT_SPEED_AGGRO;
    public static double SPEED_PALE_AGGRO = DEFAULT_SPEED_PALE_AGGRO;

    public double aggroSpeedFor() { return isPaleHunter() ? SPEED_PALE_AGGRO : SPEED_AGGRO; }

    public static final float UNSEEN_BOOST = 0.35f;
    public static final int BOOST_RAMP = 20;
    public static final int BOOST_DECAY = 3;
    /**
     * A calm mimic that is being watched keeps its base speed. Otherwise the bonus grows linearly
     * up to +35% at BOOST_RAMP ticks. For example, 10 boost ticks give 1.175.
     */
    public static double followSpeedMod(int boostTicks, boolean aggressive, boolean watched) {
        if (!aggressive && watched) return 1.0;
        return 1.0 + UNSEEN_BOOST * (boostTicks / (double) BOOST_RAMP);
    }

    /**
     * Backed by a concurrent map, so it can be iterated while mimics add or remove themselves.
     */
    public static final Set<MimicEntity> ACTIVE_MIMICS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private enum ActionState { IDLE, PREPARING, LOOKING, EXECUTING }

    private ActionState currentAction = ActionState.IDLE;
    private int actionTimer = 0;
    private int assignedTask = -1;
    private int xpBurstsLeft = 2;

    private boolean isAggressive = false;

    private boolean isBreachMode = false;
    private BlockPos entranceTarget = null;

    private int glassStareTimer = 0;

    private int stalkingTimer = 0;
    /**
     * Randomised per instance: 600 to 1399 ticks.
     */
    private int stalkingGoalTicks = 600 + (int)(Math.random() * 800);

    private int nearPlayerTicks = 0;

    private int greetingCounter = 0;
    private boolean hasGreeted = false;

    /**
     * Randomised per instance: 200 to 399 ticks.
     */
    private int aggressionTimer = 200 + (int)(Math.random() * 200);
    private boolean hasSaidGreeting = false;

    private ItemStack currentActionItem = ItemStack.EMPTY;
    private int eatSoundTicks = 0;

    private int voiceCooldown = 20;
    private int speechCount = 0;
    private static Method cachedPlayVoice = null;
    private static boolean cachedTried = false;

    /**
     * Each row pairs a translation key with its fallback text.
     */
    private static final String[][] CREEPY_MESSAGES = {
        {"chat.fakefriend.creepy.wait",      "ща подожди"},
        {"chat.fakefriend.creepy.careful",   "осторожно"},
        {"chat.fakefriend.creepy.smile",     ":)"},
        {"chat.fakefriend.creepy.nearby",    "я рядом"},
        {"chat.fakefriend.creepy.i_see_you", "я тебя вижу"},
        {"chat.fakefriend.creepy.quiet",     "тихо-тихо"},
        {"chat.fakefriend.creepy.fear",      "почувствуй страх"},
        {"chat.fakefriend.creepy.dont_run",  "не убегай от меня"},
    };

    private Vec3 lastPos = Vec3.ZERO;
    private int stuckTicks = 0;
    private double bestDist = Double.MAX_VALUE;
    private int progressTimer = 0;

    private int contactTicks = 0;
    private boolean greetArmed = false;
    private int greetLeft = 0;
    private int greetNextTick = 0;
    private int greetPatternIndex = 0;

    private boolean sidestepDone = false;
    private boolean sidestepActive = false;
    private int sidestepStepsLeft = 0;
    private int sidestepNextTick = 0;
    private int sidestepDir = 1;
    private int sidestepTimeout = 0;

    private Vec3 lastPlayerPos = Vec3.ZERO;
    private int playerStillTicks = 0;
    private Vec3 lastMimicPos2 = Vec3.ZERO;
    private int mimicStillTicks2 = 0;
    private int watchedTicks2 = 0;
    private int closeContactTicks2 = 0;
    private int miningTicks = 0;
    private BlockPos miningPos = null;

    private Vec3 lookOffset = Vec3.ZERO;

    private static final int SWIM_LIMIT_TICKS = 20 * 120;
    private int swimTimer = 0;

    private int repathCooldownTicks = 0;
    private BlockPos lastTargetBlockPos = BlockPos.ZERO;
    private int repathInterval = 20;
    private int lastRepathAge = 0;
    private int lastScarySound = -1;
    private int lastLaughSound = -1;

    private Vec3 lastTrackedXZ = Vec3.ZERO;
    private int horizontalStagnationTicks = 0;

    private boolean hasEncounterEnded = false;

    /**
     * Backed by a concurrent map like ACTIVE_MIMICS.
     */
    private Set<Player> aggressiveTargets = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private double lastDistanceToTarget = Double.MAX_VALUE;
    private int noProgressTicks = 0;

    private static final double SOURCE_NEAR_VICTIM_RADIUS = 70.0;
    private static final double THIRD_TRIGGER_RADIUS = 30.0;
    private static final double NEAR_PLAYER_RADIUS = 70.0;

    private UUID victimUuid = null;
    private UUID lastThirdInRadius = null;
    private Set<UUID> playersEverInRadius = new HashSet<>();

    private int thirdScanCooldown = 0;

    private Vec3 lastWaterXZ = Vec3.ZERO;


    public static boolean buildChaseEnabled = true;
    public static boolean calmActivitiesEnabled = true;
    private boolean eventMimic = false;
    private static final double BUILD_TRIGGER_DY = 3.0;
    private static final double BUILD_TRIGGER_XZ = 6.0;
    private static final double BUILD_REACH = 3.5;
    private static final double BUILD_ABORT_XZ = 28.0;
    private static final int BUILD_MAX_BLOCKS = 96;
    private static final int BUILD_STEP_COOLDOWN = 5;
    private static final double WATER_CLIMB_SPEED = 0.18;
    private static final double WATER_FLOAT_SPEED = 0.08;
    private static final int BUILD_STALL_TICKS = 120;
    public boolean eventRulesSuspended() { return eventMimic && BloodMoonManager.isRunning(); }
    public static boolean bloodMoonRunning() { return BloodMoonManager.isRunning(); }

    private enum BuildPhase { NONE, UP, ACROSS }
    private static final Block BUILD_BLOCK = Blocks.DIRT;
    /**
     * Once the cap is reached, further placements are no longer remembered and will not be removed
     * by removePlacedBlocks.
     */
    private static final int PLACED_CAP = 512;
    private final LinkedHashSet<BlockPos> placedBlocks = new LinkedHashSet<>();
    private static final double PHASE_UP_ENTER_DY = 2.0;
    /**
     * The exit threshold is lower than the entry threshold (2.0), which gives hysteresis so the
     * phase does not flap around a single height.
     */
    private static final double PHASE_UP_EXIT_DY = 1.0;
    private static final int PHASE_MIN_HOLD_TICKS = 10;
    private static final double JUMP_APEX = 1.2522;
    private static final double BRIDGE_AT_DY = 0.5;
    private static final int BUILD_MAX_FAILED_JUMPS = 4;
    private static final int BUILD_BLOCKED_COOLDOWN = 300;
    private static final int BUILD_HEADROOM = 2;
    private static final int BOW_UNREACHABLE_TICKS = 300;
    private static final int BOW_CLIMB_TICKS = 40;
    private static final double BOW_CLIMB_MAX_DY = 8.0;
    private static final double BOW_CLIMB_MIN_RANGE = 3.0;
    private static final int BOW_SHOTS_PER_BURST = 6;

    private void rememberPlaced(BlockPos pos) {
        // Stored as immutable because callers may pass a mutable BlockPos that changes afterwards.
        if (placedBlocks.size() >= PLACED_CAP) return;
        placedBlocks.add(pos.immutable());
    }

    private static boolean isOurBuild(BlockState st) {
        // Torches count as our build, so they are removed together with the dirt.
        return st.is(BUILD_BLOCK) || st.is(Blocks.TORCH) || st.is(Blocks.WALL_TORCH);
    }

    // Removes the blocks this mimic placed, skipping unloaded chunks and blocks that were replaced since.
    private int removePlacedBlocks() {
        if (placedBlocks.isEmpty()) return 0;
        Level w = level();
        if (w.isClientSide()) return 0;
        int gone = 0;
        for (BlockPos pos : placedBlocks) {
            // Shifting by 4 gives the chunk coordinate. Skipping unloaded chunks avoids loading
            // them, and skipping changed blocks avoids deleting anything that replaced the placed
            // block.
            if (!w.hasChunk(pos.getX() >> 4, pos.getZ() >> 4) || !isOurBuild(w.getBlockState(pos))) continue;
            w.removeBlock(pos, false);
            gone++;
        }
        // Cleared even when some entries were skipped, so those blocks are never retried.
        placedBlocks.clear();
        return gone;
    }

    // Samples the straight line to the player for fluid at or just below each point.
    private boolean victimAcrossWater(Player player) {
        if (player.isInWater()) return true;
        BlockPos under = player.blockPosition().below();
        if (!level().getBlockState(under).getFluidState().isEmpty()) return true;
        Vec3 from = position();
        Vec3 to = player.position();
        // Eight evenly spaced samples from 1/8 to the player's own position. The mimic's start
        // point is never sampled.
        for (int i = 1; i <= 8; i++) {
            Vec3 at = from.lerp(to, i / 8.0);
            BlockPos probe = BlockPos.containing(at.x, at.y, at.z);
            if (!level().getBlockState(probe).getFluidState().isEmpty()) return true;
            if (!level().getBlockState(probe.below()).getFluidState().isEmpty()) return true;
        }
        return false;
    }

    private int bowShots = 0;
    private double bowBurstVictimY = Double.NaN;
    private double bowGroundY = 0.0;
    private boolean bowGroundYSet = false;
    private static final int BUILD_FAILED_CYCLES_BEFORE_TOWER = 5;
    private static final double TOWER_SIDE_OFFSET = 10.0;
    private static final int TOWER_WALK_LIMIT_TICKS = 300;
    private static final int TOWER_READY_LIMIT_TICKS = 600;
    private static final int TOWER_GROUND_SEARCH = 20;
    private int buildFailedCycles = 0;
    private boolean buildCycleOk = false;
    private BlockPos towerSpot = null;
    private int towerWalkTicks = 0;
    private int towerRepathCheck = 20;
    private boolean towerClimb = false;
    private boolean towerReady = false;
    private static final int UNREACHABLE_CHECK_PERIOD = 10;
    private boolean unreachableNow = false;
    private static final int BOW_SHOT_PERIOD = 40;
    private static final double BOW_MIN_RANGE = 6.0;
    private static final double BOW_MAX_RANGE = 40.0;
    private static final double BOW_DAMAGE = 2.5;
    private static final float BOW_DIVERGENCE = 6.0f;
    private int unreachableTicks = 0;
    private int bowCooldown = 0;
    private boolean bowHolding = false;
    /**
     * A large negative start value makes the first bow pickup always pass the log throttle.
     */
    private int lastBowPickupAge = -1073741824;
    private static final int BOW_PICKUP_LOG_PERIOD = 200;

    public boolean testHoldingBow() { return bowHolding; }

    public static boolean shouldDrawBow(boolean aggressive, boolean reachable, double dist, int unreachableTicks,
            boolean canSee) {
        return shouldDrawBow(aggressive, reachable, dist, unreachableTicks, canSee, false);
    }

    public static boolean shouldDrawBow(boolean aggressive, boolean reachable, double dist, int unreachableTicks,
            boolean canSee, boolean climber) {
        // The order of these checks is cheap to expensive only in part; all conditions must hold
        // to draw the bow.
        if (!aggressive) return false;
        if (reachable) return false;
        double minRange = climber ? BOW_CLIMB_MIN_RANGE : BOW_MIN_RANGE;
        if (dist < minRange || dist > BOW_MAX_RANGE) return false;
        if (!canSee) return false;
        // A climbing victim or a ready tower gets a shorter range floor and a much shorter wait:
        // 40 ticks instead of 300.
        return unreachableTicks >= (climber ? BOW_CLIMB_TICKS : BOW_UNREACHABLE_TICKS);
    }

    // Path reachability is only rechecked every few ticks; the counter runs every tick.
    private void updateUnreachable(Player player) {
        if (!isAggressive) {
            unreachableTicks = 0;
            return;
        }
        // The path query is the expensive part, so it runs once per UNREACHABLE_CHECK_PERIOD
        // ticks. Between checks the cached unreachableNow keeps driving the counter.
        if (tickCount % UNREACHABLE_CHECK_PERIOD == 0) {
            double dist = distanceTo(player);
            double minRange = !towerReady && !victimIsClimbing(player) ? BOW_MIN_RANGE : BOW_CLIMB_MIN_RANGE;
            // Inside the minimum range the target is treated as reachable, which resets the
            // counter.
            unreachableNow = dist > minRange && !canReachByPath(player);
        }
        if (unreachableNow) {
            unreachableTicks++;
        } else {
            unreachableTicks = 0;
        }
    }

    private boolean victimIsClimbing(Player player) {
        // Height is measured from the remembered ground level when one is set, so the mimic's own
        // build height does not shrink dy.
        double standY = bowGroundYSet ? bowGroundY : getY();
        double dy = player.getY() - standY;
        double dxz = Math.hypot(player.getX() - getX(), player.getZ() - getZ());
        // Climbing means 3 to 8 blocks above the mimic and within 6 blocks horizontally.
        return dy >= 3.0 && dy <= BOW_CLIMB_MAX_DY && dxz <= 6.0;
    }

    private boolean bowBeforeBuilding(Player player) {
        if (!isAggressive) return false;
        if (!hasLineOfSight(player)) return false;
        // A ready tower fires without the per-burst shot limit.
        if (towerReady) return true;
        if (!victimIsClimbing(player)) return false;
        return bowShots < BOW_SHOTS_PER_BURST;
    }

    // Starts a new burst when the victim climbs two blocks above the last burst height.
    private void refreshBowBurst(Player player) {
        double y = player.getY();
        // NaN marks that no burst has started yet. Climbing 2 or more blocks above the burst
        // height resets the shot count.
        if (Double.isNaN(bowBurstVictimY) || y - bowBurstVictimY >= 2.0) {
            bowBurstVictimY = y;
            bowShots = 0;
        } else if (y < bowBurstVictimY - 2.0) {
            bowBurstVictimY = y;
        }
    }

    private boolean handleBow(Player player) {
        if (!isAggressive) {
            stowBow();
            return false;
        }
        double dist = distanceTo(player);
        if (!unreachableNow) {
            stowBow();
            return false;
        }
        boolean sees = hasLineOfSight(player);
        boolean climber = towerReady || victimIsClimbing(player);
        // aggressive and reachable are passed as fixed values because both were already checked
        // above.
        if (!shouldDrawBow(true, false, dist, unreachableTicks, sees, climber)) {
            stowBow();
            return false;
        }
        if (!bowHolding) {
            bowHolding = true;
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
            // Sets the HEAD slot's drop chance, not the main hand's.
            setDropChance(EquipmentSlot.HEAD, 0.0f);
            if (tickCount - lastBowPickupAge >= BOW_PICKUP_LOG_PERIOD) {
                lastBowPickupAge = tickCount;
                log("BOW: \u0434\u043e\u0439\u0442\u0438 \u043d\u0435 \u0432\u044b\u0445\u043e\u0434\u0438\u0442 {} \u0441 \u2014 \u0431\u0435\u0440\u0451\u0442\u0441\u044f \u0437\u0430 \u043b\u0443\u043a ({} \u0431\u043b., \u0432\u044b\u0448\u0435 \u043d\u0430 {})",
                        unreachableTicks / 20, Math.round(dist),
                        fmt(player.getY() - (bowGroundYSet ? bowGroundY : getY())));
            }
        }
        getLookControl().setLookAt(player, 100.0f, 100.0f);
        // The first shot fires as soon as the bow is drawn, because the cooldown starts at 0.
        // After that a shot fires every BOW_SHOT_PERIOD + 1 ticks, since the decrement happens
        // before the check.
        if (bowCooldown-- > 0) return true;
        bowCooldown = BOW_SHOT_PERIOD;
        shootArrowAt(player);
        bowShots++;
        return true;
    }

    private void stowBow() {
        if (!bowHolding) return;
        bowHolding = false;
        // While building, the hand goes back to the build block rather than the axe.
        if (isBuilding()) {
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(BUILD_BLOCK));
            return;
        }
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(isAggressive ? AXE_ITEM : Items.AIR));
    }

    private void shootArrowAt(Player player) {
        if (level() instanceof ServerLevel sw) {
            ItemStack bow = new ItemStack(Items.BOW);
            Arrow arrow = new Arrow(sw, this, new ItemStack(Items.ARROW), bow);
            arrow.setBaseDamage(BOW_DAMAGE);
            double dx = player.getX() - getX();
            // Aims at one third of the player's height, measured from the arrow's spawn height.
            double dy = player.getY() + player.getBbHeight() * 0.3333 - arrow.getY();
            double dz = player.getZ() - getZ();
            double horiz = Math.sqrt(dx * dx + dz * dz);
            // Aim slightly upward to compensate for arrow drop.
            arrow.shoot(dx, dy + horiz * 0.2, dz, 1.6f, BOW_DIVERGENCE);
            sw.addFreshEntity(arrow);
            swing(InteractionHand.MAIN_HAND);
            // The pitch varies randomly between about 0.83 and 1.25.
            sw.playSound(null, blockPosition(), SoundEvents.ARROW_SHOOT, SoundSource.HOSTILE, 1.0f,
                    1.0f / (random.nextFloat() * 0.4f + 0.8f));
        }
    }

    private boolean sideColumnUsable(BlockPos side) {
        // A solid, conducting block in the side column means no room to step into it.
        if (level().getBlockState(side).isRedstoneConductor(level(), side)) return false;
        for (int up = 1; up <= 3; up++) {
            // Needs three clear blocks above the side position for a jump.
            if (blocksJump(side.above(up))) return false;
        }
        return true;
    }

    private boolean hasHeadroomNearby() {
        BlockPos feet = blockPosition();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (sideColumnUsable(feet.relative(dir))) return true;
        }
        return false;
    }

    private boolean hasHeadroomToBuild() {
        BlockPos feet = blockPosition();
        // Only the BUILD_HEADROOM blocks directly above the feet are checked.
        for (int up = 1; up <= BUILD_HEADROOM; up++) {
            if (blocksJump(feet.above(up))) return false;
        }
        return true;
    }

    private boolean blocksJump(BlockPos at) {
        // Anything with a collision shape blocks the jump, including partial blocks such as slabs.
        return !level().getBlockState(at).getCollisionShape(level(), at).isEmpty();
    }

    private BuildPhase buildPhase = BuildPhase.NONE;
    private double buildFloorY = 0.0;
    private int buildBlocksPlaced = 0;
    private int buildStepCooldown = 0;
    private int buildCheckCooldown = 0;
    private int buildRepathCheck = 20;
    private int buildStallTicks = 0;
    private int buildPhaseHold = 0;
    private double buildBestDist = Double.MAX_VALUE;
    private ItemStack buildSavedMainHand = ItemStack.EMPTY;

    private double buildStandY = 0.0;
    private boolean buildStandYSet = false;
    private double buildColumnX = 0.0;
    private double buildColumnZ = 0.0;
    private double buildJumpPeak = 0.0;
    private int buildFailedJumps = 0;
}
