package dev.milaria.fakefriend.entity;
import dev.milaria.fakefriend.event.BloodMoonManager;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimicEntity extends Monster {

    private static final Logger LOGGER = LoggerFactory.getLogger("mimic");

    public static final EntityDataAccessor<Boolean> IS_PALE =
            SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.BOOLEAN);
    public static final Set<MimicEntity> ACTIVE_MIMICS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private boolean isAggressive = false;
    private boolean eventMimic = false;
    private boolean bowHolding = false;
    private BlockPos axeTargetPos = null;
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
            LivingEntity attacker = (LivingEntity) (Object) monster;
            this.getNavigation().moveTo(attacker, 1.2);
            // Damage is a flat 4.0 applied from within 3 blocks, every tick while in reach, and
            // separate from the normal attack cooldown.
            if (this.distanceTo(attacker) < 3) {
                attacker.hurtServer((ServerLevel) this.level(), this.damageSources().mobAttack(this), 4.0f);
                this.swing(InteractionHand.MAIN_HAND);
            }
        }
    }
}
