package dev.milaria.fakefriend.entity;

import dev.milaria.fakefriend.networking.LocatorSpoofPayload;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class MimicEntity extends Monster {

    // ── DATA ACCESSORS ────────────────────────────────────────────────────────

    public static final EntityDataAccessor<String> MIMIC_UUID_STR =
            SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.STRING);

    public static final EntityDataAccessor<Boolean> IS_PALE =
            SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Boolean> IS_SPEAKING =
            SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.BOOLEAN);

    public enum EncounterEndReason {
        TARGET_FLED,
        SWIM_TOO_LONG,
        HORIZONTAL_STUCK,
        MAIN_SOURCE_CLOSE,
        TARGET_DEAD,
        NO_PLAYER_FOUND,
        SOURCE_LEFT
    }

    // ── FOLLOW STATE ──────────────────────────────────────────────────────────

    private boolean isAggressive = false;
    private boolean isBreachMode = false;
    private BlockPos entranceTarget = null;
    private int glassStareTimer = 0;
    private int stalkingTimer = 0;
    private int stalkingGoalTicks = 600 + (int)(Math.random() * 800); // рандомно

    // Sidestep: боковой шаг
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
    private int repathCooldownTicks = 0;
    private BlockPos lastTargetBlockPos = BlockPos.ZERO;
    private int repathInterval = 20;
    private int lastRepathAge = 0;
    private boolean hasEncounterEnded = false;
    private Set<Player> aggressiveTargets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private double lastDistanceToTarget = Double.MAX_VALUE;
    private int noProgressTicks = 0;

    // Жертва, которой отправлена подмена LocatorBar.
    private UUID victimUuid = null;

    // Блоки, поставленные этим мимиком в режиме строителя; сохраняются в NBT.
    private final java.util.LinkedHashSet<BlockPos> placedBlocks = new java.util.LinkedHashSet<>();
    private int buildCheckCooldown = 0;
    private int buildRepathCheck = 20;

    // ── РЕЖИМ ТОПОРА ──────────────────────────────────────────────────────────
    private int axeBlocksBroken = 0;
    private ItemStack axeSavedMainHand = ItemStack.EMPTY; // что он нёс до топора
    private boolean axeHolding = false;         // топор в руках

    // ── ЧЕРТЫ ХАРАКТЕРА ───────────────────────────────────────────────────────
    private float traitChattiness = 1.0F;
    private float traitBoldness = 1.0F;
    private float traitRestlessness = 1.0F;
    private int traitQuirks = 0;
    private boolean personalityRolled = false;

    private boolean contactMade = false;
    private int onScreenTicks = 0;
    private boolean actingHuman = false;
    private int obvineniy = 0;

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
        net.minecraft.server.players.PlayerList pm = sw.getServer().getPlayerList();
        ServerPlayer serverVictim = pm.getPlayer(victim);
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
                .ifPresent(stream -> stream.limit(512)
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
                boostTicks = Math.max(0, boostTicks - 3);
            } else {
                boostTicks = Math.min(20, boostTicks + 1);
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
