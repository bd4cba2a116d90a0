package dev.milaria.fakefriend.entity;
import dev.milaria.fakefriend.ModText;
import dev.milaria.fakefriend.event.BloodMoonManager;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimicEntity extends Monster {

    private static final Logger LOGGER = LoggerFactory.getLogger("mimic");
    public static final EntityDataAccessor<Boolean> IS_PALE =
            SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.BOOLEAN);

    private boolean isAggressive = false;
    private int voiceCooldown = 20;
    private boolean eventMimic = false;
    private boolean wasCarrier = false;
    private int activeQuirk = -1;
    private boolean contactMade = false;

    private int stageTicks = 0;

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
        return dir.dot(toMob) > 0.55;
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
                if (took && !bleeding && getHealth() < 11.0f) {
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

        float halfHealth = getMaxHealth() * 0.5f;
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
    private boolean vengeanceOnOriginal = false;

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
                original.getBoundingBox().inflate(2.0D),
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

    private final List<ItemEntity> mirrorDropProps = new ArrayList<>();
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
}
