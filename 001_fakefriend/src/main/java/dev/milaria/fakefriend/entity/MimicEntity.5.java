package dev.milaria.fakefriend.entity;
import dev.milaria.fakefriend.compat.MindCompat;
import dev.milaria.fakefriend.server.MimicManager;
import dev.milaria.fakefriend.voice.VoiceCues;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

// The Mimic entity.
public class MimicEntity extends Monster {
    private boolean isAggressive = false;
    private boolean isBreachMode = false;
    private int voiceCooldown = 20;
    private int speechCount = 0;

    // Reflection lookup of the voice chat plugin's playVoice, resolved once
    private static Method cachedPlayVoice = null;
    private static boolean cachedTried = false;
    private boolean sidestepActive = false;

    /** When false, the Mimic runs no idle quirks. */
    public static boolean calmActivitiesEnabled = true;

    // === PERSONALITY TRAITS ===
    private float traitChattiness = 1.0f;
    private float traitBoldness = 1.0f;
    private float traitRestlessness = 1.0f;
    private int traitQuirks = 0;
    private boolean personalityRolled = false;

    // === QUIRK STATE ===
    private int nextQuirkTick = 0;
    private int activeQuirk = -1;
    private int lastQuirk = -1;
    private int quirkTimer = 0;      // ticks remaining for current quirk
    private int quirkSubTimer = 0;   // sub-timer for swing/jump intervals
    private Vec3 quirkLookTarget = Vec3.ZERO;
    private int nextToolSwitchTick = 0;
    private int nextComplexActionTick = 0;

    private boolean contactMade = false;

    private boolean actingHuman = false;

    // === SPEAKING ===
    private void trySpeak() {
        // While aggressive, no banter unless the event rules are suspended.
        if (isAggressive && !eventRulesSuspended()) return;
        // Ask the brain whether and which curated segment to say.
        if (MindCompat.isReady() && !isSpeaking() && !isLiveBroadcasting()) {
            long dangleId = MindCompat.pollDecision(getUUID());
            // A result of -1 means nothing is decided yet; it returns before the cooldown
            // countdown below, so the countdown doesn't move this tick.
            if (dangleId == -1L) return;
            if (dangleId >= 0L) {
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
                if (speakChosenSegment(dangleId, why, tip)) {
                    // A reply (kind 1) keeps the current cooldown; any other picked line resets it
                    // to the conversational gap.
                    if (lastAns == null || (int) lastAns[2] != 1) voiceCooldown = nextSpeechGap();
                    return;
                }
            }
            // The brain chose silence (-3): stand still for a while.
            if (dangleId == -3L) {
                beginSilentLull();
                return;
            }
        }
        // The countdown only runs when the brain path above didn't return first.
        if (voiceCooldown > 0) { voiceCooldown--; return; }
        if (isSpeaking()) return;
        // With the mind ready, hold off while the target spoke within the last 20 s.
        java.util.UUID tgtPlayer = (getTarget() instanceof Player vtp) ? vtp.getUUID() : null;
        // The 20000 ms check needs the mind to be ready; a null target UUID goes to
        // msSinceSpeechBy as is.
        if (MindCompat.isReady() && VoiceCues.msSinceSpeechBy(tgtPlayer) < 20000L) {
            // Retry in one second instead of taking a full speech gap.
            voiceCooldown = 20;
            return;
        }
        // The next gap is set before the speak attempt, so a failed or skipped attempt still waits
        // out a full gap.
        voiceCooldown = nextSpeechGap(false);

        if (!FabricLoader.getInstance().isModLoaded("voicechat")) return;
        if (isLiveBroadcasting()) return;
        Optional<UUID> target = getCopiedPlayerUUID();
        if (target.isEmpty()) return;
        // Mind online: pick a duty line. Otherwise play a voice directly through the plugin.
        if (MindCompat.isOn() && MimicManager.brainAlive()) {
            long dangleId = MindCompat.pickOpening(getUUID(), target.get(), allowedForMe(target.get()), true);
            if (dangleId >= 0L) {
                speakChosenSegment(dangleId, "ДЕЖУРНЫМ");
            } else {
                logThrottled("молчит по таймеру: дежурных клипов нет");
            }
            return;
        }
        // The copied UUID is read again here; the target checked above is the same source.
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
        double target = near != null ? distanceTo(near) : 40.0;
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
        double distanceFactor = 1.0 + Math.max(0.0, target - 12.0) / 24.0;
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
        while (Integer.bitCount(traitQuirks) < wanted) traitQuirks |= (1 << random.nextInt(8));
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
    private boolean handleQuirks(Player mimic, double dist) {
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
            startQuirk(mimic, dist);
            // startQuirk can leave no quirk active when the pool is empty.
            if (activeQuirk < 0) return false;
        }
        // The timer counts down before the quirk runs, so a quirk of N ticks runs N-1 times.
        quirkTimer--;
        if (quirkTimer <= 0) {
            endQuirk();
            return false;
        }
        runQuirk(mimic);
        return true;
    }

    private void startQuirk(Player mimic, double dist) {
        java.util.List<Integer> pool = new java.util.ArrayList<>(8);
        for (int q = 0; q < 8; q++) {
            if ((traitQuirks & (1 << q)) == 0) continue;
            // Never repeat the same quirk twice in a row; if only lastQuirk is enabled, the pool
            // is empty and the next quirk is rescheduled.
            if (q == lastQuirk) continue;
            // Quirks 5 and 6 rule each other out depending on actingHuman.
            if (q == 5 && actingHuman) continue;
            if (q == 6 && !actingHuman) continue;
            pool.add(q);
        }
        if (pool.isEmpty()) { scheduleNextQuirk(); return; }
        int quirk = pool.get(random.nextInt(pool.size()));
        activeQuirk = quirk;
        lastQuirk = quirk;
        quirkSubTimer = 0;

        switch (quirk) {
            case 0 -> { // stare at a random point
                quirkTimer = 20 + random.nextInt(40);
                double yaw = random.nextDouble() * Math.PI * 2;
                quirkLookTarget = position().add(Math.cos(yaw) * 8, random.nextDouble() * 3 - 1, Math.sin(yaw) * 8);
            }
            case 1 -> { // hop in place
                quirkTimer = 30 + random.nextInt(40);
            }
            case 2 -> { // fiddle with a held item
                quirkTimer = 30 + random.nextInt(40);
                setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(new Item[]{
                        Items.CLOCK, Items.COMPASS, Items.MAP, Items.BREAD, Items.IRON_PICKAXE
                }[random.nextInt(5)]));
            }
            case 3 -> { // stand still
                quirkTimer = 60 + random.nextInt(80);
            }
            case 4 -> { // step away from the player
                quirkTimer = 25 + random.nextInt(35);
            }
            case 5 -> { // sprint toward the player
                quirkTimer = 12 + random.nextInt(14);
            }
            case 6 -> { // tidy-up: drop a pile of junk, then watch or follow the victim
                // The 260 ticks are only an upper bound; runTidyUp ends the quirk early by setting
                // quirkTimer to 0.
                quirkTimer = 260; // hard cap; the tidy run manages its own phases below
                tidyPhase = 0;
                tidyDropsLeft = 3 + random.nextInt(3);
                quirkSubTimer = 8 + random.nextInt(8); // ticks until first drop
                // Remember the victim's heading if they were moving when the tidy-up began.
                tidyHeading = victimHeadingIsMoving()
                        ? victimHeading.normalize() : Vec3.ZERO;
                // Look 60-120° to either side of the direction away from the player.
                Vec3 away = position().subtract(mimic.position());
                // The yaw is measured from the direction away from the player and turned 60-120°
                // to a random side.
                double yaw = Math.atan2(away.z, away.x)
                        + (Math.PI / 3 + random.nextDouble() * Math.PI / 3)
                        * (random.nextBoolean() ? 1 : -1);
                tidyLookAway = position().add(Math.cos(yaw) * 6, -0.4, Math.sin(yaw) * 6);
            }
            case 7 -> { // look around
                quirkTimer = 40 + random.nextInt(50);
            }
            default -> quirkTimer = 20;
        }
    }

    private void runQuirk(Player mimic) {
        switch (activeQuirk) {
            case 0 -> {
                getNavigation().stop();
                getLookControl().setLookAt(quirkLookTarget.x, quirkLookTarget.y, quirkLookTarget.z, 20, 20);
            }
            case 1 -> {
                getNavigation().stop();
                if (onGround()) {
                    if (--quirkSubTimer <= 0) {
                        jumpFromGround();
                        quirkSubTimer = 8 + random.nextInt(8);
                    }
                }
            }
            case 2 -> {
                getNavigation().stop();
                getLookControl().setLookAt(getX(), getEyeY() - 0.4, getZ(), 30, 30);
                if (--quirkSubTimer <= 0) {
                    swing(InteractionHand.MAIN_HAND);
                    quirkSubTimer = 10 + random.nextInt(10);
                }
            }
            case 3 -> {
                getNavigation().stop();
                Vec3 v = getDeltaMovement();
                setDeltaMovement(0, v.y, 0);
                needsSync = true;
            }
            case 4 -> {
                // If the Mimic stands exactly on the player, normalize of a zero vector gives
                // zero, so dest is its own position.
                Vec3 away = position().subtract(mimic.position()).normalize().scale(3.0);
                Vec3 dest = position().add(away);
                getNavigation().moveTo(dest.x, dest.y, dest.z, 0.9);
            }
            case 5 -> {
                if (actingHuman) {
                    setSprinting(false);
                    // Setting quirkTimer to 0 makes the next tick of handleQuirks end the quirk.
                    quirkTimer = 0;
                    return;
                } else {
                    setSprinting(true);
                    getNavigation().moveTo(mimic, 1.6);
                }
            }
            case 6 -> runTidyUp(mimic);
            case 7 -> {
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
            case 0 -> {
                getNavigation().stop();
                getLookControl().setLookAt(tidyLookAway.x, tidyLookAway.y, tidyLookAway.z, 20, 20);
                // Phase 1 starts with a 4-tick wait before the first drop.
                if (--quirkSubTimer <= 0) { tidyPhase = 1; quirkSubTimer = 4; }
            }
            case 1 -> {
                getNavigation().stop();
                getLookControl().setLookAt(tidyLookAway.x, tidyLookAway.y, tidyLookAway.z, 20, 20);
                // Returning here skips nothing else; the pile drops one stack per interval.
                if (--quirkSubTimer > 0) return;
                dropOneJunk();
                quirkSubTimer = 9 + random.nextInt(13);
                if (--tidyDropsLeft <= 0) tidyPhase = 2;
            }
            case 2 -> {
                // The pile is down: end unless the victim can see us, then follow or watch.
                if (!isOnVictimScreen(victim)) { quirkTimer = 0; return; }
                if (tidySameWay(tidyHeading, victimHeading)) {
                    tidyPhase = 4; tidyWait = 50 + random.nextInt(30);
                } else {
                    tidyPhase = 3; tidyWait = 40 + random.nextInt(40);
                }
            }
            case 3 -> {
                getNavigation().stop();
                getLookControl().setLookAt(victim.getX(), victim.getEyeY(), victim.getZ(), 12, 12);
                // 16.0 is 4 squared, so the compare avoids a square root.
                if (distanceToSqr(victim) < 16.0) { quirkTimer = 0; return; } // victim within 4 blocks
                if (--tidyWait <= 0) { tidyPhase = 4; tidyWait = 50 + random.nextInt(30); }
            }
            case 4 -> {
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

}
