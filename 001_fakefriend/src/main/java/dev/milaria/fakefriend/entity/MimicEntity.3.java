package dev.milaria.fakefriend.entity;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.compat.MindCompat;
import dev.milaria.fakefriend.voice.MindJournal;
import dev.milaria.fakefriend.voice.VoiceFocus;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class MimicEntity extends Monster {

    public static final EntityDataAccessor<Boolean> IS_AGGRESSIVE = SynchedEntityData.defineId(MimicEntity.class,
            EntityDataSerializers.BOOLEAN);

    public enum EncounterEndReason {
        TARGET_FLED,          // жертва убежала и её не удалось заменить
        SWIM_TOO_LONG,        // слишком долго плывёт в воде (~2 минуты)
        HORIZONTAL_STUCK,
        MAIN_SOURCE_CLOSE,    // главный источник близко к жертве
        TARGET_DEAD,          // цель умерла — двойник рассеивается
        NO_PLAYER_FOUND,      // не нашлось ни одного игрока
        SOURCE_LEFT           // источник вышел
    }

    /**
     * Ratio of sneak speed to walk speed, both mapped through the same conversion. It is applied
     * on top of the current base speed when crouching and not acting human.
     */
    public static final double SNEAK_SPEED_FACTOR =
            attrForBlocksPerSecond(1.295) / attrForBlocksPerSecond(4.317);

    /**
     * Mutable and static, so a change here affects every mimic. tickBehaviour reads it each tick
     * as the calm target speed.
     */
    public static double SPEED_CALM = MimicEntity.DEFAULT_SPEED_CALM;


    private int xpBurstsLeft = 2;
    private boolean isAggressive = false;
    private boolean isBreachMode = false;
    private int nearPlayerTicks = 0;

    // greet-once
    private boolean hasGreeted = false;

    // aggression timer
    private int aggressionTimer = 200 + (int) (Math.random() * 200);

    private int speechCount = 0;

    private int contactTicks = 0;

    // Guard для contact-greet: чтобы хоумвог триггерил только ОДИН раз
    // за интеракцию (вошёл в радиус 15 → сработал, повторно не сработает).
    // Сбрасывается, когда жертва выходит из радиуса 15м.
    private boolean greetArmed = false;
    // Бёрст из 4–6 переключений приседа с random-задержками.
    private int greetLeft = 0;
    private int greetNextTick = 0;
    private int greetPatternIndex = 0;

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

    private int swimTimer = 0;

    private boolean hasEncounterEnded = false;

    private UUID lastThirdInRadius = null;

    private Set<UUID> playersEverInRadius = new HashSet<>();

    private int thirdScanCooldown = 0;

    private Vec3 lastWaterXZ = Vec3.ZERO;

    private double bowGroundY = 0;
    private boolean bowGroundYSet = false;

    private BlockPos towerSpot = null;

    private boolean personalityRolled = false;

    // одноразовое «узнавание лица»: первый раз, когда жертва увидела двойник, ставим true
    private boolean contactMade = false;
    private int onScreenTicks = 0;

    // flags: is victim watching,
    // and are we trying to hide it
    private boolean victimWatching = false;
    private boolean actingHuman = false;

    private static Method cachedPlaySegment;
    private static boolean cachedSegmentTried = false;

    private int ticksSinceStruck = Integer.MAX_VALUE;

    private void tickBehaviour() {
        if (!this.personalityRolled) rollPersonality();
        tickSpeedProbe();
        double targetSpeed = this.isAggressive ? aggroSpeedFor() : SPEED_CALM;
        // IS CRAWLING RULE HERE
        if (isVisuallyCrawling()) {
            // Медленное переползание: ~0.58 от обычной скорости
            targetSpeed *= 0.577;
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
            Player third = findThirdPlayerInRadius(player, 30.0);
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
            if (!hasAnyPlayerNear(70.0)) {
                log("TARGET_FLED: no players in 70m radius (target dist={}m)", Math.round(dist));
                endEncounter(EncounterEndReason.TARGET_FLED);
                return;
            } else {
                Player near = findThirdPlayerInRadius(player, 70.0);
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
                if (swimTimer > 2400) { // 20 ticks per second * 120 seconds == 2400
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

}
