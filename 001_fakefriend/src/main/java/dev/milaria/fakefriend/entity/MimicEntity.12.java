package dev.milaria.fakefriend.entity;
import dev.milaria.fakefriend.event.BloodMoonManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimicEntity extends Monster {

    private static final Logger LOGGER = LoggerFactory.getLogger("mimic");

    public static final EntityDataAccessor<Boolean> IS_PALE = SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.BOOLEAN);

    public static final EntityDataAccessor<Boolean> IS_AGGRESSIVE = SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.BOOLEAN);

    public static final java.util.Set<MimicEntity> ACTIVE_MIMICS = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

    private boolean isAggressive = false;

    private boolean eventMimic = false;

    private static final Item AXE_ITEM = Items.IRON_AXE;

    private boolean rotationLocked = false;

    private boolean carrier = false;

    private int carrierContactTicks = 0;

    private int carrierPathCooldown = 0;

    public static int CARRIER_MIRROR_DELAY = 0;

    private record CarrierFrame(double lookX, double lookZ,

                                double velX, double velZ,

                                float pitch,

                                boolean sneaking,

                                boolean jumping,

                                BlockState placedBelow,

                                ItemStack mainHand,

                                ItemStack offHand,

                                boolean swingStarted,

                                ItemStack dropped) {
    }

    private final java.util.ArrayDeque<CarrierFrame> carrierFrames = new java.util.ArrayDeque<>();

    private int carrierBondTicks = 8 * 50;

    private boolean carrierOnItsOwn = false;

    private net.minecraft.world.phys.Vec3 carrierLastOriginalPos = net.minecraft.world.phys.Vec3.ZERO;

    private int mirrorBlocksPlaced = 0;

    private boolean carrierLastSwinging = false;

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
        if (mirrorBlocksPlaced >= 24) return;

        double dx = this.getX() - original.getX();
        double dz = this.getZ() - original.getZ();
        double gap = Math.sqrt(dx * dx + dz * dz);
        // Breaks are not mirrored when the copy is over 8 blocks away or almost on top of the
        // original, since the normal would be undefined.
        if (gap < 0.05 || gap > 8.0) return;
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
        if (mirrorBlocksPlaced >= 24) return;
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
        if (gap > 8.0) return;

        // Movement along the mirror normal is clamped to keep the copy between 2 and 3 blocks away
        double[] mv = reflectAcross(f.velX(), f.velZ(), nx, nz);
        double mvx = mv[0], mvz = mv[1];
        double along = mvx * nx + mvz * nz;
        // Inside 2 blocks the copy may not step toward the original, and beyond 3 blocks it may
        // not step away; the other direction is always allowed so the gap can recover.
        if (gap < 2.0 && along < 0.0) along = 0.0;
        if (gap > 3.0 && along > 0.0) along = 0.0;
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
            if (this.distanceToSqr(p) <= 20.0 * 20.0) return true;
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
        carrierItemCooldown = 20;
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
        carrierPathCooldown = 10;

        net.minecraft.world.entity.player.Player prey = carrierApproachTarget();
        boolean inReach = prey != null
                && this.distanceTo(prey) <= 10.0
                && this.hasLineOfSight(prey);

        if (!inReach) {
            if (carrierContactTicks > 0) {
                LOGGER.info("[BloodMoon] носитель: выживший вышел из досягаемости — отсчёт сброшен");
            }
            carrierContactTicks = 0;
            return;
        }

        // Checked every 10 ticks; unmask after 100 ticks of contact
        carrierContactTicks += 10;
        if (carrierContactTicks < 5 * 20) return;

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
        carrierBondTicks = 20 * 20;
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

    private int stageTicks = 0;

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

}
