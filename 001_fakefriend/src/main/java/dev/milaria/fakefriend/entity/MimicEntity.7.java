package dev.milaria.fakefriend.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class MimicEntity extends Monster {

    /** Combat flag; calm occupations and own ambient sounds depend on it. */
    private boolean isAggressive = false;
    private boolean isBreachMode = false;
    private boolean sidestepActive = false;

    /** Master toggle for the calm (non-combat) occupation set. Default ON. */
    public static boolean calmActivitiesEnabled = true;

    private enum BuildPhase {
        NONE,
        UP,
        ACROSS
    }

    /** Bow volley state. */
    private int bowShots = 0;
    private double bowBurstVictimY = Double.NaN; // victim Y at burst start
    private boolean bowGroundYSet = false;

    private int buildFailedCycles = 0;  // reset on a new victim
    private boolean buildCycleOk = false;

    /** Tower siege state; reset on a new victim. */
    private BlockPos towerSpot = null;
    private int towerWalkTicks = 0;
    private boolean towerClimb = false;
    private boolean towerReady = false;

    private BuildPhase buildPhase = BuildPhase.NONE;
    /** Divides the pause between occupations: higher means busier. */
    private float traitRestlessness = 1.0F;
    private boolean contactMade = false;

    /** Contact gate for occupations. */
    private int onScreenTicks = 0;
    private int lullTicks = 0;

    private static final String[] OCC_NAMES = {
            "dig", "chop", "place", "pickup", "wander", "chest", "craft", "hunt", "sky"
    };
    /** Block position reserved for the props occupation (5=chest, 6=crafting table). */
    private BlockPos propPos = null;
    private Block propBlock = null;
    private boolean propOpen = false;
    /** Hunt target, picked in {@link #startOccupation}; kept only for the hunt occupation. */
    private Mob huntTarget = null;
    /** One-shot: occupation index for the next scan. Consumed in {@link #startOccupation}. */
    private int forcedOccupation = -1;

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

    private int occupation = -1;      // -1 = not occupied; otherwise OCC_NAMES index
    /** Remaining ticks of the current occupation. */
    private int occupationTimer = 0;

    /** Whether it is busy with an occupation. */
    boolean isOccupied() {
        return occupation != -1;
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
            occupation = -1;
            return false;
        }
        if (!calmActivitiesEnabled) {
            occupation = -1;
            return false;
        }
        if (isAggressive || isBreachMode || sidestepActive || buildPhase != BuildPhase.NONE) {
            occupation = -1;
            return false;
        }
        if (occupation == -1) {
            // No occupations before contact; start only on schedule and within 28 blocks of the victim.
            if (!contactMade || onScreenTicks == 0) { scheduleNextOccupation(); return false; }
            if (tickCount < nextOccupationTick) return false;
            // The start radius of 28 is wider than the abort radius of 24, so a victim between 24
            // and 28 blocks away starts an occupation that the check below ends on the same tick.
            if (dist > 28.0) { scheduleNextOccupation(); return false; }
            startOccupation(player);
            if (occupation == -1) return false;
        }
        // Victim moved too far since the occupation started — stop.
        if (dist > 24.0) {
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
        if (this.occupationItem != null) pool.add(3);

        BlockPos log = findNearbyBlock(6, s -> s.is(net.minecraft.tags.BlockTags.LOGS));
        if (log != null) pool.add(1);
        BlockPos dirt = findNearbyBlock(4, s -> s.is(Blocks.DIRT) || s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.SAND) || s.is(Blocks.STONE) || s.is(Blocks.GRAVEL));
        if (dirt != null) pool.add(0);

        // Hunter: nearest mob, except other mimics and tamed animals.
        this.huntTarget = world.getEntitiesOfClass(Mob.class, this.getBoundingBox().inflate(HUNT_RADIUS),
                m -> m.isAlive() && !(m instanceof MimicEntity)
                        && !(m instanceof net.minecraft.world.entity.TamableAnimal t && t.isTame()))
            .stream().min(java.util.Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
        if (this.huntTarget != null) pool.add(7);

        // Prop chest/bench: needs a free spot in front on solid ground.
        BlockPos propSpot = findPropSpot();
        if (propSpot != null) { pool.add(5); pool.add(6); }

        // Place, wander and sky-gaze are always available.
        pool.add(2);
        pool.add(4);
        pool.add(8);

        // One-shot forced occupation: launch it if its preconditions hold, otherwise drop it.
        if (this.forcedOccupation != -1) {
            int want = this.forcedOccupation;
            this.forcedOccupation = -1;
            boolean possible = switch (want) {
                case 0 -> dirt != null;
                case 1 -> log != null;
                case 3 -> this.occupationItem != null;
                case 5, 6 -> propSpot != null;
                case 7 -> this.huntTarget != null;
                // Indices 2, 4 and 8 need nothing from the surroundings, so only the others are
                // checked against what the scan found.
                default -> true; // place / wander / sky — always available
            };
            if (possible) {
                this.occupation = want;
            } else {
                log("OCCUPATION {} вручную НЕ начата: условий нет", OCC_NAMES[want]);
                this.occupation = -1;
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
        if (this.occupation == 5 || this.occupation == 6) this.propPos = propSpot;
        // huntTarget is kept only for the hunt occupation so a mob seen during the scan is not
        // held by the others.
        if (this.occupation != 7) this.huntTarget = null;

        switch (this.occupation) {
            case 0 -> { // dig: reach the block, swing, break it
                this.occupationBlock = dirt;
                this.occupationTimer = 110;
            }
            case 1 -> { // chop: walk to the log, swing, break it
                this.occupationBlock = log;
                this.occupationTimer = 140;
            }
            case 2 -> { // place: one dirt block 2 blocks in front
                this.occupationTimer = 70;
                this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Blocks.DIRT));
            }
            case 3 -> { // pickup: runs to the item, picks it up (discard), moves on
                this.occupationTimer = 100;
            }
            case 4 -> { // wander: walks to a random point 10–15 blocks out
                this.occupationTimer = 160 + random.nextInt(140);
                double ang = random.nextDouble() * Math.PI * 2.0;
                double d = 10.0 + random.nextDouble() * 5.0;
                // Wander targets keep the current Y; the move control handles any height
                // difference.
                this.occupationSpot = this.position().add(Math.cos(ang) * d, 0, Math.sin(ang) * d);
            }
            case 5 -> { // chest: place a prop chest, open it, then take it back
                this.propBlock = Blocks.CHEST;
                this.occupationTimer = 200 + random.nextInt(120);
                this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Blocks.CHEST));
            }
            case 6 -> { // craft: place a prop crafting table, then take it back
                this.propBlock = Blocks.CRAFTING_TABLE;
                this.occupationTimer = 160 + random.nextInt(100);
                this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Blocks.CRAFTING_TABLE));
            }
            case 7 -> { // hunt: walk to the mob, attack it, collect the drops
                this.occupationTimer = 220;
                this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            }
            case 8 -> { // sky-gaze: stand still, look up, occasional swing
                this.occupationTimer = 40 + random.nextInt(40); // 2–4 sec: brief
            }
            default -> this.occupationTimer = 60;
        }
        log("OCCUPATION {} на {} тиков", OCC_NAMES[this.occupation], this.occupationTimer);
    }

    /** Single activity tick — dispatch per occupation. */
    private void runOccupation(Player player) {
        switch (this.occupation) {
            case 0, 1 -> { // dig / chop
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
                        new ItemStack(this.occupation == 1 ? Items.IRON_AXE : Items.IRON_SHOVEL));
                this.occupationSubTimer++;
                if (this.occupationSubTimer % 5 == 0) this.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                // The tool is set every tick in reach, and the block breaks on sub-tick 46 with
                // swings on every fifth tick before it.
                if (this.occupationSubTimer > 45) {
                    level().destroyBlock(this.occupationBlock, true, this); // breaks with drops
                    this.occupationTimer = 0;
                }
            }
            case 2 -> { // place: one dirt block 2 blocks in front of us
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
            case 3 -> { // pickup: to the item, discard the stack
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
            case 4 -> { // wander: walk to spot; on arrival, cut the timer (stand a moment, then end)
                this.getMoveControl().setWantedPosition(this.occupationSpot.x, this.occupationSpot.y, this.occupationSpot.z, 1.0);
                this.maybeSprintJump(true);
                if (this.position().distanceToSqr(this.occupationSpot) < 4.0) {
                    // Arrival only shortens the remaining time, to 40..79 ticks, never lengthens
                    // it.
                    this.occupationTimer = Math.min(this.occupationTimer, 40 + random.nextInt(40));
                    this.getNavigation().stop();
                }
            }
            case 5, 6 -> runPropOccupation();
            case 7 -> runHunt();
            case 8 -> { // sky-gaze: stand still, look up, occasional swing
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
        if (this.occupationSubTimer == 30 && this.occupation == 5) { // chest opens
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
        if (this.occupation == 2 || this.occupation == 0 || this.occupation == 1
                || this.occupation == 5 || this.occupation == 6 || this.occupation == 7) {
            this.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        // Take back any placed prop.
        closeAndTakeProp();
        this.occupation = -1;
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
}
