package dev.milaria.fakefriend.server;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.ModText;
import dev.milaria.fakefriend.entity.MimicEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.Vec3;

/**
 * Ambient "presence": once in a while a lone player hears something stirring
 * out in the distance, then a little closer, and closer — until it is almost
 * on top of them. Nothing ever shows itself; only sounds are sent.
 *
 * Two voices exist and the choice is made by WHERE the player is:
 *
 *   • STEPS — the default. Footsteps walking up from the distance, taking the
 *     step sound of the block under each footfall. If a door stands near the
 *     player when the walking reaches them, that door is heard opening.
 *
 *   • MINING — used only when the player is underground, surrounded by solid
 *     blocks. Someone is digging, and the strikes move in toward the player.
 */
public final class PhantomApproach {
    private PhantomApproach() {}

    private enum Kind { MINING, STEPS }

    /** Distance from the player at which a run ends. */
    private static final double END_RADIUS = 1D;
    /** Start distance bounds of a step run, in blocks. */
    private static final double START_RADIUS_MIN = 16D;
    private static final double START_RADIUS_MAX = 24D;
    /** The cave voice starts closer. */
    private static final double MINING_START_MIN = 10D;
    private static final double MINING_START_MAX = 14D;
    /** Fixed length of underground runs. Gaps TIGHTEN as the digging closes in. */
    private static final int MINING_RUN_TICKS = 500;
    /** Ticks the digging keeps going from where it stopped after the run's clock is up. */
    private static final int MINING_TAIL_TICKS = 100;
    /** Gap between strikes during the tail. */
    private static final int MINING_GAP_TAIL = 3;
    /** Step runs vary — a walker is not a clock. */
    private static final int RUN_TICKS_MIN = 1200;
    private static final int RUN_TICKS_MAX = 1800;
    /** Loudness of the approach — a long way off, so it must carry. */
    private static final float VOLUME = 4F;
    /** Horizontal reach of the door search around the player. */
    private static final int DOOR_SEARCH_RADIUS = 8;

    /** Per-player state of a run already in progress. */
    private static final class Run {
        final Kind kind;
        final ResourceKey<Level> world;
        final Vec3 from;
        final Vec3 to;
        /** Bearing the run walks along, and where it starts on that line. */
        final double bearing;
        final double startRadius;
        final int totalTicks;
        int elapsed = 0;
        /** Time until the next beat. */
        int beatIn = 0;
        /** Beats left in the current burst before the pattern changes. */
        int hitsLeft;
        /** Ticks still to run after the run's clock has run out. */
        int tailLeft;
        /**
         * Where the digging stays once the clock is up. Held, not re-derived,
         * so it does not follow the player around afterwards.
         */
        Vec3 tailAt = null;

        Run(Kind kind, ResourceKey<Level> world, Vec3 from, Vec3 to, double bearing,
                double startRadius, int totalTicks) {
            this.kind = kind;
            this.world = world;
            this.from = from;
            this.to = to;
            this.bearing = bearing;
            this.startRadius = startRadius;
            this.totalTicks = totalTicks;
            this.hitsLeft = initialHitsLeft(kind == Kind.MINING);
            this.tailLeft = kind == Kind.MINING ? MINING_TAIL_TICKS : 0;
        }
    }

    private static final Map<UUID, Run> active = new HashMap<>();
    private static final Map<UUID, Integer> cooldown = new HashMap<>();
    private static final Map<UUID, Integer> used = new HashMap<>();
    private static final Random RNG = new Random();
    /** Ticks since the world started — the warm-up is measured against this. */
    private static int tickCounter = 0;

    /** Chance per attempt that a run starts: a real run is rare, not constant. */
    public static final double DEFAULT_CHANCE = 0.12D;
    public static double chance = DEFAULT_CHANCE;
    /** Session-only kill switch for live testing (NOT saved to config). */
    public static boolean enabled = true;
    /** Attempt period, ticks (10 s). The chance is re-rolled on each attempt. */
    private static final int TRY_PERIOD_TICKS = 200;
    /** Per-player cooldown bounds, ticks — kept long so sounds stay occasional. */
    public static final int COOLDOWN_MIN_TICKS = 30_000;
    public static final int COOLDOWN_MAX_TICKS = 48_000;
    /** Warm-up after a (re)load, ticks (4 min = 14400 at 20 TPS). */
    public static final int WARMUP_TICKS = 4 * 60 * 20;

    /**
     * Only running runs are dropped. Cooldowns, session counts and the warm-up clock are kept.
     */
    public static void stopAll() { active.clear(); }

    /** Full reset for a (re)load. */
    public static void reset() {
        active.clear();
        cooldown.clear();
        used.clear();
        // tickCounter goes back to 0, so the full warm-up runs again after a reload.
        tickCounter = 0;
    }

    /** One line of status for /fakefriend status. */
    public static String status() {
        if (!enabled) return "приближения: ВЫКЛЮЧЕНЫ (/fakefriend test approach-toggle true)";
        // Whole seconds of warm-up left, at 20 ticks per second. Zero once tickCounter has passed
        // WARMUP_TICKS.
        int warm = Math.max(0, WARMUP_TICKS - tickCounter) / 20;
        return "приближения: активных " + active.size() +
               ", всего за сессию " + used.values().stream().mapToInt(Integer::intValue).sum() +
               ", шанс " + Math.round(chance * 100) + "% на проверку"
               + (warm > 0 ? ", прогрев ещё " + warm + " с" : "");
    }

    /** Same status line, translated. */
    public static Component statusText() {
        if (!enabled) return ModText.c("status.fakefriend.approach.off",
                "приближения: ВЫКЛЮЧЕНЫ (/fakefriend test approach-toggle true)");
        int warm = Math.max(0, WARMUP_TICKS - tickCounter) / 20;
        int total = used.values().stream().mapToInt(Integer::intValue).sum();
        String pct = Math.round(chance * 100) + "%";
        if (warm > 0) {
            return ModText.c("status.fakefriend.approach.on_warmup",
                    "приближения: активных %s, всего за сессию %s, шанс %s на проверку, прогрев ещё %s с",
                    active.size(), total, pct, warm);
        }
        return ModText.c("status.fakefriend.approach.on",
                "приближения: активных %s, всего за сессию %s, шанс %s на проверку",
                active.size(), total, pct);
    }

    public static void tick(MinecraftServer server, boolean gameActive, boolean night) {
        tickCounter++;
        // Cooldowns count down every tick, even while the feature is off, at night or during
        // warm-up, so they expire on real time. The entries are never removed, only held at 0.
        cooldown.replaceAll((k, v) -> Math.max(0, v - 1));
        // Running runs advance before the early returns, so turning the feature off or night
        // falling does not cut off a run already under way. Only stopAll or reset do that.
        advanceRuns(server);
        if (!enabled || !gameActive || night) return;
        if (tickCounter < WARMUP_TICKS) return;
        // Attempts happen only on multiples of TRY_PERIOD_TICKS, so each eligible player rolls the
        // chance at most once every 200 ticks.
        if (tickCounter % TRY_PERIOD_TICKS != 0) return;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (ServerPlayer player : players) {
            if (!eligible(player, players)) continue;
            start(player);
        }
    }

    private static boolean eligible(ServerPlayer player, List<ServerPlayer> all) {
        if (player.isSpectator() || player.isDeadOrDying()) return false;
        if (!MimicManager.isInModWorld(player)) return false;
        if (active.containsKey(player.getUUID())) return false;
        if (cooldown.getOrDefault(player.getUUID(), 0) > 0) return false;
        // The chance is rolled before the isolation and mimic checks, so a roll can be used up on
        // a player who then fails those checks.
        if (RNG.nextDouble() >= chance) return false;
        // Presence reasoning stays the MAIN path: never double up where the
        // mimic is already deciding about this particular player.
        if (!MimicManager.isIsolated(player, all)) return false;
        if (MimicEntity.hasActiveMimicFor(player)) return false;
        return true;
    }

    /**
     * Command path: start an approach right now, skipping the warm-up,
     * cooldown, chance and isolation checks.
     */
    public static String forceStart(ServerPlayer player, String kindArg, int seconds) {
        // A fresh forced run replaces whatever is already approaching.
        active.remove(player.getUUID());
        ServerLevel level = player.level();
        Kind kind;
        if (kindArg == null) kind = pickKind(level, player);
        else kind = "mining".equalsIgnoreCase(kindArg) ? Kind.MINING : Kind.STEPS;
        double bearing = RNG.nextDouble() * (Math.PI * 2);
        double startRadius = startRadiusFor(kind);
        // The seconds value is turned into ticks at 20 per second. Zero or negative falls back to
        // the normal length for the kind.
        int total = seconds > 0 ? seconds * 20 : runTicksFor(kind);
        active.put(player.getUUID(), new Run(kind, level.dimension(),
                pointAt(level, player.position(), bearing, startRadius, kind),
                pointAt(level, player.position(), bearing, END_RADIUS, kind),
                bearing, startRadius, total));
        FakeFriendMod.LOGGER.info("[Phantom] РУЧНОЙ запуск для {} ({}): {} бл → {} бл за {} с",
                player.getName().getString(), kind == Kind.MINING ? "копают" : "шаги",
                Math.round(startRadius), END_RADIUS, total / 20);
        return "приближение запущено: " + (kind == Kind.MINING ? "копают" : "шаги") +
                ", с " + Math.round(startRadius) + " до " + END_RADIUS +
                " бл за " + (total / 20) + " с" +
                (kind == Kind.STEPS ? " (финал — дверь, если она рядом есть)" : "");
    }

    private static void start(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 origin = player.position();
        Kind kind = pickKind(level, player);
        double bearing = RNG.nextDouble() * (Math.PI * 2);
        double startRadius = startRadiusFor(kind);
        Vec3 from = pointAt(level, origin, bearing, startRadius, kind);
        Vec3 to = pointAt(level, origin, bearing, END_RADIUS, kind);
        int total = runTicksFor(kind);
        active.put(player.getUUID(), new Run(kind, level.dimension(), from, to, bearing, startRadius, total));
        // used counts only natural starts. forceStart leaves it and the cooldown untouched, so the
        // session total in the status leaves out forced runs.
        used.merge(player.getUUID(), 1, Integer::sum);
        // The cooldown is set when a run starts, not when it ends, so its 30000-48000 ticks
        // include the run's own length.
        cooldown.put(player.getUUID(), COOLDOWN_MIN_TICKS + RNG.nextInt(COOLDOWN_MAX_TICKS - COOLDOWN_MIN_TICKS + 1));
        FakeFriendMod.LOGGER.info("[Phantom] к {} идёт звук ({}): {} бл → {} бл за {} с",
                player.getName().getString(), kind == Kind.MINING ? "копают" : "шаги",
                Math.round(startRadius), Math.round(END_RADIUS), total / 20);
    }

    /**
     * Open sky means steps. Otherwise probes in a ring around the player decide:
     * mining only if most of them hit solid blocks.
     */
    private static Kind pickKind(ServerLevel level, ServerPlayer player) {
        // Open sky is checked at the player's block only. The probes run only when the sky is
        // hidden.
        if (level.canSeeSky(player.blockPosition())) {
            return Kind.STEPS;
        }
        Vec3 pos = player.position();
        int solid = 0;
        for (int i = 0; i < SOLID_PROBES; i++) {
            // The eight probes are 45 degrees apart, 12 blocks out and one block above the feet.
            // At least 6 of the 8 must be full solid blocks.
            double yaw = i * 2 * Math.PI / SOLID_PROBES;
            BlockPos probe = BlockPos.containing(
                    pos.x + Math.cos(yaw) * SOLID_PROBE_RADIUS,
                    pos.y + 1,
                    pos.z + Math.sin(yaw) * SOLID_PROBE_RADIUS);
            if (level.getBlockState(probe).isRedstoneConductor(level, probe)) solid++;
        }
        // Hollowed-out builds often have walls elsewhere — require real solidity
        // in most directions before calling it underground.
        return solid >= SOLID_PROBES_NEEDED ? Kind.MINING : Kind.STEPS;
    }

    private static final int SOLID_PROBES = 8;
    private static final double SOLID_PROBE_RADIUS = 12;
    private static final int SOLID_PROBES_NEEDED = 6;

    /**
     * A point at the given distance along the bearing from the player.
     * MINING keeps the player's height; STEPS snaps to the surface when it
     * lies within 3 blocks of the player's height.
     */
    private static Vec3 pointAt(ServerLevel level, Vec3 centre, double bearing, double radius, Kind kind) {
        double x = centre.x + Math.cos(bearing) * radius;
        double z = centre.z + Math.sin(bearing) * radius;
        if (kind == Kind.MINING) return new Vec3(x, centre.y, z);
        Double y = MimicManager.surfaceY(level, x, z);
        // If there is no surface, or it is more than 3 blocks above or below the player's height,
        // the point stays at the player's height. This keeps steps from jumping to a distant cliff
        // top or cave floor.
        if (y == null || Math.abs(y - centre.y) > 3) return new Vec3(x, centre.y, z);
        return new Vec3(x, y, z);
    }

    private static void advanceRuns(MinecraftServer server) {
        if (active.isEmpty()) return;
        for (var it = active.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Run run = entry.getValue();
            // A player who logs out, dies or turns spectator loses the run silently, with no
            // finale.
            if (player == null || player.isDeadOrDying() || player.isSpectator()) {
                it.remove();
                continue;
            }
            // A run is tied to the dimension it started in. Changing dimension ends it without a
            // finale.
            if (player.level().dimension() != run.world) {
                it.remove();
                continue;
            }
            run.elapsed++;
            // Order matters: the tail check comes before the finale check, so a mining run with
            // tail left keeps beating rather than ending. When tailLeft hits 0 the next tick falls
            // through to finale and removes the run.
            if (run.elapsed >= run.totalTicks && run.tailLeft > 0) {
                // The clock is up, but the digging carries on from the point
                // it reached until the tail runs out.
                run.tailLeft--;
                // During the tail, beat reads elapsed >= totalTicks, so it pins tailAt on the
                // first tail strike and keeps the fixed short gap. Steps runs have tailLeft 0 and
                // skip this branch.
                if (--run.beatIn <= 0) beat(player, run);
                continue;
            }
            if (run.elapsed >= run.totalTicks) {
                finale(player, run);
                it.remove();
                continue;
            }
            // beatIn starts at 0, so the first decrement makes it -1 and the first beat fires on
            // the run's first tick.
            if (--run.beatIn > 0) continue;
            beat(player, run);
        }
    }

    /** One beat: a footfall walking up, or a strike digging closer. */
    private static void beat(ServerPlayer player, Run run) {
        // Clamped to 1 because during the mining tail elapsed runs past totalTicks.
        double progress = Math.min(1D, (double) run.elapsed / run.totalTicks);
        ServerLevel level = player.level();
        Vec3 at;
        if (run.kind == Kind.MINING) {
            if (run.tailAt != null) {
                at = run.tailAt;
            } else {
                // Mining recomputes its point from the player's current position every beat, so
                // the digging keeps its bearing and closes in even if the player moves. Example:
                // start 12, end 1, progress 0.5 gives a radius of 6.5 blocks.
                double radius = run.startRadius + (END_RADIUS - run.startRadius) * progress;
                at = new Vec3(player.getX() + Math.cos(run.bearing) * radius, player.getY(),
                        player.getZ() + Math.sin(run.bearing) * radius);
                // Once the clock is up, freeze the point so the tail strikes stay put.
                if (run.elapsed >= run.totalTicks) run.tailAt = at;
            }
        } else {
            // Steps instead interpolate between the fixed from and to points taken at start, so
            // the walker heads to where the player was, not where the player is now.
            at = run.from.lerp(run.to, progress);
        }
        BlockPos pos = BlockPos.containing(at);
        if (run.kind == Kind.MINING) {
            SoundType mat = level.getBlockState(pos).getSoundType();
            // Two strikes at the normal pitch, then a lower one as the block breaks.
            if (run.hitsLeft > 0) {
                send(player, mat.getBreakSound(), SoundSource.BLOCKS, at, MINING_PITCH);
                run.hitsLeft--;
            } else {
                send(player, mat.getBreakSound(), SoundSource.BLOCKS, at, MINING_PITCH_BREAK);
                run.hitsLeft = MINING_HITS_PER_BLOCK;
            }
            // Far away the digging is sparse, close in it gets faster;
            // after the clock is up it keeps a short fixed gap.
            run.beatIn = (run.elapsed >= run.totalTicks ? MINING_GAP_TAIL : miningGap(progress))
                    + RNG.nextInt(2);
            return;
        } else {
            // Feet take the step sound of the block beneath them.
            var group = level.getBlockState(pos.below()).getSoundType();
            send(player, group.getStepSound(), SoundSource.PLAYERS, at, 0.9F + RNG.nextFloat() * 0.2F);
            // A burst of steps 8-12 ticks apart, then a longer pause that
            // shrinks as the walker closes in.
            if (run.hitsLeft > 0) {
                run.hitsLeft--;
                run.beatIn = 8 + RNG.nextInt(5);
            } else {
                run.hitsLeft = 2 + RNG.nextInt(4);
                run.beatIn = clusterGap(progress);
            }
        }
    }

    private static double startRadiusFor(Kind kind) {
        double min = kind == Kind.MINING ? MINING_START_MIN : START_RADIUS_MIN;
        double max = kind == Kind.MINING ? MINING_START_MAX : START_RADIUS_MAX;
        return min + RNG.nextDouble() * (max - min);
    }

    private static int runTicksFor(Kind kind) {
        if (kind == Kind.MINING) return MINING_RUN_TICKS;
        return RUN_TICKS_MIN + RNG.nextInt(RUN_TICKS_MAX - RUN_TICKS_MIN + 1);
    }

    /** Length of a mining run, in ticks. */
    public static int miningRunTicks() { return MINING_RUN_TICKS; }

    /** How long the digging carries on after that point (~5 s). */
    public static int miningTailTicks() { return MINING_TAIL_TICKS; }

    /** Closest start distance of a mining run, in blocks. */
    public static double miningStartMin() { return MINING_START_MIN; }

    /** Strikes before the first block breaks: mining runs start with a full set. */
    public static int initialHitsLeft(boolean mining) { return mining ? MINING_HITS_PER_BLOCK : 0; }

    /** Ticks to the next miner's strike: ~9 → ~4 across a run's length. */
    public static int miningGap(double progress) {
        double p = Math.max(0D, Math.min(1D, progress));
        // Example: progress 0.5 gives round(6.5) = 7. Progress outside 0..1 is clamped first.
        return (int) Math.round(MINING_GAP_FAR - (MINING_GAP_FAR - MINING_GAP_NEAR) * p);
    }
    private static final int MINING_HITS_PER_BLOCK = 2;
    /** Pause after a burst of steps: from about 100-200 ticks far out down to 25-50 close in. */
    public static int clusterGap(double progress) {
        int gap = (int) Math.round(200D - 150D * Math.max(0D, Math.min(1D, progress)));
        // The gap is split into a fixed half and a random half. Example: at progress 0 the gap is
        // 200, giving 100-199 ticks; at progress 1 it is 50, giving 25-49. Math.max keeps
        // nextInt's bound at least 1.
        return gap / 2 + RNG.nextInt(Math.max(1, gap / 2));
    }
    private static final float MINING_PITCH = 0.8F;
    private static final float MINING_PITCH_BREAK = 0.6F;
    /** Far away miners are silent for long stretches: 9 → 4 ticks across a run. */
    private static final int MINING_GAP_FAR = 9;
    private static final int MINING_GAP_NEAR = 4;

    /**
     * The run has walked all the way up. Steps end with the nearest door being
     * heard opening, if there is one; otherwise the sound just stops.
     */
    private static void finale(ServerPlayer player, Run run) {
        if (run.kind == Kind.STEPS) {
            BlockPos door = findDoor(player);
            if (door != null) {
                // The wooden door sound plays whatever the door is made of, and the door block
                // itself is never changed.
                send(player, SoundEvents.WOODEN_DOOR_OPEN, SoundSource.BLOCKS,
                        Vec3.atCenterOf(door), 1.0F);
                FakeFriendMod.LOGGER.info("[Phantom] {}: дверь, которая не открывалась ({} {} {})",
                        player.getName().getString(), door.getX(), door.getY(), door.getZ());
                return;
            }
        }
        FakeFriendMod.LOGGER.info("[Phantom] {}: звук дошёл до конца и оборвался",
                player.getName().getString());
    }

    /** The nearest door around the player, if there is one. */
    private static BlockPos findDoor(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos centre = player.blockPosition();
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        for (int dx = -DOOR_SEARCH_RADIUS; dx <= DOOR_SEARCH_RADIUS; dx++) {
            // The search spans 17 by 7 by 17 blocks. Distance is measured from the player's block,
            // so the closest door wins. A tall door fills two blocks, and either half can be
            // chosen.
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -DOOR_SEARCH_RADIUS; dz <= DOOR_SEARCH_RADIUS; dz++) {
                    BlockPos pos = centre.offset(dx, dy, dz);
                    if (!(level.getBlockState(pos).getBlock() instanceof DoorBlock)) continue;
                    double sq = pos.distSqr(centre);
                    if (sq < bestSq) {
                        bestSq = sq;
                        best = pos;
                    }
                }
            }
        }
        return best;
    }

    /** Positional: the sound arrives from the direction the player hears it from. */
    private static void send(ServerPlayer player, SoundEvent sound, SoundSource source, Vec3 at, float pitch) {
        // A missing sound or a player with no connection is skipped quietly, not raised as an
        // error.
        if (sound == null || player.connection == null) return;
        player.connection.send(new ClientboundSoundPacket(Holder.direct(sound), source,
                at.x, at.y, at.z, VOLUME, pitch, RNG.nextLong()));
    }

    /** Distance from the player at progress 0..1 of a run. */
    public static double distanceAt(double startRadius, double endRadius, double progress) {
        double p = Math.max(0D, Math.min(1D, progress));
        // The same linear inward move that beat uses for mining, with progress clamped to 0..1.
        return startRadius + (endRadius - startRadius) * p;
    }

    public static double startRadiusMin() { return START_RADIUS_MIN; }
    public static double endRadius() { return END_RADIUS; }
}
