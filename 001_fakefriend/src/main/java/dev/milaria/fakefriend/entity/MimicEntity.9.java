package dev.milaria.fakefriend.entity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class MimicEntity extends Monster {

    public enum EncounterEndReason {
        TARGET_FLED,
        SWIM_TOO_LONG,
        HORIZONTAL_STUCK,
        MAIN_SOURCE_CLOSE,
        TARGET_DEAD,
        NO_PLAYER_FOUND,
        SOURCE_LEFT
    }

    private enum ActionState { IDLE, PREPARING, LOOKING, EXECUTING }
    private ActionState currentAction = ActionState.IDLE;
    private int actionTimer = 0;
    private int assignedTask = -1;
    private int xpBurstsLeft = 2;
    private boolean isAggressive = false;

    private ItemStack currentActionItem = ItemStack.EMPTY;

    // Отслеживание застревания
    private net.minecraft.world.phys.Vec3 lastPos = net.minecraft.world.phys.Vec3.ZERO;
    private int stuckTicks = 0;

    private BlockPos miningPos = null;

    // Детектор горизонтального застревания
    private Vec3 lastTrackedXZ = Vec3.ZERO;
    private int horizontalStagnationTicks = 0;

    // --- Слом блоков инструментом ---
    private int axeBlocksBroken = 0;        // сломано блоков за встречу
    private BlockPos axeTargetPos = null;   // ломаемый блок
    private float axeProgress = 0f;         // накопленный прогресс 0..1
    private BlockPos axeMemoryPos = null;    // запомненный недоломанный блок (на случай смены цели)
    private float axeMemoryProgress = 0f;
    private Block axeMemoryBlock = null;     // проверка, что блок на месте тот же
    private int axeStage = -1;              // последняя отправленная анимация трещин (-1 = сброс)
    private int axeTicks = 0;               // тики в текущей попытке
    private int axeScanCooldown = 0;        // пауза до следующего поиска блока для слома
    private int lastAxeBreakAge = -100000;  // tickCount в момент последнего слома
    private ItemStack axeSavedMainHand = ItemStack.EMPTY; // предмет в руке до слома
    private boolean axeHolding = false;
    private int axeSwings = 0;              // взмахи за сессию слома
    private float axeFacingErrorMax = 0f;   // максимальная ошибка наведения на блок

    private boolean axeTargetIsDoor = false;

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
        if (axeTicks % 5 == 0) { // ~4 удара/сек
            swing(InteractionHand.MAIN_HAND);
            axeSwings++;
        }
        if (axeTicks % 4 == 0) { // звук удара каждые 4 тика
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
        return dxz <= 3.5 && Math.abs(player.getY() - this.getY()) <= 1.5;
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

}
