package dev.milaria.fakefriend.entity;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class MimicEntity extends Monster {
    private boolean isAggressive = false;
    private boolean hasEncounterEnded = false;
    private int noProgressTicks = 0;

    // --- Постройка блоков под врага ---

    private enum BuildPhase {NONE, UP, ACROSS}

    /** Блок, которым мимик строит столб и мост. */
    private static final Block BUILD_BLOCK = Blocks.DIRT;

    /** Неудачных циклов постройки подряд. */
    private int buildFailedCycles = 0;
    /** Итог текущего цикла постройки: удачен ли он. */
    private boolean buildCycleOk = false;

    private BuildPhase buildPhase = BuildPhase.NONE;
    private double buildFloorY;            // «Пол» столба — контрольная высота, от которой ведём счёт.
    private int buildBlocksPlaced;         // Блоков поставлено в текущем цикле.
    private int buildStepCooldown;         // Пауза между последовательными действиями-блоками.
    private int buildStallTicks;           // Тиков без продвижения постройки.
    private int buildPhaseHold;            // Кулдаун между авто-сменой фаз (анти-дрожь).
    private double buildBestDist = Double.MAX_VALUE;
    private ItemStack buildSavedMainHand = ItemStack.EMPTY;
    private double buildStandY;            // Эталон высоты для шага: «поднимись хоть на блок».
    private boolean buildStandYSet;
    private double buildColumnX, buildColumnZ;   // Ось столба — фиксирована, чтоб прыжок бил в центр.
    private double buildJumpPeak;              // Пик текущего прыжка — чтоб не путать промах по высоте с занятой клеткой.
    private int buildFailedJumps;              // Прыжков подряд без блока — ловим потолок, не даём скакать бесконечно.
    /** Столб начат в воде; флаг снимается, когда мимик выходит на воздух. */
    private boolean waterColumnActive;

    private boolean jumpInProgress; // Прыжок начат и ещё не завершился приземлением.
    private boolean placedThisJump;
    private double jumpFromY;

    // Итоги постройки — для лога и тестов.
    private int statJumps, statPlacedUp, statPlacedAcross, statMissWindow, statDodges;
    private int statMissCell;
    private int statPhaseFlips;

    public static boolean axeBreachEnabled = true;

    public static boolean debugBreach = false;

    private int axeBlocksBroken;                  // Сколько помех сломали за текущую «жизнь».
    private BlockPos axeTargetPos = null;         // Помеха, по которой бьём прямо сейчас.
    private int axeScanCooldown;                  // Антиспам-кулдаун поиска помехи на пути.

    /** Взгляд зафиксирован на блоке (см. {@link #faceBlock}). */
    private boolean rotationLocked = false;

    /** Число уклонений от потолка за цикл постройки. */
    private int ceilingDodges;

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
            if (buildFailedJumps >= 4) {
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
        buildStepCooldown = 5;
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
        buildPhaseHold = 10;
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
        axeScanCooldown = 10;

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
        if (canReachByPath(player) && noProgressTicks < 40) {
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
        int r = (int) Math.ceil(4.5);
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
}
