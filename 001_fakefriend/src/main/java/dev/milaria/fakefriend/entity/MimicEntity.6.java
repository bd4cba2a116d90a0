package dev.milaria.fakefriend.entity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class MimicEntity extends Monster {

    /** Синхронизируемый счётчик скримера: каждое увеличение запускает джампскейр,
     *  см. {@link #testJumpscare}. */
    public static final EntityDataAccessor<Integer> SCARE_TRIGGER =
            SynchedEntityData.defineId(MimicEntity.class, EntityDataSerializers.INT);

    public enum EncounterEndReason {
        TARGET_FLED, SWIM_TOO_LONG, HORIZONTAL_STUCK, MAIN_SOURCE_CLOSE, TARGET_DEAD, NO_PLAYER_FOUND, SOURCE_LEFT
    }

    /** Текущая спокойная скорость; по умолчанию {@link #DEFAULT_SPEED_CALM}. */
    public static double SPEED_CALM = MimicEntity.DEFAULT_SPEED_CALM;

    private boolean isAggressive = false;
    /**
     * First calm period lasts 200–399 ticks, 10–20 s.
     */
    private int aggressionTimer = 200 + (int) (Math.random() * 200);
    private int voiceCooldown = 20;

    /** Сдвиг точки взгляда относительно позиции игрока, в мировых координатах;
     *  разыгрывается в {@link #pickGazeSpot}. */
    private Vec3 lookOffset = Vec3.ZERO;

    /** Блоки, поставленные хорьком. */
    private final java.util.LinkedHashSet<net.minecraft.core.BlockPos> placedBlocks =
            new java.util.LinkedHashSet<>();

    private BuildPhase buildPhase = BuildPhase.NONE;

    /** Сколько блоков поставлено в текущей постройке. */
    private int buildBlocksPlaced = 0;
    /** Сколько тиков постройка не продвигается. */
    private int buildStallTicks = 0;
    /** Лучшая достигнутая дистанция до цели в текущей постройке. */
    private double buildBestDist = Double.MAX_VALUE;

    // ── черты характера ─────────────────────────────────────────────────────
    private float traitChattiness = 1.0f;
    /** Множитель шанса смотреть прямо на игрока, когда тот видит хорька. */
    private float traitBoldness = 1.0f;
    private float traitRestlessness = 1.0f;
    /** Битовая маска доступных чудачеств, индексы — {@link #QUIRK_NAMES}. */
    private int traitQuirks = 0;
    /** Текущее чудачество или -1. */
    private int activeQuirk = -1;
    /** Предыдущее чудачество или -1. */
    private int lastQuirk = -1;
    /** Таймер внутри текущего чудачества. */
    private int quirkSubTimer = 0;
    private boolean actingHuman = false;

    /** Завершает текущее чудачество, снимает его следы и планирует следующее. */
    private void endQuirk() {
        // Each quirk leaves its own state behind: sprint-burst keeps sprinting and tidy-up keeps a
        // path, so they are undone here by index before activeQuirk is cleared.
        if (activeQuirk == 5) setSprinting(false);
        if (activeQuirk == 6) getNavigation().stop();
        maybeLull();
        // «inspect-item» держал предмет в руке — убираем его.
        if (activeQuirk == 2) setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        activeQuirk = -1;
        quirkSubTimer = 0;
        scheduleNextQuirk();
    }

    public static final String[] QUIRK_NAMES = {
            "stare-away", "idle-jumps", "inspect-item", "freeze",
            "step-back", "sprint-burst", "tidy-up", "look-around"};

    // ── Тестовые хуки для /fakefriend test ─────────────────────────────────
    public void testRememberPlaced(net.minecraft.core.BlockPos pos) { rememberPlaced(pos); }
    public int testPlacedCount() { return placedBlocks.size(); }
    public void testForceAggression() { triggerAggression("команда /fakefriend test aggro"); }
    public void testForceCalm() {
        isAggressive = false;
        aggressionTimer = 200 + random.nextInt(200);
        setSprinting(false);
        setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
    }
    public boolean testForceBuildChase() {
        // Только при цели-игроке.
        if (!(getTarget() instanceof net.minecraft.world.entity.player.Player)) return false;
        // Перезапуск постройки с чистыми счётчиками.
        stopBuildChase();
        startBuildChase();
        // Counters reset again after startBuildChase so a forced restart begins from an unmeasured
        // best distance.
        buildStallTicks = 0;
        buildBestDist = Double.MAX_VALUE;
        return true;
    }
    /** Принудительно запускает чудачество {@code QUIRK_NAMES[quirk]}; на время
     *  вызова оставляет в маске черт только его. */
    public boolean testForceQuirk(int quirk) {
        if (quirk < 0 || quirk >= QUIRK_NAMES.length) return false;
        if (!(getTarget() instanceof net.minecraft.world.entity.player.Player p)) return false;
        // Sets the bit in the saved mask too, so after the call the forced quirk stays among the
        // mob's quirks.
        traitQuirks |= (1 << quirk);
        lastQuirk = -1;
        activeQuirk = -1;
        int saved = traitQuirks;
        // Only this bit stays in the mask during startQuirk, so the scheduler can pick nothing
        // else; lastQuirk reset keeps it from being ruled out as a repeat.
        traitQuirks = (1 << quirk);
        startQuirk(p, distanceTo(p));
        traitQuirks = saved;
        return activeQuirk == quirk;
    }

    /** Сбрасывает откат голоса, чтобы следующая фраза прозвучала сразу. */
    public void testSpeakNow() {
        voiceCooldown = 0;
        setSpeaking(false);
    }

    public void testRerollPersonality() { rollPersonality(); }
    public String testDescribePersonality() {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < QUIRK_NAMES.length; i++) {
            if ((traitQuirks & (1 << i)) != 0) {
                if (q.length() > 0) q.append(", ");
                q.append(QUIRK_NAMES[i]);
            }
        }
        return String.format(java.util.Locale.ROOT,
                "chattiness=%.2f boldness=%.2f restlessness=%.2f | причуды: %s",
                traitChattiness, traitBoldness, traitRestlessness,
                q.length() == 0 ? "(нет)" : q.toString());
    }
    public String testDescribeState() {
        return String.format(java.util.Locale.ROOT,
                "aggro=%s build=%s(%d блоков) quirk=%s взгляд=%s speaking=%s target=%s | скорость: %s",
                isAggressive, buildPhase, buildBlocksPlaced,
                activeQuirk >= 0 ? QUIRK_NAMES[activeQuirk] : "-",
                gazeAtPlayer ? "на жертву" : "в сторону",
                isSpeaking(),
                getTarget() != null ? getTarget().getName().getString() : "-",
                lastMeasuredSpeed < 0 ? "не мерялась" : fmt(lastMeasuredSpeed) + " бл/с");
    }

    // ── Замер реальной скорости (/fakefriend test speed) ────────────────────
    // Горизонтальный путь за 40 тиков (2 с), делённый на 2 — блоков в секунду.
    private int speedProbeTicks = 0;
    private Vec3 speedProbeLast = Vec3.ZERO;
    private double speedProbeDist = 0;
    private double lastMeasuredSpeed = -1;

    public void testStartSpeedProbe() {
        speedProbeTicks = 40;
        speedProbeDist = 0;
        speedProbeLast = position();
    }

    /** Шаг замера; по окончании пишет результат в лог. */
    private void tickSpeedProbe() {
        if (speedProbeTicks <= 0) return;
        Vec3 now = position();
        // Horizontal distance only, so jumps and falls do not add to the measured speed.
        speedProbeDist += Math.hypot(now.x - speedProbeLast.x, now.z - speedProbeLast.z);
        speedProbeLast = now;
        // Logs exactly once, on the tick the counter reaches zero; at 0 the early return stops
        // further sampling.
        if (--speedProbeTicks == 0) {
            lastMeasuredSpeed = speedProbeDist / 2.0; // 40 тиков = 2 с → блоков в секунду
            log("SPEED PROBE: {} бл/с (атрибут {}, режим {}) | игрок: шаг 4.32, бег 5.61",
                    fmt(lastMeasuredSpeed),
                    fmt(isAggressive ? aggroSpeedFor() : SPEED_CALM),
                    isAggressive ? "агро" : "спокойный");
        }
    }

    public double testLastMeasuredSpeed() { return lastMeasuredSpeed; }

    /** TEST-ONLY: add +1 to {@link #SCARE_TRIGGER}, which starts a jumpscare on the client. */
    public void testJumpscare() {
        entityData.set(SCARE_TRIGGER, entityData.get(SCARE_TRIGGER) + 1);
    }

    public void testEndEncounter(EncounterEndReason reason) { endEncounter(reason); }

    // ── Куда смотрит хорёк ──────────────────────────────────────────────────
    private int gazeTicksLeft = 0;
    private boolean gazeAtPlayer = false;
    private Vec3 gazeTarget = Vec3.ZERO;
    /** Процент взглядов прямо в глаза игроку (см. {@link #gazeHeight}). */
    public static final int GAZE_EYES_PERCENT = 18;
    public static final double PLAYER_EYE_HEIGHT = 1.62;
    private static final int GAZE_REST = 0;
    private static final int GAZE_BODY = 1;
    private static final int GAZE_AWAY = 2;

    /** Точка на земле чуть за игроком, если смотреть от хорька. */
    private Vec3 groundBehind(Player player) {
        Vec3 to = player.position().subtract(position());
        Vec3 flat = new Vec3(to.x, 0, to.z);
        // Player practically on top of the mob: there is no direction to extend, so it looks just
        // below the player's feet.
        if (flat.horizontalDistanceSqr() < 1e-4) return player.position().add(0, -0.2, 0);
        Vec3 beyond = player.position().add(flat.normalize().scale(2.2));
        return new Vec3(beyond.x, player.getY() - 0.35, beyond.z); // ещё чуть ниже
    }

    /** Случайная точка на теле игрока: высота и боковой сдвиг поперёк линии взгляда. */
    private Vec3 pickGazeSpot(Player player) {
        Vec3 toPlayer = player.position().subtract(position());
        // Perpendicular to the line to the player in the horizontal plane; when it is near zero
        // the sideways offset is dropped instead of normalising a zero vector.
        Vec3 side = new Vec3(-toPlayer.z, 0, toPlayer.x);
        if (side.horizontalDistanceSqr() > 1e-6) side = side.normalize(); else side = Vec3.ZERO;
        int spot = random.nextInt(100);
        // Height and side offset use the same roll, so the eyes band (roll below 18) always gets
        // zero side offset.
        double height = gazeHeight(spot, random.nextDouble());
        double lateral = gazeLateral(spot, random.nextDouble());
        return new Vec3(side.x * lateral, height, side.z * lateral);
    }

    /** Высота точки взгляда над ногами игрока по броску {@code roll} из 0–99. */
    public static double gazeHeight(int roll, double jitter) {
        if (roll < GAZE_EYES_PERCENT) return 1.55 + jitter * 0.12; // глаза
        if (roll < 48)                return 1.15 + jitter * 0.25;
        if (roll < 75)                return 0.95 + jitter * 0.25;
        return 0.25 + jitter * 0.45;
    }

    /** Боковой сдвиг точки взгляда по тому же броску, что и {@link #gazeHeight}. */
    public static double gazeLateral(int roll, double jitter) {
        if (roll < GAZE_EYES_PERCENT) return 0.0;
        if (roll < 48)                return (jitter - 0.5) * 0.20;   // ≤0.10 бл
        // Middle band always misses the body to one side. Example: jitter 0.8 gives +0.50 blocks,
        // jitter 0.2 gives −0.35.
        if (roll < 75)                return (jitter < 0.5 ? -1 : 1) * (0.30 + jitter * 0.25); // 0.30–0.55 бл
        return (jitter - 0.5) * 0.35;
    }

    private int gazeMode = GAZE_REST;

    private void handleWanderingGaze(Player player, double dist) {
        // Decremented before the test, so a duration of N ticks holds a mode for N-1 ticks before
        // a new mode is rolled.
        if (--gazeTicksLeft > 0) {
            switch (gazeMode) {
                case GAZE_REST -> { Vec3 p = groundBehind(player);
                                    getLookControl().setLookAt(p.x, p.y, p.z, 10.0F, 10.0F); }
                case GAZE_BODY -> getLookControl().setLookAt(player.getX() + lookOffset.x,
                        player.getY() + lookOffset.y,
                        player.getZ() + lookOffset.z, 18.0F, 18.0F);
                default -> getLookControl().setLookAt(gazeTarget.x, gazeTarget.y, gazeTarget.z, 15.0F, 15.0F);
            }
            return;
        }
        // Новый режим взгляда: когда игрок видит хорька, тот иногда смотрит прямо на него.
        boolean watched = isOnVictimScreen(player);
        if (watched) {
            float roll = random.nextFloat();
            // With boldness above about 4.2 the body chance exceeds 84% and the AWAY band is cut
            // short; above 5 every roll is BODY.
            float bodyChance = 0.2f * traitBoldness; // смелым — чаще на жертву
            if (roll < bodyChance) {
                gazeMode = GAZE_BODY;
            } else if (roll < bodyChance + 0.16f) {
                gazeMode = GAZE_AWAY;
            } else {
                gazeMode = GAZE_REST;
            }
        } else {
            // When unseen the mob never looks at the player's body, only away (65%) or at the
            // ground behind them.
            gazeMode = random.nextFloat() < 0.65f ? GAZE_AWAY : GAZE_REST;
        }
        gazeAtPlayer = gazeMode == GAZE_BODY;
        if (gazeMode == GAZE_REST) {
            gazeTicksLeft = 60 + random.nextInt(80);
        } else if (gazeMode == GAZE_BODY) {
            gazeTicksLeft = 10 + random.nextInt(20); // 0.5–1.5 с
            lookOffset = pickGazeSpot(player);
        } else {
            gazeTicksLeft = 25 + random.nextInt(45); // 1.25–3.45 с
            Vec3 v = getDeltaMovement();
            // Below 0.03 blocks per tick horizontally it counts as standing.
            boolean moving = Math.hypot(v.x, v.z) > 0.03;
            // В движении — чуть в сторону от курса (8–29°), стоя — в сторону от игрока (50–179°).
            double base = moving ? Math.atan2(v.z, v.x)
                                 : Math.atan2(player.getZ() - getZ(), player.getX() - getX());
            double spread = moving ? Math.toRadians(8 + random.nextInt(22))
                                   : Math.toRadians(50 + random.nextInt(130));
            double angle = base + (random.nextBoolean() ? spread : -spread);
            double radius = 6.0 + random.nextDouble() * 10.0;
            gazeTarget = new Vec3(
                getX() + Math.cos(angle) * radius,
                getEyeY() + (random.nextDouble() - 0.45) * 4.0,
                getZ() + Math.sin(angle) * radius);
        }
    }

    // ── Прямой ход к игроку ─────────────────────────────────────────────────
    private int directLineCheckCooldown = 0;
    private boolean directLineOk = false;
    private int sprintJumpCooldown = 0;

    /** Есть ли прямая видимость до цели и сплошной пол под всей линией; проверка раз в 10 тиков. */
    private boolean hasClearWalkableLine(Player target) {
        // Between checks the cached answer is returned; the first call after construction always
        // runs the full check because the counter starts at 0.
        if (--directLineCheckCooldown > 0) return directLineOk;
        directLineCheckCooldown = 10;
        Level w = level();
        // Ray from 70% of eye height on both ends, so low slabs and carpets do not block it while
        // walls do.
        Vec3 from = position().add(0, getEyeHeight() * 0.7, 0);
        Vec3 to = target.position().add(0, target.getEyeHeight() * 0.7, 0);
        BlockHitResult hit = w.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() == HitResult.Type.BLOCK) {
            directLineOk = false;
            return false;
        }
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        double len = Math.hypot(dx, dz);
        // Under half a block horizontally the floor scan is skipped, which also avoids steps
        // becoming 0 and dividing by zero.
        if (len < 0.5) {
            directLineOk = true;
            return true;
        }
        // At most 16 floor samples, roughly one per block; a 40-block line is checked every 2.5
        // blocks, so narrow gaps between samples can be missed.
        int steps = Math.min(16, (int) len);
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            double px = getX() + dx * t;
            double pz = getZ() + dz * t;
            // Samples 0.2 below the mob's own feet height along the whole line, so a line to a
            // target on a different level fails on the first air sample.
            BlockPos ground = BlockPos.containing(px, getY() - 0.2, pz);
            if (w.getBlockState(ground).getCollisionShape(w, ground).isEmpty()) {
                directLineOk = false;
                return false;
            }
        }
        directLineOk = true;
        return true;
    }

    private void moveStraightTowards(Player target, double speedMod) {
        getNavigation().stop();
        getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), speedMod);
    }

    /** Прыжки на бегу, как у игрока, с откатом между ними. */
    private void maybeSprintJump(boolean running) {
        if (sprintJumpCooldown > 0) {
            sprintJumpCooldown--;
            return;
        }
        if (running && onGround()) {
            Vec3 v = getDeltaMovement();
            // Under 0.08 blocks per tick the mob is not really running, so no jump and no cooldown
            // is spent.
            if (Math.hypot(v.x, v.z) < 0.08) return;
            jumpFromGround();
            // Next jump comes 24–43 ticks later, about 1.2–2.2 s.
            sprintJumpCooldown = 24 + random.nextInt(20);
        }
    }

    // ── Поворот как у игрока ────────────────────────────────────────────────
    public static boolean playerLikeRotation = true;
    public static final float YAW_STEP_CALM = 13.0F;
    public static final float YAW_STEP_AGGRO = 25.0F;
    public static final float FULL_TURN_DEG = 60.0F;
    public static final float TURN_BRAKE = 0.55F;
    private static final float GAZE_LEAD_DEG = 45.0F;

    @Override
    protected void tickHeadTurn(float bodyRotation) {
        if (!playerLikeRotation) {
            super.tickHeadTurn(bodyRotation);
            return;
        }
        // Body eases 30% of the way toward bodyRotation each tick, then is clamped to the
        // head-relative limit so it never trails the head more than the allowed angle.
        float delta = Mth.wrapDegrees(bodyRotation - yBodyRot);
        yBodyRot += delta * 0.3F;
        // Тело не отстаёт от головы больше допустимого угла.
        float lead = Mth.wrapDegrees(getYRot() - yBodyRot);
        float limit = getMaxHeadRotationRelativeToBody();
        if (Math.abs(lead) > limit) {
            // Moves the body just enough to sit on the limit. Example: lead 70°, limit 50° gives a
            // 20° shift.
            yBodyRot += lead - Mth.sign(lead) * limit;
        }
    }

    /** Поворот за тик, ограниченный {@code maxStepDeg}. */
    public static float yawStep(float desiredDeg, float maxStepDeg) {
        return Mth.clamp(Mth.wrapDegrees(desiredDeg), -maxStepDeg, maxStepDeg);
    }

    /** Множитель скорости при повороте: чем круче поворот, тем сильнее торможение. */
    public static float turnSpeedMod(float desiredDeg, float maxStepDeg, boolean actingHuman) {
        // While acting human the mob keeps full speed through turns.
        if (actingHuman) return 1.0F;
        float exec = Math.abs(yawStep(desiredDeg, maxStepDeg));
        // Load reaches 1 at a 60° step, so the strongest brake is 1 - 0.55 = 0.45. The calm 13°
        // step gives load about 0.22 and speed about 0.88; the aggro 25° step gives about 0.77.
        float load = Math.min(1.0F, exec / FULL_TURN_DEG);
        return 1.0F - TURN_BRAKE * load;
    }

    private float moveDirYaw = 0.0F;
    private int moveDirTicks = 0;
    private float turnBrakeMod = 1.0F;
    private boolean rotationLocked = false;
    private static final int OCC_NONE = -1;
    private static final int OCC_DIG = 0;
    private static final int OCC_CHOP = 1;
    private static final int OCC_PLACE = 2;
    private static final int OCC_PICKUP = 3;
    private static final int OCC_WANDER = 4;
    private static final int OCC_CHEST = 5;
    private static final int OCC_CRAFT = 6;
    private static final int OCC_HUNT = 7;
    private static final int OCC_SKY = 8;

    /** Поворачивает тело за головой, но не дальше {@link #GAZE_LEAD_DEG} от направления движения. */
    private void tickPlayerRotation() {
        if (rotationLocked) return;
        float wantYaw = getYHeadRot();
        if (moveDirTicks > 0) {
            moveDirTicks--;
            float off = Mth.wrapDegrees(moveDirYaw - wantYaw);
            // If the head looks more than 45° off the travel direction, the wanted yaw is pulled
            // back to the edge of that cone, so the mob does not walk sideways looking away.
            if (Math.abs(off) > GAZE_LEAD_DEG) {
                wantYaw = moveDirYaw - Math.copySign(GAZE_LEAD_DEG, off);
            }
        }
        float maxStep = isAggressive ? YAW_STEP_AGGRO : YAW_STEP_CALM;
        float desired = Mth.wrapDegrees(wantYaw - getYRot());
        setYRot(Mth.wrapDegrees(getYRot() + yawStep(desired, maxStep)));
        // Head and body are set to the same yaw, so in this mode the head never leads the body.
        setYHeadRot(getYRot());
        setYBodyRot(getYRot());
        turnBrakeMod = turnSpeedMod(desired, maxStep, actingHuman);
    }

    public float testTurnBrakeMod() { return turnBrakeMod; }

    /** Движение как у игрока: вперёд/вбок относительно текущего взгляда, без мгновенного разворота. */
    private static final class PlayerLikeMoveControl extends MoveControl {
        private final MimicEntity mimic;

        PlayerLikeMoveControl(MimicEntity mimic) {
            super(mimic);
            this.mimic = mimic;
        }

        @Override
        public void tick() {
            // With no wanted position the strafe input is cleared first, otherwise a sideways
            // value from the last player-like tick would keep pushing the mob.
            if (!hasWanted()) {
                mimic.setXxa(0.0F);
                super.tick();
                return;
            }
            if (!MimicEntity.playerLikeRotation) {
                legacyMoveTo();
                return;
            }
            playerLikeMoveTo();
        }

        /** Ванильное движение с ограничением скорости поворота. */
        private void legacyMoveTo() {
            // Vanilla movement sets only forward speed; clearing strafe here drops any leftover
            // from player-like mode.
            mimic.setXxa(0.0F);
            float before = mimic.getYRot();
            super.tick();
            // Vanilla tick may snap yaw up to 90°; the change is measured and replaced by a step
            // of at most maxStep degrees.
            float desired = Mth.wrapDegrees(mimic.getYRot() - before);
            if (desired == 0.0F) return;
            float maxStep = mimic.isAggressive ? YAW_STEP_AGGRO : YAW_STEP_CALM;
            mimic.setYRot(before + MimicEntity.yawStep(desired, maxStep));
            mimic.setSpeed(mimic.getSpeed() * MimicEntity.turnSpeedMod(desired, maxStep, mimic.actingHuman));
        }

        private void playerLikeMoveTo() {
            // Reset every tick so the control idles unless a new wanted position arrives; JUMPING
            // is set only below.
            operation = MoveControl.Operation.WAIT;
            double dx = wantedX - mimic.getX();
            double dz = wantedZ - mimic.getZ();
            double dy = wantedY - mimic.getY();
            // Same tiny-distance cutoff as vanilla MoveControl (about 0.0005 blocks squared);
            // below it the mob stops both axes instead of jittering around the wanted point.
            if (dx * dx + dy * dy + dz * dz < 2.5000003E-7F) {
                mimic.setZza(0.0F);
                mimic.setXxa(0.0F);
                return;
            }
            // atan2 gives the angle from +X; subtracting 90 converts it to Minecraft yaw, where 0
            // faces +Z. Example: target straight at +Z gives atan2 = 90°, so yaw 0.
            float wantYaw = (float) (Mth.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F;
            mimic.moveDirYaw = wantYaw;
            // Keeps the travel direction alive for two ticks so tickPlayerRotation can hold the
            // body within GAZE_LEAD_DEG of it even if this control skips a tick.
            mimic.moveDirTicks = 2;
            float base = (float) mimic.getAttributeValue(Attributes.MOVEMENT_SPEED);
            // The turn brake from the previous rotation tick scales forward and strafe input, so a
            // sharp turn slows the mob before it straightens out.
            float mod = (float) speedModifier * mimic.turnBrakeMod;
            mimic.setSpeed(base);
            // Разложение желаемого направления на «вперёд» и «вбок» относительно взгляда.
            float rel = Mth.wrapDegrees(wantYaw - mimic.getYRot()) * 0.017453292F;
            mimic.setZza(base * mod * Mth.cos(rel));
            mimic.setXxa(-base * mod * Mth.sin(rel));
            BlockPos blockPos = mimic.blockPosition();
            BlockState blockState = mimic.level().getBlockState(blockPos);
            VoxelShape voxelShape = blockState.getCollisionShape(mimic.level(), blockPos);
            // Jumps when the target is higher than a step and nearly overhead, or when standing
            // inside a block's collision box; doors and fences are excluded because jumping at
            // them cannot clear them.
            if (dy > mimic.maxUpStep() && dx * dx + dz * dz < Math.max(1.0F, mimic.getBbWidth())
                    || !voxelShape.isEmpty() && mimic.getY() < voxelShape.max(Direction.Axis.Y) + blockPos.getY()
                    && !blockState.is(BlockTags.DOORS) && !blockState.is(BlockTags.FENCES)) {
                mimic.getJumpControl().jump();
                operation = MoveControl.Operation.JUMPING;
            }
        }
    }

    // ── Занятия ─────────────────────────────────────────────────────────────
    private static final String[] OCC_NAMES = {"dig", "chop", "place", "pickup", "wander", "chest", "craft", "hunt",
            "sky"};
    private BlockPos propPos = null;
    private Block propBlock = null;
    private boolean propOpen = false;
    private Mob huntTarget = null;
    private int forcedOccupation = -1;
    private static final double OCCUPATION_LEASH = 24.0;

    public static String[] occupationNames() {
        // Returns a copy so callers cannot change the internal name table.
        return OCC_NAMES.clone();
    }

}
