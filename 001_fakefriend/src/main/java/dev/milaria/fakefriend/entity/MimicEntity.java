package dev.milaria.fakefriend.entity;
import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.ModText;
import dev.milaria.fakefriend.compat.MindCompat;
import dev.milaria.fakefriend.event.BloodMoonManager;
import dev.milaria.fakefriend.networking.LocatorSpoofPayload;
import dev.milaria.fakefriend.registry.ModSounds;
import dev.milaria.fakefriend.server.MimicCommand;
import dev.milaria.fakefriend.server.MimicManager;
import dev.milaria.fakefriend.voice.MindJournal;
import dev.milaria.fakefriend.voice.VoiceCues;
import dev.milaria.fakefriend.voice.VoiceFocus;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// The Mimic entity.
/**
 * Мимик-моб: нейтральное состояние и агрессия с топором.
 */
public class MimicEntity extends Monster {
    private static final Item AXE_ITEM = Items.IRON_AXE;
    /** Лог для диагностики триггеров и состояний мимика. */
    private static final Logger LOGGER = LoggerFactory.getLogger("mimic");

    // ── DATA ACCESSORS ────────────────────────────────────────────────────────

    public static final EntityDataAccessor<String> MIMIC_UUID_STR =
            SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.STRING);
    public static final EntityDataAccessor<Boolean> IS_PALE =
            SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.BOOLEAN);
    /** Синхронизируемый счётчик скримера: каждое увеличение запускает джампскейр,
     *  см. {@link #testJumpscare}. */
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
        TARGET_FLED,          // жертва убежала и её не удалось заменить
        SWIM_TOO_LONG,        // слишком долго плывёт в воде (~2 минуты)
        HORIZONTAL_STUCK,
        MAIN_SOURCE_CLOSE,    // главный источник близко к жертве
        TARGET_DEAD,          // цель умерла — двойник рассеивается
        NO_PLAYER_FOUND,      // не нашлось ни одного игрока
        SOURCE_LEFT           // источник вышел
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

    /**
     * This is the calm walking speed in blocks per second, converted to the attribute scale. The
     * same value seeds MOVEMENT_SPEED in createMobAttributes.
     */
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

    // ── FOLLOW STATE ──────────────────────────────────────────────────────────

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
    // greet-once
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
    // Reflection lookup of the voice chat plugin's playVoice, resolved once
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

    // Отслеживание застревания
    private Vec3 lastPos = Vec3.ZERO;
    private int stuckTicks = 0;
    private double bestDist = Double.MAX_VALUE;
    private int progressTimer = 0;

    private int contactTicks = 0;
    // Guard для contact-greet: чтобы хоумвог триггерил только ОДИН раз
    // за интеракцию (вошёл в радиус 15 → сработал, повторно не сработает).
    // Сбрасывается, когда жертва выходит из радиуса 15м.
    private boolean greetArmed = false;
    // Бёрст из 4–6 переключений приседа с random-задержками.
    private int greetLeft = 0;
    private int greetNextTick = 0;
    private int greetPatternIndex = 0;

    // Sidestep: боковой шаг
    private boolean sidestepDone = false;
    private boolean sidestepActive = false;
    private int sidestepStepsLeft = 0;
    private int sidestepNextTick = 0;
    // Направление шага: +1 или -1. Альтернируем.
    private int sidestepDir = 1;
    // Таймаут на весь заход уйти в сторону.
    private int sidestepTimeout = 0;

    // Триггер ухода в сторону: жертва ≥ 2 сек смотрит на мимика
    // в радиусе 7 м и стоит на месте, и сам мимик тоже стоит.
    private Vec3 lastPlayerPos = Vec3.ZERO;
    private int playerStillTicks = 0;
    private Vec3 lastMimicPos2 = Vec3.ZERO;
    private int mimicStillTicks2 = 0;
    private int watchedTicks2 = 0;
    private int closeContactTicks2 = 0;
    private int miningTicks = 0;
    private BlockPos miningPos = null;

    /** Сдвиг точки взгляда относительно позиции игрока, в мировых координатах;
     *  разыгрывается в {@link #pickGazeSpot}. */
    private Vec3 lookOffset = Vec3.ZERO;

    private static final int SWIM_LIMIT_TICKS = 20 * 120;
    private int swimTimer = 0;

    private int repathCooldownTicks = 0;
    private BlockPos lastTargetBlockPos = BlockPos.ZERO;
    private int repathInterval = 20;
    private int lastRepathAge = 0;
    // Последние сыгранные звуки — чтобы не повторять один и тот же подряд
    private int lastScarySound = -1;
    private int lastLaughSound = -1;

    // Детектор горизонтального застревания
    private Vec3 lastTrackedXZ = Vec3.ZERO;
    private int horizontalStagnationTicks = 0;

    private boolean hasEncounterEnded = false;

    /**
     * Backed by a concurrent map like ACTIVE_MIMICS.
     */
    private Set<Player> aggressiveTargets = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** Счётчик тиков «нет прогресса к цели». */
    private double lastDistanceToTarget = Double.MAX_VALUE;
    private int noProgressTicks = 0;

    private static final double SOURCE_NEAR_VICTIM_RADIUS = 70.0;
    private static final double THIRD_TRIGGER_RADIUS = 30.0;
    private static final double NEAR_PLAYER_RADIUS = 70.0;

    // Жертва, которой отправлена подмена LocatorBar.
    private UUID victimUuid = null;
    private UUID lastThirdInRadius = null;
    private Set<UUID> playersEverInRadius = new HashSet<>();

    private int thirdScanCooldown = 0;

    private Vec3 lastWaterXZ = Vec3.ZERO;


    public static boolean buildChaseEnabled = true;
    /** Master toggle for the calm (non-combat) occupation set. Default ON. */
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

    // --- Постройка блоков под врага ---

    private enum BuildPhase { NONE, UP, ACROSS }
    /** Блок, которым мимик строит столб и мост. */
    private static final Block BUILD_BLOCK = Blocks.DIRT;
    /**
     * Once the cap is reached, further placements are no longer remembered and will not be removed
     * by removePlacedBlocks.
     */
    private static final int PLACED_CAP = 512;
    // Блоки, поставленные этим мимиком в режиме строителя; сохраняются в NBT.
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

    /** Bow volley state. */
    private int bowShots = 0;
    // victim Y at burst start
    private double bowBurstVictimY = Double.NaN;
    private double bowGroundY = 0.0;
    private boolean bowGroundYSet = false;
    private static final int BUILD_FAILED_CYCLES_BEFORE_TOWER = 5;
    private static final double TOWER_SIDE_OFFSET = 10.0;
    private static final int TOWER_WALK_LIMIT_TICKS = 300;
    private static final int TOWER_READY_LIMIT_TICKS = 600;
    private static final int TOWER_GROUND_SEARCH = 20;
    /** Неудачных циклов постройки подряд. */
    private int buildFailedCycles = 0;
    /** Итог текущего цикла постройки: удачен ли он. */
    private boolean buildCycleOk = false;
    /** Tower siege state; reset on a new victim. */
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
    // «Пол» столба — контрольная высота, от которой ведём счёт.
    private double buildFloorY = 0.0;
    /** Сколько блоков поставлено в текущей постройке. */
    private int buildBlocksPlaced = 0;
    // Пауза между последовательными действиями-блоками.
    private int buildStepCooldown = 0;
    private int buildCheckCooldown = 0;
    private int buildRepathCheck = 20;
    /** Сколько тиков постройка не продвигается. */
    private int buildStallTicks = 0;
    // Кулдаун между авто-сменой фаз (анти-дрожь).
    private int buildPhaseHold = 0;
    /** Лучшая достигнутая дистанция до цели в текущей постройке. */
    private double buildBestDist = Double.MAX_VALUE;
    private ItemStack buildSavedMainHand = ItemStack.EMPTY;

    // Эталон высоты для шага: «поднимись хоть на блок».
    private double buildStandY = 0.0;
    private boolean buildStandYSet = false;
    // Ось столба — фиксирована, чтоб прыжок бил в центр.
    private double buildColumnX = 0.0;
    private double buildColumnZ = 0.0;
    // Пик текущего прыжка — чтоб не путать промах по высоте с занятой клеткой.
    private double buildJumpPeak = 0.0;
    // Прыжков подряд без блока — ловим потолок, не даём скакать бесконечно.
    private int buildFailedJumps = 0;

    private final List<ItemEntity> mirrorDropProps = new ArrayList<>();
    private boolean placedThisJump = false;
    private double  jumpFromY      = 0.0;
    private int statMissCell = 0;
    private int statPhaseFlips = 0;

    public static boolean axeBreachEnabled = true;
    public static boolean debugBreach = false;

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

    /**
     * These fields remember a partly broken block, so progress can resume on that same block and
     * position.
     */
    private BlockPos axeMemoryPos = null;

    private float axeMemoryProgress = 0f;

    /**
     * -1 means no block is being broken.
     */
    private int axeStage = -1;

    /**
     * This starts far in the past, so the first breach is never held back by the after-break
     * cooldown.
     */
    private int lastAxeBreakAge = -100_000;

    /**
     * This holds the main-hand item while the axe is held, so it can be restored afterwards.
     */
    private ItemStack axeSavedMainHand = ItemStack.EMPTY;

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
    /**
     * The personality traits stay at 1.0, with no quirks, until they are rolled.
     */
    private boolean personalityRolled = false;
    /**
     * -1 means no quirk is active or has run yet.
     */
    private int activeQuirk = -1;
    private Vec3 quirkLookTarget = Vec3.ZERO;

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

    // одноразовое «узнавание лица»: первый раз, когда жертва увидела двойник, ставим true
    private boolean contactMade = false;

    // flags: is victim watching,
    // and are we trying to hide it
    private boolean victimWatching = false;

    private void tickBehaviour() {
        if (!this.personalityRolled) rollPersonality();
        tickSpeedProbe();
        double targetSpeed = this.isAggressive ? aggroSpeedFor() : SPEED_CALM;
        // IS CRAWLING RULE HERE
        if (isVisuallyCrawling()) {
            // Медленное переползание: ~0.58 от обычной скорости
            targetSpeed *= CRAWL_SPEED_ATTR_FACTOR;
        }
        var attr = this.getAttribute(Attributes.MOVEMENT_SPEED);
        // The base value is written only when it differs by more than 0.0001, which avoids
        // resetting the attribute every tick. The sneak branch further down may overwrite it in
        // the same tick.
        if (attr != null && Math.abs(attr.getBaseValue() - targetSpeed) > 0.0001) {
            attr.setBaseValue(targetSpeed);
        }

        // This cast assumes the target is always a Player. A non-player target set elsewhere would
        // throw here.
        Player player = (Player) this.getTarget();
        if (player != null && player.isRemoved()) {
            log("жертва вышла из игры — ищу другую");
            player = null;
        }
        if (player == null) {
            player = findNearestValidPlayer();
            if (player == null) {
                // цель не найдена → исчезаем
                log("NO_PLAYER_FOUND: discard");
                endEncounter(EncounterEndReason.NO_PLAYER_FOUND);
                return;
            }
            this.setTarget(player);
        }

        double dist = this.distanceTo(player);

        this.victimWatching = isOnVictimScreen(player);
        this.actingHuman = (!isAggressive && victimWatching);
        trackVictimHeading(player);

        if (tickHunterStaging(player)) {
            // Staging returns before the other handlers run, so the aggression flag is synced here
            // as well; without it clients would keep the old flag while staging holds the tick.
            if (this.entityData.get(IS_AGGRESSIVE) != this.isAggressive) {
                this.entityData.set(IS_AGGRESSIVE, this.isAggressive);
            }
            return;
        }

        handleCrawl();
        handleCarrierBond();
        handleEventRetarget();
        handleCarrierItemMirror();
        handleCarrierApproach();
        handleEventMelee();
        // синхронизируем флаг только при изменении
        if (this.entityData.get(IS_AGGRESSIVE) != this.isAggressive) {
            this.entityData.set(IS_AGGRESSIVE, this.isAggressive);
        }

        if (carrierIsFocused()) {
            if (towerSpot != null) dropTowerPlan("носитель вернулся к оригиналу");
            if (handleBuildChase(player)) return;
            if (!carrierOnStage()) handleDoorsLogic();
            return;
        }
        if (!eventRulesSuspended()) VoiceFocus.noteEncounter(player.getUUID());

        final Player finalTarget = player;
        // Правило 1: главный источник рядом с жертвой
        if (!eventRulesSuspended()) {
            getCopiedPlayerUUID().ifPresent(sourceUuid -> {
                Player source = this.level().getPlayerByUUID(sourceUuid);
                if (source == finalTarget) return; // цель сама является источником
                if (source != null && isSameWorld(source, finalTarget)) {
                    double distSourceToVictim = source.distanceToSqr(finalTarget);
                    // The check uses squared distance, so 4900 corresponds to 70 blocks. If the
                    // source is the victim, or is in another world, the rule does not fire.
                    if (distSourceToVictim <= 4900.0) { // 70.0^2 = 4900.0
                        log("RULE#1 triggered: source {} at distance {}m from victim {}",
                                source.getName().getString(), Math.sqrt(distSourceToVictim), finalTarget.getName().getString());
                        endEncounter(EncounterEndReason.MAIN_SOURCE_CLOSE);
                    }
                }
            });
            // endEncounter is called inside the lambda, so the lambda cannot return from
            // tickBehaviour; this flag check stops the rest of the tick instead.
            if (hasEncounterEnded) return;
        }

        // третий игрок в 30м радиусе
        if (!eventRulesSuspended() && thirdScanCooldown-- <= 0) {
            thirdScanCooldown = 10; // Раз в 0.5 секунды
            Player third = findThirdPlayerInRadius(player, THIRD_TRIGGER_RADIUS);
            UUID nowUuid = third != null ? third.getUUID() : null;
            // Новый ли это игрок в радиусе (ранее он не был в радиусе 30м)
            boolean newPlayerEntered = nowUuid != null && !playersEverInRadius.contains(nowUuid);
            if (newPlayerEntered) {
                playersEverInRadius.add(nowUuid);
                log("PLAYER3 triggered: {} entered 30m radius (mode={})",
                        third.getName().getString(), isAggressive ? "AGGRO" : "CALM");
                if (!isAggressive) {
                    // CALM: 100% исчезновение
                    log("PLAYER3 CALM mode: 100% endEncounter");
                    endEncounter(EncounterEndReason.TARGET_FLED);
                    return;
                } else {
                    // AGGRO: 50% исчезновение, 50% переключение
                    if (random.nextFloat() < 0.5f) {
                        log("PLAYER3 AGGRO 50% vanish: endEncounter");
                        endEncounter(EncounterEndReason.TARGET_FLED);
                        return;
                    } else {
                        log("PLAYER3 AGGRO 50% switch: retarget to {}", third.getName().getString());
                        this.setTarget(third);
                        return;
                    }
                }
            }
            lastThirdInRadius = nowUuid;
        }

        // жертва убежала (TARGET_FLED)
        if (!eventRulesSuspended() && dist > 60.0) {
            if (!hasAnyPlayerNear(NEAR_PLAYER_RADIUS)) {
                log("TARGET_FLED: no players in 70m radius (target dist={}m)", Math.round(dist));
                endEncounter(EncounterEndReason.TARGET_FLED);
                return;
            } else {
                Player near = findThirdPlayerInRadius(player, NEAR_PLAYER_RADIUS);
                if (near != null) {
                    log("TARGET_FLED: retarget to {} (old target dist={}m)",
                            near.getName().getString(), Math.round(dist));
                    this.setTarget(near);
                } else {
                    log("TARGET_FLED: no available retarget");
                    endEncounter(EncounterEndReason.TARGET_FLED);
                }
                return;
            }
        }

        // Слишком долгое активное плавание завершает встречу
        if (this.isInWater()) {
            Vec3 currentXZ = new Vec3(this.getX(), 0, this.getZ());
            double movedXZ = currentXZ.distanceTo(lastWaterXZ);
            // Only tick-to-tick horizontal motion over 0.1 blocks counts as active swimming.
            // Drifting in place resets the timer, so 2400 consecutive moving ticks, or 120 s, are
            // needed.
            if (movedXZ > 0.1) {
                swimTimer++;
                lastWaterXZ = currentXZ;
                if (swimTimer > SWIM_LIMIT_TICKS) { // 20 ticks per second * 120 seconds == 2400
                    log("SWIM_TOO_LONG: {}s active swimming", swimTimer / 20);
                    endEncounter(EncounterEndReason.SWIM_TOO_LONG);
                    return;
                }
            } else swimTimer = 0;
        } else {
            swimTimer = 0;
            // Resetting to ZERO makes the first water tick count as movement unless the mimic is
            // within 0.1 blocks of the world origin.
            lastWaterXZ = Vec3.ZERO;
        }

        // Запоминаем уровень земли для лучника
        if (this.onGround() && !this.isBuilding()) {
            bowGroundY = this.getY();
            bowGroundYSet = true;
        }

        // отслеживаем, достижима ли цель
        updateUnreachable(player);

        refreshBowBurst(player);

        // лук до строительства, если он сейчас в приоритете
        if (bowBeforeBuilding(player) && handleBow(player)) {
            handleAmbientSounds();
            trySpeak();
            return;
        }

        // активный план башни забирает этот тик
        if (handleTowerPlan(player)) {
            handleAmbientSounds();
            trySpeak();
            return;
        }

        // Достаём цель — строимся, иначе прорубаемся топором
        if (handleBuildChase(player)) {
            handleAmbientSounds();
            trySpeak();
            return;
        }
        if (handleAxeBreaching(player)) {
            handleAmbientSounds();
            trySpeak();
            return;
        }

        handleBow(player);

        // спокойный — блуждающий взгляд, агрессивный — смотрит на цель
        if (!this.isAggressive) handleWanderingGaze(player, dist);
        else this.getLookControl().setLookAt(player, 100.0f, 100.0f);

        var speedAttr = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) {
            // в приседе замедляемся, если не изображаем человека
            if (this.isShiftKeyDown() && !actingHuman) {
                // Восстанавливаем базовую скорость перед тем как наложить мультиплаер
                double baseSpeed = this.isAggressive ? aggroSpeedFor() : SPEED_CALM;
                speedAttr.setBaseValue(baseSpeed * SNEAK_SPEED_FACTOR);
            }
        }

        handleAntiStuck(dist);

        // Одноразовое узнавание лица: первый раз, когда жертва увидела двойник,
        // считаем контакт.
        if (!isAggressive) {
            if (victimWatching) {
                onScreenTicks++;
                if (!contactMade) {
                    contactMade = true;
                    log("CONTACT: лицо {} · жертва {} увидела мимика на {} бл — спектакль разрешён",
                            faceName(), player.getName().getString(),
                            String.format("%.1f", dist));
                }
            } else {
                onScreenTicks = 0;
            }
        }

        // обвинения против игрока
        if (!this.isAggressive) {
            tickAccusations();
            tickFlight(player, dist);
            // бегство могло включить агрессию
            if (this.isAggressive) return;
            // взгляд игрока отсчитывает таймер агрессии
            if (isPlayerLookingAtMe(player)) {
                aggressionTimer--;
            }
            // The counter saturates at MAX_VALUE, which acts as "never struck", so the increment
            // cannot overflow.
            if (ticksSinceStruck < Integer.MAX_VALUE) ticksSinceStruck++;
            // реакция на удар
            if (handleStruckReaction(player, dist)) {
                // Every early-return branch repeats the stare check. Without it, a busy calm
                // branch would stop the stare from ever causing aggression.
                if (this.aggressionTimer <= 0 && stareAggressionAllowed()) {
                    triggerAggression("взгляд в упор");
                }
                trySpeak();
                return;
            }
            // реакция на золотое яблоко
            if (handleGoldenApple(player)) {
                if (this.aggressionTimer <= 0 && stareAggressionAllowed()) {
                    triggerAggression("взгляд в упор");
                }
                return;
            }
            // затишье
            if (handleLull(player)) {
                if (this.aggressionTimer <= 0 && stareAggressionAllowed()) {
                    triggerAggression("взгляд в упор");
                }
                handleAmbientSounds();
                trySpeak();
                return;
            }
            // странности поведения
            if (handleQuirks(player, dist)) {
                if (this.aggressionTimer <= 0 && stareAggressionAllowed()) {
                    triggerAggression("взгляд в упор");
                }
                handleAmbientSounds();
                trySpeak();
                return;
            }
            // своё занятие, без интереса к игроку
            if (handleOccupation(player, dist)) {
                if (this.aggressionTimer <= 0 && stareAggressionAllowed()) {
                    triggerAggression("взгляд в упор");
                }
                handleAmbientSounds();
                trySpeak();
                return;
            }
            // ДИСТАНЦИЯ < 15БЛ
            if (dist < 15.0) {
                nearPlayerTicks++;
                contactTicks++;
                if (isPlayerLookingAtMe(player)) {
                    watchedTicks2++;
                } else {
                    watchedTicks2 = 0;
                }
                // Positions are sampled every second tick, so each counter grows by 2. Player
                // stillness means moving less than 0.1 blocks, since 0.01 is squared; mimic
                // stillness means less than 0.08 blocks.
                if (tickCount % 2 == 0) {
                    Vec3 pp = player.position();
                    // ZERO marks "no sample yet". The comparison is by reference, so only the
                    // initial constant is skipped.
                    if (lastPlayerPos != Vec3.ZERO) {
                        double d2 = pp.distanceToSqr(lastPlayerPos);
                        if (d2 < 0.01) {
                            playerStillTicks += 2;
                        } else playerStillTicks = 0;
                    }
                    lastPlayerPos = pp;

                    Vec3 mp = this.position();
                    if (lastMimicPos2 != Vec3.ZERO) {
                        double md2 = mp.distanceToSqr(lastMimicPos2);
                        if (md2 < 64.0 * 0.0001) { // < 0.08 bl per 2 ticks
                            mimicStillTicks2 += 2;
                        } else mimicStillTicks2 = 0;
                    }
                    lastMimicPos2 = mp;
                }
                boolean close = dist <= 7.0;
                this.getNavigation().isDone();
                boolean inBreach = this.isBreachMode;

                // оба стоят и жертва смотрит — копим контакт
                if (!sidestepActive && !sidestepDone && close
                        && !inBreach
                        && watchedTicks2 >= 40
                        && playerStillTicks >= 40
                        && mimicStillTicks2 >= 40) {
                    closeContactTicks2++;
                } else {
                    closeContactTicks2 = 0;
                }

                // closeContactTicks2 only grows after all three 40-tick streaks are met, so this
                // roll happens at most once per mimic. sidestepDone is set whether or not the 30%
                // roll succeeds.
                if (!sidestepActive && !sidestepDone && closeContactTicks2 >= 2) {
                    if (random.nextFloat() < 0.30f) {
                        sidestepActive = true;
                        sidestepDone = true;
                        // 2–3 цикла по 3 шага
                        int cycles = 2 + random.nextInt(2);
                        // Example: cycles=3 gives 9 impulses. Each impulse waits 2–5 ticks, and
                        // the whole sidestep is cut off by the 40–60 tick timeout.
                        sidestepStepsLeft = cycles * 3;
                        // случайное начальное направление
                        sidestepDir = random.nextBoolean() ? 1 : -1;
                        sidestepNextTick = 0;
                        sidestepTimeout = 40 + random.nextInt(21); // 2-3 сек макс
                        this.getNavigation().stop();
                    } else {
                        // Не попало в долю — pass отыгран, больше не трогаем.
                        sidestepDone = true; // повторно не будем пытаться.
                    }
                }

                if (sidestepActive) {
                    sidestepTimeout--;
                    // The abort uses a looser stillness limit (20 ticks) than the trigger (40
                    // ticks), so brief player movement does not cancel a sidestep already under
                    // way.
                    if (!close || inBreach || !isPlayerLookingAtMe(player) || playerStillTicks < 20) {
                        // Условия пропали — бросаем шаг.
                        sidestepActive = false;
                        sidestepStepsLeft = 0;
                    } else if (sidestepTimeout <= 0 || sidestepStepsLeft <= 0) {
                        sidestepActive = false;
                        sidestepStepsLeft = 0;
                    } else {
                        this.getNavigation().stop();
                        if (sidestepNextTick > 0) {
                            sidestepNextTick--;
                        } else {
                            // Yaw plus 90° gives a vector perpendicular to facing. Flipping
                            // sidestepDir after each impulse makes the steps alternate left and
                            // right.
                            float yawRad = (float) Math.toRadians(this.getYRot());
                            double rx = Math.cos(yawRad + Math.PI / 2.0);
                            double rz = Math.sin(yawRad + Math.PI / 2.0);
                            double power = 0.22;
                            net.minecraft.world.phys.Vec3 impulse = new net.minecraft.world.phys.Vec3(
                                    rx * power * sidestepDir, 0.0, rz * power * sidestepDir);
                            this.setDeltaMovement(this.getDeltaMovement().add(impulse));
                            // The velocity is changed directly on the server, so a sync is flagged
                            // for clients to see the impulse.
                            this.needsSync = true;
                            sidestepDir *= -1;
                            sidestepStepsLeft--;
                            sidestepNextTick = 2 + random.nextInt(4);
                        }
                    }
                }

                // приветствие приседаниями
                if (!sidestepActive) {
                    // greetArmed makes the 15% roll happen only once per stay within 15 m.
                    // hasGreeted blocks any further greet until the victim goes beyond 30 m.
                    if (!hasGreeted && !greetArmed
                            && contactTicks >= 7 * 20) {
                        greetArmed = true;
                        if (random.nextFloat() < 0.15f) {
                            hasGreeted = true;
                            greetLeft = 4 + random.nextInt(3);
                            greetNextTick = 0;
                            greetPatternIndex = 0;
                        }
                    }

                    if (hasGreeted && greetLeft > 0) {
                        // When the victim looks away, the pose is held and the countdown pauses,
                        // so the burst resumes later.
                        if (isPlayerLookingAtMe(player)) {
                            if (greetNextTick > 0) {
                                greetNextTick--;
                            } else {
                                // Each toggle counts as one step of the greet, so 4–6 toggles can
                                // leave the mimic crouched when the burst ends; the else branch
                                // below clears the crouch once greetLeft reaches 0.
                                this.setShiftKeyDown(!this.isShiftKeyDown());
                                greetLeft--;
                                // паузы между переключениями: сначала короткие, потом длинные
                                int[] pattern = {0, 2, 20, 20};
                                // Indices past the end reuse the last entry, so steps from the
                                // fourth on wait 20 ticks plus 0–6 jitter. Short bases (0 or 2)
                                // get 0–2 jitter, long ones get 0–6.
                                int base = pattern[Math.min(greetPatternIndex, pattern.length - 1)];
                                greetPatternIndex++;
                                int jitter = base <= 2 ? random.nextInt(3) : random.nextInt(7);
                                greetNextTick = base + jitter;
                            }
                        } else {
                            this.setShiftKeyDown(this.isShiftKeyDown());
                        }
                    } else {
                        this.setShiftKeyDown(false);
                    }
                }

                // Таймер взгляда
                if (this.aggressionTimer <= 0 && stareAggressionAllowed()) {
                    triggerAggression("взгляд в упор");
                }
            } else {
                nearPlayerTicks = 0;
                contactTicks = 0;
                greetArmed = false;
                greetLeft = 0;
                greetNextTick = 0;
                greetPatternIndex = 0;
                // Between 15 and 30 m only the burst state is reset. Beyond 30 m, the greet and
                // xpBurstsLeft are restored as well.
                if (dist > 30.0) {
                    hasGreeted = false;
                    xpBurstsLeft = 2;
                }
            }

            // nearPlayerTicks resets whenever the distance reaches 15 or more, so this needs more
            // than 100 consecutive close ticks (over 5 s).
            if (nearPlayerTicks > 100) {
                handleComplexActions(player);
            }
        }

        if (this.isAggressive) {
            this.setSprinting(true);

            // Жертва мертва
            if (player.isDeadOrDying()) {
                if (!eventRulesSuspended())
                    this.level().getServer().getPlayerList()
                            .broadcastSystemMessage(Component.translatable("entity.fakefriend.mimic").withStyle(ChatFormatting.RED), false);
                log("жертва мертва — исчезаю");
                endEncounter(EncounterEndReason.TARGET_DEAD); // двойник рассеивается
                return;
            }
        }

        handleAmbientSounds();
        handleDoorsLogic();

        handleMonsterDefense();

        // естественная смена инструмента
        handleNaturalToolSwitch();

        trySpeak();
    }

    private boolean speakChosenSegment(long segmentId, String kind) {
        return speakChosenSegment(segmentId, kind, "");
    }

    private boolean speakChosenSegment(long segmentId, String kind, String tail) {
        Optional<UUID> copied = getCopiedPlayerUUID();
        if (copied.isEmpty()) return false;
        try {
            // The lookup is tried only once per JVM because both fields are static. If the class
            // or method is not found, the method stays null and every later call returns false
            // without trying again.
            if (!cachedSegmentTried) {
                cachedSegmentTried = true;
                Class<?> clazz = Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
                cachedPlaySegment = clazz.getMethod(
                        "playVoiceSegment", UUID.class, Entity.class, long.class);
            }
            if (cachedPlaySegment == null) return false;
            // The UUID passed is the copied player's, not the target's, so the voice is always the
            // source's. A false result means nothing played, and speechCount and the journal are
            // left unchanged.
            boolean played = (boolean) cachedPlaySegment.invoke(null, copied.get(), this, segmentId);
            if (played) {
                speechCount++;
                // текст сыгранного сегмента — в лог и в журнал
                String said = MindCompat.textOf(segmentId);
                if (said == null || said.isBlank()) said = "—";
                log("SPEAK #{} {} «{}» (сегмент {}, голосом {}{})",
                        speechCount, kind, said, segmentId, nameOf(copied.get()), tail);
                MindJournal.notePlayed(this.level().getServer(), kind, said, segmentId);
            }
            return played;
        } catch (Exception e) {
            FakeFriendMod.LOGGER.warn("[Mimic] playVoiceSegment сорвался: {}", e.toString());
            // Any failure in the call also clears the cached method, and cachedSegmentTried stays
            // true, so voice playback stays off for all mimics until restart.
            cachedPlaySegment = null;
            return false;
        }
    }

    /** Подпись пути, которым выбрана реплика: известные пути — через ключ перевода,
     *  хвост « …» после названия дописывается как есть. */
    public static MutableComponent roadName(String povod) {
        if (povod == null || povod.isEmpty()) return Component.empty();
        // The separator is a space followed by «, the form sayPhrase builds. Only a match at index
        // above 0 splits the string, so a string starting with the separator is treated as all
        // name.
        int sepIndex = povod.indexOf(" «");
        String nazvanie = sepIndex > 0 ? povod.substring(0, sepIndex) : povod;
        String tail = sepIndex > 0 ? povod.substring(sepIndex) : "";
        MutableComponent imya = switch (nazvanie) {
            case "ПРИВЕТСТВИЕМ" ->
                    ModText.c("road.fakefriend.greeting", "ПРИВЕТСТВИЕМ");
            case "ОТРИЦАНИЕМ" ->
                    ModText.c("road.fakefriend.denial", "ОТРИЦАНИЕМ");
            case "БЕЗОПАСНЫМ" ->
                    ModText.c("road.fakefriend.safe", "БЕЗОПАСНЫМ");
            case "ОТКЛИКОМ" ->
                    ModText.c("road.fakefriend.filler", "ОТКЛИКОМ");
            case "ПО СМЫСЛУ" ->
                    ModText.c("road.fakefriend.meaning", "ПО СМЫСЛУ");
            case "ДЕЖУРНЫМ" ->
                    ModText.c("road.fakefriend.duty", "ДЕЖУРНЫМ");
            case "ВСКРИКОМ" ->
                    ModText.c("road.fakefriend.hurt", "ВСКРИКОМ");
            case "КРИКОМ" ->
                    ModText.c("road.fakefriend.scream", "КРИКОМ");
            case "ПРИЗНАНИЕ" ->
                    ModText.c("road.fakefriend.confession", "ПРИЗНАНИЕ");
            default -> Component.literal(nazvanie);
        };
        // The tail keeps its leading space and quotes and is appended untranslated after the
        // localized name.
        return tail.isEmpty() ? imya : imya.append(Component.literal(tail));
    }

    /** Признание: ищем в библиотеке копии одну из фраз PRIZNANIYA и произносим её. */
    private void priznatsya() {
        if (!FabricLoader.getInstance().isModLoaded("voicechat")) return;
        boolean skazal = sayPhrase(PRIZNANIYA, "ПРИЗНАНИЕ");
        if (!skazal) {
            log("ПРИЗНАНИЕ: фразы в библиотеке нет — обойдусь криком");
        }
    }

    /** Фразы признания, в порядке предпочтения. */
    private static final String[] PRIZNANIYA = {
            "да я мимик",
            "да, я мимик",
            "я мимик",
            "ты угадал",
            "ну да, я",
    };

    /** Ищет в библиотеке копируемого игрока сегмент, текст которого содержит одну
     *  из фраз, и произносит первый подходящий. true — если сумел. */
    private boolean sayPhrase(String[] slova, String vid) {
        Optional<UUID> copyOpt = getCopiedPlayerUUID();
        if (copyOpt.isEmpty()) return false;
        String[] segs = MindCompat.exportLibrary(copyOpt.get());
        if (segs.length == 0) return false;
        // The outer loop runs over phrases, so phrase order is the preference order. The first
        // phrase found in any segment wins, regardless of where that segment sits in the library.
        for (String phrase : slova) {
            for (String seg : segs) {
                // The -1 limit keeps trailing empty fields, so the count of at least 7 fields also
                // holds when the text at index 6 is empty.
                String[] f = seg.split("\t", -1);
                if (f.length < 7) continue;
                // The segment text and the phrase go through the same folding: ё becomes е and
                // anything other than Cyrillic а-я, Latin a-z and spaces becomes a space. That
                // lets "да, я мимик" match text written without the comma. The phrase is not
                // lowercased, so phrases must be stored in lowercase.
                String text = f[6].toLowerCase(Locale.ROOT).replace('ё', 'е')
                        .replaceAll("[^а-яa-z ]", " ").trim();
                String tgt = phrase.replace('ё', 'е').replaceAll("[^а-яa-z ]", " ").trim();
                if (!text.contains(tgt)) continue;
                long id;
                try { id = Long.parseLong(f[0].trim()); }
                catch (NumberFormatException nfe) { continue; }
                // If playback fails, the search goes on to the next matching segment instead of
                // giving up.
                if (speakChosenSegment(id, vid + " «" + f[6].trim() + "»")) return true;
            }
        }
        return false;
    }

    /** Когда игрок последний раз был рядом (для побега). */
    private long lastNearMs = 0L;

    /** Сегменты, где меня могли назвать, ждут вердикта: {segId, deadlineMs}. */
    private final ArrayDeque<long[]> unresolvedCues = new ArrayDeque<>(); // {segId, deadlineMs}
    private long accusedAtMs = 0L;

    /** Кладу сегмент в очередь и жду вердикта до 4 с; в очереди не больше 8. */
    public void noteCue(long segId) {
        if (isAggressive) return;
        long deadline = System.currentTimeMillis() + CUE_RESOLVE_MS;
        unresolvedCues.addLast(new long[]{segId, deadline});
        while (unresolvedCues.size() > 8) unresolvedCues.pollFirst();
    }

    /** Отладка: вручную пометить обвинение. */
    public void testMarkAccused() {
        accusedAtMs = System.currentTimeMillis();
        log("ОБВИНЕНИЕ взведено вручную (/mimic test accuse)");
    }

    /** Обвинение было в последние 20 с. */
    public boolean wasAccusedRecently() {
        return accusedAtMs != 0L
                && System.currentTimeMillis() - accusedAtMs < ACCUSED_MEMORY_MS;
    }

    /** Сколько обвинений уже услышано. */
    private int obvineniy = 0;
    /** Сколько раз должны обвинить, чтобы признался и бросился. */
    private static final int OBVINENIY_DO_PRIZNANIYA = 3;

    /** Разбирает очередь: просроченные выбрасывает, по вердикту считает обвинения;
     *  на последнем признаётся и переходит в агрессию. */
    private void tickAccusations() {
        if (unresolvedCues.isEmpty()) return;
        // When MindCompat is off, the queue is dropped entirely because no verdicts can arrive.
        if (!MindCompat.isOn()) {
            unresolvedCues.clear();
            return;
        }
        long now = System.currentTimeMillis();
        String name = getName().getString();
        Iterator<long[]> it = unresolvedCues.iterator();
        while (it.hasNext()) {
            long[] cue = it.next();
            // Expired cues are dropped before asking for a verdict, so a verdict arriving after
            // the 4 s deadline never counts as an accusation.
            if (now > cue[1]) {
                it.remove();
                continue;
            }
            int verdict = MindCompat.accusationOf(cue[0], name);
            // A negative verdict keeps the cue queued for a later tick. Any other value removes
            // it, but only 1 counts as an accusation.
            if (verdict < 0) continue; // вердикта ещё нет
            it.remove();
            if (verdict != 1) continue;
            accusedAtMs = now;
            obvineniy++;
            // The counter is never reset in this class. The first two accusations only refresh
            // accusedAtMs, which widens flight detection, and every accusation from the third on
            // confesses and triggers aggression again.
            if (obvineniy < OBVINENIY_DO_PRIZNANIYA) {
                log("ОБВИНЕНИЕ {} из {} (повод {}) — отпирается, в агрессию пока не иду",
                        obvineniy, OBVINENIY_DO_PRIZNANIYA, cue[0]);
                continue;
            }
            log("ОБВИНЕНИЕ {} из {} (повод {}) — ПРИЗНАЁТСЯ и бросается",
                    obvineniy, OBVINENIY_DO_PRIZNANIYA, cue[0]);
            // The confession is spoken before aggression is triggered, so the phrase goes out
            // first. Once aggression is on, triggerAggression may start its own shout, and that
            // shout can cut the confession off.
            priznatsya();
            // The aggression state is saved beforehand so the log can tell a real switch from
            // "already angry" or "aggression not allowed".
            boolean uzheZol = isAggressive;
            triggerAggression("обвинение вслух (последнее из " + OBVINENIY_DO_PRIZNANIYA + ")");
            if (isAggressive && !uzheZol) {
                log("ОБВИНЕНИЕ услышано (повод {}) — ПЕРЕШЁЛ в агрессию", cue[0]);
            } else {
                log("ОБВИНЕНИЕ услышано (повод {}), но в агрессию не перешёл ({}) — побег теперь засчитывается с {} бл в течение {} с",
                        cue[0],
                        uzheZol ? "уже был зол" : "агрессия запрещена",
                        fleeNearBlocks(true),
                        8L);
            }
        }
    }

    /** Побег: игрок был рядом и вскоре оказался дальше 10 бл — агрессия. */
    private void tickFlight(Player victim, double dist) {
        if (!MindCompat.isOn()) return;
        if (!contactMade) return;
        long now = System.currentTimeMillis();
        boolean accused = wasAccusedRecently();
        // These values match fleeNearBlocks and fleeTriggers. After an accusation the player
        // counts as near at 8 blocks instead of 5, and the flight window grows from 3 s to 8 s.
        double near = accused ? FLEE_NEAR_ACCUSED_BLOCKS : FLEE_NEAR_BLOCKS;
        if (dist <= near) {
            lastNearMs = now;
            return;
        }
        // A zero lastNearMs means the player has not been near since the last flight, so one
        // retreat cannot fire twice.
        if (lastNearMs == 0L) return;
        if (!fleeTriggers(dist, now - lastNearMs, accused)) return;
        log("ПОБЕГ: {} была в {} бл {} мс назад, теперь {} бл{} — агрессия",
                victim.getName().getString(), String.format(Locale.ROOT, "%.0f", near),
                now - lastNearMs, String.format(Locale.ROOT, "%.1f", dist),
                accused ? " (после обвинения)" : "");
        lastNearMs = 0L;
        triggerAggression(accused ? "побег после обвинения" : "побег");
    }

    public static boolean fleeTriggers(double dist, long msSinceNear, boolean accused) {
        // Example: the player was within 5 blocks 2500 ms ago and is now 10.5 blocks away, so this
        // returns true. The same retreat after 3500 ms without an accusation returns false, but
        // with an accusation the limit is 8000 ms.
        if (dist <= FLEE_FAR_BLOCKS) return false;
        long window = accused ? FLEE_WINDOW_ACCUSED_MS : FLEE_WINDOW_MS;
        return msSinceNear <= window;
    }

    /** Насколько близко игрок должен быть, чтобы считаться «рядом». */
    public static double fleeNearBlocks(boolean accused) {
        return accused ? FLEE_NEAR_ACCUSED_BLOCKS : FLEE_NEAR_BLOCKS;
    }

    private boolean stareAggressionAllowed() {
        return !MindCompat.isOn();
    }

    /** Последние три сегмента вскрика — не повторять их подряд. */
    private final ArrayDeque<Long> painShelf = new ArrayDeque<>();

    private int nextHurtShoutTick = 0;
    /** Пауза между вскриками: MIN + случайно до SPAN тиков. */
    private static final int HURT_SHOUT_GAP_MIN = 30;
    private static final int HURT_SHOUT_GAP_SPAN = 30;
    /** Из скольких самых громких выбирать крик. */
    private static final int LOUD_SHOUT_CHOICES = 5;

    /** Кеш рефлексии на MimicVoicechatPlugin: метод ищется один раз, дальше только invoke. */
    private static java.lang.reflect.Method cachedCutOff;
    private static boolean cachedCutOffTried = false;
    private static java.lang.reflect.Method cachedLoudestMany;
    private static boolean cachedLoudestManyTried = false;
    private static java.lang.reflect.Method cachedAllowed;
    private static boolean cachedAllowedTried = false;
    private static java.lang.reflect.Method cachedLoudest;
    private static boolean cachedLoudestTried = false;

    private static final long IDLE_BEFORE_CHATTER_MS = 20000L;
    private static final int QUIRK_STARE_AWAY = 0;
    private static final int QUIRK_IDLE_JUMPS = 1;
    private static final int QUIRK_INSPECT_ITEM = 2;
    private static final int QUIRK_FREEZE = 3;
    private static final int QUIRK_STEP_BACK = 4;
    private static final int QUIRK_SPRINT_BURST = 5;
    private static final int QUIRK_TIDY_UP = 6;
    private static final int QUIRK_LOOK_AROUND = 7;
    private static final int QUIRK_COUNT = 8;
    private static final int TIDY_TURN = 0;
    private static final int TIDY_DROP = 1;
    private static final int TIDY_DECIDE = 2;
    private static final int TIDY_WAIT = 3;
    private static final int TIDY_GO = 4;

    private static boolean containsId(long[] ids, long id) {
        if (ids == null) return false;
        for (long x : ids) if (x == id) return true;
        return false;
    }

    /** Вскрик от удара: сначала из самых громких коротких разрешённых сегментов,
     *  иначе — звук боли из MindCompat. */
    private boolean shoutHurt() {
        if (!MindCompat.isOn()) return false;
        if (isSpeaking() || isLiveBroadcasting()) return false;
        if (tickCount < nextHurtShoutTick) return false;
        Optional<UUID> copyOpt = getCopiedPlayerUUID();
        if (copyOpt.isEmpty()) return false;
        long[] allowed = allowedForMe(copyOpt.get());
        long kandidat = -1L;
        for (long v : loudestSegments(copyOpt.get(), true, LOUD_SHOUT_CHOICES)) {
            // Candidates are taken in loudness order and must not be among the last three shouts,
            // must be allowed for this mimic, and must not be of speech kind 2.
            if (painShelf.contains(v)) continue;
            if (!containsId(allowed, v)) continue;
            if (MindCompat.speechKind(v) == 2) continue;
            kandidat = v;
            break;
        }
        if (kandidat < 0L) {
            kandidat = MindCompat.painSound(copyOpt.get(), allowed);
            // Попался недавний — ещё одна попытка.
            if (kandidat >= 0L && painShelf.contains(kandidat)) {
                long another = MindCompat.painSound(copyOpt.get(), allowed);
                kandidat = (another >= 0L && !painShelf.contains(another)) ? another : -1L;
            }
        }
        if (kandidat < 0L) return false;
        if (!speakChosenSegment(kandidat, "ВСКРИКОМ")) return false;
        // The cooldown starts only after a successful playback, at 30 to 59 ticks.
        nextHurtShoutTick = tickCount
                + HURT_SHOUT_GAP_MIN + random.nextInt(HURT_SHOUT_GAP_SPAN);
        painShelf.addLast(kandidat);
        while (painShelf.size() > 3) painShelf.pollFirst();
        log("ВСКРИК от удара (сегмент {})", kandidat);
        return true;
    }

    /** Крик при переходе в агрессию: обрывает текущую речь и говорит самый громкий сегмент. */
    private boolean shoutLoudest() {
        if (!MindCompat.isOn()) return false;
        if (isLiveBroadcasting()) return false;
        Optional<UUID> copyOpt = getCopiedPlayerUUID();
        if (copyOpt.isEmpty()) return false;

        // The current speech is cut off so the aggression shout plays right away, as isSpeaking
        // would otherwise block new speech.
        if (isSpeaking()) {
            cutOffSpeech();
            setSpeaking(false);
        }
        long id = loudestSegment(copyOpt.get(), false);
        if (id < 0L || !speakChosenSegment(id, "КРИКОМ")) return false;
        log("КРИК при переходе в агрессию: самый громкий клип {}", id);
        return true;
    }

    /** Отсечка речи. */
    private void cutOffSpeech() {
        // The reflected method is looked up once per class, not per entity. If the lookup or any
        // invoke throws, the cached method is nulled and the tried flag stays set, so speech is
        // never cut off again for the rest of the run.
        try {
            if (!cachedCutOffTried) {
                cachedCutOffTried = true;
                Class<?> pl = Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
                cachedCutOff = pl.getMethod("cutOff", UUID.class);
            }
            if (cachedCutOff != null) cachedCutOff.invoke(null, getUUID());
        } catch (Exception ignored) {
            cachedCutOff = null; // не нашли — больше не пытаемся на каждый вызов
        }
    }

    private long[] allowedForMe(UUID copyUuid) {
        try {
            // This uses the same one-shot lookup as the cut-off. After any failure every later
            // call returns an empty array, and an empty array means no segment counts as allowed.
            if (!cachedAllowedTried) {
                cachedAllowedTried = true;
                Class<?> pl = Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
                cachedAllowed = pl.getMethod("allowedSegments", UUID.class, UUID.class);
            }
            if (cachedAllowed == null) return new long[0];
            return (long[]) cachedAllowed.invoke(null, copyUuid, getUUID());
        } catch (Exception e) {
            cachedAllowed = null;
            return new long[0];
        }
    }

    private long loudestSegment(UUID copyUuid, boolean shortOnly) {
        try {
            if (!cachedLoudestTried) {
                cachedLoudestTried = true;
                Class<?> pl = Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
                cachedLoudest = pl.getMethod("loudestSegment", UUID.class, boolean.class);
            }
            if (cachedLoudest == null) return -1L;
            return (Long) cachedLoudest.invoke(null, copyUuid, shortOnly);
        } catch (Exception e) {
            cachedLoudest = null;
            return -1L;
        }
    }

    private long[] loudestSegments(UUID copyUuid, boolean shortOnly, int count) {
        try {
            if (!cachedLoudestManyTried) {
                cachedLoudestManyTried = true;
                Class<?> pl = Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
                cachedLoudestMany = pl.getMethod("loudestSegments", UUID.class, boolean.class, int.class);
            }
            if (cachedLoudestMany == null) return new long[0];
            return (long[]) cachedLoudestMany.invoke(null, copyUuid, shortOnly, count);
        } catch (Exception e) {
            cachedLoudestMany = null;
            return new long[0];
        }
    }

    // === PERSONALITY TRAITS ===
    private float traitChattiness = 1.0f;

    // === QUIRK STATE ===
    private int nextQuirkTick = 0;
    private int quirkTimer = 0;      // ticks remaining for current quirk
    /** Таймер внутри текущего чудачества. */
    private int quirkSubTimer = 0;   // sub-timer for swing/jump intervals

    // === SPEAKING ===
    private void trySpeak() {
        // While aggressive, no banter unless the event rules are suspended.
        if (isAggressive && !eventRulesSuspended()) return;
        // Ask the brain whether and which curated segment to say.
        if (MindCompat.isReady() && !isSpeaking() && !isLiveBroadcasting()) {
            long segmentId = MindCompat.pollDecision(getUUID());
            // A result of -1 means nothing is decided yet; it returns before the cooldown
            // countdown below, so the countdown doesn't move this tick.
            if (segmentId == -1L) return;
            if (segmentId >= 0L) {
                // Speak the segment the brain picked; the last answer says why.
                long[] lastAns = MindCompat.lastAnswer(getUUID());
                String why = "ПО СМЫСЛУ";
                String tip = "";
                if (lastAns != null) {
                    why = switch ((int) lastAns[2]) {
                        case 1 -> "ОТКЛИКОМ";
                        case 2 -> "ОТРИЦАНИЕМ";
                        case 3 -> "ПРИВЕТСТВИЕМ";
                        case 4 -> "БЕЗОПАСНЫМ";
                        default -> "ПО СМЫСЛУ";
                    };
                    tip = ", повод " + lastAns[0] + ", возраст повода " + lastAns[1] + " мс";
                }
                if (speakChosenSegment(segmentId, why, tip)) {
                    // A reply (kind 1) keeps the current cooldown; any other picked line resets it
                    // to the conversational gap.
                    if (lastAns == null || (int) lastAns[2] != 1) voiceCooldown = nextSpeechGap();
                    return;
                }
            }
            // The brain chose silence (-3): stand still for a while.
            if (segmentId == -3L) {
                beginSilentLull();
                return;
            }
        }
        // The countdown only runs when the brain path above didn't return first.
        if (voiceCooldown > 0) { voiceCooldown--; return; }
        if (isSpeaking()) return;
        // With the mind ready, hold off while the target spoke within the last 20 s.
        java.util.UUID targetUuid = (getTarget() instanceof Player vtp) ? vtp.getUUID() : null;
        // The 20000 ms check needs the mind to be ready; a null target UUID goes to
        // msSinceSpeechBy as is.
        if (MindCompat.isReady() && VoiceCues.msSinceSpeechBy(targetUuid) < IDLE_BEFORE_CHATTER_MS) {
            // Retry in one second instead of taking a full speech gap.
            voiceCooldown = 20;
            return;
        }
        // The next gap is set before the speak attempt, so a failed or skipped attempt still waits
        // out a full gap.
        voiceCooldown = nextSpeechGap(false);

        if (!FabricLoader.getInstance().isModLoaded("voicechat")) return;
        if (isLiveBroadcasting()) return;
        Optional<UUID> copyOpt = getCopiedPlayerUUID();
        if (copyOpt.isEmpty()) return;
        // Mind online: pick a duty line. Otherwise play a voice directly through the plugin.
        if (MindCompat.isOn() && MimicManager.brainAlive()) {
            long segmentId = MindCompat.pickOpening(getUUID(), copyOpt.get(), allowedForMe(copyOpt.get()), true);
            if (segmentId >= 0L) {
                speakChosenSegment(segmentId, "ДЕЖУРНЫМ");
            } else {
                logThrottled("молчит по таймеру: дежурных клипов нет");
            }
            return;
        }
        // The copied UUID is read again here; copyOpt checked above is the same source.
        getCopiedPlayerUUID().ifPresent(uuid -> {
            try {
                // The lookup runs at most once per JVM; if it fails, cachedPlayVoice stays null
                // and direct voice stays off for good.
                if (!cachedTried) {
                    cachedTried = true;
                    Class<?> clazz = Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
                    cachedPlayVoice = clazz.getMethod("playVoice", UUID.class, Entity.class, int.class);
                }
                if (cachedPlayVoice == null) return;
                cachedPlayVoice.invoke(null, uuid, this, 0);
                speechCount++;
                log("SPEAK #{} (режим {}, голосом {}, пауза до следующей {} тиков)", speechCount,
                        isAggressive ? "агро" : "спокойный", nameOf(uuid), voiceCooldown);
            } catch (Exception e) {
                System.err.println("[Mimic] trySpeak failed: " + e.getClass().getSimpleName() + " " + e.getMessage());
            }
        });
    }

    /** Pause after a brain-picked line: the shorter, conversational gaps. */
    private int nextSpeechGap() {
        return nextSpeechGap(true);
    }

    /**
     * Next-speech pause in ticks. {@code afterExchange} — chain faster: 3-8 s, 8-18 s or,
     * rarely, 18-45 s. Otherwise 8-20 s, 20-45 s or, rarely, 45-120 s. Longer with distance
     * to the target and while aggressive, shorter for chatty personalities.
     */
    private int nextSpeechGap(boolean afterExchange) {
        // This cast assumes the target is a Player or null; any other kind of target would throw
        // here.
        Player near = (Player) getTarget();
        double targetDist = near != null ? distanceTo(near) : 40.0;
        float roll = random.nextFloat();
        int base;
        if (afterExchange) {
            if (roll < 0.30F) {
                base = 60 + random.nextInt(100);      // 3-8 s — rapid banter
            } else if (roll < 0.75F) {
                base = 160 + random.nextInt(200);     // 8-18 s — in-conversation pace
            } else {
                base = 360 + random.nextInt(540);     // 18-45 s — a thinking breath
            }
        } else if (roll < 0.45F) {
            base = 160 + random.nextInt(240);          // 8-20 s
        } else if (roll < 0.85F) {
            base = 400 + random.nextInt(500);          // 20-45 s
        } else {
            base = 900 + random.nextInt(1500);         // 45-120 s rare long pause
        }
        // Distance only adds time beyond 12 blocks: at 36 blocks the factor is 2.0. With no
        // target, 40 blocks is assumed, which gives about 2.17.
        double distanceFactor = 1.0 + Math.max(0.0, targetDist - 12.0) / 24.0;
        double lullFactor = isAggressive ? 2.2 : 1.0;
        // Chattiness is floored at 0.4 so the divisor can't get small enough to blow the gap up.
        // Example: base 300 at distance 24 gives a distance factor of 1.5; aggressive makes it
        // 300*1.5*2.2 = 990; divided by 1.1 that is 900 ticks.
        int gap = (int) ((base * distanceFactor * lullFactor) / Math.max(0.4f, traitChattiness));
        // The gap is never shorter than one second (20 ticks), whatever the roll and traits.
        return Math.max(20, gap);
    }

    // === PERSONALITY ===
    private void rollPersonality() {
        personalityRolled = true;
        traitChattiness = 0.6f + random.nextFloat() * 0.9f;
        traitBoldness = 0.6f + random.nextFloat() * 0.9f;
        traitRestlessness = 0.6f + random.nextFloat() * 0.9f;
        int wanted = 4 + random.nextInt(3);
        traitQuirks = 0x80;
        while (Integer.bitCount(traitQuirks) < wanted) traitQuirks |= (1 << random.nextInt(QUIRK_COUNT));
        activeQuirk = -1;
        quirkTimer = 0;
        scheduleNextQuirk();
        nextToolSwitchTick = tickCount + 200 + random.nextInt(400);
        nextComplexActionTick = tickCount + 100 + random.nextInt(300);
        log("personality: chat={} bold={} restless={} quirks={}", fmt(traitChattiness), fmt(traitBoldness), fmt(traitRestlessness), Integer.toBinaryString(traitQuirks));
    }
    private void scheduleNextQuirk() {
        int base = 80 + random.nextInt(280);
        // Higher restlessness shortens the wait; never less than 40 ticks. Example: base 200 at
        // restlessness 1.5 gives 133 ticks.
        nextQuirkTick = tickCount + Math.max(40, (int)(base / traitRestlessness));
    }

    /** Runs idle quirks; returns true while one is active this tick. */
    private boolean handleQuirks(Player victim, double dist) {
        // No quirks while the victim holds a focused carrier.
        if (carrierIsFocused()) return false;
        if (!calmActivitiesEnabled) return false;
        // No quirks while aggressive, breaching or sidestepping.
        if (isAggressive || isBreachMode || sidestepActive) return false;

        if (activeQuirk < 0) {
            // Keep pushing the schedule forward while not allowed, so a quirk never fires the
            // moment contact or range returns.
            if (!contactMade) { scheduleNextQuirk(); return false; }
            if (dist > 20) { scheduleNextQuirk(); return false; }
            if (tickCount < nextQuirkTick) return false;
            startQuirk(victim, dist);
            // startQuirk can leave no quirk active when the pool is empty.
            if (activeQuirk < 0) return false;
        }
        // The timer counts down before the quirk runs, so a quirk of N ticks runs N-1 times.
        quirkTimer--;
        if (quirkTimer <= 0) {
            endQuirk();
            return false;
        }
        runQuirk(victim);
        return true;
    }

    private void startQuirk(Player victim, double dist) {
        java.util.List<Integer> pool = new java.util.ArrayList<>(8);
        for (int q = 0; q < QUIRK_COUNT; q++) {
            if ((traitQuirks & (1 << q)) == 0) continue;
            // Never repeat the same quirk twice in a row; if only lastQuirk is enabled, the pool
            // is empty and the next quirk is rescheduled.
            if (q == lastQuirk) continue;
            // Quirks 5 and 6 rule each other out depending on actingHuman.
            if (q == QUIRK_SPRINT_BURST && actingHuman) continue;
            if (q == QUIRK_TIDY_UP && !actingHuman) continue;
            pool.add(q);
        }
        if (pool.isEmpty()) { scheduleNextQuirk(); return; }
        int quirk = pool.get(random.nextInt(pool.size()));
        activeQuirk = quirk;
        lastQuirk = quirk;
        quirkSubTimer = 0;

        switch (quirk) {
            case QUIRK_STARE_AWAY -> { // stare at a random point
                quirkTimer = 20 + random.nextInt(40);
                double yaw = random.nextDouble() * Math.PI * 2;
                quirkLookTarget = position().add(Math.cos(yaw) * 8, random.nextDouble() * 3 - 1, Math.sin(yaw) * 8);
            }
            case QUIRK_IDLE_JUMPS -> { // hop in place
                quirkTimer = 30 + random.nextInt(40);
            }
            case QUIRK_INSPECT_ITEM -> { // fiddle with a held item
                quirkTimer = 30 + random.nextInt(40);
                setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(new Item[]{
                        Items.CLOCK, Items.COMPASS, Items.MAP, Items.BREAD, Items.IRON_PICKAXE
                }[random.nextInt(5)]));
            }
            case QUIRK_FREEZE -> { // stand still
                quirkTimer = 60 + random.nextInt(80);
            }
            case QUIRK_STEP_BACK -> { // step away from the player
                quirkTimer = 25 + random.nextInt(35);
            }
            case QUIRK_SPRINT_BURST -> { // sprint toward the player
                quirkTimer = 12 + random.nextInt(14);
            }
            case QUIRK_TIDY_UP -> { // tidy-up: drop a pile of junk, then watch or follow the victim
                // The 260 ticks are only an upper bound; runTidyUp ends the quirk early by setting
                // quirkTimer to 0.
                quirkTimer = 260; // hard cap; the tidy run manages its own phases below
                tidyPhase = TIDY_TURN;
                tidyDropsLeft = 3 + random.nextInt(3);
                quirkSubTimer = 8 + random.nextInt(8); // ticks until first drop
                // Remember the victim's heading if they were moving when the tidy-up began.
                tidyHeading = victimHeadingIsMoving()
                        ? victimHeading.normalize() : Vec3.ZERO;
                // Look 60-120° to either side of the direction away from the player.
                Vec3 away = position().subtract(victim.position());
                // The yaw is measured from the direction away from the player and turned 60-120°
                // to a random side.
                double yaw = Math.atan2(away.z, away.x)
                        + (Math.PI / 3 + random.nextDouble() * Math.PI / 3)
                        * (random.nextBoolean() ? 1 : -1);
                tidyLookAway = position().add(Math.cos(yaw) * 6, -0.4, Math.sin(yaw) * 6);
            }
            case QUIRK_LOOK_AROUND -> { // look around
                quirkTimer = 40 + random.nextInt(50);
            }
            default -> quirkTimer = 20;
        }
    }

    private void runQuirk(Player victim) {
        switch (activeQuirk) {
            case QUIRK_STARE_AWAY -> {
                getNavigation().stop();
                getLookControl().setLookAt(quirkLookTarget.x, quirkLookTarget.y, quirkLookTarget.z, 20, 20);
            }
            case QUIRK_IDLE_JUMPS -> {
                getNavigation().stop();
                if (onGround()) {
                    if (--quirkSubTimer <= 0) {
                        jumpFromGround();
                        quirkSubTimer = 8 + random.nextInt(8);
                    }
                }
            }
            case QUIRK_INSPECT_ITEM -> {
                getNavigation().stop();
                getLookControl().setLookAt(getX(), getEyeY() - 0.4, getZ(), 30, 30);
                if (--quirkSubTimer <= 0) {
                    swing(InteractionHand.MAIN_HAND);
                    quirkSubTimer = 10 + random.nextInt(10);
                }
            }
            case QUIRK_FREEZE -> {
                getNavigation().stop();
                Vec3 v = getDeltaMovement();
                setDeltaMovement(0, v.y, 0);
                needsSync = true;
            }
            case QUIRK_STEP_BACK -> {
                // If the Mimic stands exactly on the player, normalize of a zero vector gives
                // zero, so dest is its own position.
                Vec3 away = position().subtract(victim.position()).normalize().scale(3.0);
                Vec3 dest = position().add(away);
                getNavigation().moveTo(dest.x, dest.y, dest.z, 0.9);
            }
            case QUIRK_SPRINT_BURST -> {
                if (actingHuman) {
                    setSprinting(false);
                    // Setting quirkTimer to 0 makes the next tick of handleQuirks end the quirk.
                    quirkTimer = 0;
                    return;
                } else {
                    setSprinting(true);
                    getNavigation().moveTo(victim, 1.6);
                }
            }
            case QUIRK_TIDY_UP -> runTidyUp(victim);
            case QUIRK_LOOK_AROUND -> {
                getNavigation().stop();
                if (--quirkSubTimer <= 0) {
                    quirkSubTimer = 12 + random.nextInt(14);
                    double yaw = random.nextDouble() * Math.PI * 2;
                    quirkLookTarget = position().add(Math.cos(yaw) * 10, 0.5, Math.sin(yaw) * 10);
                }
                getLookControl().setLookAt(quirkLookTarget.x, quirkLookTarget.y, quirkLookTarget.z, 15, 15);
            }
            default -> { }
        }
    }

    // === TIDY-UP ===
    /** What the dropped pile of junk is made of — dull clutter, never loot. */
    private static final Item[] TIDY_JUNK = {
            Items.DIRT, Items.COBBLESTONE, Items.GRAVEL, Items.FLINT, Items.ANDESITE,
            Items.DIORITE, Items.GRANITE, Items.TUFF, Items.ROTTEN_FLESH, Items.POISONOUS_POTATO,
            Items.WHEAT_SEEDS, Items.STICK, Items.BONE, Items.STRING
    };
    /** Phases: 0 face away → 1 drop the pile → 2 decide → 3 watch the victim →
     *  4 walk ahead along the victim's remembered heading. */
    private int tidyPhase = 0;
    private int tidyDropsLeft = 0;
    private int tidyWait = 0;
    private Vec3 tidyHeading = Vec3.ZERO;
    private Vec3 tidyLookAway = Vec3.ZERO;

    private Vec3 victimHeading = Vec3.ZERO;
    private Vec3 victimPosLagged = null;
    private int victimLagCounter = 0;
    /** Horizontal displacement per sample (about a second) above which the victim counts as moving. */
    private static final double VICTIM_MOVING = 1.2;

    /** Whether the last sampled victim heading counts as moving. */
    private boolean victimHeadingIsMoving() {
        return isMovingHeading(victimHeading);
    }

    /** True when the heading is non-null and its horizontal length exceeds {@link #VICTIM_MOVING}. */
    public static boolean isMovingHeading(Vec3 heading) {
        return heading != null && heading.horizontalDistanceSqr() > VICTIM_MOVING * VICTIM_MOVING;
    }

    /**
     * True when the victim is still moving roughly (within ~60°) the same way as when the
     * tidy-up began. A zero or missing remembered heading gives false.
     */
    public static boolean tidySameWay(Vec3 whenStopped, Vec3 now) {
        if (whenStopped == null || now == null) return false;
        if (whenStopped.lengthSqr() <= 0.0) return false;
        if (!isMovingHeading(now)) return false;
        // A dot product above 0.5 between unit vectors means the angle is under 60°.
        return now.normalize().dot(whenStopped.normalize()) > 0.5;
    }

    /** Samples the victim's position once a second and keeps the horizontal displacement as heading. */
    private void trackVictimHeading(Player victim) {
        // Sampling every 20 ticks makes the heading a displacement per second, which is what
        // VICTIM_MOVING is compared against.
        if (++victimLagCounter < 20) return;
        victimLagCounter = 0;
        Vec3 now = victim.position();
        if (victimPosLagged != null) {
            Vec3 d = now.subtract(victimPosLagged);
            victimHeading = new Vec3(d.x, 0, d.z);
        }
        victimPosLagged = now;
    }

    /**
     * Face away and drop a few stacks of junk. Then, if the victim can see the Mimic, either
     * walk ahead along the victim's remembered heading (when they keep going the same way) or
     * stand and watch them for a while before doing so.
     */
    private void runTidyUp(Player victim) {
        switch (tidyPhase) {
            case TIDY_TURN -> {
                getNavigation().stop();
                getLookControl().setLookAt(tidyLookAway.x, tidyLookAway.y, tidyLookAway.z, 20, 20);
                // Phase 1 starts with a 4-tick wait before the first drop.
                if (--quirkSubTimer <= 0) { tidyPhase = TIDY_DROP; quirkSubTimer = 4; }
            }
            case TIDY_DROP -> {
                getNavigation().stop();
                getLookControl().setLookAt(tidyLookAway.x, tidyLookAway.y, tidyLookAway.z, 20, 20);
                // Returning here skips nothing else; the pile drops one stack per interval.
                if (--quirkSubTimer > 0) return;
                dropOneJunk();
                quirkSubTimer = 9 + random.nextInt(13);
                if (--tidyDropsLeft <= 0) tidyPhase = TIDY_DECIDE;
            }
            case TIDY_DECIDE -> {
                // The pile is down: end unless the victim can see us, then follow or watch.
                if (!isOnVictimScreen(victim)) { quirkTimer = 0; return; }
                if (tidySameWay(tidyHeading, victimHeading)) {
                    tidyPhase = TIDY_GO; tidyWait = 50 + random.nextInt(30);
                } else {
                    tidyPhase = TIDY_WAIT; tidyWait = 40 + random.nextInt(40);
                }
            }
            case TIDY_WAIT -> {
                getNavigation().stop();
                getLookControl().setLookAt(victim.getX(), victim.getEyeY(), victim.getZ(), 12, 12);
                // 16.0 is 4 squared, so the compare avoids a square root.
                if (distanceToSqr(victim) < 16.0) { quirkTimer = 0; return; } // victim within 4 blocks
                if (--tidyWait <= 0) { tidyPhase = TIDY_GO; tidyWait = 50 + random.nextInt(30); }
            }
            case TIDY_GO -> {
                // Walk toward a point 8 blocks ahead along the remembered heading, looking that way.
                if (tidyHeading.lengthSqr() <= 0) { quirkTimer = 0; return; }
                Vec3 target = position().add(tidyHeading.scale(8.0));
                getNavigation().moveTo(target.x, target.y, target.z, 1.0);
                getLookControl().setLookAt(target.x, getEyeY(), target.z, 12, 12);
                if (--tidyWait <= 0) quirkTimer = 0;
            }
            default -> quirkTimer = 0;
        }
    }

    /** Drops one random stack of junk in front of the Mimic. */
    private void dropOneJunk() {
        // Items spawn only on the server side; on a client this does nothing.
        if (!(level() instanceof ServerLevel serverLevel)) return;
        ItemStack junk = new ItemStack(
                TIDY_JUNK[random.nextInt(TIDY_JUNK.length)]);
        // Stack size is 1-12.
        junk.setCount(1 + random.nextInt(12));
        ItemEntity drop = new ItemEntity(
                serverLevel, getX(), getY() + 1.0, getZ(), junk);
        // Toss it slightly forward along the view direction and up.
        drop.setDeltaMovement(getViewVector(1.0f).scale(0.22).add(0.0, 0.08, 0.0));
        serverLevel.addFreshEntity(drop);
        swing(InteractionHand.MAIN_HAND);
        tidyDrops.add(drop);
        // Pruning happens only on drops, so the list may still hold removed entities between
        // drops.
        tidyDrops.removeIf(d -> d == null || d.isRemoved());
    }

    /** The items the Mimic dropped that still exist; removed ones are pruned on each drop. */
    private final List<ItemEntity> tidyDrops = new ArrayList<>();

    // === LULL ===

    /** Chance, scaled by restlessness, that {@link #maybeLull} starts a lull. */
    private static final float LULL_CHANCE = 0.45f;
    /** Remaining lull ticks. 0 = no lull in progress. */
    private int lullTicks = 0;
    /** Point the Mimic looks at during a lull. */
    private Vec3 lullLook = Vec3.ZERO;
    /** A lull ends once the victim is farther away than this. */
    private static final double LULL_LEASH = 14.0;

    private boolean handleLull(Player victim) {
        if (lullTicks <= 0) return false;
        // The squared comparison means the lull ends beyond 14 blocks; a null victim never breaks
        // the leash.
        if (victim != null && distanceToSqr(victim) > LULL_LEASH * LULL_LEASH) {
            lullTicks = 0;
            return false;
        }
        lullTicks--;
        // Stand still: stop pathing and, on the ground, cancel horizontal motion.
        getNavigation().stop();
        if (onGround()) {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(0, v.y, 0);
            needsSync = true;
        }
        getLookControl().setLookAt(lullLook.x, lullLook.y, lullLook.z, 8, 8);
        return true;
    }

    /** Sometimes starts a short lull looking at a random point 12-24 blocks away. */
    private void maybeLull() {
        // With restlessness of 1.5 or more, the chance is 0.675; at 0.6 it is 0.27.
        if (random.nextFloat() >= LULL_CHANCE * traitRestlessness) return;
        double yaw = random.nextDouble() * Math.PI * 2;
        double dist = 12.0 + random.nextDouble() * 12.0;
        beginLull(30 + random.nextInt(30),
                position().add(Math.cos(yaw) * dist, 1.0 + random.nextDouble(), Math.sin(yaw) * dist));
    }

    /** Starts a lull of the given length, looking at {@code look}. */
    private void beginLull(int ticks, Vec3 look) {
        lullTicks = ticks;
        lullLook = look;
    }

    /** A silent lull is allowed only after contact, and not while aggressive, speaking or in a quirk. */
    public static boolean silentPoseAllowed(boolean contactMade, boolean aggressive, boolean speaking,
                                            boolean quirkBusy) {
        return contactMade && !aggressive && !speaking && !quirkBusy;
    }

    /** Called when the brain chose silence: stand still and keep looking where the Mimic faces. */
    private void beginSilentLull() {
        // A running lull is never replaced or lengthened.
        if (lullTicks > 0) return; // a lull is already running
        if (!silentPoseAllowed(contactMade, isAggressive, isSpeaking(), activeQuirk >= 0)) return;
        // Look at a point 3 blocks ahead along the current view direction.
        double yaw = Math.toRadians(getYRot());
        double pitch = Math.toRadians(getXRot());
        double flat = Math.cos(pitch) * 3.0;
        beginLull(50 + random.nextInt(60),
                new Vec3(getX() - Math.sin(yaw) * flat, getEyeY() - Math.sin(pitch) * 3.0,
                        getZ() + Math.cos(yaw) * flat));
    }
    /** Множитель шанса смотреть прямо на игрока, когда тот видит хорька. */
    private float traitBoldness = 1.0f;
    /** Битовая маска доступных чудачеств, индексы — {@link #QUIRK_NAMES}. */
    private int traitQuirks = 0;
    /** Предыдущее чудачество или -1. */
    private int lastQuirk = -1;

    /** Завершает текущее чудачество, снимает его следы и планирует следующее. */
    private void endQuirk() {
        // Each quirk leaves its own state behind: sprint-burst keeps sprinting and tidy-up keeps a
        // path, so they are undone here by index before activeQuirk is cleared.
        if (activeQuirk == QUIRK_SPRINT_BURST) setSprinting(false);
        if (activeQuirk == QUIRK_TIDY_UP) getNavigation().stop();
        maybeLull();
        // «inspect-item» держал предмет в руке — убираем его.
        if (activeQuirk == QUIRK_INSPECT_ITEM) setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        activeQuirk = -1;
        quirkSubTimer = 0;
        scheduleNextQuirk();
    }

    public static final String[] QUIRK_NAMES = {
            "stare-away", "idle-jumps", "inspect-item", "freeze",
            "step-back", "sprint-burst", "tidy-up", "look-around"};

    // ── Тестовые хуки для /fakefriend test ─────────────────────────────────
    public void testRememberPlaced(net.minecraft.core.BlockPos pos) { rememberPlaced(pos); }
    public int testPlacedCount() { return placedBlocks.size(); }
    public void testForceAggression() { triggerAggression("команда /fakefriend test aggro"); }
    public void testForceCalm() {
        isAggressive = false;
        aggressionTimer = 200 + random.nextInt(200);
        setSprinting(false);
        setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
    }
    public boolean testForceBuildChase() {
        // Только при цели-игроке.
        if (!(getTarget() instanceof net.minecraft.world.entity.player.Player)) return false;
        // Перезапуск постройки с чистыми счётчиками.
        stopBuildChase();
        startBuildChase();
        // Counters reset again after startBuildChase so a forced restart begins from an unmeasured
        // best distance.
        buildStallTicks = 0;
        buildBestDist = Double.MAX_VALUE;
        return true;
    }
    /** Принудительно запускает чудачество {@code QUIRK_NAMES[quirk]}; на время
     *  вызова оставляет в маске черт только его. */
    public boolean testForceQuirk(int quirk) {
        if (quirk < 0 || quirk >= QUIRK_NAMES.length) return false;
        if (!(getTarget() instanceof net.minecraft.world.entity.player.Player p)) return false;
        // Sets the bit in the saved mask too, so after the call the forced quirk stays among the
        // mob's quirks.
        traitQuirks |= (1 << quirk);
        lastQuirk = -1;
        activeQuirk = -1;
        int saved = traitQuirks;
        // Only this bit stays in the mask during startQuirk, so the scheduler can pick nothing
        // else; lastQuirk reset keeps it from being ruled out as a repeat.
        traitQuirks = (1 << quirk);
        startQuirk(p, distanceTo(p));
        traitQuirks = saved;
        return activeQuirk == quirk;
    }

    /** Сбрасывает откат голоса, чтобы следующая фраза прозвучала сразу. */
    public void testSpeakNow() {
        voiceCooldown = 0;
        setSpeaking(false);
    }

    public void testRerollPersonality() { rollPersonality(); }
    public String testDescribePersonality() {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < QUIRK_NAMES.length; i++) {
            if ((traitQuirks & (1 << i)) != 0) {
                if (q.length() > 0) q.append(", ");
                q.append(QUIRK_NAMES[i]);
            }
        }
        return String.format(java.util.Locale.ROOT,
                "chattiness=%.2f boldness=%.2f restlessness=%.2f | причуды: %s",
                traitChattiness, traitBoldness, traitRestlessness,
                q.length() == 0 ? "(нет)" : q.toString());
    }
    public String testDescribeState() {
        return String.format(java.util.Locale.ROOT,
                "aggro=%s build=%s(%d блоков) quirk=%s взгляд=%s speaking=%s target=%s | скорость: %s",
                isAggressive, buildPhase, buildBlocksPlaced,
                activeQuirk >= 0 ? QUIRK_NAMES[activeQuirk] : "-",
                gazeAtPlayer ? "на жертву" : "в сторону",
                isSpeaking(),
                getTarget() != null ? getTarget().getName().getString() : "-",
                lastMeasuredSpeed < 0 ? "не мерялась" : fmt(lastMeasuredSpeed) + " бл/с");
    }

    // ── Замер реальной скорости (/fakefriend test speed) ────────────────────
    // Горизонтальный путь за 40 тиков (2 с), делённый на 2 — блоков в секунду.
    private int speedProbeTicks = 0;
    private Vec3 speedProbeLast = Vec3.ZERO;
    private double speedProbeDist = 0;
    private double lastMeasuredSpeed = -1;

    public void testStartSpeedProbe() {
        speedProbeTicks = 40;
        speedProbeDist = 0;
        speedProbeLast = position();
    }

    /** Шаг замера; по окончании пишет результат в лог. */
    private void tickSpeedProbe() {
        if (speedProbeTicks <= 0) return;
        Vec3 now = position();
        // Horizontal distance only, so jumps and falls do not add to the measured speed.
        speedProbeDist += Math.hypot(now.x - speedProbeLast.x, now.z - speedProbeLast.z);
        speedProbeLast = now;
        // Logs exactly once, on the tick the counter reaches zero; at 0 the early return stops
        // further sampling.
        if (--speedProbeTicks == 0) {
            lastMeasuredSpeed = speedProbeDist / 2.0; // 40 тиков = 2 с → блоков в секунду
            log("SPEED PROBE: {} бл/с (атрибут {}, режим {}) | игрок: шаг 4.32, бег 5.61",
                    fmt(lastMeasuredSpeed),
                    fmt(isAggressive ? aggroSpeedFor() : SPEED_CALM),
                    isAggressive ? "агро" : "спокойный");
        }
    }

    public double testLastMeasuredSpeed() { return lastMeasuredSpeed; }

    /** TEST-ONLY: add +1 to {@link #SCARE_TRIGGER}, which starts a jumpscare on the client. */
    public void testJumpscare() {
        entityData.set(SCARE_TRIGGER, entityData.get(SCARE_TRIGGER) + 1);
    }

    public void testEndEncounter(EncounterEndReason reason) { endEncounter(reason); }

    // ── Куда смотрит хорёк ──────────────────────────────────────────────────
    private int gazeTicksLeft = 0;
    private boolean gazeAtPlayer = false;
    private Vec3 gazeTarget = Vec3.ZERO;
    /** Процент взглядов прямо в глаза игроку (см. {@link #gazeHeight}). */
    public static final int GAZE_EYES_PERCENT = 18;
    public static final double PLAYER_EYE_HEIGHT = 1.62;
    private static final int GAZE_REST = 0;
    private static final int GAZE_BODY = 1;
    private static final int GAZE_AWAY = 2;

    /** Точка на земле чуть за игроком, если смотреть от хорька. */
    private Vec3 groundBehind(Player player) {
        Vec3 to = player.position().subtract(position());
        Vec3 flat = new Vec3(to.x, 0, to.z);
        // Player practically on top of the mob: there is no direction to extend, so it looks just
        // below the player's feet.
        if (flat.horizontalDistanceSqr() < 1e-4) return player.position().add(0, -0.2, 0);
        Vec3 beyond = player.position().add(flat.normalize().scale(2.2));
        return new Vec3(beyond.x, player.getY() - 0.35, beyond.z); // ещё чуть ниже
    }

    /** Случайная точка на теле игрока: высота и боковой сдвиг поперёк линии взгляда. */
    private Vec3 pickGazeSpot(Player player) {
        Vec3 toPlayer = player.position().subtract(position());
        // Perpendicular to the line to the player in the horizontal plane; when it is near zero
        // the sideways offset is dropped instead of normalising a zero vector.
        Vec3 side = new Vec3(-toPlayer.z, 0, toPlayer.x);
        if (side.horizontalDistanceSqr() > 1e-6) side = side.normalize(); else side = Vec3.ZERO;
        int spot = random.nextInt(100);
        // Height and side offset use the same roll, so the eyes band (roll below 18) always gets
        // zero side offset.
        double height = gazeHeight(spot, random.nextDouble());
        double lateral = gazeLateral(spot, random.nextDouble());
        return new Vec3(side.x * lateral, height, side.z * lateral);
    }

    /** Высота точки взгляда над ногами игрока по броску {@code roll} из 0–99. */
    public static double gazeHeight(int roll, double jitter) {
        if (roll < GAZE_EYES_PERCENT) return 1.55 + jitter * 0.12; // глаза
        if (roll < 48)                return 1.15 + jitter * 0.25;
        if (roll < 75)                return 0.95 + jitter * 0.25;
        return 0.25 + jitter * 0.45;
    }

    /** Боковой сдвиг точки взгляда по тому же броску, что и {@link #gazeHeight}. */
    public static double gazeLateral(int roll, double jitter) {
        if (roll < GAZE_EYES_PERCENT) return 0.0;
        if (roll < 48)                return (jitter - 0.5) * 0.20;   // ≤0.10 бл
        // Middle band always misses the body to one side. Example: jitter 0.8 gives +0.50 blocks,
        // jitter 0.2 gives −0.35.
        if (roll < 75)                return (jitter < 0.5 ? -1 : 1) * (0.30 + jitter * 0.25); // 0.30–0.55 бл
        return (jitter - 0.5) * 0.35;
    }

    private int gazeMode = GAZE_REST;

    private void handleWanderingGaze(Player player, double dist) {
        // Decremented before the test, so a duration of N ticks holds a mode for N-1 ticks before
        // a new mode is rolled.
        if (--gazeTicksLeft > 0) {
            switch (gazeMode) {
                case GAZE_REST -> { Vec3 p = groundBehind(player);
                                    getLookControl().setLookAt(p.x, p.y, p.z, 10.0F, 10.0F); }
                case GAZE_BODY -> getLookControl().setLookAt(player.getX() + lookOffset.x,
                        player.getY() + lookOffset.y,
                        player.getZ() + lookOffset.z, 18.0F, 18.0F);
                default -> getLookControl().setLookAt(gazeTarget.x, gazeTarget.y, gazeTarget.z, 15.0F, 15.0F);
            }
            return;
        }
        // Новый режим взгляда: когда игрок видит хорька, тот иногда смотрит прямо на него.
        boolean watched = isOnVictimScreen(player);
        if (watched) {
            float roll = random.nextFloat();
            // With boldness above about 4.2 the body chance exceeds 84% and the AWAY band is cut
            // short; above 5 every roll is BODY.
            float bodyChance = 0.2f * traitBoldness; // смелым — чаще на жертву
            if (roll < bodyChance) {
                gazeMode = GAZE_BODY;
            } else if (roll < bodyChance + 0.16f) {
                gazeMode = GAZE_AWAY;
            } else {
                gazeMode = GAZE_REST;
            }
        } else {
            // When unseen the mob never looks at the player's body, only away (65%) or at the
            // ground behind them.
            gazeMode = random.nextFloat() < 0.65f ? GAZE_AWAY : GAZE_REST;
        }
        gazeAtPlayer = gazeMode == GAZE_BODY;
        if (gazeMode == GAZE_REST) {
            gazeTicksLeft = 60 + random.nextInt(80);
        } else if (gazeMode == GAZE_BODY) {
            gazeTicksLeft = 10 + random.nextInt(20); // 0.5–1.5 с
            lookOffset = pickGazeSpot(player);
        } else {
            gazeTicksLeft = 25 + random.nextInt(45); // 1.25–3.45 с
            Vec3 v = getDeltaMovement();
            // Below 0.03 blocks per tick horizontally it counts as standing.
            boolean moving = Math.hypot(v.x, v.z) > 0.03;
            // В движении — чуть в сторону от курса (8–29°), стоя — в сторону от игрока (50–179°).
            double base = moving ? Math.atan2(v.z, v.x)
                                 : Math.atan2(player.getZ() - getZ(), player.getX() - getX());
            double spread = moving ? Math.toRadians(8 + random.nextInt(22))
                                   : Math.toRadians(50 + random.nextInt(130));
            double angle = base + (random.nextBoolean() ? spread : -spread);
            double radius = 6.0 + random.nextDouble() * 10.0;
            gazeTarget = new Vec3(
                getX() + Math.cos(angle) * radius,
                getEyeY() + (random.nextDouble() - 0.45) * 4.0,
                getZ() + Math.sin(angle) * radius);
        }
    }

    // ── Прямой ход к игроку ─────────────────────────────────────────────────
    private int directLineCheckCooldown = 0;
    private boolean directLineOk = false;
    private int sprintJumpCooldown = 0;

    /** Есть ли прямая видимость до цели и сплошной пол под всей линией; проверка раз в 10 тиков. */
    private boolean hasClearWalkableLine(Player target) {
        // Between checks the cached answer is returned; the first call after construction always
        // runs the full check because the counter starts at 0.
        if (--directLineCheckCooldown > 0) return directLineOk;
        directLineCheckCooldown = 10;
        Level w = level();
        // Ray from 70% of eye height on both ends, so low slabs and carpets do not block it while
        // walls do.
        Vec3 from = position().add(0, getEyeHeight() * 0.7, 0);
        Vec3 to = target.position().add(0, target.getEyeHeight() * 0.7, 0);
        BlockHitResult hit = w.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() == HitResult.Type.BLOCK) {
            directLineOk = false;
            return false;
        }
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        double len = Math.hypot(dx, dz);
        // Under half a block horizontally the floor scan is skipped, which also avoids steps
        // becoming 0 and dividing by zero.
        if (len < 0.5) {
            directLineOk = true;
            return true;
        }
        // At most 16 floor samples, roughly one per block; a 40-block line is checked every 2.5
        // blocks, so narrow gaps between samples can be missed.
        int steps = Math.min(16, (int) len);
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            double px = getX() + dx * t;
            double pz = getZ() + dz * t;
            // Samples 0.2 below the mob's own feet height along the whole line, so a line to a
            // target on a different level fails on the first air sample.
            BlockPos ground = BlockPos.containing(px, getY() - 0.2, pz);
            if (w.getBlockState(ground).getCollisionShape(w, ground).isEmpty()) {
                directLineOk = false;
                return false;
            }
        }
        directLineOk = true;
        return true;
    }

    private void moveStraightTowards(Player target, double speedMod) {
        getNavigation().stop();
        getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), speedMod);
    }

    /** Прыжки на бегу, как у игрока, с откатом между ними. */
    private void maybeSprintJump(boolean running) {
        if (sprintJumpCooldown > 0) {
            sprintJumpCooldown--;
            return;
        }
        if (running && onGround()) {
            Vec3 v = getDeltaMovement();
            // Under 0.08 blocks per tick the mob is not really running, so no jump and no cooldown
            // is spent.
            if (Math.hypot(v.x, v.z) < 0.08) return;
            jumpFromGround();
            // Next jump comes 24–43 ticks later, about 1.2–2.2 s.
            sprintJumpCooldown = 24 + random.nextInt(20);
        }
    }

    // ── Поворот как у игрока ────────────────────────────────────────────────
    public static boolean playerLikeRotation = true;
    public static final float YAW_STEP_CALM = 13.0F;
    public static final float YAW_STEP_AGGRO = 25.0F;
    public static final float FULL_TURN_DEG = 60.0F;
    public static final float TURN_BRAKE = 0.55F;
    private static final float GAZE_LEAD_DEG = 45.0F;

    @Override
    protected void tickHeadTurn(float bodyRotation) {
        if (!playerLikeRotation) {
            super.tickHeadTurn(bodyRotation);
            return;
        }
        // Body eases 30% of the way toward bodyRotation each tick, then is clamped to the
        // head-relative limit so it never trails the head more than the allowed angle.
        float delta = Mth.wrapDegrees(bodyRotation - yBodyRot);
        yBodyRot += delta * 0.3F;
        // Тело не отстаёт от головы больше допустимого угла.
        float lead = Mth.wrapDegrees(getYRot() - yBodyRot);
        float limit = getMaxHeadRotationRelativeToBody();
        if (Math.abs(lead) > limit) {
            // Moves the body just enough to sit on the limit. Example: lead 70°, limit 50° gives a
            // 20° shift.
            yBodyRot += lead - Mth.sign(lead) * limit;
        }
    }

    /** Поворот за тик, ограниченный {@code maxStepDeg}. */
    public static float yawStep(float desiredDeg, float maxStepDeg) {
        return Mth.clamp(Mth.wrapDegrees(desiredDeg), -maxStepDeg, maxStepDeg);
    }

    /** Множитель скорости при повороте: чем круче поворот, тем сильнее торможение. */
    public static float turnSpeedMod(float desiredDeg, float maxStepDeg, boolean actingHuman) {
        // While acting human the mob keeps full speed through turns.
        if (actingHuman) return 1.0F;
        float exec = Math.abs(yawStep(desiredDeg, maxStepDeg));
        // Load reaches 1 at a 60° step, so the strongest brake is 1 - 0.55 = 0.45. The calm 13°
        // step gives load about 0.22 and speed about 0.88; the aggro 25° step gives about 0.77.
        float load = Math.min(1.0F, exec / FULL_TURN_DEG);
        return 1.0F - TURN_BRAKE * load;
    }

    private float moveDirYaw = 0.0F;
    private int moveDirTicks = 0;
    private float turnBrakeMod = 1.0F;
    private static final int OCC_NONE = -1;
    private static final int OCC_DIG = 0;
    private static final int OCC_CHOP = 1;
    private static final int OCC_PLACE = 2;
    private static final int OCC_PICKUP = 3;
    private static final int OCC_WANDER = 4;
    private static final int OCC_CHEST = 5;
    private static final int OCC_CRAFT = 6;
    private static final int OCC_HUNT = 7;
    private static final int OCC_SKY = 8;

    /** Поворачивает тело за головой, но не дальше {@link #GAZE_LEAD_DEG} от направления движения. */
    private void tickPlayerRotation() {
        if (rotationLocked) return;
        float wantYaw = getYHeadRot();
        if (moveDirTicks > 0) {
            moveDirTicks--;
            float off = Mth.wrapDegrees(moveDirYaw - wantYaw);
            // If the head looks more than 45° off the travel direction, the wanted yaw is pulled
            // back to the edge of that cone, so the mob does not walk sideways looking away.
            if (Math.abs(off) > GAZE_LEAD_DEG) {
                wantYaw = moveDirYaw - Math.copySign(GAZE_LEAD_DEG, off);
            }
        }
        float maxStep = isAggressive ? YAW_STEP_AGGRO : YAW_STEP_CALM;
        float desired = Mth.wrapDegrees(wantYaw - getYRot());
        setYRot(Mth.wrapDegrees(getYRot() + yawStep(desired, maxStep)));
        // Head and body are set to the same yaw, so in this mode the head never leads the body.
        setYHeadRot(getYRot());
        setYBodyRot(getYRot());
        turnBrakeMod = turnSpeedMod(desired, maxStep, actingHuman);
    }

    public float testTurnBrakeMod() { return turnBrakeMod; }

    /** Движение как у игрока: вперёд/вбок относительно текущего взгляда, без мгновенного разворота. */
    private static final class PlayerLikeMoveControl extends MoveControl {
        private final MimicEntity mimic;

        PlayerLikeMoveControl(MimicEntity mimic) {
            super(mimic);
            this.mimic = mimic;
        }

        @Override
        public void tick() {
            // With no wanted position the strafe input is cleared first, otherwise a sideways
            // value from the last player-like tick would keep pushing the mob.
            if (!hasWanted()) {
                mimic.setXxa(0.0F);
                super.tick();
                return;
            }
            if (!MimicEntity.playerLikeRotation) {
                legacyMoveTo();
                return;
            }
            playerLikeMoveTo();
        }

        /** Ванильное движение с ограничением скорости поворота. */
        private void legacyMoveTo() {
            // Vanilla movement sets only forward speed; clearing strafe here drops any leftover
            // from player-like mode.
            mimic.setXxa(0.0F);
            float before = mimic.getYRot();
            super.tick();
            // Vanilla tick may snap yaw up to 90°; the change is measured and replaced by a step
            // of at most maxStep degrees.
            float desired = Mth.wrapDegrees(mimic.getYRot() - before);
            if (desired == 0.0F) return;
            float maxStep = mimic.isAggressive ? YAW_STEP_AGGRO : YAW_STEP_CALM;
            mimic.setYRot(before + MimicEntity.yawStep(desired, maxStep));
            mimic.setSpeed(mimic.getSpeed() * MimicEntity.turnSpeedMod(desired, maxStep, mimic.actingHuman));
        }

        private void playerLikeMoveTo() {
            // Reset every tick so the control idles unless a new wanted position arrives; JUMPING
            // is set only below.
            operation = MoveControl.Operation.WAIT;
            double dx = wantedX - mimic.getX();
            double dz = wantedZ - mimic.getZ();
            double dy = wantedY - mimic.getY();
            // Same tiny-distance cutoff as vanilla MoveControl (about 0.0005 blocks squared);
            // below it the mob stops both axes instead of jittering around the wanted point.
            if (dx * dx + dy * dy + dz * dz < 2.5000003E-7F) {
                mimic.setZza(0.0F);
                mimic.setXxa(0.0F);
                return;
            }
            // atan2 gives the angle from +X; subtracting 90 converts it to Minecraft yaw, where 0
            // faces +Z. Example: target straight at +Z gives atan2 = 90°, so yaw 0.
            float wantYaw = (float) (Mth.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F;
            mimic.moveDirYaw = wantYaw;
            // Keeps the travel direction alive for two ticks so tickPlayerRotation can hold the
            // body within GAZE_LEAD_DEG of it even if this control skips a tick.
            mimic.moveDirTicks = 2;
            float base = (float) mimic.getAttributeValue(Attributes.MOVEMENT_SPEED);
            // The turn brake from the previous rotation tick scales forward and strafe input, so a
            // sharp turn slows the mob before it straightens out.
            float mod = (float) speedModifier * mimic.turnBrakeMod;
            mimic.setSpeed(base);
            // Разложение желаемого направления на «вперёд» и «вбок» относительно взгляда.
            float rel = Mth.wrapDegrees(wantYaw - mimic.getYRot()) * 0.017453292F;
            mimic.setZza(base * mod * Mth.cos(rel));
            mimic.setXxa(-base * mod * Mth.sin(rel));
            BlockPos blockPos = mimic.blockPosition();
            BlockState blockState = mimic.level().getBlockState(blockPos);
            VoxelShape voxelShape = blockState.getCollisionShape(mimic.level(), blockPos);
            // Jumps when the target is higher than a step and nearly overhead, or when standing
            // inside a block's collision box; doors and fences are excluded because jumping at
            // them cannot clear them.
            if (dy > mimic.maxUpStep() && dx * dx + dz * dz < Math.max(1.0F, mimic.getBbWidth())
                    || !voxelShape.isEmpty() && mimic.getY() < voxelShape.max(Direction.Axis.Y) + blockPos.getY()
                    && !blockState.is(BlockTags.DOORS) && !blockState.is(BlockTags.FENCES)) {
                mimic.getJumpControl().jump();
                operation = MoveControl.Operation.JUMPING;
            }
        }
    }

    // ── Занятия ─────────────────────────────────────────────────────────────
    private static final String[] OCC_NAMES = {"dig", "chop", "place", "pickup", "wander", "chest", "craft", "hunt",
            "sky"};
    private Block propBlock = null;
    private boolean propOpen = false;
    private static final double OCCUPATION_LEASH = 24.0;

    public static String[] occupationNames() {
        // Returns a copy so callers cannot change the internal name table.
        return OCC_NAMES.clone();
    }

    /** Contact gate for occupations. */
    private int onScreenTicks = 0;
    /** Block position reserved for the props occupation (5=chest, 6=crafting table). */
    private BlockPos propPos = null;
    /** Hunt target, picked in {@link #startOccupation}; kept only for the hunt occupation. */
    private Mob huntTarget = null;
    /** One-shot: occupation index for the next scan. Consumed in {@link #startOccupation}. */
    private int forcedOccupation = OCC_NONE;

    public boolean testForceOccupation(String name) {
        for (int i = 0; i < OCC_NAMES.length; i++) {
            if (OCC_NAMES[i].equalsIgnoreCase(name)) {
                // endOccupation resets block/item and drops whatever the previous occupation held.
                endOccupation();
                forcedOccupation = i;
                nextOccupationTick = 0;  // first scan fires on the next tick
                lullTicks = 0;
                return true;
            }
        }
        return false;
    }

    private int occupation = OCC_NONE;      // -1 = not occupied; otherwise OCC_NAMES index
    /** Remaining ticks of the current occupation. */
    private int occupationTimer = 0;

    /** Whether it is busy with an occupation. */
    boolean isOccupied() {
        return occupation != OCC_NONE;
    }

    private int occupationSubTimer = 0;
    /** Tick count at which the next occupation may start. */
    private int nextOccupationTick = 0;
    /** Target block of the current dig/chop. */
    private BlockPos occupationBlock = null;
    private Vec3 occupationSpot = Vec3.ZERO;
    private net.minecraft.world.entity.item.ItemEntity occupationItem = null;
    /** Hunt radius around the beast (blocks). */
    private static final double HUNT_RADIUS = 12.0;

    private boolean handleOccupation(Player player, double dist) {
        if (carrierIsFocused()) {
            occupation = OCC_NONE;
            return false;
        }
        if (!calmActivitiesEnabled) {
            occupation = OCC_NONE;
            return false;
        }
        if (isAggressive || isBreachMode || sidestepActive || buildPhase != BuildPhase.NONE) {
            occupation = OCC_NONE;
            return false;
        }
        if (occupation == OCC_NONE) {
            // No occupations before contact; start only on schedule and within 28 blocks of the victim.
            if (!contactMade || onScreenTicks == 0) { scheduleNextOccupation(); return false; }
            if (tickCount < nextOccupationTick) return false;
            // The start radius of 28 is wider than the abort radius of 24, so a victim between 24
            // and 28 blocks away starts an occupation that the check below ends on the same tick.
            if (dist > 28.0) { scheduleNextOccupation(); return false; }
            startOccupation(player);
            if (occupation == OCC_NONE) return false;
        }
        // Victim moved too far since the occupation started — stop.
        if (dist > OCCUPATION_LEASH) {
            log("OCCUPATION {} прервано: жертва ушла на {} бл", OCC_NAMES[occupation], String.format("%.1f", dist));
            endOccupation();
            scheduleNextOccupation();
            return false;
        }
        // The timer is decremented before running, so an occupation set to N ticks calls
        // runOccupation at most N-1 times.
        if (--occupationTimer <= 0) { endOccupation(); return false; }
        runOccupation(player);
        return true;
    }

    /** Next occupation after 160..499 ticks scaled by restlessness, but not less than 80 ticks. */
    private void scheduleNextOccupation() {
        int base = 160 + random.nextInt(340);
        // Example: base 300 at restlessness 2.0 gives 150 ticks; base 160 at restlessness 4.0
        // gives 40, which is raised to the 80 floor. Restlessness must stay positive, or the
        // division gives a negative or infinite delay.
        this.nextOccupationTick = tickCount + Math.max(80, (int) (base / traitRestlessness));
    }

    /** Choose and launch a random occupation from what the surroundings allow. */
    private void startOccupation(Player player) {
        Level world = level();
        java.util.List<Integer> pool = new java.util.ArrayList<>();

        // Pickup: nearest dropped item within 14 blocks.
        this.occupationItem = world.getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class, this.getBoundingBox().inflate(14.0),
                e -> e.isAlive())
            .stream().min(java.util.Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
        if (this.occupationItem != null) pool.add(OCC_PICKUP);

        BlockPos log = findNearbyBlock(6, s -> s.is(net.minecraft.tags.BlockTags.LOGS));
        if (log != null) pool.add(OCC_CHOP);
        BlockPos dirt = findNearbyBlock(4, s -> s.is(Blocks.DIRT) || s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.SAND) || s.is(Blocks.STONE) || s.is(Blocks.GRAVEL));
        if (dirt != null) pool.add(OCC_DIG);

        // Hunter: nearest mob, except other mimics and tamed animals.
        this.huntTarget = world.getEntitiesOfClass(Mob.class, this.getBoundingBox().inflate(HUNT_RADIUS),
                m -> m.isAlive() && !(m instanceof MimicEntity)
                        && !(m instanceof net.minecraft.world.entity.TamableAnimal t && t.isTame()))
            .stream().min(java.util.Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
        if (this.huntTarget != null) pool.add(OCC_HUNT);

        // Prop chest/bench: needs a free spot in front on solid ground.
        BlockPos propSpot = findPropSpot();
        if (propSpot != null) { pool.add(OCC_CHEST); pool.add(OCC_CRAFT); }

        // Place, wander and sky-gaze are always available.
        pool.add(OCC_PLACE);
        pool.add(OCC_WANDER);
        pool.add(OCC_SKY);

        // One-shot forced occupation: launch it if its preconditions hold, otherwise drop it.
        if (this.forcedOccupation != OCC_NONE) {
            int want = this.forcedOccupation;
            this.forcedOccupation = OCC_NONE;
            boolean possible = switch (want) {
                case OCC_DIG -> dirt != null;
                case OCC_CHOP -> log != null;
                case OCC_PICKUP -> this.occupationItem != null;
                case OCC_CHEST, OCC_CRAFT -> propSpot != null;
                case OCC_HUNT -> this.huntTarget != null;
                // Indices 2, 4 and 8 need nothing from the surroundings, so only the others are
                // checked against what the scan found.
                default -> true; // place / wander / sky — always available
            };
            if (possible) {
                this.occupation = want;
            } else {
                log("OCCUPATION {} вручную НЕ начата: условий нет", OCC_NAMES[want]);
                this.occupation = OCC_NONE;
                this.huntTarget = null;
                return;
            }
        } else {
            // The pool is never empty, because place, wander and sky-gaze are always added;
            // occupations with both chest and bench available get two entries for the prop spot.
            this.occupation = pool.get(random.nextInt(pool.size()));
        }
        this.occupationSubTimer = 0;
        // propPos is only assigned for the prop occupations, so closeAndTakeProp in endOccupation
        // leaves other occupations' world untouched.
        if (this.occupation == OCC_CHEST || this.occupation == OCC_CRAFT) this.propPos = propSpot;
        // huntTarget is kept only for the hunt occupation so a mob seen during the scan is not
        // held by the others.
        if (this.occupation != OCC_HUNT) this.huntTarget = null;

        switch (this.occupation) {
            case OCC_DIG -> { // dig: reach the block, swing, break it
                this.occupationBlock = dirt;
                this.occupationTimer = 110;
            }
            case OCC_CHOP -> { // chop: walk to the log, swing, break it
                this.occupationBlock = log;
                this.occupationTimer = 140;
            }
            case OCC_PLACE -> { // place: one dirt block 2 blocks in front
                this.occupationTimer = 70;
                this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Blocks.DIRT));
            }
            case OCC_PICKUP -> { // pickup: runs to the item, picks it up (discard), moves on
                this.occupationTimer = 100;
            }
            case OCC_WANDER -> { // wander: walks to a random point 10–15 blocks out
                this.occupationTimer = 160 + random.nextInt(140);
                double ang = random.nextDouble() * Math.PI * 2.0;
                double d = 10.0 + random.nextDouble() * 5.0;
                // Wander targets keep the current Y; the move control handles any height
                // difference.
                this.occupationSpot = this.position().add(Math.cos(ang) * d, 0, Math.sin(ang) * d);
            }
            case OCC_CHEST -> { // chest: place a prop chest, open it, then take it back
                this.propBlock = Blocks.CHEST;
                this.occupationTimer = 200 + random.nextInt(120);
                this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Blocks.CHEST));
            }
            case OCC_CRAFT -> { // craft: place a prop crafting table, then take it back
                this.propBlock = Blocks.CRAFTING_TABLE;
                this.occupationTimer = 160 + random.nextInt(100);
                this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Blocks.CRAFTING_TABLE));
            }
            case OCC_HUNT -> { // hunt: walk to the mob, attack it, collect the drops
                this.occupationTimer = 220;
                this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            }
            case OCC_SKY -> { // sky-gaze: stand still, look up, occasional swing
                this.occupationTimer = 40 + random.nextInt(40); // 2–4 sec: brief
            }
            default -> this.occupationTimer = 60;
        }
        log("OCCUPATION {} на {} тиков", OCC_NAMES[this.occupation], this.occupationTimer);
    }

    /** Single activity tick — dispatch per occupation. */
    private void runOccupation(Player player) {
        switch (this.occupation) {
            case OCC_DIG, OCC_CHOP -> { // dig / chop
                // A missing target block ends the occupation on the next timer decrement instead
                // of walking nowhere.
                if (this.occupationBlock == null) { this.occupationTimer = 0; return; }
                double d = Math.sqrt(this.occupationBlock.distToCenterSqr(this.position()));
                this.getLookControl().setLookAt(
                        this.occupationBlock.getX() + 0.5, this.occupationBlock.getY() + 0.5, this.occupationBlock.getZ() + 0.5, 40.0F, 40.0F);
                // 3.5 is compared against the real distance (square root taken above), not the
                // squared value.
                if (d > 3.5) {
                    this.getMoveControl().setWantedPosition(
                            this.occupationBlock.getX() + 0.5, this.occupationBlock.getY(), this.occupationBlock.getZ() + 0.5, 1.0);
                    return;
                }
                // In reach: swing every 5 ticks; break after 45 ticks.
                this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                        new ItemStack(this.occupation == OCC_CHOP ? Items.IRON_AXE : Items.IRON_SHOVEL));
                this.occupationSubTimer++;
                if (this.occupationSubTimer % 5 == 0) this.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                // The tool is set every tick in reach, and the block breaks on sub-tick 46 with
                // swings on every fifth tick before it.
                if (this.occupationSubTimer > 45) {
                    level().destroyBlock(this.occupationBlock, true, this); // breaks with drops
                    this.occupationTimer = 0;
                }
            }
            case OCC_PLACE -> { // place: one dirt block 2 blocks in front of us
                // The spot is taken from the current view direction each tick, so turning moves
                // it; only the value at sub-tick 25 matters.
                BlockPos spot = BlockPos.containing(getX() + this.getViewVector(1).x * 2.0, getY(), getZ() + this.getViewVector(1).z * 2.0);
                this.getLookControl().setLookAt(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 40.0F, 40.0F);
                this.occupationSubTimer++;
                if (this.occupationSubTimer == 25) {
                    Level world = level();
                    // The block is placed only into a replaceable cell over solid ground; either
                    // way the occupation ends after this one attempt.
                    if (world.getBlockState(spot).canBeReplaced() && !world.getBlockState(spot.below()).canBeReplaced()) {
                        world.setBlock(spot, Blocks.DIRT.defaultBlockState(), 3);
                        rememberPlaced(spot);
                        world.playSound(null, spot, net.minecraft.sounds.SoundEvents.ROOTED_DIRT_PLACE, net.minecraft.sounds.SoundSource.BLOCKS, 0.8F, 1.0F);
                        this.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                    }
                    this.occupationTimer = 0;
                }
            }
            case OCC_PICKUP -> { // pickup: to the item, discard the stack
                if (this.occupationItem == null || !this.occupationItem.isAlive()) { this.occupationTimer = 0; return; }
                this.getMoveControl().setWantedPosition(this.occupationItem.getX(), this.occupationItem.getY(), this.occupationItem.getZ(), 1.0);
                this.getLookControl().setLookAt(this.occupationItem.getX(), this.occupationItem.getY(), this.occupationItem.getZ(), 30.0F, 30.0F);
                // Squared distance: under 2.0 means roughly within 1.41 blocks.
                if (this.distanceToSqr(this.occupationItem) < 2.0) {
                    level().playSound(null, this.blockPosition(), net.minecraft.sounds.SoundEvents.ITEM_PICKUP, net.minecraft.sounds.SoundSource.NEUTRAL, 0.3F, 1.6F);
                    this.occupationItem.discard();
                    this.occupationTimer = 0;
                }
            }
            case OCC_WANDER -> { // wander: walk to spot; on arrival, cut the timer (stand a moment, then end)
                this.getMoveControl().setWantedPosition(this.occupationSpot.x, this.occupationSpot.y, this.occupationSpot.z, 1.0);
                this.maybeSprintJump(true);
                if (this.position().distanceToSqr(this.occupationSpot) < 4.0) {
                    // Arrival only shortens the remaining time, to 40..79 ticks, never lengthens
                    // it.
                    this.occupationTimer = Math.min(this.occupationTimer, 40 + random.nextInt(40));
                    this.getNavigation().stop();
                }
            }
            case OCC_CHEST, OCC_CRAFT -> runPropOccupation();
            case OCC_HUNT -> runHunt();
            case OCC_SKY -> { // sky-gaze: stand still, look up, occasional swing
                this.getNavigation().stop();
                this.getLookControl().setLookAt(
                    this.getX() + this.getViewVector(1).x * 4.0,
                    this.getY() + 6.0,
                    this.getZ() + this.getViewVector(1).z * 4.0, 20.0F, 20.0F);
                // Occasional swing; nothing breaks.
                this.occupationSubTimer++;
                if (this.occupationSubTimer % 9 == 0) this.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            }
        }
    }

    /** Free spot 2–3 blocks in front: replaceable, with replaceable above and non-replaceable ground below. */
    private BlockPos findPropSpot() {
        Level world = level();
        Vec3 fwd = this.getViewVector(1);
        for (int d = 2; d <= 3; d++) {
            // The spot uses the mob's feet Y, so ground below is one block under the mob's level.
            BlockPos p = BlockPos.containing(getX() + fwd.x * d, getY(), getZ() + fwd.z * d);
            if (world.getBlockState(p).canBeReplaced()
                    && world.getBlockState(p.above()).canBeReplaced()
                    && !world.getBlockState(p.below()).canBeReplaced()) return p;
        }
        return null;
    }

    /** Chest/bench: place the prop block after 15 ticks, take it back near the end.
     *  The chest also opens (lid animation + sound). */
    private void runPropOccupation() {
        if (this.propPos == null || this.propBlock == null) { this.occupationTimer = 0; return; }
        Level world = level();
        this.getNavigation().stop();
        this.getLookControl().setLookAt(this.propPos.getX() + .5, this.propPos.getY() + .5, this.propPos.getZ() + .5, 30.0F, 30.0F);
        this.occupationSubTimer++;
        if (this.occupationSubTimer == 15) {
            // If the spot was filled since the scan, the occupation ends without placing anything.
            if (!world.getBlockState(this.propPos).canBeReplaced()) { this.occupationTimer = 0; return; } // уже занято
            world.setBlock(this.propPos, this.propBlock.defaultBlockState(), 3);
            world.playSound(null, this.propPos, net.minecraft.sounds.SoundEvents.WOOD_PLACE, net.minecraft.sounds.SoundSource.BLOCKS, 0.9F, 1.0F);
            this.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, ItemStack.EMPTY); // put down the prop
            return;
        }
        // Only the chest (occupation 5) opens; the crafting table is just placed and later taken
        // back.
        if (this.occupationSubTimer == 30 && this.occupation == OCC_CHEST) { // chest opens
            openProp(true);
            return;
        }
        // Once 25 or fewer ticks remain, this runs every tick; after the first call propPos is
        // null, and the check at the top then ends the occupation.
        if (this.occupationTimer <= 25) closeAndTakeProp();
    }

    private void openProp(boolean open) {
        if (this.propPos == null || this.propBlock != Blocks.CHEST) return;
        Level world = level();
        if (!world.getBlockState(this.propPos).is(Blocks.CHEST)) return;
        // Block event 1 with a parameter of 1 or 0 drives the chest lid open or closed for
        // watching clients.
        world.blockEvent(this.propPos, Blocks.CHEST, 1, open ? 1 : 0); // lid
        world.playSound(null, this.propPos, open ? net.minecraft.sounds.SoundEvents.CHEST_OPEN : net.minecraft.sounds.SoundEvents.CHEST_CLOSE,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.6F, 1.0F);
        this.propOpen = open;
    }

    private void closeAndTakeProp() {
        // Safe to call repeatedly: it returns at once when there is no prop.
        if (this.propPos == null) return;
        Level world = level();
        if (this.propOpen) openProp(false);
        // Only the block it placed is removed; if the victim broke or replaced it, nothing is
        // taken.
        if (world.getBlockState(this.propPos).is(this.propBlock)) {
            world.removeBlock(this.propPos, false);
            world.playSound(null, this.propPos, net.minecraft.sounds.SoundEvents.WOOD_BREAK, net.minecraft.sounds.SoundSource.BLOCKS, 0.7F, 1.0F);
            this.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        }
        this.propPos = null;
        this.propBlock = null;
        this.propOpen = false;
    }

    /** Hunt: chase the target, hit every 12 ticks; once it is gone, collect the drops. */
    private void runHunt() {
        if (this.huntTarget == null || !this.huntTarget.isAlive()) {
            collectHuntSpoils();
            // When the target is gone, the remaining time drops to at most 30 ticks, so drops are
            // swept every tick until then.
            this.occupationTimer = Math.min(this.occupationTimer, 30); // drops collected — wind down
            return;
        }
        double d = this.distanceToSqr(this.huntTarget);
        this.getLookControl().setLookAt(this.huntTarget.getX(), this.huntTarget.getEyeY(), this.huntTarget.getZ(), 40.0F, 40.0F);
        // Squared distance: the chase stops within 2 blocks of the target.
        if (d > 4.0) {
            this.getMoveControl().setWantedPosition(this.huntTarget.getX(), this.huntTarget.getY(), this.huntTarget.getZ(), 1.0);
            return;
        }
        this.getNavigation().stop();
        this.occupationSubTimer++;
        if (this.occupationSubTimer % 12 == 0) {
            this.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            // The hit only happens on a server level; on a client only the swing plays.
            if (level() instanceof ServerLevel sl) doHurtTarget(sl, this.huntTarget);
        }
    }

    /** Collect hunt drops: discard item entities and XP orbs within 4 blocks. */
    private void collectHuntSpoils() {
        Level world = level();
        net.minecraft.world.phys.AABB box = this.getBoundingBox().inflate(4.0);
        // Every item within 4 blocks is discarded, not only the hunted mob's drops.
        for (net.minecraft.world.entity.item.ItemEntity ie
                : world.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, box, e -> e.isAlive())) {
            ie.discard();
            world.playSound(null, this.blockPosition(), net.minecraft.sounds.SoundEvents.ITEM_PICKUP,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.3F, 1.6F);
        }
        for (net.minecraft.world.entity.ExperienceOrb xp
                : world.getEntitiesOfClass(net.minecraft.world.entity.ExperienceOrb.class, box, e -> e.isAlive())) {
            xp.discard();
            world.playSound(null, this.blockPosition(), net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.25F, 1.0F + random.nextFloat() * 0.3F);
        }
    }

    private void endOccupation() {
        // Clear the held tool/block after occupations that put one in hand.
        if (this.occupation == OCC_PLACE || this.occupation == OCC_DIG || this.occupation == OCC_CHOP
                || this.occupation == OCC_CHEST || this.occupation == OCC_CRAFT || this.occupation == OCC_HUNT) {
            this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        // Take back any placed prop.
        closeAndTakeProp();
        this.occupation = OCC_NONE;
        this.occupationBlock = null;
        this.occupationItem = null;
        this.occupationSubTimer = 0;
        this.huntTarget = null;
        // endOccupation itself reschedules, so callers that also call scheduleNextOccupation roll
        // a second delay that replaces the first.
        maybeLull();
        scheduleNextOccupation();
    }

    /** Nearest block matching the predicate within r blocks horizontally and 2 vertically. */
    private BlockPos findNearbyBlock(int r, java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> p) {
        Level world = level();
        BlockPos c = this.blockPosition();
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        // The scan covers (2r+1)^2 * 5 cells: r=6 gives 845 and r=4 gives 405 per call. Ties keep
        // the first found.
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -2; dy <= 2; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos bp = c.offset(dx, dy, dz);
                    if (p.test(world.getBlockState(bp))) {
                        double d = bp.distToCenterSqr(this.position());
                        if (d < bd) { bd = d; best = bp; }
                    }
                }
        return best;
    }

    /** Own ambient sounds only while aggressive and not during an event night. */
    public static boolean mayPlayOwnAmbientSound(boolean aggressive, boolean eventNight) {
        return !eventNight && aggressive;
    }

    /** Ambient horror sounds — while not in event night. */
    private void handleAmbientSounds() {
        if (!mayPlayOwnAmbientSound(this.isAggressive, eventRulesSuspended())) return;

        // Play random scary ambient sounds occasionally
        if (this.tickCount % 100 == 0 && this.random.nextFloat() < 0.15F) {
            net.minecraft.sounds.SoundEvent sound = null;
            float chance = this.random.nextFloat();

            if (chance < 0.3F) {
                sound = dev.milaria.fakefriend.registry.ModSounds.LAUGH;
            } else if (chance < 0.6F) {
                sound = dev.milaria.fakefriend.registry.ModSounds.SCARY_MUSIC_1;
            } else {
                sound = dev.milaria.fakefriend.registry.ModSounds.FOG_AMBIENCE;
            }

            if (sound != null) {
                this.playSound(sound, 1.0F, 1.0F);
            }
        }
    }

    // ==========================================
    // ТАРГЕТ
    // ==========================================

    @Override
    public void setTarget(LivingEntity target) {
        // A new player target starts with fresh per-victim state.
        LivingEntity old = getTarget();
        super.setTarget(target);
        // Reset only on a real change to a player; clearing the target or switching to a
        // non-player mob keeps the victim state.
        if (target != old && target instanceof net.minecraft.world.entity.player.Player) {
            resetVictimBoundState();
        }
    }

    protected LivingEntity asValidTarget(LivingEntity entity) {
        return entity;
    }

    /** Single reset hook for per-victim counters and bow state. */
    private void resetVictimBoundState() {
        buildFailedCycles = 0;
        buildCycleOk = false;
        bowShots = 0;
        bowBurstVictimY = Double.NaN;
        bowGroundYSet = false;
        lastBuildRefusal = null;
        // Tower siege: new victim, fresh climb state.
        towerSpot = null;
        towerWalkTicks = 0;
        towerClimb = false;
        towerReady = false;
        stowBow();
    }

    private String lastBuildRefusal = null;
    /**
     * A large negative start value makes the first refusal pass the throttle check without
     * overflow in tickCount minus it.
     */
    private int lastBuildRefusalAge = -1073741824;
    private static final int BUILD_REFUSAL_LOG_PERIOD = 200;
    private static final int CEILING_DODGE_BUDGET = 6;

    /** Logs why a build did not start: skips a repeated reason and throttles to one line per period. */
    private void noteBuildRefusal(String why) {
        // A reason equal to the last logged one is never logged again until a new victim resets
        // lastBuildRefusal.
        if (why.equals(lastBuildRefusal)) {
            return;
        }
        // Example: a different reason at tick 150 after one logged at tick 100 is dropped; at tick
        // 300 or later it is logged.
        if (tickCount - lastBuildRefusalAge < BUILD_REFUSAL_LOG_PERIOD) {
            return;
        }
        lastBuildRefusal = why;
        lastBuildRefusalAge = tickCount;
        logDiag("BUILD не начата: {}", why);
    }
    /** Столб начат в воде; флаг снимается, когда мимик выходит на воздух. */
    private boolean waterColumnActive;

    private boolean jumpInProgress; // Прыжок начат и ещё не завершился приземлением.

    // Итоги постройки — для лога и тестов.
    private int statJumps, statPlacedUp, statPlacedAcross, statMissWindow, statDodges;
    private BlockPos axeTargetPos = null;         // Помеха, по которой бьём прямо сейчас.
    private int axeScanCooldown;                  // Антиспам-кулдаун поиска помехи на пути.

    /** Взгляд зафиксирован на блоке (см. {@link #faceBlock}). */
    private boolean rotationLocked = false;

    /** Число уклонений от потолка за цикл постройки. */
    private int ceilingDodges;

    // --- Погоня постройкой: запуск и ход, план башни ---

    /** Держится на плаву, как игрок с зажатым прыжком; столбу и мосту в воде не мешает. */
    private void keepAfloat() {
        if (!isInWater() || onGround() || waterColumnActive || isBuilding()) return;
        Vec3 v = getDeltaMovement();
        if (v.y < WATER_FLOAT_SPEED) setDeltaMovement(v.x, WATER_FLOAT_SPEED, v.z);
    }

    /**
     * Цель высоко и пути к ней нет — столбом вверх под неё, на её высоте мостом к ней.
     * true, пока постройка забирает тик.
     */
    private boolean handleBuildChase(Player player) {
        if (buildStepCooldown > 0) buildStepCooldown--;
        if (!buildChaseEnabled) {
            // Погоню выключили командой — начатую сворачиваем.
            if (isBuilding()) {
                abortAxeBreach();
                stopBuildChase();
            }
            return false;
        }
        double dy = player.getY() - getY();
        double dxz = Math.hypot(player.getX() - getX(), player.getZ() - getZ());
        if (!isBuilding()) {
            // Запуск проверяем раз в 10 тиков: поиск пути дорогой.
            if (--buildCheckCooldown > 0) return false;
            buildCheckCooldown = 10;
            if (dy < BUILD_TRIGGER_DY || dxz > BUILD_TRIGGER_XZ) return false;
            if (canReachByPath(player)) {
                noteBuildRefusal("к цели есть путь");
                return false;
            }
            if (!hasHeadroomToBuild() && !hasHeadroomNearby()) {
                noteBuildRefusal("над головой нет места");
                buildCheckCooldown = BUILD_BLOCKED_COOLDOWN;
                return false;
            }
            startBuildChase();
        }

        // Продвижение: ближе к цели или выше эталона хоть на блок.
        double dist = distanceTo(player);
        if (dist < buildBestDist - 0.5) {
            buildBestDist = dist;
            buildStallTicks = 0;
        } else if (buildStandYSet && getY() >= buildStandY + 1) {
            buildStandY = getY();
            buildStallTicks = 0;
        } else {
            buildStallTicks++;
        }

        String stop = null;
        boolean reached = false;
        if (buildBlocksPlaced >= BUILD_MAX_BLOCKS) stop = "лимит блоков";
        else if (dxz > BUILD_ABORT_XZ) stop = "цель ушла далеко";
        else if (buildStallTicks > BUILD_STALL_TICKS) stop = "нет продвижения";
        else if (--buildRepathCheck <= 0) {
            buildRepathCheck = 20;
            if (buildReachedTarget(player)) {
                reached = true;
                stop = "дотянулся до цели";
            }
        }
        if (stop != null) {
            log("BUILD stop: {} ({} бл.)", stop, buildBlocksPlaced);
            buildCycleOk = reached;
            abortAxeBreach();
            stopBuildChase();
            if (reached && !isAggressive) triggerAggression(AGGRO_RU_TOWER);
            return false;
        }

        // Фаза: вверх, пока цель заметно выше; на её высоте или через воду — мост.
        if (buildPhaseHold > 0) {
            buildPhaseHold--;
        } else {
            BuildPhase want = buildPhase;
            if (dy >= PHASE_UP_ENTER_DY) want = BuildPhase.UP;
            else if (buildPhase == BuildPhase.UP && dy >= PHASE_UP_EXIT_DY) want = BuildPhase.UP;
            else if (dy <= BRIDGE_AT_DY || victimAcrossWater(player)) want = BuildPhase.ACROSS;
            if (want != buildPhase) {
                logDiag("BUILD фаза {} -> {} (цель выше на {})", buildPhase, want, fmt(dy));
                buildPhase = want;
                buildPhaseHold = PHASE_MIN_HOLD_TICKS;
                statPhaseFlips++;
                // Новый столб — там, где кончился мост.
                if (want == BuildPhase.UP) startColumnHere();
            }
        }
        if (buildPhase == BuildPhase.UP) stepUp(player);
        else stepAcross(player);
        return isBuilding();
    }

    /**
     * Постройки под целью раз за разом срываются — своя башня в стороне от неё, сверху лук.
     * true, пока план забирает тик.
     */
    private boolean handleTowerPlan(Player player) {
        if (towerSpot == null) {
            if (!buildChaseEnabled || !isAggressive || isBuilding() || !unreachableNow) return false;
            if (buildFailedCycles < BUILD_FAILED_CYCLES_BEFORE_TOWER) return false;
            // Следующий план — только после новой серии срывов.
            buildFailedCycles = 0;
            // Место — в TOWER_SIDE_OFFSET блоках от цели, со стороны мимика, на твёрдой земле.
            double dx = getX() - player.getX(), dz = getZ() - player.getZ();
            double len = Math.hypot(dx, dz);
            if (len < 1e-3) {
                dx = 1;
                dz = 0;
                len = 1;
            }
            double sx = player.getX() + dx / len * TOWER_SIDE_OFFSET;
            double sz = player.getZ() + dz / len * TOWER_SIDE_OFFSET;
            for (int down = 0; down <= TOWER_GROUND_SEARCH && towerSpot == null; down++) {
                BlockPos at = BlockPos.containing(sx, player.getY() - down, sz);
                if (sideColumnUsable(at) && !blocksJump(at)
                        && !level().getBlockState(at.below()).canBeReplaced()) towerSpot = at;
            }
            if (towerSpot == null) {
                noteBuildRefusal("башне негде встать");
                return false;
            }
            towerWalkTicks = 0;
            towerRepathCheck = 0;
            towerClimb = false;
            towerReady = false;
            log("TOWER план: место {} в {} бл. от цели", towerSpot, Math.round(TOWER_SIDE_OFFSET));
        }
        if (!isAggressive) {
            dropTowerPlan("успокоился");
            return false;
        }

        if (towerReady) {
            // Стоим наверху и смотрим на цель; стреляет лук (bowBeforeBuilding).
            if (++towerWalkTicks > TOWER_READY_LIMIT_TICKS) {
                dropTowerPlan("время на башне вышло");
                return false;
            }
            if (!unreachableNow) {
                dropTowerPlan("цель достижима");
                return false;
            }
            if (distanceTo(player) > BOW_MAX_RANGE) {
                dropTowerPlan("цель вне выстрела");
                return false;
            }
            getNavigation().stop();
            getLookControl().setLookAt(player, 100.0f, 100.0f);
            return true;
        }

        if (towerClimb) {
            // stepUp сам сворачивает постройку под потолком.
            if (!isBuilding()) {
                dropTowerPlan("башня не выросла");
                return false;
            }
            if (buildStepCooldown > 0) buildStepCooldown--;
            if (onGround() && player.getY() - getY() < PHASE_UP_EXIT_DY) {
                log("TOWER готова: {} бл., цель выше на {}", buildBlocksPlaced, fmt(player.getY() - getY()));
                buildCycleOk = true;
                abortAxeBreach();
                stopBuildChase();
                towerClimb = false;
                towerReady = true;
                towerWalkTicks = 0;
                getLookControl().setLookAt(player, 100.0f, 100.0f);
                return true;
            }
            if (buildBlocksPlaced >= BUILD_MAX_BLOCKS || ++buildStallTicks > BUILD_STALL_TICKS) {
                dropTowerPlan("башня застряла");
                return false;
            }
            stepUp(player);
            return true;
        }

        // Идём к месту башни.
        if (!unreachableNow) {
            dropTowerPlan("цель достижима");
            return false;
        }
        if (++towerWalkTicks > TOWER_WALK_LIMIT_TICKS) {
            dropTowerPlan("не дошёл до места башни");
            return false;
        }
        double sdx = towerSpot.getX() + 0.5 - getX(), sdz = towerSpot.getZ() + 0.5 - getZ();
        if (Math.hypot(sdx, sdz) > 1.5 || !onGround()) {
            if (--towerRepathCheck <= 0) {
                towerRepathCheck = 20;
                getNavigation().moveTo(towerSpot.getX() + 0.5, towerSpot.getY(), towerSpot.getZ() + 0.5, 1.0);
            }
            return true;
        }
        // Дошёл — столбом вверх.
        getNavigation().stop();
        log("TOWER: дошёл до места за {} с, строю", towerWalkTicks / 20);
        towerClimb = true;
        towerWalkTicks = 0;
        startBuildChase();
        return true;
    }

    /** Бросает план башни: сворачивает её постройку, убирает лук, сбрасывает состояние. */
    private void dropTowerPlan(String why) {
        log("TOWER отмена: {}", why);
        if (towerClimb && isBuilding()) {
            abortAxeBreach();
            stopBuildChase();
        }
        towerSpot = null;
        towerWalkTicks = 0;
        towerClimb = false;
        towerReady = false;
        getNavigation().stop();
        stowBow();
    }

    /** План башни сам ведёт мимика (к месту, вверх, наверху) — обычная атака ждёт. */
    private boolean towerBlocksMelee() {
        return towerSpot != null;
    }

    // --- Фазы постройки: подъём и мост ---

    private void stepUp(Player player) {
        getNavigation().stop();

        if (waterColumnActive && !isInWater()) {
            waterColumnActive = false; // Вышел из воды: отметка пола остаётся прежней.
            logDiag("BUILD вода: вышел на воздух, отметка {} сохранена", fmt(buildFloorY));
        }

        if (isSprinting()) setSprinting(false);

        setXRot(72);
        getLookControl().setLookAt(buildColumnX, getY() - 2, buildColumnZ, 30, 30);

        // Подтягиваем к оси столба, гасим боковой снос.
        Vec3 v = getDeltaMovement();
        double offX = buildColumnX - getX(), offZ = buildColumnZ - getZ();
        double off = Math.hypot(offX, offZ);
        // The pull toward the axis is capped at 0.06 per tick and scales at half the offset. At
        // 0.04 off it pulls 0.02, at 0.5 off it pulls 0.06. Within 0.03 horizontal motion is
        // zeroed so the jump lands in the column's center.
        if (off > 0.03) {
            double pull = Math.min(0.06, off * 0.5);
            setDeltaMovement(offX / off * pull, v.y, offZ / off * pull);
        } else setDeltaMovement(0, v.y, 0);
        needsSync = true;

        // The peak is updated before the water branch so a jump that continues in water is still
        // measured.
        double rise = getY() - buildFloorY;
        buildJumpPeak = Math.max(buildJumpPeak, getY());
        // В воде подъём идёт через {@link #climbThroughWater}.
        if (isInWater()) {
            climbThroughWater();
            return;
        }

        // Над головой нет места — сначала пробуем отойти, потом сломать потолок.
        if (onGround() && !hasHeadroomToBuild() && buildStepCooldown <= 0) {
            if (stepAsideForCeiling(player)) return;
            if (breakCeilingAboveColumn(player)) return;
        }

        // The 0.05 tolerance covers landing slightly above the mark. Without it, the mimic would
        // stand on the ground with rise above zero and never jump again.
        if (onGround() && rise < 0.05) {
            // Стоим на отметке: прыжок без поставленного блока считается промахом.
            if (jumpInProgress && !placedThisJump) {
                if (buildJumpPeak - jumpFromY >= 1) statMissCell++; else statMissWindow++;
                buildFailedJumps++;
            }
            jumpInProgress = false;
            // Four jumps in a row without a placed block end the cycle. This keeps the mimic from
            // hopping forever under a ceiling it cannot clear.
            if (buildFailedJumps >= BUILD_MAX_FAILED_JUMPS) {
                log("BUILD stop: {} прыжков подряд без блока (вершина {} над отметкой {}) — похоже, потолок",
                        buildFailedJumps, fmt(buildJumpPeak), fmt(jumpFromY));
                stopBuildChase();
            } else if (buildStepCooldown <= 0) {
                jumpInProgress = true;
                placedThisJump = false;
                // The jump is measured from the floor mark, not from the current Y. Small bounces
                // on the ground then do not shift the reference point.
                jumpFromY = buildFloorY;
                buildJumpPeak = getY();
                statJumps++;
                jumpFromGround();
            }
            return;
        }

        // Поднялись на блок выше отметки — ставим блок под ноги.
        if (rise >= 1 && placeBuildBlock(BlockPos.containing(buildColumnX, buildFloorY, buildColumnZ))) {
            buildFloorY += 1;
            buildFailedJumps = 0;
            placedThisJump = true;
            statPlacedUp++;
        }
    }

    private void stepAcross(Player player) {
        Level w = level();
        double dx = player.getX() - getX(), dz = player.getZ() - getZ();
        // If the mimic stands almost exactly under the player, there is no horizontal direction,
        // so this tick is skipped.
        if (Math.hypot(dx, dz) < 1e-3) return;

        // The mimic walks only along the dominant axis. When |dx| equals |dz|, east or west wins.
        // The bridge is built in straight lines along the world axes.
        Direction step = Math.abs(dx) >= Math.abs(dz)
                ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);

        // +0.1, чтобы стоя на плите не брать блок ниже
        BlockPos feet = BlockPos.containing(getX(), getY() + .1, getZ());
        BlockPos ahead = feet.relative(step);
        BlockPos support = ahead.below();

        setXRot(35);
        getLookControl().setLookAt(ahead.getX() + .5, ahead.getY() - 1, ahead.getZ() + .5, 30, 30);

        // Any non-replaceable block counts as support, including a slab or fence. Grass and snow
        // do not, so a block is placed over them.
        boolean supported = !w.getBlockState(support).canBeReplaced();
        if (!supported) {
            // Опоры впереди нет — останавливаемся и ставим блок.
            getNavigation().stop();
            getMoveControl().setWait();
            Vec3 v = getDeltaMovement();
            setDeltaMovement(0, v.y, 0);
            needsSync = true;
            // A block is placed only from the ground or in water. From the air, the support cell
            // would be counted relative to a moving position.
            if (buildStepCooldown <= 0 && (onGround() || isInWater()) && placeBuildBlock(support)) statPlacedAcross++;
            return;
        }
        if (!onGround()) { getMoveControl().setWait(); return; } // в воздухе — ждём земли
        getMoveControl().setWantedPosition(ahead.getX() + .5, ahead.getY(), ahead.getZ() + .5, 1);
    }

    /** Подъём столбом сквозь воду: всплываем и ставим блок в воду под ногами. */
    private void climbThroughWater() {
        if (!waterColumnActive) {
            waterColumnActive = true;
            logDiag("BUILD вода: столб из воды от отметки {}", fmt(buildFloorY));
        }
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, Math.max(v.y, WATER_CLIMB_SPEED), v.z);
        // Поднялись на блок над отметкой — блок в воду под ноги (жидкость он заменяет).
        if (getY() - buildFloorY >= 1 && placeBuildBlock(BlockPos.containing(buildColumnX, buildFloorY, buildColumnZ))) {
            buildFloorY += 1;
            buildFailedJumps = 0;
            statPlacedUp++;
        }
    }

    /**
     * Потолок над столбом: ось столба переносим в соседнюю клетку с местом для прыжка и опорой,
     * ближайшую к цели (не больше CEILING_DODGE_BUDGET раз за цикл). true, пока переходим.
     */
    private boolean stepAsideForCeiling(Player player) {
        if (axeTargetPos != null) return false; // потолок уже ломаем
        BlockPos feet = blockPosition();
        BlockPos column = BlockPos.containing(buildColumnX, feet.getY(), buildColumnZ);
        // Ось уже в соседней клетке — stepUp тянет к ней.
        if (!column.equals(feet) && sideColumnUsable(column)) return true;
        if (ceilingDodges >= CEILING_DODGE_BUDGET) return false;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = feet.relative(dir);
            // Клетка на том же уровне: пустая, с опорой под ней.
            if (!sideColumnUsable(side) || blocksJump(side) || level().getBlockState(side.below()).canBeReplaced()) continue;
            double d = player.distanceToSqr(side.getX() + 0.5, side.getY(), side.getZ() + 0.5);
            if (d < bestDist) {
                bestDist = d;
                best = side;
            }
        }
        if (best == null) return false;
        ceilingDodges++;
        statDodges++;
        buildColumnX = best.getX() + 0.5;
        buildColumnZ = best.getZ() + 0.5;
        jumpInProgress = false;
        buildFailedJumps = 0;
        logDiag("BUILD потолок: столб переносится в {} ({}/{})", best, ceilingDodges, CEILING_DODGE_BUDGET);
        return true;
    }

    /** Ломает блок над столбом, мешающий прыжку; true, пока ломает. */
    private boolean breakCeilingAboveColumn(Player player) {
        if (!(level() instanceof ServerLevel sw)) return false;
        if (axeTargetPos == null) {
            if (!axeBreachEnabled || axeBlocksBroken >= axeMaxBlocks()) return false;
            BlockPos feet = blockPosition();
            for (int up = 1; up <= BUILD_HEADROOM && axeTargetPos == null; up++) {
                BlockPos above = feet.above(up);
                if (!blocksJump(above)) continue;
                if (!isAxeBreakable(sw, above)) return false;
                startAxeBreak(sw, above);
            }
            if (axeTargetPos == null) return false;
        }
        boolean going = continueAxeBreak(sw, player);
        // Сломан или сорвался — в руку снова блок постройки.
        if (axeTargetPos == null) abortAxeBreach();
        return going;
    }

    /** Ось столба — центр текущего блока, отметка пола — текущая высота; счёт прыжков с нуля. */
    private void startColumnHere() {
        BlockPos feet = blockPosition();
        buildColumnX = feet.getX() + 0.5;
        buildColumnZ = feet.getZ() + 0.5;
        buildFloorY = onGround() ? getY() : Math.floor(getY());
        buildJumpPeak = getY();
        buildFailedJumps = 0;
        jumpInProgress = false;
    }

    private boolean placeBuildBlock(BlockPos place) {
        Level w = level();
        BlockState existing = w.getBlockState(place);
        if (!existing.isAir()) {
            // Заменяемый блок без жидкости сначала ломаем.
            if (!existing.canBeReplaced()) return false;
            // A replaceable block without fluid, such as grass, is broken first and placement
            // waits for the next attempt. A replaceable block holding fluid, such as water, is
            // overwritten directly.
            if (existing.getFluidState().isEmpty()) {
                w.destroyBlock(place, false, this);
                swing(InteractionHand.MAIN_HAND);
                buildStallTicks = 0;
                buildStepCooldown = 2;
                return false; // Следующим тиком после слома поставит нормально.
            }
        }
        // A block is never placed into a cell occupied by another living entity, including the
        // player. The entity would otherwise end up inside the block.
        if (!w.getEntitiesOfClass(LivingEntity.class, new AABB(place), e -> e != this).isEmpty()) return false;
        w.setBlock(place, BUILD_BLOCK.defaultBlockState(), 3);
        rememberPlaced(place);
        w.playSound(null, place, SoundEvents.ROOTED_DIRT_PLACE, SoundSource.BLOCKS, .9f, 1f);
        swing(InteractionHand.MAIN_HAND);
        // Пауза между блоками.
        buildBlocksPlaced++;
        // Five ticks between blocks; after breaking a block, only two.
        buildStepCooldown = BUILD_STEP_COOLDOWN;
        buildStallTicks = 0;
        return true;
    }

    private void startBuildChase() {
        // Breaking resets the axe target. Otherwise the mimic would keep hitting an old block
        // while building.
        abortAxeBreach(); // Ломание помех и постройка не идут одновременно.

        buildPhase = BuildPhase.UP;
        // In the air, the floor mark is taken as the integer Y below, so the count starts from a
        // whole block.
        buildFloorY = onGround() ? getY() : Math.floor(getY());
        buildBlocksPlaced = 0;
        buildStepCooldown = 0;
        buildStallTicks = 0;
        buildPhaseHold = PHASE_MIN_HOLD_TICKS;
        buildBestDist = Double.MAX_VALUE;
        // A copy of the main hand item is kept and restored in stopBuildChase. Dirt in the hand
        // exists only for the cycle.
        buildSavedMainHand = getItemBySlot(EquipmentSlot.MAINHAND).copy();
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(BUILD_BLOCK));
        buildStandY = getY();
        buildStandYSet = true;
        startColumnHere();
        statPhaseFlips = 0;
        statMissCell = 0;
        statMissWindow = 0;
        statPlacedAcross = 0;
        statPlacedUp = 0;
        statJumps = 0;
        statDodges = 0;
        ceilingDodges = 0;
        jumpInProgress = false;
        placedThisJump = false;
        setSprinting(false);
        setShiftKeyDown(true);
        log("BUILD start at y={} колонна [{}, {}] chasing {}",
                fmt(buildFloorY), fmt(buildColumnX), fmt(buildColumnZ),
                getTarget() != null ? getTarget().getName().getString() : "?");
    }

    private void stopBuildChase() {
        // Repeated calls do nothing. Otherwise the failed cycle counter would grow twice and the
        // hand would be overwritten with an empty stack.
        if (buildPhase == BuildPhase.NONE) return;
        log("BUILD итог: башня {} | мост {} | прыжков {} | промах по высоте {} | клетка занята {} | смен фазы {}",
                statPlacedUp, statPlacedAcross, statJumps, statMissWindow, statMissCell, statPhaseFlips);
        // Считаем неудачные циклы подряд.
        if (buildCycleOk) buildFailedCycles = 0; else buildFailedCycles++;
        buildCycleOk = false;
        buildPhase = BuildPhase.NONE;
        buildBlocksPlaced = 0;
        buildStallTicks = 0;
        buildFailedJumps = 0;
        waterColumnActive = false;
        setItemSlot(EquipmentSlot.MAINHAND, buildSavedMainHand);
        buildSavedMainHand = ItemStack.EMPTY;
        setXRot(0);
        setShiftKeyDown(false);
    }

    public boolean isBuilding() { return buildPhase != BuildPhase.NONE; }

    public int testBuildJumps() { return statJumps; }

    public int testBuildPlacedUp() { return statPlacedUp; }

    public int testBuildPlacedAcross() { return statPlacedAcross; }

    public int testBuildMisses() { return statMissWindow + statMissCell; }

    public int testBuildPhaseFlips() { return statPhaseFlips; }

    public String testBuildSummary() {
        return String.format(Locale.ROOT, "башня %d | мост %d | прыжков %d | промах по высоте %d | клетка занята %d | смен фазы %d",
                statPlacedUp, statPlacedAcross, statJumps, statMissWindow, statMissCell, statPhaseFlips);
    }

    private boolean handleAxeBreaching(Player player) {
        // Any exit from aggressive mode drops the current axe target, so the attack does not
        // resume when aggression returns.
        if (!(axeBreachEnabled && isAggressive && !hasEncounterEnded)) {
            abortAxeBreach();
            return false;
        }
        if (!(level() instanceof ServerLevel sw)) return false;

        // Уже ломаем — продолжаем.
        if (axeTargetPos != null) return continueAxeBreak(sw, player);

        // Лимит сломанных помех.
        if (axeBlocksBroken >= axeMaxBlocks()) return false;
        // Скан помех не чаще раза в 10 тиков.
        if (--axeScanCooldown > 0) return false;
        axeScanCooldown = AXE_SCAN_COOLDOWN;

        // Сначала закрытая дверь на пути: железную открываем, остальные ломаем.
        BlockPos door = findBlockingDoor(sw, player);
        if (door != null) {
            // An iron door is opened, not broken, and returns false, because this tick is not
            // spent on breaking. A door that is already open also returns false and is not broken.
            if (tryOpenIronDoor(sw, door)) return false;
            startAxeBreak(sw, door);
            return true;
        }

        // Путь есть и мимик не застрял — ломать нечего.
        if (canReachByPath(player) && noProgressTicks < AXE_STUCK_TICKS) {
            if (debugBreach) log("AXE gate: путь есть, noProgress={}", noProgressTicks);
            return false;
        }
        // Ищем помеху между мимиком и игроком.
        BlockPos blocking = findBlockingBlock(sw, player);
        if (blocking == null) {
            if (debugBreach) log("AXE gate: помеха не найдена (noProgress={})", noProgressTicks);
            return false;
        }
        startAxeBreak(sw, blocking);
        return true;
    }

    /** Открывает закрытую железную дверь или люк; true, если блок — железная дверь или люк. */
    private boolean tryOpenIronDoor(ServerLevel sw, BlockPos pos) {
        BlockState st = sw.getBlockState(pos);
        if (!isIronDoor(st)) return false;
        if (!st.hasProperty(BlockStateProperties.OPEN)) return false;

        if (!st.getValue(BlockStateProperties.OPEN)) {
            if (st.getBlock() instanceof DoorBlock door) {
                door.setOpen(this, sw, st, pos, true);
            } else {
                sw.setBlock(pos, st.setValue(BlockStateProperties.OPEN, true), 3);
                sw.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 1.0f, 1.0f);
            }
            swing(InteractionHand.MAIN_HAND);
            log("DOOR железная дверь открыта на {}", pos);
        }
        return true; // Железную дверь не ломаем.
    }

    private static boolean isIronDoor(BlockState st) {
        Block b = st.getBlock();
        return b == Blocks.IRON_DOOR || b == Blocks.IRON_TRAPDOOR;
    }

    /**
     * Ближайшая к мимику дверь, которая закрыта, в зоне досягаемости и ближе к игроку, чем мимик
     * (см. {@link #doorIsInTheWay}). null, если такой нет.
     */
    private BlockPos findBlockingDoor(ServerLevel sw, Player player) {
        BlockPos base = blockPosition();
        Vec3 eyes = getEyePosition();
        double myDistToPlayer = distanceToSqr(player);
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        // The radius is rounded up to 5, so the cube covers the full reach of 4.5. The actual
        // distance is checked by withinAxeReach.
        int r = (int) Math.ceil(AXE_REACH);
        // Height ranges from one block below the feet to two above, covering the lower and upper
        // halves of a door and a trapdoor in the floor.
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -1; dy <= 2; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos p = base.offset(dx, dy, dz);
                    BlockState st = sw.getBlockState(p);
                    if (!(isIronDoor(st) || isBreakableDoor(st))) continue;
                    Vec3 c = Vec3.atCenterOf(p);
                    boolean closed = st.hasProperty(BlockStateProperties.OPEN)
                            && !st.getValue(BlockStateProperties.OPEN);
                    if (!doorIsInTheWay(closed, withinAxeReach(eyes, p),
                            player.distanceToSqr(c.x, c.y, c.z), myDistToPlayer)) continue;
                    // Among suitable doors, the one nearest to the mimic is chosen, not the one
                    // nearest to the player.
                    double sq = p.distToCenterSqr(position());
                    if (sq < bestSq) {
                        bestSq = sq;
                        best = p;
                    }
                }
        return best;
    }

    /**
     * Дверь мешает мимику: закрыта, в зоне досягаемости и ближе к игроку, чем он сам.
     * @param closed           дверь закрыта.
     * @param withinReach      дверь в зоне досягаемости.
     * @param doorToPlayerSq   квадрат расстояния от двери до игрока.
     * @param mimicToPlayerSq  квадрат расстояния от мимика до игрока.
     */
    public static boolean doorIsInTheWay(boolean closed, boolean withinReach,
                                         double doorToPlayerSq, double mimicToPlayerSq) {
        // The strict comparison excludes a door at the same distance as the mimic, such as one
        // beside it, not between it and the player.
        return closed && withinReach && doorToPlayerSq < mimicToPlayerSq;
    }

    /** Дверь, калитка или люк, которые можно сломать. Железные исключены. */
    private static boolean isBreakableDoor(BlockState st) {
        Block b = st.getBlock();
        if (isIronDoor(st)) return false;
        return b instanceof DoorBlock || b instanceof FenceGateBlock || b instanceof TrapDoorBlock;
    }

    /** Ближайший к глазам стеклянный блок на линии до игрока в зоне досягаемости; null, если нет. */
    private BlockPos findBlockingGlass(ServerLevel sw, Player player) {
        Vec3 eyes = getEyePosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Две линии: на уровне пояса и по глазам.
        Vec3[][] lines = {
                {position().add(0, .5, 0), player.position().add(0, .5, 0)},
                {eyes, player.getEyePosition()}
        };
        for (Vec3[] line : lines) {
            Vec3 from = line[0], to = line[1];
            double len = from.distanceTo(to);
            if (len < 1e-4) continue;
            // The step is a quarter block, so a pane 1/8 block thick can be skipped between
            // samples. Every block cell along the line, however, is hit by at least one sample.
            int steps = (int) Math.ceil(len * 4); // шаг в четверть блока
            for (int i = 0; i <= steps; i++) {
                Vec3 at = from.lerp(to, i / (double) steps);
                BlockPos pos = BlockPos.containing(at);
                if (!isGlassLike(sw.getBlockState(pos))) continue;
                if (!withinAxeReach(eyes, pos)) continue;
                double d = eyes.distanceToSqr(Vec3.atCenterOf(pos));
                if (d < bestDist) {
                    bestDist = d;
                    best = pos;
                }
            }
        }
        return best;
    }

    private static boolean isGlassLike(BlockState st) {
        Block b = st.getBlock();
        if (b instanceof TransparentBlock) return true;
        if (b instanceof StainedGlassPaneBlock) return true;
        return st.is(Blocks.GLASS_PANE);
    }

    private BlockPos findBlockingBlock(ServerLevel sw, Player player) {
        Vec3 eyes = getEyePosition();
        // Сначала ищем стекло
        BlockPos glass = findBlockingGlass(sw, player);
        // Glass comes first because a COLLIDER ray could pass through a thin pane along an edge,
        // or stop on another block in front of it.
        if (glass != null && isAxeBreakable(sw, glass)) return glass;

        // Затем луч на уровне пояса
        BlockPos low = rayBlock(sw, position().add(0, .5, 0), player.position().add(0, .5, 0));
        if (low != null && isAxeBreakable(sw, low) && withinAxeReach(eyes, low)) return low;
        // А потом через глаза
        BlockPos high = rayBlock(sw, eyes, player.getEyePosition());
        if (high != null && isAxeBreakable(sw, high) && withinAxeReach(eyes, high)) return high;
        return null;
    }

    /** На сколько градусов взгляд отклонён от прямой на заданный блок. */
    private float facingErrorTo(BlockPos pos) {
        double dx = pos.getX() + .5 - getX();
        double dz = pos.getZ() + .5 - getZ();
        // Minecraft yaw is 0 facing +Z, hence the minus 90 from atan2(dz, dx). With dx=0 and dz=1,
        // atan2 gives 90 and the yaw is 0.
        float ideal = (float) (Mth.atan2(dz, dx) * (180 / Math.PI)) - 90f;
        return Math.abs(Mth.wrapDegrees(getYRot() - ideal));
    }

    /** Разворачивает взгляд на блок и фиксирует поворот. */
    private void faceBlock(BlockPos pos) {
        double dx = pos.getX() + .5 - getX();
        double dy = pos.getY() + .5 - getEyeY();
        double dz = pos.getZ() + .5 - getZ();
        double flat = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Mth.atan2(dz, dx) * (180 / Math.PI)) - 90f;
        // Pitch is positive when looking down, so the sign is inverted. A block below the eyes
        // gives a negative dy and a positive pitch.
        float pitch = (float) -(Mth.atan2(dy, flat) * (180 / Math.PI));
        setYRot(yaw);
        setYHeadRot(yaw);
        // The body rotation and its previous value are both set, so the turn is not smoothly
        // interpolated and the body does not lag behind the head.
        yBodyRot = yaw;
        yBodyRotO = yaw;
        setXRot(Mth.clamp(pitch, -90f, 90f));
        rotationLocked = true;
    }

    private BlockPos rayBlock(ServerLevel sw, Vec3 from, Vec3 to) {
        BlockHitResult hit = sw.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // The position is made immutable because the hit result may hold a mutable position.
        return hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos().immutable() : null;
    }

    // --- Слом блоков инструментом ---
    private int axeBlocksBroken = 0;        // сломано блоков за встречу
    private float axeProgress = 0f;         // накопленный прогресс 0..1
    private Block axeMemoryBlock = null;     // проверка, что блок на месте тот же
    private int axeTicks = 0;               // тики в текущей попытке
    private int axeSwings = 0;              // взмахи за сессию слома
    private float axeFacingErrorMax = 0f;   // максимальная ошибка наведения на блок

    // traitRestlessness — множитель частоты естественной активности:
    // беспокойные тикают чаще спокойных.
    private float traitRestlessness = 1.0f;
    private int nextToolSwitchTick = 0;      // таймер естественной смены инструмента
    private int nextComplexActionTick = 0;    // таймер сложных действий

    private boolean withinAxeReach(Vec3 eyes, BlockPos pos) {
        // Порог 4.5 блока от глаз до центра блока (сравнение квадратов).
        return eyes.distanceToSqr(Vec3.atCenterOf(pos)) <= 20.25;
    }

    /** Блок, который можно ломать: не воздух, не жидкость и не неразрушимый. */
    private boolean isAxeBreakable(ServerLevel sw, BlockPos pos) {
        BlockState st = sw.getBlockState(pos);
        return !st.isAir() && !(st.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock)
                && st.getDestroySpeed(sw, pos) >= 0;
    }

    private void startAxeBreak(ServerLevel sw, BlockPos pos) {
        axeTargetPos = pos;
        // Возобновление недоломанного блока — если он всё ещё
        // тот же (иначе начинаем с нуля).
        boolean resumed = pos.equals(axeMemoryPos)
                && sw.getBlockState(pos).getBlock() == axeMemoryBlock;
        axeProgress = resumed ? axeMemoryProgress : 0f;
        axeStage = -1;
        axeTicks = 0;
        axeTargetIsDoor = isBreakableDoor(sw.getBlockState(pos)); // один раз на сессию
        // Исходный предмет в руке запоминаем только один раз, пока держим инструмент.
        if (!axeHolding) {
            axeSavedMainHand = getItemBySlot(EquipmentSlot.MAINHAND).copy();
            axeHolding = true;
        }
        ItemStack tool = new ItemStack(breachItemFor(sw.getBlockState(pos)));
        // The tool is set only when it differs from the held stack, which avoids re-equipping the
        // same item every call.
        if (!ItemStack.matches(tool, getItemBySlot(EquipmentSlot.MAINHAND))) {
            setItemSlot(EquipmentSlot.MAINHAND, tool);
        }
        getNavigation().stop(); // стоим на месте, пока ломаем
        log("AXE {} on {} at {} ({}/{} за встречу){}",
                resumed ? "resume" : "start",
                sw.getBlockState(pos).getBlock().getName().getString(), pos,
                axeBlocksBroken, axeMaxBlocks(),
                resumed ? " с " + Math.round(axeProgress * 100f) + "%" : "");
    }

    private boolean continueAxeBreak(ServerLevel sw, Player player) {
        BlockPos pos = axeTargetPos;
        BlockState st = sw.getBlockState(pos);
        // Блок исчез или вне досягаемости — прерываем.
        if (st.isAir() || getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > 5.5 * 5.5) {
            abortAxeBreach();
            return false;
        }
        getNavigation().stop();
        // Facing error is sampled only from the third tick on, so the initial head turn does not
        // inflate the recorded maximum.
        if (axeTicks >= 2) { // первые тики голова ещё поворачивается, не считаем
            axeFacingErrorMax = Math.max(axeFacingErrorMax, facingErrorTo(pos));
        }
        faceBlock(pos);
        float delta = axeTargetIsDoor
                // двери — фиксированный темп, 20 тиков
                ? 0.05f
                // остальное — ванильной формулой слома
                : computeBreakDelta(st, sw, pos, breachStackFor(st), onGround());
        // A delta of zero or less means the block can never finish, for example an unbreakable
        // block. The attempt is aborted instead of looping forever.
        if (delta <= 0) {
            abortAxeBreach();
            return false;
        }
        axeProgress += delta;
        if (axeTicks % AXE_SWING_PERIOD == 0) { // ~4 удара/сек
            swing(InteractionHand.MAIN_HAND);
            axeSwings++;
        }
        if (axeTicks % AXE_HIT_PERIOD == 0) { // звук удара каждые 4 тика
            // Дверь — звук удара зомби по двери; обычный блок — звук удара по блоку.
            if (axeTargetIsDoor) {
                sw.playSound(null, pos, net.minecraft.sounds.SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR,
                        net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 1.0f);
            } else {
                net.minecraft.world.level.block.SoundType group = st.getSoundType();
                sw.playSound(null, pos, group.getHitSound(),
                        net.minecraft.sounds.SoundSource.BLOCKS,
                        (group.getVolume() + 1f) / 8f, group.getPitch() * 0.5f);
            }
        }
        // axeTicks is incremented only after the swing and sound checks, so both fire on the first
        // tick of a session (tick 0) and then every 5th and 4th tick.
        axeTicks++;
        // Crack stage is progress times ten, truncated: 0.37 gives stage 3. It is sent only when
        // it changes, so the packet is not repeated every tick.
        int stage = (int) (axeProgress * 10);
        if (stage != axeStage) {
            sw.destroyBlockProgress(this.getId(), pos, stage);
            axeStage = stage;
        }
        // Once progress reaches 1.0 the crack overlay is cleared with -1 before the block is
        // destroyed, so no stale cracks stay at the empty position.
        if (axeProgress >= 1.0f) {
            sw.destroyBlockProgress(this.getId(), pos, -1);
            sw.destroyBlock(pos, true, this); // слом с дропом
            // для дверей — звук выбитой двери
            if (axeTargetIsDoor) {
                sw.playSound(null, pos, net.minecraft.sounds.SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                        net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 1.0f);
            }
            axeBlocksBroken++;
            lastAxeBreakAge = this.tickCount;
            log("AXE broke {}{} за {} тиков ({}/{})",
                    st.getBlock().getName().getString(),
                    axeTargetIsDoor ? " (дверь)" : "",
                    axeTicks, axeBlocksBroken, axeMaxBlocks());
            // The target and the remembered partial block are both cleared here. A later
            // startAxeBreak on a new block at the same position then starts from zero.
            axeTargetPos = null;
            axeTargetIsDoor = false;
            axeProgress = 0f;
            axeStage = -1;
            axeTicks = 0;
            axeMemoryPos = null;
            axeMemoryBlock = null;
            axeMemoryProgress = 0f;
            // Пауза перед поиском следующего блока для слома.
            axeScanCooldown = axeAfterBreakCooldown();
        }
        return true;
    }

    /** Прирост прогресса слома за тик по ванильной формуле. */
    public static float computeBreakDelta(BlockState state, Level world, BlockPos pos,
                                          ItemStack tool, boolean onGround) {
        // A negative hardness marks an unbreakable block. Zero hardness breaks in a single tick.
        // The order of these two checks keeps the division below from seeing zero or a negative
        // value.
        float hardness = state.getDestroySpeed(world, pos);
        if (hardness < 0) return 0f;       // неразрушимый
        if (hardness == 0f) return 1f;     // мгновенный (трава/цветок)
        float speed = tool.getDestroySpeed(state);
        // Off the ground, speed drops to a fifth, so the same block takes five times as many
        // ticks.
        if (!onGround) speed /= 5f;        // не на земле — в 5 раз медленнее
        boolean canHarvest = !state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state);
        // The divisor is 30 when drops are harvestable and 100 otherwise. For example, speed 6 on
        // hardness 2 with the right tool gives 6/2/30 = 0.1 per tick, so the block breaks in 10
        // ticks.
        int divisor = canHarvest ? 30 : 100;
        return speed / hardness / divisor;
    }

    /** Оборвать слом. Недоломанный блок запоминаем — потом вернёмся досломать. */
    private void abortAxeBreach() {
        // The memory is refreshed only on a server level. Without one, the previous memory stays
        // untouched while the active target is still reset below.
        if (axeTargetPos != null && level() instanceof ServerLevel sw) {
            sw.destroyBlockProgress(this.getId(), axeTargetPos, -1);
            BlockState was = sw.getBlockState(axeTargetPos);
            // A block is remembered only if it is still present and has some progress, so a resume
            // never starts from a stale or empty state.
            if (!was.isAir() && axeProgress > 0) {
                axeMemoryPos = axeTargetPos;
                axeMemoryProgress = axeProgress;
                axeMemoryBlock = was.getBlock();
            } else {
                // блок исчез или прогресса нет — помнить нечего
                axeMemoryPos = null;
                axeMemoryBlock = null;
                axeMemoryProgress = 0f;
            }
        }
        axeTargetPos = null;
        axeTargetIsDoor = false;
        axeProgress = 0f;
        axeStage = -1;
        axeTicks = 0;
        // The saved main-hand item is restored once, and the holding flag is cleared so the next
        // break saves a fresh original.
        if (axeHolding) {
            setItemSlot(EquipmentSlot.MAINHAND, axeSavedMainHand);
            axeSavedMainHand = ItemStack.EMPTY;
            axeHolding = false;
        }
    }

    // --- хуки для тестов ---
    public int testAxeBlocksBroken() { return axeBlocksBroken; }
    public float testAxeFacingErrorMax() { return axeFacingErrorMax; }
    /** Взмахи за сессию слома. */
    public int testAxeSwings() { return axeSwings; }
    /** Прогресс анимации взмаха руки, 0..1. */
    public float testHandSwingProgress() { return this.getAttackAnim(0f); }

    /** Один знак после запятой. */
    private static String fmt(double v) { return String.format(java.util.Locale.ROOT, "%.1f", v); }

    /**
     * Дотянулись — до жертвы рукой (дистанция ближнего боя) или до неё есть путь;
     * иначе запасная проверка по близости.
     */
    private boolean buildReachedTarget(Player player) {
        // В воде/воздухе дистанцию не мерим — ждём твёрдой земли.
        if (!onGround()) return false;
        if (this.isWithinMeleeAttackRange(player) || canReachByPath(player)) {
            return true;
        }
        // Запасная проверка: близко по горизонтали и почти на той же высоте.
        double dxz = Math.hypot(player.getX() - this.getX(), player.getZ() - this.getZ());
        return dxz <= BUILD_REACH && Math.abs(player.getY() - this.getY()) <= 1.5;
    }

    private boolean lastReachAnswer = true;

    private boolean canReachByPath(Player player) {
        // Путевой ответ валиден только у НАЗЕМНОГО моба: в воде навигация
        // свободная → ложно-«дошёл», в воздухе A* не ищет → ложно-«не дошёл».
        // Держим последнее наземное значение до прихода на сушу.
        if (!onGround() && !isInWater())
            return lastReachAnswer;
        net.minecraft.world.level.pathfinder.Path path =
                getNavigation().createPath(player, 1);
        lastReachAnswer = path != null && path.canReach();
        return lastReachAnswer;
    }

    /** Иногда случайно меняем предмет в руке. */
    private void handleNaturalToolSwitch() {
        if (tickCount < nextToolSwitchTick) return;
        // Беспокойная натура меняет чаще: интервал делится на traitRestlessness
        nextToolSwitchTick = tickCount + (int)((150 + random.nextInt(450)) / traitRestlessness);
        if (!isAggressive && currentAction == ActionState.IDLE) {
            if (random.nextFloat() < 0.5f) {
                ItemStack[] extraTools = {
                        new ItemStack(net.minecraft.world.item.Items.IRON_PICKAXE),
                        new ItemStack(net.minecraft.world.item.Items.IRON_AXE),
                        new ItemStack(net.minecraft.world.item.Items.IRON_SHOVEL),
                        new ItemStack(net.minecraft.world.item.Items.MAP),
                        ItemStack.EMPTY
                };
                // EMPTY is one of five equally likely choices, so the hand may become empty. The
                // switch happens only when idle and not aggressive, so it never overrides an
                // action item.
                setItemSlot(EquipmentSlot.MAINHAND, extraTools[random.nextInt(extraTools.length)]);
            }
        }
    }

    private void handleAntiStuck(double dist) {
        // Каждые 20 тиков
        if (this.tickCount % 20 == 0) {
            // --- Горизонтальная стагнация ---
            net.minecraft.world.phys.Vec3 currentHPos = new net.minecraft.world.phys.Vec3(this.getX(), 0, this.getZ());
            double hDistance = currentHPos.distanceTo(lastTrackedXZ);

            // Если за 20 тиков смещение по X и Z меньше 0.5 блока
            if (hDistance < 0.5) {
                horizontalStagnationTicks += 20;
                // 60 секунд = 1200 тиков без горизонтального движения
                if (horizontalStagnationTicks > 1200 && !this.eventRulesSuspended()) {
                    log("HORIZONTAL_STUCK: XZ immobile for 60s (pos=[{},{},{}])", (int) getX(), (int) getY(), (int) getZ());
                    endEncounter(EncounterEndReason.HORIZONTAL_STUCK);
                    return;
                }
            } else {
                horizontalStagnationTicks = 0;
                lastTrackedXZ = currentHPos;
            }
            // --- 3D-стагнация при активной навигации ---
            if (this.position().distanceTo(lastPos) < 0.1 && !this.isAggressive && !this.getNavigation().isDone()) {
                stuckTicks += 20;
            } else { stuckTicks = 0; }
            lastPos = this.position();
            // Сразу после слома блока запертость не считаем.
            boolean justBreached = tickCount - lastAxeBreakAge < axeAfterBreakCooldown();
            // Заперты в трубе или долго стоим при активной навигации — завершаем встречу.
            if ((isBoxedIn() && !justBreached || stuckTicks > 1200) && !this.eventRulesSuspended()) {
                String reason = isBoxedIn() && !justBreached ? "BOXED_IN" : "STUCK_TICKS";
                log("HORIZONTAL_STUCK: {} (pos=[{},{},{}])", reason, (int) getX(), (int) getY(), (int) getZ());
                endEncounter(EncounterEndReason.HORIZONTAL_STUCK);
            }
        }
    }

    public boolean testIsBoxedIn() {
        return isBoxedIn();
    }

    /**
     * Голова в трубе: не меньше трёх полных стенок на уровне головы
     * и полный блок над головой.
     */
    private boolean isBoxedIn() {
        // Ползаем — стены вокруг не означают запертость.
        if (isVisuallyCrawling()) return false;
        // Стенки проверяем на уровне головы.
        BlockPos head = blockPosition().above();

        int walls = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockState ws = level().getBlockState(head.relative(dir));
            if (ws.isCollisionShapeFullBlock(level(), head.relative(dir))) {
                walls++;
            }
        }
        // Три стенки на голове + глухая крышка над головой — труба.
        return walls >= 3 && level().getBlockState(head.above()).isCollisionShapeFullBlock(level(), head.above());
    }

    // Сложные действия: факел в темноте, еда, бутылки опыта, сундук рядом
    private void handleComplexActions(Player player) {
        // Беспокойная натура запускает действия чаще.
        if (currentAction == ActionState.IDLE && this.tickCount >= nextComplexActionTick) {
            // The next attempt is scheduled in 80 to 339 ticks divided by restlessness, whether or
            // not a task was picked.
            nextComplexActionTick = this.tickCount + (int)((80 + random.nextInt(260)) / traitRestlessness);
            // Darkness below light level 7 always picks the torch task first. Eating, experience
            // bottles and chests are only considered in lit spots.
            if (this.level().getMaxLocalRawBrightness(this.blockPosition()) < 7) {
                assignedTask = 0; currentAction = ActionState.PREPARING; actionTimer = 20;
            } else if (random.nextFloat() < 0.15f) {
                assignedTask = 2; currentAction = ActionState.PREPARING; actionTimer = 20;
            } else {
                // xpBurstsLeft starts at 2, so the bottle task can run at most twice over the life
                // of this entity.
                if (xpBurstsLeft > 0 && random.nextFloat() < 0.08f) {
                    xpBurstsLeft--;
                    assignedTask = 4; currentAction = ActionState.PREPARING; actionTimer = 20;
                // Сундуки ищем только под крышей: рядом (±4 по XZ, ±2 по Y).
                } else if (!this.level().canSeeSky(this.blockPosition()) && random.nextFloat() < 0.15f) {
                    BlockPos chestPos = findNearbyChest();
                    // If no chest is found, the mob stays idle until the next scheduled attempt.
                    if (chestPos != null) { miningPos = chestPos; assignedTask = 3; currentAction = ActionState.PREPARING; actionTimer = 30; }
                }
            }
        }

        if (currentAction != ActionState.IDLE) {
            actionTimer--;
            net.minecraft.world.phys.Vec3 dirToPlayer = player.position().subtract(this.position()).normalize();
            net.minecraft.world.phys.Vec3 actionVec = this.position().add(dirToPlayer.scale(2.0));
            // The action spot is 2 blocks toward the player at the mob's own height. The torch
            // logic below may lower it by one when that spot has no solid floor.
            BlockPos actionPos = BlockPos.containing(actionVec.x, this.getY(), actionVec.z);

            switch (currentAction) {
                case PREPARING:
                    if (assignedTask == 0) currentActionItem = new ItemStack(net.minecraft.world.item.Items.TORCH);
                    else if (assignedTask == 4) currentActionItem = new ItemStack(net.minecraft.world.item.Items.EXPERIENCE_BOTTLE);
                    else if (assignedTask == 2) currentActionItem = new ItemStack(net.minecraft.world.item.Items.COOKED_BEEF);
                    else if (assignedTask == 3) currentActionItem = ItemStack.EMPTY; // Для сундука руки пустые

                    if (assignedTask != 3) this.setItemSlot(EquipmentSlot.MAINHAND, currentActionItem);
                    if (assignedTask == 3 && miningPos != null) this.getLookControl().setLookAt(miningPos.getX() + 0.5, miningPos.getY() + 0.5, miningPos.getZ() + 0.5, 30.0F, 30.0F);

                    if (actionTimer <= 0) { currentAction = ActionState.LOOKING; actionTimer = 30; }
                    break;
                case LOOKING:
                    if (assignedTask == 3 && miningPos != null) this.getLookControl().setLookAt(miningPos.getX() + 0.5, miningPos.getY() + 0.5, miningPos.getZ() + 0.5, 60.0F, 60.0F);
                    else this.getLookControl().setLookAt(actionPos.getX() + 0.5, this.getEyeY() - 0.5, actionPos.getZ() + 0.5, 30.0F, 30.0F);

                    // The execution length is 40 ticks for eating, 34 for bottles and 20
                    // otherwise.
                    if (actionTimer <= 0) { currentAction = ActionState.EXECUTING; actionTimer = (assignedTask == 2) ? 40 : (assignedTask == 4 ? 34 : 20); }
                    break;
                case EXECUTING:
                    if (assignedTask == 0) {
                        BlockPos torchPos = actionPos;
                        if (!this.level().getBlockState(torchPos.below()).isSolid()) torchPos = torchPos.below();
                        if (this.level().isEmptyBlock(torchPos) && this.level().getBlockState(torchPos.below()).isSolid()) {
                            // Ставим факел, запоминаем поставленный блок и машем рукой.
                            this.level().setBlockAndUpdate(torchPos, net.minecraft.world.level.block.Blocks.TORCH.defaultBlockState());
                            rememberPlaced(torchPos);
                            this.swing(InteractionHand.MAIN_HAND);
                            this.level().playSound(null, torchPos, net.minecraft.sounds.SoundEvents.WOOD_PLACE, net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 1.0F);
                        }
                    } else if (assignedTask == 4) {
                        // Бросок раз в 11 тиков
                        if (actionTimer % 11 != 0) return;
                        ServerLevel sw = (ServerLevel) this.level();
                        net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownExperienceBottle bottle = new net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownExperienceBottle(sw, this, currentActionItem.copy());
                        // Бросок вниз, себе под ноги
                        bottle.shootFromRotation(this, 75.0F, this.getYRot(), 0.0F, 0.35F, 1.0F);
                        sw.addFreshEntity(bottle);
                        this.getLookControl().setLookAt(this.getX(), this.getY() - 0.5, this.getZ(), 30.0F, 30.0F);
                        this.swing(InteractionHand.MAIN_HAND);
                        sw.playSound(null, this.getX(), this.getY(), this.getZ(), net.minecraft.sounds.SoundEvents.EXPERIENCE_BOTTLE_THROW, net.minecraft.sounds.SoundSource.NEUTRAL, 0.5F, 0.4F / (this.random.nextFloat() * 0.4F + 0.8F));
                    } else if (assignedTask == 2) {
                        // Еда: частички еды и звук жевания
                        if (actionTimer % 6 == 0 && actionTimer > 0) {
                            this.swing(InteractionHand.MAIN_HAND);
                            this.level().playSound(null, this.blockPosition(),
                                    net.minecraft.sounds.SoundEvents.GENERIC_EAT.value(),
                                    net.minecraft.sounds.SoundSource.NEUTRAL, 1.0F, 1.0F);
                            ((ServerLevel) this.level()).sendParticles(
                                    new net.minecraft.core.particles.ItemParticleOption(net.minecraft.core.particles.ParticleTypes.ITEM,
                                            net.minecraft.world.item.ItemStackTemplate.fromNonEmptyStack(this.currentActionItem)),
                                    this.getX(), this.getEyeY(), this.getZ(),
                                    5, 0.1, 0.1, 0.1, 0.05);
                        }
                        // Eating returns early until the timer reaches zero, so the burp and the
                        // reset below happen once.
                        if (actionTimer > 0) return;
                        // Конец еды — отрыжка
                        this.level().playSound(null, this.blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_BURP,
                                net.minecraft.sounds.SoundSource.NEUTRAL, 0.5F, 1.0F);
                    } else if (assignedTask == 3) {
                        // Общий звук открытия сундука.
                        if (miningPos != null) { this.swing(InteractionHand.MAIN_HAND); this.level().playSound(null, miningPos, net.minecraft.sounds.SoundEvents.CHEST_OPEN, net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, 1.0F); miningPos = null; }
                    }
                    // Every task ends by clearing the main hand. An item equipped by the natural
                    // tool switch is dropped here as well.
                    currentAction = ActionState.IDLE;
                    this.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                    currentActionItem = ItemStack.EMPTY;
                    break;
            }
        }
    }

    private BlockPos findNearbyChest() {
        BlockPos center = this.blockPosition();
        for (int x = -4; x <= 4; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -4; z <= 4; z++) {
                    BlockPos p = center.offset(x, y, z);
                    BlockState state = this.level().getBlockState(p);
                    // The first match in scan order is returned, starting from the lowest x, then
                    // y, then z, not the nearest container. The scan returns null if none is
                    // found.
                    if (state.is(net.minecraft.world.level.block.Blocks.CHEST) || state.is(net.minecraft.world.level.block.Blocks.TRAPPED_CHEST) || state.is(net.minecraft.world.level.block.Blocks.BARREL)) {
                        return p;
                    }
                }
            }
        }
        return null;
    }
    private boolean vengeanceOnOriginal = false;

    // Двери на пути к цели-игроку: раз в 5 тиков открываем или ломаем закрытую дверь
    // и ведём мимика к свободной клетке рядом с ней.
    private void handleDoorsLogic() {
        // Door handling runs on every fifth tick only, so block updates, sounds and path requests
        // happen at most four times a second per mimic.
        if (tickCount % 5 != 0) return;

        Level world = level();
        BlockPos mimicPos = blockPosition();

        LivingEntity targetEntity = getTarget();
        // Only a player target counts; a mob target or no target leaves doors alone.
        if (!(targetEntity instanceof Player target)) {
            return;
        }

        if (!(world instanceof ServerLevel doorWorld)) return;

        BlockPos bestPos = findBlockingDoor(doorWorld, target);
        if (bestPos == null) return;

        BlockState bestState = world.getBlockState(bestPos);
        Block block = bestState.getBlock();

        boolean hasOpen = bestState.hasProperty(BlockStateProperties.OPEN);
        boolean isOpen = hasOpen && bestState.getValue(BlockStateProperties.OPEN);

        // Blocks without an OPEN property, and doors already open, skip straight to choosing a
        // side to stand on.
        if (hasOpen && !isOpen) {
            // An aggressive mimic starts an axe break on any closed door except iron; a calm
            // mimic, or one facing iron, opens it instead.
            if (isAggressive && !isIronDoor(bestState)
                    && world instanceof ServerLevel serverLevel) {
                // A break already in progress is never restarted, so a second door found meanwhile
                // waits until axeTargetPos is cleared.
                if (axeTargetPos == null) {
                    startAxeBreak(serverLevel, bestPos);
                }
            } else {
                if (block instanceof DoorBlock door) {
                    door.setOpen(this, world, bestState, bestPos, true);
                } else {
                    // Flag 10 is 2 plus 8: notify clients and force the re-render on the main
                    // thread. Here the open sound must be played by hand.
                    world.setBlock(bestPos, bestState.setValue(BlockStateProperties.OPEN, true), 10);
                    var sound = (block == Blocks.IRON_TRAPDOOR)
                            ? net.minecraft.sounds.SoundEvents.IRON_TRAPDOOR_OPEN
                            : net.minecraft.sounds.SoundEvents.WOODEN_DOOR_OPEN;
                    world.playSound(null, bestPos, sound,
                            net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
                }
            }
        }

        // Встаём в клетку по ту сторону двери, где игрок, иначе — с другой стороны.
        double dx = target.getX() - (bestPos.getX() + 0.5);
        double dz = target.getZ() - (bestPos.getZ() + 0.5);
        net.minecraft.core.Direction pushDir;
        // The dominant horizontal axis decides the side. Example: player 4 east and 1 south of the
        // door centre gives EAST.
        if (Math.abs(dx) > Math.abs(dz))
            pushDir = dx > 0 ? net.minecraft.core.Direction.EAST : net.minecraft.core.Direction.WEST;
        else
            pushDir = dz > 0 ? net.minecraft.core.Direction.SOUTH : net.minecraft.core.Direction.NORTH;

        BlockPos adjacent = bestPos.relative(pushDir);
        BlockPos behind = bestPos.relative(pushDir.getOpposite());

        BlockPos chosen;
        // If the cell toward the player is blocked, the cell on the opposite side is tried; if
        // both are blocked, the mimic does not move this tick.
        if (world.getBlockState(adjacent).getCollisionShape(world, adjacent).isEmpty())
            chosen = adjacent;
        else if (world.getBlockState(behind).getCollisionShape(world, behind).isEmpty())
            chosen = behind;
        else
            return;

        // Target the cell centre on X and Z; 1.2 is the speed modifier passed to navigation.
        getNavigation().moveTo(chosen.getX() + 0.5, chosen.getY(), chosen.getZ() + 0.5, 1.2);
    }

    /** Оба игрока — в одном измерении? */
    private boolean isSameWorld(Player first, Player second) {
        return first.level() == second.level();
    }

    // --- Логгер мимика ---
    private void log(String format, Object... args) {
        // A negative result means the log budget is spent; a positive one is the count of lines
        // dropped since the last write, shown once in the prefix.
        int lost = dev.milaria.fakefriend.util.LogBudget.check();
        if (lost < 0) return; // бюджет логов исчерпан — не пишем
        String prefix = "[Mimic] " + getStringUUID().substring(0, 8) + " ";
        if (lost > 0) prefix = "[Mimic] (заглушено строк: " + lost + ") " + getStringUUID().substring(0, 8) + " ";
        LOGGER.info(prefix + format, args);
    }

    // Диагностика — только в режиме отладки.
    private void logDiag(String format, Object... args) {
        if (!dev.milaria.fakefriend.server.MimicManager.debugMode) return;
        log(format, args);
    }

    /** Счётчик вызовов logThrottled. */
    private int throttledCount = 0;

    private static final String MIMIC_TAG = "[Mimic] ";
    private static final int EVENT_RETARGET_PERIOD = 10; // тиков (~0.5 с) между перепроверками цели
    private static final double EVENT_RETARGET_MARGIN = 3.0; // кандидат ближе меньше чем на 3 бл. — цель не меняем

    /** Выводит сообщение один раз на 10 вызовов (чтобы не спамить). */
    private void logThrottled(String format, Object... args) {
        // The counter is per mimic and counts every call, so calls 0, 10, 20 and so on are written
        // and the other nine of each ten are skipped.
        if ((throttledCount++ % 10) == 0) log(format, args);
    }

    private void logWarn(String format, Object... args) {
        LOGGER.warn(MIMIC_TAG + getStringUUID().substring(0, 8) + " " + format, args);
    }

    /** Есть ли уже живой мимик, нацеленный на этого игрока. */
    public static boolean hasActiveMimicFor(Player victim) {
        if (victim == null) return false;
        UUID id = victim.getUUID();
        // ACTIVE_MIMICS is backed by a ConcurrentHashMap, so this iteration does not throw while
        // other mimics are added or removed. Removed entries are skipped, not trusted.
        for (MimicEntity m : ACTIVE_MIMICS) {
            if (m == null || m.isRemoved()) continue;
            LivingEntity target = m.getTarget();
            if (target != null && id.equals(target.getUUID())) {
                m.log("hasActiveMimicFor: у {} уже есть свой мимик", victim.getName().getString());
                return true;
            }
        }
        return false;
    }

    /** Облик этого игрока уже носит другой живой мимик. */
    public static boolean isDisguiseTaken(UUID sourceUuid) {
        for (MimicEntity m : ACTIVE_MIMICS) {
            if (m == null || m.isRemoved()) continue;
            // A mimic with no copied player never matches.
            if (m.getCopiedPlayerUUID().map(sourceUuid::equals).orElse(false)) return true;
        }
        return false;
    }

    /**
     * Ближайший к мимику живой игрок в радиусе, кроме цели; null — такого нет.
     */
    private Player findThirdPlayerInRadius(Player target, double radius) {
        Player best = null;
        // The radius is compared squared, and bestSq shrinks with each match, so the nearest
        // player inside the radius wins.
        double bestSq = radius * radius;
        for (Player p : level().players()) {
            if (p == target || p.isSpectator() || p.isDeadOrDying()) {
                continue;
            }
            double d = p.distanceToSqr(this);
            if (d <= bestSq) { bestSq = d; best = p; }
        }
        return best;
    }

    // --- Перевыбор цели в ночь события: раз в EVENT_RETARGET_PERIOD тиков и с гистерезисом ---
    private int eventRetargetCooldown = 0;
    private static final float CARRIER_EXPOSED_HEALTH = 11.0f;
    private static final float CRAWL_HEIGHT = 0.6f;
    private static final double CRAWL_SPEED_ATTR_FACTOR = 0.577;
    private static final int CRAWL_LOOKAHEAD = 2;
    /** Сколько тиков подряд должно быть место над головой, чтобы встать из ползания. */
    private static final int CRAWL_STAND_DELAY = 40;

    /**
     * Гистерезис выбора цели: true — только если кандидат ближе текущей цели
     * больше чем на margin блоков.
     */
    public static boolean shouldRetargetToCloser(double currentSq, double candidateSq, double margin) {
        // The sqrt is taken only when the candidate is strictly closer. Example: current 100 (10
        // blocks), candidate 36 (6 blocks) gives 4 > 3, so a switch happens; candidate 64 (8
        // blocks) gives 2, so none.
        if (candidateSq >= currentSq) return false;          // кандидат не ближе
        return Math.sqrt(currentSq) - Math.sqrt(candidateSq) > margin;
    }

    private void handleEventRetarget() {
        // Retargeting runs only while event rules are suspended, and then at most once per
        // EVENT_RETARGET_PERIOD plus one ticks.
        if (!eventRulesSuspended()) return;
        if (eventRetargetCooldown > 0) { eventRetargetCooldown--; return; }
        eventRetargetCooldown = EVENT_RETARGET_PERIOD;

        // Месть оригиналу: пока он доступен, цель держится на нём.
        if (vengeanceOnOriginal) {
            Player avenged = originalPlayer();
            if (avenged == null) {
                vengeanceOnOriginal = false;
                LOGGER.info("[BloodMoon] с оригиналом покончено — цель снова ближайший");
            } else {
                if (this.getTarget() != avenged) {
                    this.setTarget(avenged);
                }
                return; // никакой смены цели по расстоянию
            }
        }

        // This cast assumes the current target is a player; a non-player target would throw here.
        Player current = (Player) this.getTarget();
        if (current == null) return;

        // Ближайший живой игрок, которого сейчас можно трогать.
        long now = (level() instanceof ServerLevel sl) ? sl.getGameTime() : 0L;
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : level().players()) {
            if (p.isSpectator() || p.isDeadOrDying()) continue;
            if (BloodMoonManager.isUntouchable(p.getUUID(), now)) continue;
            // Охотник пропускает защищённых от охотников.
            if (this.isPaleHunter() && BloodMoonManager.isProtectedFromHunters(p.getUUID())) continue;
            double d = p.distanceToSqr(this);
            if (d < bestSq) { bestSq = d; best = p; }
        }

        // Охотник не должен держать защищённую цель — уходит с неё без гистерезиса.
        if (this.isPaleHunter() && BloodMoonManager.isProtectedFromHunters(current.getUUID())) {
            if (best != null) {
                LOGGER.info("[BloodMoon] охотник уходит с {} на {}: первого ещё не тронули копии",
                        current.getName().getString(), best.getName().getString());
                this.setTarget(best);
            }
            return;
        }

        // Смена — только когда кандидат заметно ближе текущей цели.
        if (best != null && best != current) {
            if (shouldRetargetToCloser(current.distanceToSqr(this), bestSq, EVENT_RETARGET_MARGIN)) {
                LOGGER.info("[BloodMoon] смена цели: {} ближе, чем {} ({} против {} бл.)",
                        best.getName().getString(), current.getName().getString(),
                        Math.round(Math.sqrt(bestSq)),
                        Math.round(Math.sqrt(current.distanceToSqr(this))));
                this.setTarget(best);
            }
        }
    }

    /** Урон охотника; сейчас без изменений. */
    public static float paleHitDamage(float amount) {
        return amount;
    }

    private int crawlStandTicks = 0;

    /** Тиков между ударами в ночь события. */
    private static final int EVENT_MELEE_COOLDOWN = 20;

    // Ползущий мимик (поза SWIMMING) — высотой в CRAWL_HEIGHT.
    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        if (pose == Pose.SWIMMING) {
            return EntityDimensions.scalable(0.6f, CRAWL_HEIGHT);
        }
        return super.getDefaultDimensions(pose);
    }

    public boolean isPaleHunter() {
        return eventMimic && entityData.get(IS_PALE);
    }

    public boolean isVisuallyCrawling() {
        return getPose() == Pose.SWIMMING;
    }

    // Ложится перед щелью в один блок и встаёт, когда над головой долго свободно.
    private void handleCrawl() {
        if (level().isClientSide()) return;
        // A crawling mimic stays down while any neighbouring cell is still one block tall, not
        // only when the path ahead needs it.
        boolean want = isAggressive && (crawlNeeded() || isVisuallyCrawling() && inTightSpace());
        if (want) {
            crawlStandTicks = 0;
            if (!isVisuallyCrawling()) {
                setPose(Pose.SWIMMING);
                log("CRAWL: лёг — впереди щель в один блок");
            }
            return;
        }
        if (!isVisuallyCrawling()) return;
        if (!canStandHere()) {
            crawlStandTicks = 0;
            return;
        }
        // Standing up needs CRAWL_STAND_DELAY consecutive ticks of headroom; any blocked tick
        // resets the count, which stops flicker at gap edges.
        if (++crawlStandTicks < CRAWL_STAND_DELAY) return;
        setPose(Pose.STANDING);
        crawlStandTicks = 0;
        log("CRAWL: встал — проход кончился");
    }

    // Есть ли на ближайших клетках в сторону цели проход высотой в один блок.
    private boolean crawlNeeded() {
        LivingEntity t = getTarget();
        if (t == null) return false;
        Vec3 dir = t.position().subtract(position());
        double flat = Math.hypot(dir.x, dir.z);
        // With the target almost straight above or below, there is no usable direction, and
        // crawling is not requested.
        if (flat < 0.1) return false;
        double nx = dir.x / flat;
        double nz = dir.z / flat;
        Level world = level();
        for (int step = 1; step <= CRAWL_LOOKAHEAD; step++) {
            // The 0.1 lift keeps the feet cell from resolving to the block below when standing
            // exactly on a block edge.
            BlockPos feet = BlockPos.containing(getX() + nx * step, getY() + 0.1, getZ() + nz * step);
            // The first case is an open cell with a ceiling at head height. The second is a
            // one-block step up into a one-high gap.
            if (isPassable(world, feet) && !isPassable(world, feet.above())) return true;
            BlockPos head = feet.above();
            if (!isPassable(world, feet) && isPassable(world, head) && !isPassable(world, head.above())) return true;
        }
        return false;
    }

    private static boolean isPassable(Level world, BlockPos pos) {
        return world.getBlockState(pos).getCollisionShape(world, pos).isEmpty();
    }

    private boolean inTightSpace() {
        Level world = level();
        BlockPos feet = BlockPos.containing(getX(), getY() + 0.1, getZ());
        if (!isPassable(world, feet.above())) return true;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos side = feet.relative(d);
            if (isPassable(world, side) && !isPassable(world, side.above())) return true;
        }
        return false;
    }

    private boolean canStandHere() {
        Level world = level();
        BlockPos feet = BlockPos.containing(getX(), getY() + 0.1, getZ());
        return isPassable(world, feet.above());
    }

    public boolean testCrawlNeeded() {
        return crawlNeeded();
    }

    private int eventMeleeCooldown = 0;
    private static final double SCREEN_DOT = 0.55;
    private static final float CALM_AGGRO_HEALTH_SHARE = 0.5f;

    /** Цель — игрок, которого охотник по правилам события не бьёт. */
    private boolean targetProtectedFromMe() {
        if (!isPaleHunter()) return false;
        return this.getTarget() instanceof Player tp
                && dev.milaria.fakefriend.event.BloodMoonManager.isProtectedFromHunters(tp.getUUID());
    }

    /** Обычная атака сейчас не работает (стройка, постановка, лук, башня). */
    private boolean meleeGoalBlocked() {
        return this.isBuilding() || this.isStaging() || bowHolding || towerBlocksMelee();
    }

    /**
     * Бить ли свою цель напрямую: только когда обычная атака заблокирована,
     * цель доступна, в досягаемости и видна.
     */
    public static boolean shouldStrikeOwnTarget(boolean spectator, boolean dead, boolean goalBlocked,
                                                boolean untouchable, boolean inAttackRange, boolean canSee) {
        if (spectator || dead) return false;
        // When the normal melee goal can attack, this path stays silent, so the target is not hit
        // twice.
        if (!goalBlocked) return false;          // иначе бьёт обычная атака
        if (untouchable) return false;
        return inAttackRange && canSee;
    }

    /** Бить ли постороннего игрока: не свою цель, доступного, в досягаемости и видимого. */
    public static boolean shouldStrikeBystander(boolean spectator, boolean dead, boolean isAssignedTarget,
                                                boolean untouchable, boolean inAttackRange, boolean canSee) {
        if (spectator || dead) return false;
        if (isAssignedTarget) return false;      // для своей цели — shouldStrikeOwnTarget
        if (untouchable) return false;
        return inAttackRange && canSee;
    }

    private void handleEventMelee() {
        // Event melee is limited to aggressive mimics while event rules are suspended; after a hit
        // it waits EVENT_MELEE_COOLDOWN ticks.
        if (!(eventRulesSuspended() && isAggressive)) return;
        if (eventMeleeCooldown > 0) { eventMeleeCooldown--; return; }
        if (!(level() instanceof ServerLevel serverLevel)) return;
        // Один удар за раз по первому подходящему игроку рядом.
        for (Player checkPlayer : level().players()) {
            // A hunter ignores protected players both as its target and as bystanders.
            if (this.isPaleHunter() && BloodMoonManager.isProtectedFromHunters(checkPlayer.getUUID()))
                continue;
            boolean untouchable =
                    BloodMoonManager.isUntouchable(checkPlayer.getUUID(), serverLevel.getGameTime());
            boolean inRange = this.isWithinMeleeAttackRange(checkPlayer);
            boolean visible = this.hasLineOfSight(checkPlayer);
            boolean strike = checkPlayer == this.getTarget()
                    ? shouldStrikeOwnTarget(checkPlayer.isSpectator(), checkPlayer.isDeadOrDying(),
                    meleeGoalBlocked(), untouchable, inRange, visible)
                    : shouldStrikeBystander(checkPlayer.isSpectator(), checkPlayer.isDeadOrDying(),
                    false, untouchable, inRange, visible);
            if (!strike) continue;
            this.swing(InteractionHand.MAIN_HAND);
            this.doHurtTarget(serverLevel, checkPlayer);
            eventMeleeCooldown = EVENT_MELEE_COOLDOWN;
            log("НОЧЬ: удар по {} ({}), гоул боя {}", checkPlayer.getName().getString(),
                    checkPlayer == this.getTarget() ? "своя жертва" : "прохожий",
                    meleeGoalBlocked() ? "ЗАКРЫТ" : "открыт");
            // Only one player is hit per swing; the loop order of level().players() decides who.
            break;
        }
    }

    private Player findNearestValidPlayer() {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : level().players()) {
            if (p.isSpectator() || p.isDeadOrDying()) continue;
            double d = p.distanceToSqr(this);
            if (d < bestSq) { bestSq = d; best = p; }
        }
        return best;
    }

    /** Есть ли хоть один живой не-наблюдатель в радиусе. */
    private boolean hasAnyPlayerNear(double radius) {
        double r2 = radius * radius;
        for (Player p : level().players()) {
            if (p.isSpectator() || p.isDeadOrDying()) continue;
            if (p.distanceToSqr(this) <= r2) return true;
        }
        return false;
    }

    // --- Поиск входа к игроку (дверь, калитка, люк, стекло) ---
    private BlockPos scanForEntrances(Player target) {
        BlockPos playerPos = target.blockPosition();
        Level world = level();
        BlockPos bestPos = null;
        double bestETA = Double.MAX_VALUE;

        // Перебираем блоки вокруг игрока
        int radius = 10;
        int blocksChecked = 0;

        // The scan covers a box 21 by 9 by 21 around the player, but the cap of 300 blocks means
        // only part of it is read, starting at the minimum x corner.
        for (int x = -radius; x <= radius; x++) {
            for (int y = -3; y <= 5; y++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos p = playerPos.offset(x, y, z);
                    BlockState state = world.getBlockState(p);
                    Block block = state.getBlock();

                    boolean isEntrance = (block instanceof net.minecraft.world.level.block.DoorBlock) ||
                            (block instanceof net.minecraft.world.level.block.FenceGateBlock) ||
                            (block instanceof net.minecraft.world.level.block.TrapDoorBlock) ||
                            state.is(Blocks.GLASS) || state.is(Blocks.GLASS_PANE);

                    if (isEntrance) {
                        // Проверяем расстояние до мимика
                        double dist = this.blockPosition().distSqr(p);
                        // 10000 is 100 squared, so entrances more than 100 blocks from the mimic
                        // are ignored.
                        if (dist < 10000) { // В пределах 100 блоков
                            double eta = calculateETA(p);
                            if (eta < bestETA) {
                                bestETA = eta;
                                bestPos = p;
                                // An ETA under 12 returns at once; the first close enough entrance
                                // wins over a later, closer one.
                                if (eta < 12.0) return bestPos; // Достаточно близко, берем сразу
                            }
                        }
                    }

                    // This break leaves only the z loop, so the x and y loops go on, and each
                    // later z pass checks a single block.
                    if (++blocksChecked > 300) break;
                }
            }
        }

        // Ничего не нашли — целим на два блока над игроком
        if (bestPos == null) bestPos = playerPos.above(2);
        return bestPos;
    }

    private double calculateETA(BlockPos pos) {
        Path path = this.getNavigation().createPath(pos, 1);
        if (path != null && path.canReach()) {
            // The ETA is the count of path nodes; without a full path it is the straight distance
            // times 1.5. Example: 8 blocks away gives 12.
            return (double) path.getNodeCount();
        }
        // Пути нет — расстояние со штрафом
        return this.position().distanceTo(net.minecraft.world.phys.Vec3.atCenterOf(pos)) * 1.5;
    }

    private boolean isLookingThroughGlass(Player player) {
        Vec3 start = this.getEyePosition();
        Vec3 end = player.getEyePosition();
        // COLLIDER clip with no fluids; only the first solid block hit decides, so glass behind
        // another block does not count.
        BlockHitResult hit = level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockState state = level().getBlockState(hit.getBlockPos());
            return isGlassLike(state);
        }
        return false;
    }

    // --- Защита цели от напавших на неё монстров ---
    private void handleMonsterDefense() {
        // Only a calm mimic defends its target.
        if (isAggressive) return; // агрессивный мимик не вмешивается
        LivingEntity target = this.getTarget();
        if (target == null) return;

        // Если игрока атакует монстр, мимик нападает на него
        if (target.getLastHurtByMob() instanceof Enemy monster) {
            LivingEntity attacker = (LivingEntity) monster;
            this.getNavigation().moveTo(attacker, 1.2);
            // Damage is a flat 4.0 applied from within 3 blocks, every tick while in reach, and
            // separate from the normal attack cooldown.
            if (this.distanceTo(attacker) < 3) {
                attacker.hurtServer((ServerLevel) this.level(), this.damageSources().mobAttack(this), 4.0f);
                this.swing(InteractionHand.MAIN_HAND);
            }
        }
    }

    public void sendCreepyMessage() {
        if (level().getServer() == null) return;
        Component name = getCustomName();
        if (name == null) return;
        // Each entry is a pair: a translation key and a fallback text for ModText.c. Nothing is
        // sent without a custom name or a server.
        String[] replika = CREEPY_MESSAGES[random.nextInt(CREEPY_MESSAGES.length)];
        level().getServer().getPlayerList()
                .broadcastSystemMessage(Component.literal("<").append(name).append("> ")
                        .append(ModText.c(replika[0], replika[1])), false);
    }

    private boolean isPlayerLookingAtMe(Player player) {
        Vec3 dir = player.getViewVector(1.0F).normalize();
        Vec3 toMob = getEyePosition().subtract(player.getEyePosition()).normalize();
        // This is a narrower cone than isOnVictimScreen (dot above 0.75, roughly within 41
        // degrees), plus line of sight.
        return dir.dot(toMob) > 0.75 && player.hasLineOfSight(this);
    }

    boolean isOnVictimScreen(Player player) {
        if (!player.hasLineOfSight(this)) return false;
        Vec3 dir = player.getViewVector(1.0F).normalize();
        Vec3 toMob = getEyePosition().subtract(player.getEyePosition()).normalize();
        // wider cone than isPlayerLookingAtMe: anywhere on the player's screen
        return dir.dot(toMob) > SCREEN_DOT;
    }

    boolean hasContact() {
        return contactMade;
    }

    public int struckCount() { return struckCount; }

    @Override
    public boolean hurtServer(ServerLevel world, DamageSource source, float amount) {
        звонокСтрелку(source);
        if (stageTicks > 0) endHunterStaging("его ударили");
        if (eventRulesSuspended()) {
            if (source.getEntity() instanceof ServerPlayer victim) {
                BloodMoonManager.revokeUntouchable(victim.getUUID());
                // Only the player this carrier copies triggers vengeance. Any other player hitting
                // it just loses untouchable status.
                if (carrier && getCopiedPlayerUUID().map(victim.getUUID()::equals).orElse(false)) {
                    BloodMoonManager.onOriginalStruck(victim.getUUID());
                    if (!vengeanceOnOriginal)
                        LOGGER.info("[BloodMoon] оригинал ударил свою копию — она берётся за него первым");
                    vengeanceOnOriginal = true;
                    setTarget(victim);
                }
                // Damage is applied before checking health, so the below-11 reveal uses the health
                // left after this hit. Pale mimics are never revealed this way.
                boolean took = super.hurtServer(world, source, amount);
                boolean bleeding = entityData.get(IS_PALE);
                if (took && !bleeding && getHealth() < CARRIER_EXPOSED_HEALTH) {
                    if (!isAggressive) LOGGER.info("[BloodMoon] носителя раскрыли ({} хп) — переходит в агрессию",
                            Math.round(getHealth()));
                    triggerAggression("носителя раскрыли (кровавая луна)");
                }
                return took;
            }
            return super.hurtServer(world, source, amount);
        }
        // Once aggressive, this path refuses all damage outside the event rules.
        if (isAggressive) return false;

        boolean took = super.hurtServer(world, source, amount);
        if (!took) return false;

        if (source.getEntity() instanceof Player attacker) {
            onCalmStruck(attacker);
        } else {
            // A non-player hit still plays the standard hurt event (id 2) on clients, because
            // onCalmStruck is skipped.
            level().broadcastEntityEvent(this, (byte) 2);
        }

        float halfHealth = getMaxHealth() * CALM_AGGRO_HEALTH_SHARE;
        if (getHealth() <= halfHealth) {
            // wasAgg lets the log tell a fresh switch to aggression apart from triggerAggression
            // being blocked.
            boolean wasAgg = isAggressive;
            triggerAggression("избиение: здоровье ниже половины");
            if (isAggressive && !wasAgg) {
                log("ИЗБИЕНИЕ: {} хп из {} после {} ударов — ПЕРЕШЁЛ в агрессию",
                        Math.round(getHealth()), Math.round(getMaxHealth()), struckCount);
            } else if (!isAggressive) {
                log("ИЗБИЕНИЕ: {} хп из {} после {} ударов, но агрессия ЗАПРЕЩЕНА ({}) — снять: /mimic test peaceful false",
                        Math.round(getHealth()), Math.round(getMaxHealth()), struckCount,
                        peaceful() ? "МИРНЫЙ РЕЖИМ" : "неизвестная причина");
                // The peaceful-mode hint is broadcast at most once per mimic.
                if (peaceful() && !peacefulShouted) {
                    peacefulShouted = true;
                    broadcast(level().getServer(),
                            Component.literal("[FakeFriend] ").withStyle(ChatFormatting.AQUA)
                                    .append(ModText.c("aggro.fakefriend.peaceful.why",
                                            "мимик не злится, потому что стоит МИРНЫЙ РЕЖИМ (тестовая крутилка). Снять:")
                                            .withStyle(ChatFormatting.WHITE))
                                    .append(Component.literal(" /fakefriend test peaceful false")
                                            .withStyle(ChatFormatting.YELLOW)));
                }
            }
        }
        return true;
    }

    private void звонокСтрелку(DamageSource source) {
        if (source.getDirectEntity() instanceof Projectile стрела) {
            // Silent projectiles get no hit sound. Only a ServerPlayer shooter is sent the
            // arrow-hit sound packet.
            if (стрела.isSilent()) return;
            if (source.getEntity() instanceof ServerPlayer стрелок) {
                стрелок.connection.send(new ClientboundGameEventPacket(
                        ClientboundGameEventPacket.PLAY_ARROW_HIT_SOUND, 0.0f));
            }
        }
    }

    private boolean peacefulShouted = false;
    private int struckReactTicks = 0;
    private UUID struckByUuid = null;

    private int struckCount = 0;

    private static final int EAT_AFTER_STRUCK_TICKS = 20;
    private static final int EAT_COOLDOWN_TICKS = 60;
    private static final float GOLDEN_APPLE_HEAL = 4.0f;

    private void onCalmStruck(Player attacker) {
        ++struckCount;
        struckByUuid = attacker.getUUID();
        // The reaction lasts 30 to 59 ticks. Resetting ticksSinceStruck here delays any apple
        // until EAT_AFTER_STRUCK_TICKS have passed.
        struckReactTicks = 30 + random.nextInt(30);
        ticksSinceStruck = 0;
        // A hit interrupts eating and still applies the full eat cooldown.
        abortEating();
        Vec3 away = position().subtract(attacker.position());
        // When the attacker stands on the same spot horizontally, the knockback is skipped to
        // avoid normalizing a zero vector.
        if (away.horizontalDistanceSqr() > 0.0001) {
            away = new Vec3(away.x, 0, away.z).normalize();
            setDeltaMovement(away.x * 0.38, 0.16, away.z * 0.38);
            this.hurtMarked = true;
        }
        if (activeQuirk >= 0) endQuirk();
        // If the hurt shout did not play, voiceCooldown is cleared so that the next voice line
        // comes right away.
        if (!shoutHurt()) voiceCooldown = 0;
        log("УДАР #{} в спокойном состоянии ({} хп) — реагирует как человек, агрессии нет",
                struckCount, Math.round(getHealth()));
    }

    private boolean handleStruckReaction(Player player, double dist) {
        if (struckReactTicks <= 0) return false;
        --struckReactTicks;
        this.getNavigation().stop();
        // Only the player who struck last is watched or fled from. Other players still freeze the
        // mimic until the reaction ends.
        Player src = (struckByUuid != null && struckByUuid.equals(player.getUUID())) ? player : null;
        if (src != null) {
            this.getLookControl().setLookAt(src.getX(), src.getEyeY(), src.getZ(), 30.0F, 30.0F);
            if (dist < 3.0) {
                Vec3 away = this.position().subtract(src.position());
                if (away.horizontalDistanceSqr() > 0.0001) {
                    // Backs off 4 blocks directly away, and only while the attacker is within 3
                    // blocks.
                    away = new Vec3(away.x, 0, away.z).normalize().scale(4.0);
                    Vec3 to = this.position().add(away);
                    this.getNavigation().moveTo(to.x, to.y, to.z, 1.0);
                }
            }
        }
        return true;
    }

    private int eatTicks = 0;
    private int eatCooldown = 0;
    /**
     * This starts at Integer.MAX_VALUE, so the struck delay does not block anything before the
     * first hit. Apples also require struckCount > 0.
     */
    private int ticksSinceStruck = Integer.MAX_VALUE;

    private ItemStack eatSavedHand = ItemStack.EMPTY;
    private static final int GOLDEN_APPLE_TICKS = 32;

    public boolean isEatingApple() {
        return eatTicks > 0;
    }

    private boolean wantsGoldenApple() {
        return struckCount > 0
                && eatCooldown <= 0
                && this.getHealth() < this.getMaxHealth()
                && ticksSinceStruck >= EAT_AFTER_STRUCK_TICKS;
    }

    private boolean handleGoldenApple(Player player) {
        // The cooldown only counts down while this handler is called.
        if (eatCooldown > 0) --eatCooldown;
        if (eatTicks > 0) {
            --eatTicks;
            this.getNavigation().stop();
            this.getLookControl().setLookAt(player.getX(), player.getEyeY() - 0.8, player.getZ(), 8F, 8F);
            // Healing and restoring the hand happen exactly once, on the tick eatTicks reaches
            // zero.
            if (eatTicks == 0) finishEating();
            return true;
        }
        if (!wantsGoldenApple()) return false;
        startEating();
        return true;
    }

    private void startEating() {
        // The held item is copied so the pickaxe or other tool can be put back after eating or on
        // abort.
        eatSavedHand = getItemBySlot(EquipmentSlot.MAINHAND).copy();
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.GOLDEN_APPLE));
        startUsingItem(InteractionHand.MAIN_HAND);
        eatTicks = GOLDEN_APPLE_TICKS;
        this.getNavigation().stop();
        log("ЯБЛОКО: {} хп после {} ударов — достал золотое яблоко", Math.round(getHealth()), struckCount);
    }

    private void finishEating() {
        this.releaseUsingItem();
        this.heal(GOLDEN_APPLE_HEAL);
        setItemSlot(EquipmentSlot.MAINHAND, eatSavedHand);
        eatSavedHand = ItemStack.EMPTY;
        eatCooldown = EAT_COOLDOWN_TICKS;
        log("ЯБЛОКО съедено — стало {} хп", Math.round(getHealth()));
    }

    private void abortEating() {
        if (eatTicks <= 0) return;
        eatTicks = 0;
        this.releaseUsingItem();
        this.setItemSlot(EquipmentSlot.MAINHAND, eatSavedHand);
        eatSavedHand = ItemStack.EMPTY;
        eatCooldown = EAT_COOLDOWN_TICKS;
    }

    public void beginAsEventCarrier() {
        eventMimic = true;
        carrier = true;
        wasCarrier = true;
        this.entityData.set(IS_PALE, false);
        Player orig = originalPlayer();
        // The original's last position falls back to the carrier's own position when the original
        // is absent.
        carrierLastOriginalPos = orig != null ? orig.position() : position();
        startLiveVoice();
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_PICKAXE));
    }

    private boolean carrier = false;
    private static final int CARRIER_CONTACT_TICKS = 100;
    private static final int CARRIER_PATH_PERIOD = 10;

    public boolean isCarrier() { return carrier; }

    private int carrierContactTicks = 0;
    private int carrierPathCooldown = 0;
    private static final int CARRIER_BOND_TICKS = 400;
    private static final double CARRIER_KEEP_MIN = 2.0D;
    private static final double CARRIER_KEEP_MAX = 3.0D;
    public static int CARRIER_MIRROR_DELAY = 0;
    public static final int DEFAULT_CARRIER_MIRROR_DELAY = 0;
    private static final double CARRIER_STRIKE_DISTANCE = 10.0D;
    private static final double CARRIER_STAGE_RADIUS = 20.0D;
    private record CarrierFrame(double lookX, double lookZ, double velX, double velZ, float pitch,
                                boolean sneaking, boolean jumping, BlockState placedBelow,
                                ItemStack mainHand,
                                ItemStack offHand,
                                boolean swingStarted, ItemStack dropped) {}
    private final java.util.ArrayDeque<CarrierFrame> carrierFrames = new java.util.ArrayDeque<>();

    private static final double CARRIER_LOST_DISTANCE = 40.0D;
    private static final int CARRIER_PROGRESS_PERIOD = 200;
    private int carrierBondTicks = CARRIER_BOND_TICKS;
    private int carrierProgressCooldown = CARRIER_PROGRESS_PERIOD;
    private double carrierLastOriginalGap = -1.0;
    private boolean carrierOnItsOwn = false;
    private int carrierLookCooldown = 0;

    private void handleCarrierBond() {
        if (!carrier || isAggressive) return;
        if (!eventRulesSuspended()) return;
        if (!(this.level() instanceof ServerLevel sw)) return;

        if (carrierBondTicks > 0) --carrierBondTicks;

        Player original = originalPlayer();
        if (original == null) {
            carrierOnItsOwn = true;
            return;
        }
        double dist = distanceTo(original);
        if (dist > CARRIER_LOST_DISTANCE) {
            carrierOnItsOwn = true;
            return;
        }

        // after the bond period, stop following if the original isn't getting closer to other players
        if (carrierBondTicks <= 0 && --carrierProgressCooldown <= 0) {
            carrierProgressCooldown = CARRIER_PROGRESS_PERIOD;
            double distToOthers = distanceToNearestOther(original);
            // The original has to close at least 1 block per period toward the nearest other
            // player. For example, gaps of 30 then 29.5 fail the test, and the carrier goes on
            // alone.
            if (carrierLastOriginalGap >= 0.0 && distToOthers >= carrierLastOriginalGap - 1.0) {
                if (!carrierOnItsOwn)
                    LOGGER.info("[BloodMoon] носитель: оригинал не идёт к людям — иду сам");
                // carrierOnItsOwn is never cleared in this class, so once the carrier leaves the
                // original it stays independent.
                carrierOnItsOwn = true;
            }
            carrierLastOriginalGap = distToOthers;
        }

        if (carrierOnItsOwn) return;

        // Between CARRIER_KEEP_MIN and CARRIER_KEEP_MAX the current navigation is left running,
        // which gives a dead zone that avoids jitter.
        if (dist > CARRIER_KEEP_MAX) {
            this.getNavigation().moveTo(original, 1.0D);
        } else if (dist < CARRIER_KEEP_MIN) {
            this.getNavigation().stop();
        }
        mirrorOriginal(original);
    }

    private Vec3 carrierLastOriginalPos = Vec3.ZERO;
    private BlockState carrierLastFloor = null;
    private BlockPos carrierLastFloorPos = null;
    private static final int MIRROR_MAX_BLOCKS = 24;
    private int mirrorBlocksPlaced = 0;

    private boolean carrierLastSwinging = false;

    private ItemStack detectDrop(Player original) {
        java.util.List<ItemEntity> fresh = original.level().getEntitiesOfClass(ItemEntity.class,
                original.getBoundingBox().inflate(DROP_SCAN_RADIUS),
                e -> e.tickCount <= 1 && e.getOwner() == original);
        for (ItemEntity item : fresh) {
            if (item.getUUID().equals(lastMirroredDrop)) continue;
            lastMirroredDrop = item.getUUID();
            // A copy is returned so that the mirrored prop does not share its stack with the
            // original's dropped item.
            return item.getItem().copy();
        }
        return null;
    }

    private UUID lastMirroredDrop = null;

    private void mirrorDrop(ServerLevel world, ItemStack stack) {
        Vec3 look = this.getViewVector(1.0F);
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(
                world, this.getX(), this.getEyeY() - 0.3, this.getZ(), stack);
        item.setDeltaMovement(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        // Mirrored drops can never be picked up. They are tracked in mirrorDropProps and discarded
        // after MIRROR_DROP_LIFE_TICKS.
        item.setNeverPickUp();
        world.addFreshEntity(item);
        mirrorDropProps.add(item);
        this.swing(InteractionHand.MAIN_HAND);
    }
    private static final int MIRROR_DROP_LIFE_TICKS = 60;
    private static final double DROP_SCAN_RADIUS = 2.0;
    private static final double CARRIER_MIRROR_RANGE = 8.0;
    private static final int CARRIER_ITEM_PERIOD = 20;

    private void tickMirrorDropProps() {
        if (mirrorDropProps.isEmpty()) return;
        // Null or already removed entries are pruned. Live props younger than the lifetime are
        // kept.
        mirrorDropProps.removeIf(item -> {
            if (item == null || item.isRemoved()) return true;
            if (item.tickCount < MIRROR_DROP_LIFE_TICKS) return false;
            item.discard();
            return true;
        });
    }

    // Returns the block that just appeared under the original's feet (a pillar step), or null.
    private BlockState detectPillarPlacement(Player original) {
        BlockPos below = original.blockPosition().below();
        BlockState now = original.level().getBlockState(below);
        BlockPos prevPos = carrierLastFloorPos;
        BlockState prev = carrierLastFloor;
        // The snapshot is updated before the early returns, so every call re-baselines the
        // comparison, even when it returns null.
        carrierLastFloorPos = below;
        carrierLastFloor = now;
        // A block only counts as placed when the original stood over the same position on the
        // previous check and that position went from replaceable to solid. Moving onto another
        // position, or the very first call, only records the floor and returns null.
        if (prev == null || prevPos == null || !prevPos.equals(below)) return null;
        if (!prev.canBeReplaced()) return null;
        if (now.canBeReplaced()) return null;
        return now;
    }

    // Reflects the horizontal vector (vx, vz) across the unit normal (nx, nz).
    public static double[] reflectAcross(double vx, double vz, double nx, double nz) {
        double dot = vx * nx + vz * nz;
        // Worked example: v=(1,0), n=(0.7071,0.7071) gives dot=0.7071, so the result is
        // (1-1,0-1)=(0,-1). The normal must be unit length; otherwise the result is scaled
        // wrongly.
        return new double[] { vx - 2.0 * dot * nx, vz - 2.0 * dot * nz };
    }

    public static void onOriginalBrokeBlock(net.minecraft.world.entity.player.Player original,
                                            net.minecraft.core.BlockPos pos) {
        if (original == null) return;
        java.util.UUID face = original.getUUID();
        for (MimicEntity m : ACTIVE_MIMICS) {
            if (m == null || m.isRemoved() || !m.isCarrier()) continue;
            if (m.getCopiedPlayerUUID().map(face::equals).orElse(false)) {
                m.mirrorBlockBreak(original, pos);
            }
        }
    }

    private void mirrorBlockBreak(net.minecraft.world.entity.player.Player original,
                                  net.minecraft.core.BlockPos pos) {
        if (!(level() instanceof ServerLevel sw)) return;
        if (mirrorBlocksPlaced >= MIRROR_MAX_BLOCKS) return;

        double dx = this.getX() - original.getX();
        double dz = this.getZ() - original.getZ();
        double gap = Math.sqrt(dx * dx + dz * dz);
        // Breaks are not mirrored when the copy is over 8 blocks away or almost on top of the
        // original, since the normal would be undefined.
        if (gap < 0.05 || gap > CARRIER_MIRROR_RANGE) return;
        double nx = dx / gap, nz = dz / gap;

        // Reflect the broken block's offset across the plane between original and copy
        double ox = pos.getX() + 0.5 - original.getX();
        double oz = pos.getZ() + 0.5 - original.getZ();
        double[] mo = reflectAcross(ox, oz, nx, nz);
        double mox = mo[0], moz = mo[1];

        // Height is kept as an offset from each entity's feet block, so a break two blocks above
        // the original's feet maps to two blocks above the copy's feet.
        int dy = pos.getY() - net.minecraft.util.Mth.floor(original.getY());
        BlockPos mirrored = BlockPos.containing(
                this.getX() + mox,
                net.minecraft.util.Mth.floor(this.getY()) + dy,
                this.getZ() + moz
        );

        BlockState st = sw.getBlockState(mirrored);
        if (st.isAir()) return;
        // A negative destroy speed marks an unbreakable block, such as bedrock, and those are left
        // alone.
        if (st.getDestroySpeed(sw, mirrored) < 0.0f) return;
        if (st.getBlock() instanceof net.minecraft.world.level.block.DoorBlock
                || st.getBlock() instanceof net.minecraft.world.level.block.TrapDoorBlock
                || st.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock) return;
        // Doors, gates and containers are never broken, so the copy does not open passages or
        // spill inventories.
        if (sw.getBlockEntity(mirrored) instanceof net.minecraft.world.Container) return;

        // The false argument means no drops, so mirrored breaks do not produce items.
        sw.destroyBlock(mirrored, false, this);
        this.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        mirrorBlocksPlaced++;
    }

    private void mirrorHand(net.minecraft.world.entity.EquipmentSlot slot, ItemStack want) {
        // The item is copied only when it differs, so the slot is not reset every tick; a drop
        // chance of 0 means mirrored items are never looted from the copy.
        if (ItemStack.matches(this.getItemBySlot(slot), want)) return;
        this.setItemSlot(slot, want.copy());
        this.setDropChance(slot, 0f);
    }

    private void startMirrorPillar(BlockState block) {
        // The same counter caps both pillar blocks and mirrored breaks at 24 per copy in total,
        // and nothing shown here resets it.
        if (mirrorBlocksPlaced >= MIRROR_MAX_BLOCKS) return;
        if (!(level() instanceof ServerLevel sw)) return;
        if (!this.onGround()) return;
        BlockPos feet = BlockPos.containing(this.getX(), this.getY(), this.getZ());
        // The pillar block goes into the feet cell itself, so that cell must be replaceable, such
        // as air or grass.
        if (!sw.getBlockState(feet).canBeReplaced()) return;
        // Need two free blocks of headroom above the feet to rise onto the new block
        for (int up = 1; up <= 2; up++) {
            BlockPos above = feet.above(up);
            // Two blocks of headroom are needed above the feet, because after the lift the copy's
            // body fills what are now feet+1 and feet+2.
            if (!sw.getBlockState(above).getCollisionShape(sw, above).isEmpty()) return;
        }
        sw.setBlock(feet, block, 3);
        rememberPlaced(feet);
        mirrorBlocksPlaced++;
        // The copy is lifted onto the new block at once and its vertical speed is zeroed, so it is
        // not stuck inside the block it just placed.
        this.setPos(this.getX(), feet.getY() + 1.0, this.getZ());
        net.minecraft.world.phys.Vec3 v = this.getDeltaMovement();
        this.setDeltaMovement(v.x, 0.0, v.z);
        this.needsSync = true;
        this.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
    }

    private void mirrorOriginal(net.minecraft.world.entity.player.Player original) {
        net.minecraft.world.phys.Vec3 look = original.getViewVector(1.0F);
        net.minecraft.world.phys.Vec3 step =
                original.position().subtract(carrierLastOriginalPos);
        carrierLastOriginalPos = original.position();
        // Large jumps (teleports) are not mirrored as movement
        if (step.lengthSqr() > 4.0) step = net.minecraft.world.phys.Vec3.ZERO;
        // A swing is recorded only on its first tick, so one held swing replays as a single swing
        // rather than one per tick.
        boolean swingStarted = original.swinging && !carrierLastSwinging;
        carrierLastSwinging = original.swinging;
        carrierFrames.addLast(new CarrierFrame(
                look.x, look.z,
                step.x, step.z,
                original.getXRot(),
                original.isShiftKeyDown(),
                !original.onGround() && original.getDeltaMovement().y > 0,
                detectPillarPlacement(original),
                original.getMainHandItem().copy(),
                original.getOffhandItem().copy(),
                swingStarted,
                detectDrop(original)));
        // Frames are replayed with a delay of CARRIER_MIRROR_DELAY ticks
        if (carrierFrames.size() <= CARRIER_MIRROR_DELAY) return;
        CarrierFrame f = carrierFrames.pollFirst();
        if (f == null) return;

        double dx = this.getX() - original.getX();
        double dz = this.getZ() - original.getZ();
        double gap = Math.sqrt(dx * dx + dz * dz);
        // If the copy stands almost exactly on the original, the mirror normal cannot be found and
        // the frame is consumed without effect.
        if (gap < 0.05) return;
        double nx = dx / gap, nz = dz / gap;

        double[] ml = reflectAcross(f.lookX(), f.lookZ(), nx, nz);
        double mx = ml[0], mz = ml[1];
        if (mx * mx + mz * mz > 1e-6) {
            // Skipped when the reflected horizontal look is near zero, as when the original looks
            // straight up or down, so the last yaw is kept instead of snapping to an arbitrary
            // angle.
            float yaw = (float) (net.minecraft.util.Mth.atan2(mz, mx) * (180.0 / Math.PI)) - 90.0F;
            this.setYRot(yaw);
            // Yaw comes from the reflected look vector, and the -90 converts an atan2 heading into
            // Minecraft yaw, where 0 faces +Z. For a look of (1, 0) mirrored across nx=1, nz=0,
            // the result is (-1, 0), atan2 gives 180 degrees and the yaw is 90.
            this.setYBodyRot(yaw);
            this.setYHeadRot(yaw);
        }
        this.setXRot(f.pitch());
        this.rotationLocked = true;

        if (this.isShiftKeyDown() != f.sneaking()) this.setShiftKeyDown(f.sneaking());
        net.minecraft.world.entity.Pose want = f.sneaking()
                ? net.minecraft.world.entity.Pose.CROUCHING
                : net.minecraft.world.entity.Pose.STANDING;
        if (this.getPose() != want) this.setPose(want);

        mirrorHand(net.minecraft.world.entity.EquipmentSlot.MAINHAND, f.mainHand());
        mirrorHand(net.minecraft.world.entity.EquipmentSlot.OFFHAND, f.offHand());

        if (f.swingStarted()) this.swing(net.minecraft.world.InteractionHand.MAIN_HAND);

        if (f.dropped() != null && level() instanceof ServerLevel dropWorld) {
            mirrorDrop(dropWorld, f.dropped());
        }

        if (f.placedBelow() != null) {
            startMirrorPillar(f.placedBelow());
        } else if (f.jumping() && this.onGround()) {
            this.jumpFromGround();
        }

        // Beyond 8 blocks only looks, pose, hands, swings, drops and pillars are mirrored;
        // movement is not, so the copy does not slide across a large distance.
        if (gap > CARRIER_MIRROR_RANGE) return;

        // Movement along the mirror normal is clamped to keep the copy between 2 and 3 blocks away
        double[] mv = reflectAcross(f.velX(), f.velZ(), nx, nz);
        double mvx = mv[0], mvz = mv[1];
        double along = mvx * nx + mvz * nz;
        // Inside 2 blocks the copy may not step toward the original, and beyond 3 blocks it may
        // not step away; the other direction is always allowed so the gap can recover.
        if (gap < CARRIER_KEEP_MIN && along < 0.0) along = 0.0;
        if (gap > CARRIER_KEEP_MAX && along > 0.0) along = 0.0;
        // This is the part of the mirrored step perpendicular to the normal, which is passed
        // through unclamped; only the "along" component is limited by the 2 to 3 block band.
        double px = mvx - (mvx * nx + mvz * nz) * nx;
        double pz = mvz - (mvx * nx + mvz * nz) * nz;
        this.getNavigation().stop();
        // Navigation and move inputs are cleared so the only horizontal motion this tick is the
        // mirrored velocity set below, and the original's vertical velocity is kept.
        this.setZza(0.0F);
        this.setXxa(0.0F);
        this.setDeltaMovement(px + along * nx, this.getDeltaMovement().y, pz + along * nz);
        this.needsSync = true;
    }

    private boolean carrierOnStage() {
        net.minecraft.world.entity.player.Player original = originalPlayer();
        for (net.minecraft.world.entity.player.Player p : level().players()) {
            if (p == original) continue;
            if (p.isSpectator() || p.isDeadOrDying()) continue;
            // Counts any living, non-spectator player other than the original within 20 blocks;
            // the original alone does not make a stage.
            if (this.distanceToSqr(p) <= CARRIER_STAGE_RADIUS * CARRIER_STAGE_RADIUS) return true;
        }
        return false;
    }

    private net.minecraft.world.entity.player.Player originalPlayer() {
        java.util.Optional<java.util.UUID> face = getCopiedPlayerUUID();
        if (face.isEmpty()) return null;
        net.minecraft.world.entity.player.Player p = level().getPlayerByUUID(face.get());
        return (p == null || p.isDeadOrDying() || p.isSpectator()) ? null : p;
    }

    private double distanceToNearestOther(net.minecraft.world.entity.player.Player original) {
        double best = Double.MAX_VALUE;
        for (net.minecraft.world.entity.player.Player p : level().players()) {
            if (p == original || p.isSpectator() || p.isDeadOrDying()) continue;
            best = Math.min(best, p.distanceTo(original));
        }
        // Returns Double.MAX_VALUE when there is no other eligible player.
        return best == Double.MAX_VALUE ? Double.MAX_VALUE : best;
    }

    public void startLiveVoice() {
        if (!net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("voicechat")) return;
        java.util.Optional<java.util.UUID> face = getCopiedPlayerUUID();
        if (face.isEmpty()) return;
        // The voice plugin is reached by reflection, so this class loads without the voicechat
        // mod; any failure is swallowed and leaves voice off.
        try {
            Class<?> clazz = Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
            clazz.getMethod("startLive", MimicEntity.class, java.util.UUID.class)
                    .invoke(null, this, face.get());
        } catch (Throwable ignored) {
        }
    }

    public void stopLiveVoice() {
        if (!net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("voicechat")) return;
        try {
            Class<?> clazz = Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
            // The live session is stopped and queried by this mimic's UUID, while startLive is
            // also passed the copied player's UUID.
            clazz.getMethod("stopLive", java.util.UUID.class).invoke(null, this.getUUID());
        } catch (Throwable ignored) {
        }
    }

    public boolean isLiveBroadcasting() {
        if (!net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("voicechat")) return false;
        try {
            Class<?> clazz = Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
            return (boolean) clazz.getMethod("isLive", java.util.UUID.class).invoke(null, this.getUUID());
        } catch (Throwable ignored) {
            return false;
        }
    }

    public boolean testCarrierOnItsOwn() {
        return carrierOnItsOwn;
    }

    private int carrierItemCooldown = 0;

    private void handleCarrierItemMirror() {
        if (!eventRulesSuspended()) return;
        if (carrierItemCooldown > 0) {
            carrierItemCooldown--;
            return;
        }
        // Gear is resynced at most once per 20 ticks; armor is always mirrored while event rules
        // are suspended, but the main hand only while still a calm carrier.
        carrierItemCooldown = CARRIER_ITEM_PERIOD;
        java.util.Optional<java.util.UUID> faceUuid = getCopiedPlayerUUID();
        if (faceUuid.isEmpty()) return;
        net.minecraft.world.entity.player.Player original = level().getPlayerByUUID(faceUuid.get());
        if (original == null) return;

        net.minecraft.world.entity.EquipmentSlot[] gear = new net.minecraft.world.entity.EquipmentSlot[]{
                net.minecraft.world.entity.EquipmentSlot.HEAD,
                net.minecraft.world.entity.EquipmentSlot.CHEST,
                net.minecraft.world.entity.EquipmentSlot.LEGS,
                net.minecraft.world.entity.EquipmentSlot.FEET
        };
        for (var slot : gear) {
            ItemStack want = original.getItemBySlot(slot);
            if (!ItemStack.matches(want, this.getItemBySlot(slot))) {
                this.setItemSlot(slot, want.copy());
                this.setDropChance(slot, 0f);
            }
        }

        if (!carrier || isAggressive) return;
        ItemStack want = original.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND);
        ItemStack have = this.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND);
        if (ItemStack.matches(want, have)) return;
        this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, want.copy());
    }

    public boolean carrierIsFocused() {
        return carrier && !isAggressive && eventRulesSuspended();
    }

    private net.minecraft.world.entity.player.Player carrierApproachTarget() {
        net.minecraft.world.entity.player.Player original = originalPlayer();
        long time = level().getGameTime();
        net.minecraft.world.entity.player.Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (net.minecraft.world.entity.player.Player p : level().players()) {
            if (p.isSpectator() || p.isDeadOrDying() || p == original) continue;
            // Players flagged as untouchable at the current game time are not chosen as prey.
            if (BloodMoonManager.isUntouchable(p.getUUID(), time)) continue;
            double d = p.distanceToSqr(this);
            if (d < bestSq) {
                bestSq = d;
                best = p;
            }
        }
        return best;
    }

    private void handleCarrierApproach() {
        if (!carrier || isAggressive || !eventRulesSuspended()) return;

        java.util.Optional<java.util.UUID> face = getCopiedPlayerUUID();
        // Once the original is marked as betrayed, the copy unmasks and targets the original right
        // away, even during the bond period.
        if (face.isPresent() && BloodMoonManager.isBetrayed(face.get())) {
            net.minecraft.world.entity.player.Player original = originalPlayer();
            if (original != null) setTarget(original);
            carrierUnmask("оригинал ударил копию");
            return;
        }

        // During the bond period after spawning or rejoining, the copy does not seek prey.
        if (carrierBondTicks > 0) return;

        if (carrierPathCooldown > 0) {
            carrierPathCooldown--;
            return;
        }
        carrierPathCooldown = CARRIER_PATH_PERIOD;

        net.minecraft.world.entity.player.Player prey = carrierApproachTarget();
        boolean inReach = prey != null
                && this.distanceTo(prey) <= CARRIER_STRIKE_DISTANCE
                && this.hasLineOfSight(prey);

        if (!inReach) {
            if (carrierContactTicks > 0) {
                LOGGER.info("[BloodMoon] носитель: выживший вышел из досягаемости — отсчёт сброшен");
            }
            carrierContactTicks = 0;
            return;
        }

        // Checked every 10 ticks; unmask after 100 ticks of contact
        carrierContactTicks += CARRIER_PATH_PERIOD;
        if (carrierContactTicks < CARRIER_CONTACT_TICKS) return;

        setTarget(prey);
        carrierUnmask("пять секунд в 10 блоках от выжившего");
    }

    private void carrierUnmask(String why) {
        LOGGER.info("[BloodMoon] носитель снимает маску: {}", why);
        carrier = false;
        // Buffered frames are dropped so no delayed mirror actions replay after the mask comes
        // off.
        carrierFrames.clear();
        this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(AXE_ITEM));
        triggerAggression("носитель снял маску");
    }

    public int testCarrierContactTicks() {
        return carrierContactTicks;
    }

    private boolean carrierOrphaned = false;

    public static final double CARRIER_REJOIN_DISTANCE = 48.0;

    public static final int HUNTER_STAGE_TICKS = 100;

    public static final float STAGE_PITCH_DOWN = 75.0F;

    public boolean isOrphanedCarrier() {
        return carrier && carrierOrphaned;
    }

    public void beginOrphanRage() {
        // Idempotent: only a carrier that is not already orphaned enters rage.
        if (!carrier || carrierOrphaned) return;
        carrierOrphaned = true;
        carrierOnItsOwn = true;

        carrierFrames.clear();
        isAggressive = true;
        this.entityData.set(IS_AGGRESSIVE, true);

        this.setShiftKeyDown(false);
        this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(AXE_ITEM));
        LOGGER.info("[BloodMoon] копия осиротела — идёт на выживших, лицо при ней");
    }

    public boolean rejoinOriginal() {
        if (!isOrphanedCarrier()) return false;
        carrierOrphaned = false;
        carrierOnItsOwn = false;

        // Rejoining grants a fresh 400-tick bond, and carrierLastOriginalPos is reset so the first
        // step is not read as a jump from a stale position.
        carrierBondTicks = CARRIER_BOND_TICKS;
        carrierContactTicks = 0;

        carrierFrames.clear();
        isAggressive = false;
        this.entityData.set(IS_AGGRESSIVE, false);
        this.setSprinting(false);
        this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_PICKAXE));

        var src = originalPlayer();
        carrierLastOriginalPos = src != null ? src.position() : this.position();
        LOGGER.info("[BloodMoon] копия воссоединилась с вернувшимся оригиналом");
        return true;
    }

    public void beginAsEventHunter() {
        beginAsEventHunter(false);
    }

    public void beginAsEventHunter(boolean staged) {
        this.eventMimic = true;
        this.entityData.set(IS_PALE, true);
        triggerAggression("ночной охотник (кровавая луна)");
        this.entityData.set(IS_AGGRESSIVE, true);
        if (staged) beginHunterStaging();
    }

    public boolean isStaging() {
        return stageTicks > 0;
    }

    public int testStageTicks() {
        return stageTicks;
    }

    private void beginHunterStaging() {
        stageTicks = HUNTER_STAGE_TICKS;

        this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        this.setSprinting(false);
        this.getNavigation().stop();

        // Assumes the target is a player or null; any other target type would throw here.
        net.minecraft.world.entity.player.Player prey = (net.minecraft.world.entity.player.Player) this.getTarget();
        float toPrey = prey == null ? this.getYRot() : bearingTo(prey);
        // Staging turns the hunter toward its prey with its head bowed at STAGE_PITCH_DOWN for
        // HUNTER_STAGE_TICKS, empty-handed and still.
        this.snapTo(this.getX(), this.getY(), this.getZ(), toPrey, STAGE_PITCH_DOWN);
        this.setYHeadRot(toPrey);
        this.setYBodyRot(toPrey);
    }

    private float bearingTo(net.minecraft.world.entity.Entity e) {
        return (float) (net.minecraft.util.Mth.atan2(e.getZ() - this.getZ(), e.getX() - this.getX())
                * (180.0 / Math.PI)) - 90.0F;
    }

    // Smoothstep from the bowed-down pitch to endPitch
    public static float stagePitch(float progress, float endPitch) {
        // Progress is clamped to [0, 1]; at 0.5 the smoothstep gives s=0.5, halfway between 75 and
        // endPitch, easing in and out at the ends.
        float t = net.minecraft.util.Mth.clamp(progress, 0.0f, 1.0f);
        float s = t * t * (3.0f - 2.0f * t);
        return net.minecraft.util.Mth.lerp(s, STAGE_PITCH_DOWN, endPitch);
    }

    /** Оставшиеся тики стейджа перед тем, как охотник возьмёт топор. Ноль — стейджа нет. */
    private int stageTicks = 0;

    /**
     * Пока идёт стейдж — гасим все горизонтальные моторы, поворачиваемся к игроку и
     * поднимаем голову; на последнем тике вызываем endHunterStaging().
     * Возвращает true, если стейдж активен.
     */
    private boolean tickHunterStaging(Player prey) {
        if (stageTicks <= 0) return false;
        // The decrement comes before the check below, so the call that brings the counter to zero
        // is the one that takes the axe, and it still returns true.
        stageTicks--;
        // Navigation, move control, both input axes and horizontal velocity are all zeroed each
        // tick, since any one left alone would keep the mob sliding; vertical velocity is kept so
        // gravity still applies.
        getNavigation().stop();
        getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0);
        setZza(0);
        setXxa(0);
        setDeltaMovement(0, getDeltaMovement().y, 0);
        // Once set here, the lock is never released by the code shown.
        rotationLocked = true;
        // Поворот к игроку и плавный подъём головы за 100 тиков стейджа.
        double dx = prey.getX() - getX(), dz = prey.getZ() - getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        float toPrey  = bearingTo(prey);
        // Pitch is negative when looking up: with the prey's eyes 2 blocks higher at a horizontal
        // distance of 2, atan2 gives 45 degrees, so endPitch is -45.
        float endPitch = (float) -(Mth.atan2(prey.getEyeY() - getEyeY(), horiz) * 180.0 / Math.PI);
        // Progress runs from 0 to 1 only when the stage starts at 100 ticks; e.g. stageTicks 75
        // after the decrement gives 0.25, and 0 gives 1. A longer stage would start with a
        // negative progress.
        float progress = 1f - (stageTicks / 100f); // 0 → начало стейджа, 1 → конец
        setYRot(toPrey);
        setYBodyRot(toPrey);
        setYHeadRot(toPrey);
        setXRot(stagePitch(progress, endPitch));
        if (stageTicks == 0) endHunterStaging("голова поднята");
        return true;
    }

    /** Закрыть стейдж: взять топор в руку со смехом и взмахом, записать в лог. */
    private void endHunterStaging(String why) {
        // A repeat call after the stage is over and with something already in hand does nothing,
        // so the axe is not handed out and the laugh not played twice.
        if (stageTicks <= 0 && !getMainHandItem().isEmpty()) return;
        stageTicks = 0;
        // The axe is placed regardless of what was already in the main hand.
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
        swing(InteractionHand.MAIN_HAND);
        try {
            SoundEvent[] laughs = ModSounds.LAUGHS;
            // A null player means the sound is sent to everyone nearby, including any player in
            // range.
            level().playSound(null, blockPosition(),
                    laughs[random.nextInt(laughs.length)],
                    SoundSource.HOSTILE, 1f, 1f);
        } catch (Exception e) { /* без звука */ }
        LOGGER.info("[BloodMoon] охотник {} берёт топор: {}", getName().getString(), why);
    }

    /** Имя игрока по UUID (если он онлайн), иначе короткий UUID; «-» если UUID нет. Для логов. */
    private String nameOf(UUID id) {
        if (id == null) return "-";
        MinecraftServer s = level().getServer();
        if (s != null) {
            ServerPlayer p = s.getPlayerList().getPlayer(id);
            if (p != null) return p.getGameProfile().name();
        }
        // The first 8 characters of a UUID string are its first hex group, short enough for a log
        // line.
        return id.toString().substring(0, 8);
    }

    /** Имя игрока, чьё лицо носит мимик; «-» если не сохранено. Для логов. */
    private String faceName() {
        return getCopiedPlayerUUID().map(this::nameOf).orElse("-");
    }

    public boolean testIsAggressive() { return isAggressive; }

    // ── Мирный режим — операторская пауза агрессии ───────────────────────
    // Пока включён, триггеры агрессии не срабатывают. Действует ограниченное число минут
    // и гаснет сам. Не сохраняется.
    private static boolean peacefulFlag = false;
    /** Момент, когда мирный режим самоотключится. */
    private static long peacefulUntilMs = 0L;
    /** Время жизни мирного режима по умолчанию (миллисекунды) — 15 минут. */
    public static final long PEACEFUL_TTL_MS = 15 * 60 * 1000L;

    /** Мирный режим действует, если флаг стоит и срок ещё не вышел. */
    public static boolean peacefulStillOn(boolean flag, long untilMs, long nowMs) {
        // The deadline is exclusive: at exactly untilMs the mode already counts as over.
        return flag && nowMs < untilMs;
    }

    public static boolean peaceful() {
        return peacefulStillOn(peacefulFlag, peacefulUntilMs, System.currentTimeMillis());
    }

    /** Сколько минут длится текущий/последний мирный режим — для лога истечения. */
    private static long peacefulMinutes = 15;
    /** Самый длинный мирный режим, минут (4 ч). */
    public static final long PEACEFUL_MAX_MIN = 240;

    // ── Стабильные RU-ключи причин агрессии; показываются через reasonName(). ──
    public static final String AGGRO_RU_STARE = "взгляд в упор";
    public static final String AGGRO_RU_FLIGHT = "побег";
    public static final String AGGRO_RU_FLIGHT_ACCUSED = "побег после обвинения";
    public static final String AGGRO_RU_COMMAND = "команда /fakefriend test aggro";
    public static final String AGGRO_RU_TOWER = "догнал по башне";
    public static final String AGGRO_RU_CARRIER_EXPOSED = "носителя раскрыли (кровавая луна)";
    public static final String AGGRO_RU_BEATEN = "избиение: здоровье ниже половины";
    public static final String AGGRO_RU_UNMASK = "носитель снял маску";
    public static final String AGGRO_RU_NIGHT_HUNTER = "ночной охотник (кровавая луна)";
    /** Префикс причины «обвинение вслух (последнее из X)». */
    public static final String AGGRO_RU_ACCUSATION_HEAD = "обвинение вслух (последнее из ";
    /** Формат причины «обвинение вслух (последнее из X)». */
    private static final String AGGRO_RU_ACCUSATION_FMT = "обвинение вслух (последнее из %s)";

    /** Включить/выключить мирный режим на 15 минут. */
    public static void setPeaceful(boolean on) { setPeaceful(on, 15); }

    /** Мирный режим с явным сроком в минутах (от 1 до PEACEFUL_MAX_MIN). */
    public static void setPeaceful(boolean on, long minutes) {
        // The duration is clamped to 1..240 minutes, so 0 or a negative value becomes 1 and 1000
        // becomes 240.
        long m = Math.max(1L, Math.min(PEACEFUL_MAX_MIN, minutes));
        peacefulFlag = on;
        // peacefulMinutes is only updated when switching on, so after switching off it still holds
        // the last duration for the expiry log.
        if (on) peacefulMinutes = m;
        // With on false the deadline is 0, so peaceful() is false right away even if the flag were
        // left set.
        peacefulUntilMs = on ? System.currentTimeMillis() + m * 60_000L : 0L;
        // Новый режим — счётчик и антиспам с нуля.
        aggroBlockedCount = 0;
        // Turning peaceful mode on or off resets both the blocked-trigger count and the anti-spam
        // timestamps for every mimic, since they are static.
        aggroSaidAt.clear();
    }

    /** Срок текущего/последнего мирного режима, минут. */
    public static long peacefulMinutes() { return peacefulMinutes; }

    /** Сколько секунд осталось мирному режиму; 0 — не действует. */
    public static long peacefulSecondsLeft() {
        if (!peaceful()) return 0;
        // Integer division rounds down, so 1999 ms left shows as 1 s.
        return Math.max(0, (peacefulUntilMs - System.currentTimeMillis()) / 1000);
    }

    /** Если срок мирного режима вышел — сбросить его и сообщить операторам. */
    public static void tickPeaceful(MinecraftServer server) {
        // The flag is checked first so expiry is announced only once: the flag is cleared right
        // after and later calls return here.
        if (!peacefulFlag) return;
        if (peaceful()) return;
        peacefulFlag = false;
        peacefulUntilMs = 0L;
        LOGGER.warn("[Mimic] мирный режим погас сам — срок {} мин вышел", peacefulMinutes);
        broadcastAlways(server, Component.literal("[FakeFriend] ").withStyle(ChatFormatting.AQUA)
                .append(ModText.c("aggro.fakefriend.peaceful.expired",
                "мирный режим погас сам (прошло %s мин) — мимик снова может разозлиться",
                peacefulMinutes).withStyle(ChatFormatting.WHITE)));
    }

    /** Сообщение операторам, только пока действует мирный режим. */
    public static void broadcast(MinecraftServer server, String text) {
        broadcast(server, Component.literal(text));
    }

    /** Сообщение операторам, только пока действует мирный режим. */
    public static void broadcast(MinecraftServer server, Component text) {
        // Unlike broadcastAlways, this one stays silent outside peaceful mode, so these messages
        // only reach operators while aggression is paused.
        if (!peaceful()) return;   // не в мирном режиме — молчим
        broadcastAlways(server, text);
    }

    /** Строку — операторам, без проверки мирного режима. */
    public static void broadcastAlways(MinecraftServer server, String text) {
        broadcastAlways(server, Component.literal(text));
    }

    /** Компонент — всем операторам онлайн, без проверки мирного режима. */
    public static void broadcastAlways(MinecraftServer server, Component msg) {
        // With no server, as on the client, nothing is sent.
        if (server == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (isOperator(p)) p.sendSystemMessage(msg);
        }
    }

    /** Проверка оператора — единый предикат MimicCommand.OPERATOR_ONLY. */
    public static boolean isOperator(ServerPlayer p) {
        return p != null && MimicCommand.OPERATOR_ONLY.test(p.createCommandSourceStack());
    }

    /** RU-ключ причины агрессии → переводимый компонент; неизвестный ключ выводится как есть. */
    public static MutableComponent reasonName(String ru) {
        if (ru == null || ru.isEmpty()) return Component.empty();
        // Обвинение содержит имя — распознаётся по префиксу.
        if (ru.startsWith(AGGRO_RU_ACCUSATION_HEAD)) {
            String name = ru.substring(AGGRO_RU_ACCUSATION_HEAD.length());
            // Only one closing parenthesis is removed, so a name that itself ends in ")" keeps it.
            if (name.endsWith(")")) name = name.substring(0, name.length() - 1);
            return ModText.c("aggro.fakefriend.accusation", AGGRO_RU_ACCUSATION_FMT, name);
        }
        return switch (ru) {
            case AGGRO_RU_STARE  -> ModText.c("aggro.fakefriend.stare", AGGRO_RU_STARE);
            case AGGRO_RU_FLIGHT  -> ModText.c("aggro.fakefriend.flight", AGGRO_RU_FLIGHT);
            case AGGRO_RU_FLIGHT_ACCUSED ->
                 ModText.c("aggro.fakefriend.flight_accused", AGGRO_RU_FLIGHT_ACCUSED);
            case AGGRO_RU_COMMAND ->
                 ModText.c("aggro.fakefriend.command", AGGRO_RU_COMMAND);
            case AGGRO_RU_TOWER -> ModText.c("aggro.fakefriend.tower", AGGRO_RU_TOWER);
            case AGGRO_RU_CARRIER_EXPOSED ->
                 ModText.c("aggro.fakefriend.carrier_exposed", AGGRO_RU_CARRIER_EXPOSED);
            case AGGRO_RU_BEATEN -> ModText.c("aggro.fakefriend.beaten", AGGRO_RU_BEATEN);
            case AGGRO_RU_UNMASK -> ModText.c("aggro.fakefriend.unmask", AGGRO_RU_UNMASK);
            case AGGRO_RU_NIGHT_HUNTER -> ModText.c("aggro.fakefriend.night_hunter", AGGRO_RU_NIGHT_HUNTER);
            // A reason not listed is shown untranslated as the raw string.
            default      -> Component.literal(ru);
        };
    }

    // ── Антиспам сообщений о заблокированной агрессии: одно на (ник, причина) раз в 10 с ──
    private static final Map<String, Long> aggroSaidAt = new ConcurrentHashMap<String, Long>();
    private static int aggroBlockedCount = 0; // сколько триггеров агрессии заблокировал мирный режим
    private static final long AGGRO_SAY_EVERY_MS = 10_000;

    /** Триггер агрессии в мирном режиме: не нападаем, только считаем и сообщаем операторам. */
    private void aggroBlocked(String reason) {
        aggroBlockedCount++;
        final String who = getName().getString();
        final long now = System.currentTimeMillis();
        // The key pairs the mimic's name with the reason, so mimics that share a name also share
        // one anti-spam slot.
        String ключ = who + "|" + reason;
        Long last = aggroSaidAt.get(ключ);
        // Every blocked trigger is counted, but a message goes out at most once per 10 s for each
        // key; the first time a key is seen, it is always reported.
        boolean say = (last == null) || (now - last >= AGGRO_SAY_EVERY_MS);
        if (!say) return;
        aggroSaidAt.put(ключ, now);
        LOGGER.warn("[Mimic] ТРИГГЕР АГРЕССИИ «{}» у {} — мирный режим, не нападаю (всего {})",
                reason, who, aggroBlockedCount);
        broadcast(level().getServer(), Component.literal("[FakeFriend] ").withStyle(ChatFormatting.RED)
                .append(ModText.c("aggro.fakefriend.blocked.label", "ТРИГГЕР АГРЕССИИ: ").withStyle(ChatFormatting.YELLOW))
                .append(reasonName(reason).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" (").append(getName()).append(")").withStyle(ChatFormatting.GRAY))
                .append(ModText.c("aggro.fakefriend.blocked.tail",
                " — не нападаю (№%s, мирный режим ещё %s с)", aggroBlockedCount, peacefulSecondsLeft())
                .withStyle(ChatFormatting.DARK_GRAY)));
    }

    /** Сколько триггеров агрессии заблокировал мирный режим. */
    public static int aggroBlockedCount() { return aggroBlockedCount; }

    /** Перевести мимика в агрессию (или только сообщить, если включён мирный режим). */
    private void triggerAggression(String povod) {
        // The peaceful check comes before the already-aggressive check, so even an angry mimic
        // reports blocked triggers while peaceful mode is on.
        if (peaceful()) {
            aggroBlocked(povod);
            return;
        }
        if (isAggressive) return;  // уже в агрессии

        isAggressive = true;
        noProgressTicks = 0;
        lastDistanceToTarget = Double.MAX_VALUE;
        // Entering aggression restores full health.
        setHealth(getMaxHealth());
        abortEating();
        // Сброс режима носителя перед агрессией.
        carrier = false;
        carrierFrames.clear();
        setShiftKeyDown(false);
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(AXE_ITEM));

        // A counter is used instead of a flag, so each trigger gives a new value that the client
        // can notice as a change.
        entityData.set(SCARE_TRIGGER, entityData.get(SCARE_TRIGGER) + 1); // сигнал клиенту для анимации

        // Scary music plays only when shoutLoudest() returns false.
        if (!shoutLoudest()) playScaryMusic();
        // When event rules are suspended, the creepy message is skipped while everything else
        // above has already happened.
        if (eventRulesSuspended()) return;
        // The creepy message goes out in roughly 1 out of 10 aggressions.
        if (random.nextFloat() < 0.1f) sendCreepyMessage();
    }

    /**
     * Случайная страшная музыка (не повторяя прошлую), а в агрессии ещё и смех.
     * Ошибки воспроизведения глушатся.
     */
    private void playScaryMusic() {
        SoundEvent[] scarySounds = {
                ModSounds.SCARY_CAVE_10, ModSounds.SCARY_CAVE_11, ModSounds.SCARY_CAVE_12,
                ModSounds.SCARY_CAVE_13, ModSounds.SCARY_CAVE_14, ModSounds.SCARY_CAVE_15,
                ModSounds.SCARY_CAVE_17, ModSounds.SCARY_CAVE_19, ModSounds.SCARY_CAVE_20, ModSounds.SCARY_CAVE_21
        };

        int randomScaryIndex;
        do {
            randomScaryIndex = random.nextInt(scarySounds.length);
        } while (randomScaryIndex == lastScarySound && scarySounds.length > 1);

        lastScarySound = randomScaryIndex;

        try {
            level().playSound(null, blockPosition(), scarySounds[randomScaryIndex],
                    SoundSource.HOSTILE, 1.0f, 1.0f);
        } catch (Exception e) {
            // без звука
        }

        // playScaryMusic runs after isAggressive is set, so a call from triggerAggression also
        // plays a laugh.
        if (isAggressive) {
            SoundEvent[] laughs = ModSounds.LAUGHS;
            int randomLaughIndex;
            do {
                randomLaughIndex = random.nextInt(laughs.length);
            } while (randomLaughIndex == lastLaughSound && laughs.length > 1);

            lastLaughSound = randomLaughIndex;

            try {
                level().playSound(null, blockPosition(), laughs[randomLaughIndex],
                        SoundSource.HOSTILE, 1.0f, 1.0f);
            } catch (Exception e) {
                // без звука
            }
        }
    }
    private boolean axeHolding = false;         // топор в руках

    // ── МЕТОДЫ: ЖИЗНЕННЫЙ ЦИКЛ ───────────────────────────────────────────────

    public void endEncounter(EncounterEndReason reason) {
        // Guard makes the call idempotent: the spoof removal, vanish music and discard run at most
        // once per entity, whatever reasons come in later.
        if (hasEncounterEnded) {
            return;
        }

        hasEncounterEnded = true;
        // The axe breach is aborted first, before navigation stops and the entity is discarded, so
        // any axe state is undone while the mimic still exists.
        abortAxeBreach();
        log("endEncounter reason={}, pos=[{},{},{}], target={}",
                reason, (int)getX(), (int)getY(), (int)getZ(),
                getTarget() != null ? getTarget().getName().getString() : "null");
        // Убираем подмену LocatorBar у жертвы — иначе она продолжит видеть сигнал
        // от исчезающей сущности.
        clearVictimLocatorSpoof();
        playVanishMusic();

        this.getNavigation().stop();
        this.setTarget(null);
        this.aggressiveTargets.clear();
        this.sidestepActive = false;

        stopBuildChase();

        // Discard comes last; the cleanup above still needs level(), the target and the entity id.
        this.discard();
    }

    /** Снимает подмену LocatorBar у жертвы (шлёт active=false, entityId=0). */
    private void clearVictimLocatorSpoof() {
        if (victimUuid == null) {
            return;
        }
        // The UUID is cleared before the early returns, so a failed or skipped removal is never
        // retried, and a later endEncounter or resend sees no victim.
        UUID victim = victimUuid;
        victimUuid = null;
        if (!(this.level() instanceof ServerLevel sw)) {
            return;
        }
        UUID spoofedSource = getCopiedPlayerUUID().orElse(null);
        if (spoofedSource == null) {
            return;
        }
        // The victim is looked up by UUID on every call, not held as a reference, because the
        // player object is replaced when they rejoin; a missing player means nothing is sent.
        ServerPlayer serverVictim = sw.getServer().getPlayerList().getPlayer(victim);
        if (serverVictim == null) {
            return; // жертва уже вышла
        }
        // Entity id 0 with active=false tells the victim's client to stop redirecting the copied
        // player's locator signal to this entity.
        ServerPlayNetworking.send(serverVictim,
                new LocatorSpoofPayload(spoofedSource, 0, false));
        log("LocatorSpoof removed for victim={}", serverVictim.getName().getString());
    }

    /**
     * Заново шлёт LocatorSpoof перезашедшей жертве этого мимика.
     * @return true, если подмена отправлена.
     */
    public boolean resendLocatorSpoofTo(ServerPlayer rejoined) {
        // Only the player stored as this mimic's victim gets the spoof back; anyone else who
        // rejoins returns false, so a caller can ask every mimic in turn.
        if (victimUuid == null || !victimUuid.equals(rejoined.getUUID())) {
            return false;
        }
        UUID spoofedSource = getCopiedPlayerUUID().orElse(null);
        if (spoofedSource == null) {
            return false;
        }
        // Sends this.getId() rather than a stored id, so the payload matches the entity as it
        // exists now.
        ServerPlayNetworking.send(rejoined,
                new LocatorSpoofPayload(spoofedSource, this.getId(), true));
        log("LocatorSpoof выслан заново: {} перезашёл, подмена {} → сущность {}",
                rejoined.getName().getString(), spoofedSource, this.getId());
        return true;
    }

    // Тестовые доступы к victimUuid.
    public void testSetVictimUuid(UUID uuid) { this.victimUuid = uuid; }
    public UUID testVictimUuid() { return this.victimUuid; }

    /**
     * Static, so the gap is shared by every mimic in the JVM. Starting at -1000 makes the first
     * vanish at game time 0 already due, since |0 - (-1000)| >= 20.
     */
    private static long lastVanishMusicTick = -1000L;
    private static final int VANISH_MUSIC_GAP_TICKS = 20; // ~1с между треками исчезновения

    /** Прошло ли достаточно тиков с прошлого трека (по модулю разницы). */
    public static boolean vanishMusicDue(long now, long last) {
        // Math.abs also makes it due when game time has moved backwards relative to the stored
        // tick, for example after switching to a world with a smaller time. With now=105 and
        // last=90 the gap is 15, so not due; with now=110 it is.
        return Math.abs(now - last) >= VANISH_MUSIC_GAP_TICKS;
    }

    private void playVanishMusic() {
        if (!(this.level() instanceof ServerLevel sw)) return;
        long now = sw.getGameTime();
        if (!vanishMusicDue(now, lastVanishMusicTick)) return;
        // The tick is stamped before the track check, so an empty track list still uses up the
        // gap.
        lastVanishMusicTick = now;

        SoundEvent[] tracks = dev.milaria.fakefriend.registry.ModSounds.BACKGROUNDS;
        if (tracks == null || tracks.length == 0) {
            logWarn("playVanishMusic: треков нет вовсе");
            return;
        }
        // A random track is picked each time; the list is known to be non-empty here, so nextInt
        // never gets a zero bound.
        SoundEvent chosen = tracks[this.random.nextInt(tracks.length)];
        log("playVanishMusic: {} из {}", chosen.location(), tracks.length);

        // A null player means every nearby player hears it, including the victim.
        sw.playSound(null, this.getX(), this.getY(), this.getZ(), chosen,
                SoundSource.MUSIC, 1.0f, 1.0f);
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel w, net.minecraft.world.damagesource.DamageSource s) {
        // Пока правила события действуют, агрессивный мимик неуязвим.
        if (eventRulesSuspended()) return super.isInvulnerableTo(w, s);
        return isAggressive;
    }

    @Override
    public boolean doHurtTarget(ServerLevel world, Entity target) {
        boolean success = super.doHurtTarget(world, target);
        // Удар по оригиналу, которого копирует мимик, передаётся BloodMoonManager.
        if (success && !isPaleHunter()
                && target instanceof Player hitPlayer
                && getCopiedPlayerUUID()
                        .map(hitPlayer.getUUID()::equals)
                        .orElse(false)) {
            dev.milaria.fakefriend.event.BloodMoonManager.onCarrierStruckOriginal(
                    hitPlayer.getUUID());
        }
        if (success) {
            this.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        }
        return success;
    }

    // ── ПЕРСИСТЕНТНЫЕ ПОЛЯ (NBT) ──────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(ValueOutput nbt) {
        super.addAdditionalSaveData(nbt);
        nbt.store("stalkingTimer", com.mojang.serialization.Codec.INT, this.stalkingTimer);
        nbt.store("stalkingGoalTicks", com.mojang.serialization.Codec.INT, this.stalkingGoalTicks);
        nbt.store("isAggressive", com.mojang.serialization.Codec.BOOL, this.isAggressive);
        nbt.store("traitChattiness", com.mojang.serialization.Codec.FLOAT, this.traitChattiness);
        nbt.store("traitBoldness", com.mojang.serialization.Codec.FLOAT, this.traitBoldness);
        nbt.store("traitRestlessness", com.mojang.serialization.Codec.FLOAT, this.traitRestlessness);
        nbt.store("traitQuirks", com.mojang.serialization.Codec.INT, this.traitQuirks);
        nbt.store("axeBlocksBroken", com.mojang.serialization.Codec.INT, this.axeBlocksBroken);
        nbt.store("axeHolding", com.mojang.serialization.Codec.BOOL, this.axeHolding);
        nbt.store("axeSavedMainHand", ItemStack.OPTIONAL_CODEC, this.axeSavedMainHand);
        // Блоки построек упаковываются в long'и.
        if (!placedBlocks.isEmpty()) {
            long[] packed = new long[placedBlocks.size()];
            int i = 0;
            // BlockPos.asLong packs x, y and z into one long, and BlockPos.of reverses it. The
            // LinkedHashSet keeps placement order in the saved array.
            for (BlockPos p : placedBlocks) packed[i++] = p.asLong();
            nbt.store("placedBlocks", com.mojang.serialization.Codec.LONG_STREAM,
                    java.util.stream.LongStream.of(packed));
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput nbt) {
        super.readAdditionalSaveData(nbt);
        this.stalkingTimer = nbt.read("stalkingTimer", com.mojang.serialization.Codec.INT).orElse(0);
        // The 600 default is the low end of the 600..1399 range rolled at construction.
        this.stalkingGoalTicks = nbt.read("stalkingGoalTicks", com.mojang.serialization.Codec.INT).orElse(600);
        this.isAggressive = nbt.read("isAggressive", com.mojang.serialization.Codec.BOOL).orElse(false);
        this.axeBlocksBroken = nbt.read("axeBlocksBroken", com.mojang.serialization.Codec.INT).orElse(0);
        this.axeHolding = nbt.read("axeHolding", com.mojang.serialization.Codec.BOOL).orElse(false);
        this.axeSavedMainHand = nbt.read("axeSavedMainHand", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        // Блоки построек: при загрузке берём не больше 512.
        this.placedBlocks.clear();
        nbt.read("placedBlocks", com.mojang.serialization.Codec.LONG_STREAM)
                .ifPresent(stream -> stream.limit(PLACED_CAP)
                        .forEach(v -> this.placedBlocks.add(BlockPos.of(v))));
        // Если квирки сохранены — черты читаются из NBT и заново не роллятся.
        nbt.read("traitQuirks", com.mojang.serialization.Codec.INT).ifPresent(q -> {
            this.traitQuirks = q;
            this.traitChattiness = nbt.read("traitChattiness", com.mojang.serialization.Codec.FLOAT).orElse(1.0f);
            this.traitBoldness = nbt.read("traitBoldness", com.mojang.serialization.Codec.FLOAT).orElse(1.0f);
            this.traitRestlessness = nbt.read("traitRestlessness", com.mojang.serialization.Codec.FLOAT).orElse(1.0f);
            // Set here so a later rollPersonality, if it checks this flag, keeps the loaded
            // traits.
            this.personalityRolled = true;
        });
    }

    // ── AI: СЛЕЖКА ────────────────────────────────────────────────────────────

    class MimicStalkGoal extends Goal {
        private final MimicEntity mimic;

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        private int scanCooldown = 0;
        private int boostTicks = 0;
        private int teleportCooldown = 0;

        public MimicStalkGoal(MimicEntity m) {
            this.mimic = m;
        }

        @Override
        public boolean canUse() {
            // Stalking yields to aggression and building, and needs a target; the cast to Player
            // in tick assumes the target is always a player.
            return !mimic.isAggressive && !mimic.isBuilding() && mimic.getTarget() != null;
        }

        @Override
        public void tick() {
            // A sidestep owns movement; navigation is stopped every tick so pathing cannot fight
            // the step.
            if (mimic.sidestepActive) {
                mimic.getNavigation().stop();
                return;
            }
            if (mimic.isOccupied()) {
                return;
            }
            Player target = (Player) mimic.getTarget();
            if (target == null) {
                return;
            }
            double dist = mimic.distanceTo(target);
            boolean watched = mimic.isPlayerLookingAtMe(target);
            boolean targetInside = !mimic.level().canSeeSky(target.blockPosition());
            boolean mimicOutside = mimic.level().canSeeSky(mimic.blockPosition());
            // Жертва в доме, мимик снаружи: сперва смотрит сквозь стекло, потом ищет вход.
            if (targetInside && mimicOutside && !mimic.isBreachMode) {
                // A stare starts only when none is running; it lasts 40..99 ticks, and breach mode
                // begins only once it runs out.
                if (mimic.isLookingThroughGlass(target) && mimic.glassStareTimer <= 0) {
                    mimic.glassStareTimer = 40 + mimic.getRandom().nextInt(60);
                    mimic.getNavigation().stop();
                }
                if (mimic.glassStareTimer > 0) {
                    mimic.glassStareTimer--;
                    mimic.getLookControl().setLookAt(target, 30.0F, 30.0F);
                    return;
                }
                mimic.isBreachMode = true;
            }
            // Breach mode and its entrance are dropped as soon as the target comes out or the
            // mimic gets under cover.
            if ((!targetInside || !mimicOutside) && mimic.isBreachMode) {
                mimic.isBreachMode = false;
                mimic.entranceTarget = null;
            }
            if (mimic.isBreachMode) {
                // The post-decrement rescans on the first tick, then every 61 ticks. A null
                // entrance falls through to normal following.
                if (scanCooldown-- <= 0) {
                    mimic.entranceTarget = mimic.scanForEntrances(target);
                    scanCooldown = 60;
                }
                if (mimic.entranceTarget != null) {
                    mimic.getNavigation().moveTo(mimic.entranceTarget.getX(), mimic.entranceTarget.getY(),
                            mimic.entranceTarget.getZ(), 1.2);
                    return;
                }
            }
            // Дистанция слежки: в доме ближе, на бегущей жертве дальше, смелость сокращает.
            boolean inHouse = !mimic.level().canSeeSky(mimic.blockPosition())
                    || !mimic.level().canSeeSky(target.blockPosition());
            // Boldness narrows the open-ground band. At boldness 1.0 it is 11..18 blocks; at 2.0
            // it is 6..13.
            double openMin = 16.0 - 5.0 * mimic.traitBoldness;
            double dMax = target.isSprinting() ? 20.0 : inHouse ? 3.5 : openMin + 7.0;
            double dMin = target.isSprinting() ? 14.0 : inHouse ? 2.0 : openMin;
            boolean onScreen = mimic.isOnVictimScreen(target);
            if (!onScreen && !inHouse) {
                // Off-screen and outdoors it may close in to 5..7 blocks, since the victim can't
                // see it.
                dMin = Math.min(dMin, 5.0);
                dMax = Math.min(dMax, 7.0);
            }
            // Вне экрана жертвы ускоряется, на экране быстро сбрасывает ускорение.
            if (onScreen) {
                // Boost drains 3 per tick on screen and fills 1 per tick off screen, capped at 20.
                // A full boost is gone in 7 visible ticks.
                boostTicks = Math.max(0, boostTicks - BOOST_DECAY);
            } else {
                boostTicks = Math.min(BOOST_RAMP, boostTicks + 1);
            }
            boolean actingHuman = !mimic.isAggressive && onScreen;
            double speedMod = MimicEntity.followSpeedMod(boostTicks, mimic.isAggressive, onScreen);
            // Inside dMax with line of sight it holds position and stops only when closer than
            // dMin. Otherwise it closes in, but never nearer than 3 blocks.
            if (!(dist > dMax) && mimic.hasLineOfSight(target)) {
                if (dist < dMin) {
                    mimic.getNavigation().stop();
                }
            } else {
                if (dist <= 3.0) {
                    mimic.getNavigation().stop();
                    return;
                }
                if (mimic.repathCooldownTicks > 0) {
                    mimic.repathCooldownTicks--;
                }
                // Progress counts only for a gain of more than 0.2 blocks. The baseline moves only
                // on progress, so slow drift still builds up noProgressTicks, and more than 60
                // forces a repath.
                if (dist >= mimic.lastDistanceToTarget - 0.2) {
                    mimic.noProgressTicks++;
                } else {
                    mimic.noProgressTicks = 0;
                    mimic.lastDistanceToTarget = dist;
                }
                double movedThreshold = mimic.isAggressive ? 3.5 : 2.0;
                // distSqr is compared with the squared threshold: 2 blocks (4) when calm, 3.5
                // blocks (12.25) when aggressive.
                boolean targetMoved = target.blockPosition().distSqr(mimic.lastTargetBlockPos)
                        > movedThreshold * movedThreshold;
                boolean navIdle = mimic.getNavigation().isDone();
                boolean cooldownExpired = mimic.repathCooldownTicks <= 0;
                boolean cantSeeTargetFar = !mimic.hasLineOfSight(target) && dist > 8.0;
                boolean stuckDetected = mimic.noProgressTicks > 60;
                boolean shouldRepath = navIdle || cooldownExpired || targetMoved || cantSeeTargetFar || stuckDetected;
                // A clear straight line skips the pathfinder entirely and does not reset the
                // repath cooldown.
                if (mimic.hasClearWalkableLine(target)) {
                    mimic.moveStraightTowards(target, speedMod);
                    mimic.maybeSprintJump(!actingHuman);
                    mimic.lastTargetBlockPos = target.blockPosition();
                    return;
                }
                if (shouldRepath) {
                    mimic.getNavigation().moveTo(target, speedMod);
                    mimic.lastTargetBlockPos = target.blockPosition();
                    mimic.lastRepathAge = mimic.tickCount;
                    if (mimic.isAggressive) {
                        // Aggressive and close with sight: 20 ticks between repaths. Aggressive
                        // but far or blind: 10..15. Calm: 25..40.
                        if (mimic.hasLineOfSight(target) && !(dist > 12.0)) {
                            mimic.repathInterval = 20;
                        } else {
                            mimic.repathInterval = 10 + mimic.getRandom().nextInt(6);
                        }
                    } else {
                        mimic.repathInterval = 25 + mimic.getRandom().nextInt(16);
                    }
                    mimic.repathCooldownTicks = mimic.repathInterval;
                }
            }
            // Далеко отставший и никем не видимый мимик переносится за спину жертвы.
            if (--teleportCooldown <= 0) {
                teleportCooldown = 70 + mimic.getRandom().nextInt(90);
                if (dist > 25.0 && !watched && !onScreen) {
                    // The destination is behind the victim's look direction: 8 blocks outdoors, 3
                    // indoors. It needs two air blocks over a block with a collision shape, or the
                    // mimic stays put.
                    Vec3 dest = target.position().add(target.getViewVector(1.0F).scale(inHouse ? -3.0 : -8.0));
                    BlockPos feet = BlockPos.containing(dest);
                    Level w = mimic.level();
                    if (w.isEmptyBlock(feet) && w.isEmptyBlock(feet.above())
                            && !w.getBlockState(feet.below()).getCollisionShape(w, feet.below()).isEmpty()) {
                        mimic.snapTo(dest.x, dest.y, dest.z, mimic.getYRot(), mimic.getXRot());
                    }
                }
            }
        }
    }

    // ── НАСТРОЙКА КОПИИ ───────────────────────────────────────────────────────

    public void setupMimic(Player target, Player source) {
        // Every per-encounter field is reset here, because the same entity can be set up again for
        // a new source and target.
        this.entityData.set(IS_PALE, false);
        this.contactMade = false;
        this.obvineniy = 0;
        this.onScreenTicks = 0;
        this.setTarget(target);
        this.entityData.set(MIMIC_UUID_STR, source.getUUID().toString());
        this.setCustomName(source.getName());
        this.setCustomNameVisible(true);
        // Копия снаряжения источника; с мимика ничего не выпадает.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Items are copied so that later changes to the source's gear don't show on the mimic.
            // A drop chance of 0 means nothing is duplicated on death.
            this.setItemSlot(slot, source.getItemBySlot(slot).copy());
            this.setDropChance(slot, 0.0F);
        }
        if (target instanceof ServerPlayer serverVictim) {
            // The victim is recorded only when the spoof is sent, so clear and resend are limited
            // to server-side players.
            this.victimUuid = serverVictim.getUUID();
            ServerPlayNetworking.send(serverVictim,
                    new LocatorSpoofPayload(source.getUUID(), this.getId(), true));
            log("LocatorSpoof sent to victim={} → redirect source={} to entityId={}",
                    serverVictim.getName().getString(), source.getUUID(), this.getId());
        }
        stopBuildChase();
        this.buildCheckCooldown = 1;
        this.buildRepathCheck = 20;
        rollPersonality();
        this.sidestepDone = false;
        this.sidestepActive = false;
        this.sidestepStepsLeft = 0;
        this.sidestepNextTick = 0;
        this.sidestepDir = 1;
        this.sidestepTimeout = 0;
        this.lastPlayerPos = Vec3.ZERO;
        this.playerStillTicks = 0;
        this.lastMimicPos2 = Vec3.ZERO;
        this.mimicStillTicks2 = 0;
        this.watchedTicks2 = 0;
        this.closeContactTicks2 = 0;
    }

    public int getTeamColor() {
        // The value is 0x00AA00, a green RGB color.
        return 43520; // 0x00AA00
    }

    public void setSpeaking(boolean speaking) {
        if (this.entityData.get(IS_SPEAKING) != speaking) {
            log("значок микрофона: {}",
                    speaking ? "ПОКАЗАТЬ (рот открыт)" : "убрать");
        }
        this.entityData.set(IS_SPEAKING, speaking);
    }

    public boolean isSpeaking() {
        return this.entityData.get(IS_SPEAKING);
    }

    public Optional<UUID> getCopiedPlayerUUID() {
        String s = this.entityData.get(MIMIC_UUID_STR);
        try {
            // An empty or malformed string gives an empty Optional instead of an exception, so
            // callers treat the mimic as copying no one.
            return s.isEmpty() ? Optional.empty() : Optional.of(UUID.fromString(s));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private static final StackWalker STACK_WALKER = StackWalker.getInstance();

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        ItemStack stack = super.getItemBySlot(slot);
        // На клиенте шлем мимика скрыт от вызовов из Xaero's Minimap.
        if (slot == EquipmentSlot.HEAD && !stack.isEmpty() && this.level().isClientSide()) {
            return isCalledFromXaeroMinimap() ? ItemStack.EMPTY : stack;
        }
        return stack;
    }

    private static boolean isCalledFromXaeroMinimap() {
        // Only the 16 innermost frames are checked, which bounds the cost. A call from the xaero
        // package that sits deeper still sees the helmet.
        return STACK_WALKER.walk(frames -> frames.limit(16L)
                .anyMatch(f -> f.getClassName().startsWith("xaero.")));
    }
}
