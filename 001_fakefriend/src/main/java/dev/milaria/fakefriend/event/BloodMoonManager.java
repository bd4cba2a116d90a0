/*
 * Runs a scheduled "blood moon" night on the server from static state. tick() is the driver: while
 * idle it sends clients a prepare notice on event days, starts an armed night when its tick
 * arrives, or starts a scheduled one once the enabled flag, player count, night window and
 * BloodMoonSchedule allow. While running it wakes sleepers with a bed guard, rebalances event
 * mimics every 20 game ticks through BloodMoonPopulation and BloodMoonState, and calls stop() at
 * dawn, on an empty server or when a manual run's timer ends. Join, death, mimic-kill, respawn and
 * strike hooks update that same state, the respawn maps and the marker sets, which stop() and
 * resetForTesting() tear down. Time, geometry and status helpers are public pure functions.
 */
package dev.milaria.fakefriend.event;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.ModText;
import dev.milaria.fakefriend.compat.MindCompat;
import dev.milaria.fakefriend.entity.MimicEntity;
import dev.milaria.fakefriend.entity.WatcherEntity;
import dev.milaria.fakefriend.networking.BloodMoonMusicPayload;
import dev.milaria.fakefriend.networking.BloodMoonPreparePayload;
import dev.milaria.fakefriend.networking.FogPayload;
import dev.milaria.fakefriend.networking.PaleVeilPayload;
import dev.milaria.fakefriend.networking.RunWarningPayload;
import dev.milaria.fakefriend.registry.ModSounds;
import dev.milaria.fakefriend.server.MimicManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * All state is static, so the whole process shares one night; the private constructor blocks
 * instances.
 */
public final class BloodMoonManager {
    /**
     * Night window inside a 24,000-tick day, inclusive at both ends wherever it is checked here.
     * Example: clock 36,600 is day 1 with in-day 12,600, which is already night; in-day 23,401 is
     * not.
     */
    public static final int NIGHT_START = 12_600;
    public static final int NIGHT_END = 23_400;

    /**
     * A start whose in-day time falls between 12,600 and 12,799 counts as a fresh dusk start and
     * gets the chat announcement; any later automatic start is picked up silently.
     */
    public static final int ANNOUNCE_WINDOW_TICKS = 200;

    /**
     * 10 × 60 × 30 = 18,000 game ticks, measured from startedAtTick; the status methods turn the
     * remainder into seconds by dividing by 20.
     */
    public static final long MANUAL_DURATION_TICKS = 10 * 60 * 30L;

    public static final boolean AUTO_START_ENABLED = true;

    private BloodMoonManager() {}

    /**
     * Volatile, so a read from another thread sees the latest value; set by beginNight, cleared by
     * stop and resetForTesting.
     */
    private static volatile boolean running = false;

    /**
     * Day index of the last night recorded as played; written to BloodMoonLedger when beginNight
     * records a night or restoreLastRunDay reseeds it. At -1 every scheduled day up to now can be
     * owed.
     */
    private static long lastRunDay = -1;

    /**
     * Overworld game time, not clock time, at night start. It drives the manual timer and the
     * status countdown, and it is the per-night value passed to pickAnchor,
     * BloodMoonPopulation.plan and tellsTruth.
     */
    private static long startedAtTick = 0L;

    /**
     * Set by beginNight and cleared only after a reconcile pass has actually staged one or more
     * pale hunters on an arc; until then each pass retries staging and anchor grouping.
     */
    private static boolean openingWave = false;

    /**
     * True only for nights started by forceStart; stopReason then uses the 18,000-tick timer
     * instead of dawn.
     */
    private static boolean manualStart = false;
    /**
     * Day for which maybePrepare already sent the prepare payload, so that path sends it at most
     * once per day; arm and beginNight send their own.
     */
    private static long preparedForDay = -1L;

    // время суток, на которое заряжена ночь; -1 — заряда нет
    private static long armedForTime = -1L;

    /** Запас до старта, если на момент заряда ночь уже идёт. */
    public static final int ARM_LEAD_TICKS = 100;

    /**
     * Returns the tick of the next NIGHT_START strictly after the given in-day position, so a time
     * exactly at dusk rolls over to the following day. Example: 30,000 is day 1 with in-day 6,000,
     * giving 24,000 + 12,600 = 36,600; 37,000 has in-day 13,000 and gives 2 × 24,000 + 12,600 =
     * 60,600.
     */
    public static long nextDuskAfter(long timeOfDay) {
        long day = timeOfDay / 24_000L;
        int inDay = (int) (timeOfDay % 24_000L);
        return inDay < NIGHT_START
                ? day * 24_000L + NIGHT_START
                : (day + 1L) * 24_000L + NIGHT_START;
    }

    /**
     * If the clock is already inside the night window, the armed night begins ARM_LEAD_TICKS from
     * now; otherwise at the next dusk. Example: now 13,000 gives 13,100; now 5,000 gives 12,600;
     * now 23,500 is past NIGHT_END, so the next dusk at 36,600. floorMod keeps the in-day value
     * non-negative.
     */
    public static long armTimeFor(long now) {
        int inDay = (int) Math.floorMod(now, 24_000L);
        boolean nightAlready = inDay >= NIGHT_START && inDay <= NIGHT_END;
        return nightAlready ? now + ARM_LEAD_TICKS : nextDuskAfter(now);
    }

    public static long armedForTime() { return armedForTime; }

    /**
     * Arms a night and at once sends the prepare payload for the armed day and readies the low
     * voices, so clients prepare before it starts. tick() fires it when the clock reaches
     * armedForTime and skips the enabled, player-count and schedule checks. A second call re-arms
     * from the current time. Without an overworld the time is taken as 0, which arms for 12,600.
     */
    public static long arm(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        long now = overworld == null ? 0L : overworld.getOverworldClockTime();
        armedForTime = armTimeFor(now);
        sendPrepare(server, armedForTime / 24_000L);
        prepareLowVoices();
        FakeFriendMod.LOGGER.info("[BloodMoon] ночь заряжена: сейчас {}, начнётся на закате {} (через {} игровых тиков). Подготовка запущена.", now, armedForTime, armedForTime - now);
        return armedForTime;
    }

    /** Снять заряд, пока ночь ещё не пришла. */
    public static boolean disarm() {
        // Only clears a pending arm: a night that is already running is unaffected, and nothing is
        // sent to clients to undo the prepare payload that arm() sent.
        if (armedForTime < 0) return false;
        armedForTime = -1L;
        FakeFriendMod.LOGGER.info("[BloodMoon] заряд снят, ночь не начнётся");
        return true;
    }

    public static boolean isRunning() { return running; }

    /**
     * Chat is blocked for the whole running night, whether it was started manually or by the
     * schedule.
     */
    public static boolean chatAllowed() {
        return !running;
    }

    /**
     * Automatic start gate, checked in order: not running, two or more players, current day not
     * already played, in-day time inside the inclusive window, and a scheduled day still owed.
     * Example: clock 36,700 with lastRunDay 1 fails because day 1 is played; with lastRunDay 0 and
     * day 1 on the schedule it passes.
     */
    public static boolean shouldStartNow(long timeOfDay, long seed, int playerCount,
                                         boolean alreadyRunning, long lastRunDay) {
        if (alreadyRunning) return false;
        if (playerCount < 2) return false;
        long day = timeOfDay / 24_000L;
        int inDay = (int) (timeOfDay % 24_000L);
        if (day == lastRunDay) return false;
        if (inDay < NIGHT_START || inDay > NIGHT_END) return false;
        return owedEventDay(seed, day, lastRunDay) >= 0L;
    }

    /** Последний день по расписанию {@link BloodMoonSchedule} до {@code day} включительно,
     *  если его ночь ещё не отыграна; иначе -1. Пропущенные ночи не копятся — берётся
     *  только последняя. */
    public static long owedEventDay(long seed, long day, long lastRunDay) {
        // Example: the latest scheduled day up to day 9 is 7; with lastRunDay 4 this returns 7,
        // with lastRunDay 7 it returns -1. If days 5 and 7 were both missed, only 7 is owed. A
        // negative result from the schedule is passed on as -1.
        long latest = BloodMoonSchedule.latestEventDayUpTo(seed, day);
        if (latest < 0L) return -1L;
        return latest > lastRunDay ? latest : -1L;
    }

    public static boolean shouldStartNow(long timeOfDay, long seed, int playerCount,
                                         boolean alreadyRunning, long lastRunDay,
                                         boolean modEnabled) {
        // Puts the mod's enabled flag in front of the same gate as the five-argument form.
        if (!modEnabled) return false;
        return shouldStartNow(timeOfDay, seed, playerCount, alreadyRunning, lastRunDay);
    }

    /** Та же логика, что в {@link #shouldStartNow}, но возвращает, ПОЧЕМУ ночь не начнётся,
     *  или {@code null}, если старт разрешён. */
    public static String startBlockReason(long timeOfDay, long seed, int playerCount,
                                          boolean alreadyRunning, long lastRunDay,
                                          boolean modEnabled) {
        // Mirrors shouldStartNow rule for rule, with the enabled flag first, so the first failing
        // rule is the one named; tick() uses the result both as the start decision and as the
        // logged reason.
        if (!modEnabled) return "мод выключен — нужен /fakefriend start";
        if (alreadyRunning) return "ночь уже идёт";
        if (playerCount < 2) return "игроков " + playerCount + " из 2";
        long day = timeOfDay / 24_000L;
        int inDay = (int) (timeOfDay % 24_000L);
        if (day == lastRunDay) return "ночь дня " + day + " уже отыграна";
        if (inDay < NIGHT_START || inDay > NIGHT_END)
            return "день " + day + ": время суток вне окна ночи " + NIGHT_START + ".." + NIGHT_END;
        // owed < 0 ⇒ по расписанию неотыгранной ночи нет
        if (owedEventDay(seed, day, lastRunDay) < 0L)
            return "день " + day + " не по расписанию";
        return null;
    }

    /**
     * Throttle state for the "night not started" log line. The time starts at Long.MIN_VALUE / 2,
     * so subtracting it from game time cannot overflow and always clears the 200-tick period,
     * which lets the first reason print at once.
     */
    private static String lastStartBlockReason = null;
    private static long lastStartBlockLogTime = Long.MIN_VALUE / 2;
    private static final long START_BLOCK_LOG_PERIOD = 200L;

    /**
     * Example: in-day 12,650 gives sinceDusk 50, true; 12,800 gives 200, false; 5,000 gives a
     * negative value, false.
     */
    public static boolean isFreshDuskStart(long timeOfDay) {
        int inDay = (int) (timeOfDay % 24_000L);
        int sinceDusk = inDay - NIGHT_START;
        return sinceDusk >= 0 && sinceDusk < ANNOUNCE_WINDOW_TICKS;
    }

    /** Почему кровавая луна обязана закончиться. null — ночь ещё идёт. */
    public static String stopReason(long timeOfDay, int playerCount, boolean isRunning,
                                    boolean manualStart, long currentTick, long startedAtTick) {
        // Checks run in a fixed order: an empty server ends any night, a manual night then ends
        // only on its timer, and a scheduled night ends once the in-day time leaves the window.
        // Example: a manual night started at game time 1,000 stops at 19,000 whatever the clock
        // says; a scheduled one at in-day 23,401 stops with the dawn reason.
        if (!isRunning) return null; // нечего останавливать
        if (playerCount < 1) return "никого не осталось";
        if (manualStart) {
            // Ручной прогон — свой таймер, а не следующий рассвет.
            if (currentTick - startedAtTick >= MANUAL_DURATION_TICKS)
                return "истёк лимит ручного прогона (" + MANUAL_DURATION_TICKS + " тиков)";
            return null;
        }
        int inDay = (int) (timeOfDay % 24_000L);
        if (inDay >= NIGHT_START && inDay <= NIGHT_END) return null; // ночь ещё идёт
        return "рассвет";
    }

    /**
     * Day whose countdown line was last logged, so countdown() logs one line per day.
     */
    private static long lastCountdownDay = -1;

    /**
     * Length passed in RunWarningPayload to a player woken by a bed guard.
     */
    private static final int RUN_WARNING_TICKS = 40;

    /**
     * Horizontal distance in blocks from the sleeper to the guard's spawn point, along the bed
     * orientation.
     */
    private static final double BED_SPAWN_OFFSET = 1.6;

    /**
     * Damage the woken sleeper takes, attributed to the guard as a mob attack.
     */
    private static final float WAKE_DAMAGE = 2.0f;

    /**
     * Logs one line on the first call of each new day. The line says whether today is scheduled, a
     * missed scheduled night is still owed and will start at dusk, the schedule has ended
     * (nextEventDay returned Long.MAX_VALUE), or how many days remain. The only state it changes
     * is lastCountdownDay.
     */
    private static void countdown(long seed, long timeOfDay) {
        long day = timeOfDay / 24_000L;
        if (day == lastCountdownDay) return;
        lastCountdownDay = day;

        if (BloodMoonSchedule.isEventDay(seed, day)) {
            FakeFriendMod.LOGGER.info("[BloodMoon] день {} — СЕГОДНЯ кровавая ночь, она начнётся на закате", day);
            return;
        }
        long owed = owedEventDay(seed, day, lastRunDay);
        if (owed >= 0L) {
            FakeFriendMod.LOGGER.info("[BloodMoon] день {} — ПЕРЕНЕСЕНА ночь дня {}, она начнётся на закате", day, owed);
            return;
        }
        long next = BloodMoonSchedule.nextEventDay(seed, day);
        if (next == Long.MAX_VALUE) {
            FakeFriendMod.LOGGER.info("[BloodMoon] день {} — расписание кончилось, ночей больше не будет", day);
            return;
        }
        FakeFriendMod.LOGGER.info("[BloodMoon] день {} — до кровавой ночи {} дн. (она на дне {})",
                day, next - day, next);
    }

    /**
     * Order per call: countdown first. While idle: maybePrepare, then an armed start, then the
     * gated start. While running: voice refresh, sleeper wake-up, periodic reconcile, and the stop
     * check last. The armed branch returns before the gate, so the player count, schedule and
     * enabled flag do not apply to it.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        ServerLevel overworld = server.overworld();
        if (overworld == null) return;

        long timeOfDay = overworld.getOverworldClockTime();
        // Counts every online player, including spectators and players outside the mod world;
        // reconcilePopulation filters its own list.
        int players = server.getPlayerList().getPlayers().size();

        countdown(overworld.getSeed(), timeOfDay);

        if (!running) {
            maybePrepare(server, overworld, timeOfDay);
            // Armed nights are recorded as played and always announced, whatever the time of day
            // at which they fire.
            if (armedForTime >= 0 && timeOfDay >= armedForTime) {
                long armed = armedForTime;
                armedForTime = -1L;
                FakeFriendMod.LOGGER.info("[BloodMoon] заряженная ночь наступила (заряд на {}, сейчас {})", armed, timeOfDay);
                beginNight(server, timeOfDay, false, true, true);
                return;
            }
            // alreadyRunning is passed as false because this branch is reached only while idle.
            String blocked = startBlockReason(timeOfDay, overworld.getSeed(), players,
                    false, lastRunDay, FakeFriendMod.enabled);
            if (blocked == null) {
                lastStartBlockReason = null;  // гейт открыт — причина неактуальна
                // isFreshDuskStart decides whether chat gets an announcement; for example, a
                // server that comes up at in-day 18,000 on an owed day starts the night with no
                // message.
                beginNight(server, timeOfDay, false, true, isFreshDuskStart(timeOfDay));
            } else if (!blocked.equals(lastStartBlockReason)
                    && overworld.getGameTime() - lastStartBlockLogTime >= START_BLOCK_LOG_PERIOD) {
                // причину пишем, только когда она сменилась, и не чаще раза в START_BLOCK_LOG_PERIOD
                lastStartBlockReason = blocked;
                // A changed reason that arrives inside the period is not lost:
                // lastStartBlockReason still holds the old one, so the new reason is retried on
                // later calls until the period has passed.
                lastStartBlockLogTime = overworld.getGameTime();
                FakeFriendMod.LOGGER.info("[BloodMoon] ночь не начата: {} (сейчас время суток {})",
                        blocked, timeOfDay % 24_000L);
            }
            return;
        }

        // Refreshes the voices every 200 game ticks while running; clearLowVoices in stop() undoes
        // them.
        if (overworld.getGameTime() % LOW_VOICE_REFRESH_TICKS == 0L) prepareLowVoices();

        // Runs on every call while running, so a player who lies down mid-night is woken on the
        // next call.
        interruptSleepers(server);

        if (overworld.getGameTime() % RECONCILE_PERIOD_TICKS == 0L) {
            reconcilePopulation(server);
        }

        // running is passed as true because this code is reached only during a night; in tick(),
        // stop() is the only way back to idle.
        String reason = stopReason(timeOfDay, players, true, manualStart,
                overworld.getGameTime(), startedAtTick);
        if (reason != null) stop(server, reason);
    }

    /**
     * For each sleeping player in the mod world, a player who already has a bed guard is only
     * woken. Otherwise, if watchers are enabled, a guard spawns beside the bed, targets the
     * player, laughs, deals WAKE_DAMAGE, and the player is woken with a run warning. If watchers
     * are disabled or spawnNearAt returns null, the player keeps sleeping and is tried again on
     * the next call.
     */
    private static void interruptSleepers(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isSleeping()) continue;
            if (!MimicManager.isInModWorld(p)) continue;
            if (!(p.level() instanceof net.minecraft.server.level.ServerLevel world)) continue;

            // With no bed orientation, the guard goes to +x. Example: orientation east gives dx =
            // 1 and dz = 0, so the guard appears 1.6 blocks east. Its yaw is atan2(1, 0) = 90°,
            // which in Minecraft looks toward -x, back at the bed.
            net.minecraft.core.Direction dir = p.getBedOrientation();
            // the guard appears just beside the bed along its orientation.
            double dx = dir == null ? 1 : dir.getStepX();
            double dz = dir == null ? 0 : dir.getStepZ();
            // A vertical direction has no horizontal step, so it also falls back to +x rather than
            // placing the guard on top of the sleeper.
            if (dx == 0 && dz == 0) dx = 1;

            // beside the bed, clear of the sleeping player's hitbox, never floating.
            net.minecraft.world.phys.Vec3 spot = standableSpotAt(world,
                    p.position().add(dx * BED_SPAWN_OFFSET, 0, dz * BED_SPAWN_OFFSET));

            // facing back toward the bed
            float yaw = (float) Math.toDegrees(Math.atan2(dx, -dz));

            if (WatcherManager.hasBedGuardFor(p.getUUID())) { p.stopSleeping(); continue; }
            if (!WatcherManager.isEnabled()) continue;

            WatcherEntity w = WatcherManager.spawnNearAt(world, spot, yaw);
            if (w == null) continue;

            w.setBedGuard(p.getUUID());
            w.setTarget(p);

            net.minecraft.sounds.SoundEvent[] pool = ModSounds.LAUGHS;
            net.minecraft.sounds.SoundEvent laugh =
                    pool[world.getRandom().nextInt(pool.length)];
            world.playSound(null, spot.x, spot.y, spot.z, laugh,
                    net.minecraft.sounds.SoundSource.HOSTILE, 1f, 1f);

            // Damage lands while the player is still in bed; the laugh plays at the guard's spot,
            // not at the player.
            p.hurtServer(world, world.damageSources().mobAttack(w), WAKE_DAMAGE);

            p.stopSleeping();

            // The client gets the 40-tick run warning only after the hit and the wake-up.
            net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(p,
                    new RunWarningPayload(RUN_WARNING_TICKS));

            FakeFriendMod.LOGGER.info("[BloodMoon] {} лёг спать в кровавую ночь — поднят у кровати",
                    p.getName().getString());
        }
    }

    /**
     * Manual start: no schedule, player or enabled check, and the day is not recorded as played,
     * so a scheduled night on the same day can still run after this one stops. It is always
     * announced. Without an overworld, time 0 is passed, which affects the prepare day and the
     * logged day.
     */
    public static void forceStart(MinecraftServer server) {
        if (running) return;
        ServerLevel overworld = server.overworld();
        long timeOfDay = overworld == null ? 0L : overworld.getOverworldClockTime();
        beginNight(server, timeOfDay, true, false, true);
    }

    /**
     * Flags are set before any side effect. With recordAsPlayed, the day computed from the passed
     * time goes to the ledger, and restoreLastRunDay reads it back, so a restart does not replay
     * that night. Then the clock is pushed to dusk, stray mimics are removed, and prepare, voices,
     * music and fog are sent; the announcement comes last.
     */
    private static void beginNight(MinecraftServer server, long timeOfDay, boolean manual,
                                   boolean recordAsPlayed, boolean announce) {
        running = true;
        manualStart = manual;

        if (MindCompat.isPresent()) {
            FakeFriendMod.LOGGER.info("[BloodMoon] Судный день: FakeFriend AI временно обойдён — Whisper/Ollama не получают новых задач, голоса выбираются жребием");
        }
        openingWave = true;
        if (recordAsPlayed) {
            lastRunDay = timeOfDay / 24_000L;
            BloodMoonLedger.write(lastRunDay);
        }
        // startedAtTick is game time, which matches the getGameTime() values it is later compared
        // with in stopReason and the status text.
        startedAtTick = server.overworld() == null ? 0L : server.overworld().getGameTime();

        forceNightfall(server);

        // мимики с чужим лицом, не входящие в население ивента, уходят перед ночью
        int strays = removeNonEventMimics();
        if (strays > 0) FakeFriendMod.LOGGER.info("[BloodMoon] убрано посторонних мимиков перед ночью: {}", strays);
        sendPrepare(server, timeOfDay / 24_000L);
        prepareLowVoices();
        // Music goes only to players in the mod world; the fog is switched through MimicManager
        // for the whole server.
        sendMusic(server, true);
        MimicManager.setEventFog(server, true);

        // announce=false — ночь подхвачена без объявления
        if (announce) {
            FakeFriendMod.LOGGER.info("[BloodMoon] НОЧЬ НАЧАЛАСЬ: день {}, игроков {}",
                    timeOfDay / 24_000L, server.getPlayerList().getPlayers().size());
            // The announcement goes to every online player, including those outside the mod world
            // who got no music.
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                p.sendSystemMessage(
                        net.minecraft.network.chat.Component
                                .translatableWithFallback("chat.fakefriend.bloodmoon.announce", "The moon isn't right tonight.")
                                .withStyle(net.minecraft.ChatFormatting.DARK_RED,
                                        net.minecraft.ChatFormatting.ITALIC),
                        false);
            }
        } else {
            FakeFriendMod.LOGGER.info("[BloodMoon] ночь подхвачена молча (рестарт посреди неё): день {}",
                    timeOfDay / 24_000L);
        }
    }

    /**
     * Teardown: event mimics are discarded by id without a death, the population and marker sets
     * are cleared, running is reset, then client music and veil are lifted. After that, saved
     * spawn points are restored, bed guards are removed with the reason, and the fog stays on if
     * the main game is active. A call while idle does nothing.
     */
    public static void stop(MinecraftServer server, String reason) {
        if (!running) return;

        // мимиков ивента убираем по id из состояния через discard(), без смерти
        int killed = 0;
        // Counts only ids whose entity is still active; ids with no body are dropped by
        // state.clear() right after.
        for (UUID id : state.allMimicIds()) {
            if (discardById(id)) killed++;
        }
        state.clear();
        untouchableUntil.clear();
        betrayedFaces.clear();
        carrierStruck.clear();
        clearLowVoices();
        running = false;
        manualStart = false;
        // отчёт: работает ли ИИ снова или остаётся выключен руками
        if (MindCompat.isPresent()) {
            // Only reports whether the AI integration is switched on again; nothing in this method
            // turns it on or off.
            if (MindCompat.isSwitchedOn()) {
                FakeFriendMod.LOGGER.info("[BloodMoon] Судный день окончен: FakeFriend AI снова работает — Whisper/Ollama принимают новые задачи");
            } else {
                FakeFriendMod.LOGGER.info("[BloodMoon] Судный день окончен, но FakeFriend AI остаётся выключен руками (/mimic ai off)");
            }
        }
        sendMusic(server, false);
        // снимаем бледный покров со всех игроков
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            sendPaleVeil(p, false);
        }

        // возвращаем точки возрождения, стоявшие до ночи
        restoreSpawnPoints(server);

        // Bed guards are removed after running is already false, with the stop reason passed
        // along.
        WatcherManager.removeBedGuards(reason);
        // туман ивента снимаем, только если основная игра не идёт
        if (!MimicManager.isGameActive()) MimicManager.setEventFog(server, false);

        FakeFriendMod.LOGGER.info("[BloodMoon] НОЧЬ ЗАКОНЧИЛАСЬ: {} (убрано мимиков ивента: {})", reason, killed);
    }

    /**
     * Event population shared by every hook here: which mimic hunts whom with which face, who was
     * killed by a mimic, and whose copies are out. Reconcile and respawn spawns write it; stop()
     * and resetForTesting() empty it.
     */
    private static final BloodMoonState state = new BloodMoonState();

    /**
     * Number of random bearings ringPoint tries; all but the last require a spot no player can
     * see.
     */
    private static final int SPAWN_TRIES = 8;

    /**
     * Game-tick period between reconcile passes.
     */
    private static final int RECONCILE_PERIOD_TICKS = 20;

    /**
     * An event mimic farther than 96 blocks from its target, or in another dimension, is removed,
     * and its freed slot can be filled nearer by a later plan.
     */
    private static final double STRANDED_DISTANCE = 96.0;

    /**
     * Inner radius of the spawn ring around a player or anchor, and the innermost radius any pass
     * of outsideBasePoint reaches.
     */
    public static final double STAGE_RADIUS_MIN = 8.0;

    /**
     * Outer radius of the first, sky-open pass in outsideBasePoint.
     */
    public static final double STAGE_RADIUS_MAX = 20.0;

    /**
     * Farthest radius outsideBasePoint scans: its second pass ends here and its third pass starts
     * here.
     */
    public static final double OUTSIDE_BASE_MAX_RADIUS = 56.0;

    /**
     * Radial step between samples along one bearing.
     */
    private static final double RADIUS_STEP = 4.0;

    /**
     * Players within 10 blocks of each other in the same level form a staging group with one
     * anchor.
     */
    public static final double STAGE_GROUP_RADIUS = 10.0;

    /**
     * A spot within 53° either side of a player's horizontal facing counts as on screen.
     */
    public static final double ON_SCREEN_HALF_ANGLE = 53.0;

    /**
     * Only staged spots within 48 blocks can turn a player's view.
     */
    private static final double FORCE_LOOK_RADIUS = 48.0;

    /**
     * Each pass removes stranded mimics, asks BloodMoonPopulation.plan for despawns and spawns
     * from the mod-world players and current state, applies the despawns, then places the spawns.
     * During the opening wave, a pale spawn is staged on an arc in front of its group anchor. Any
     * other spawn, or a staging that finds no ground, takes a random ring point around its victim.
     * Each spawned mimic is recorded in state so the next plan counts it.
     */
    private static void reconcilePopulation(MinecraftServer server) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        List<UUID> online = new java.util.ArrayList<>();
        for (ServerPlayer p : players) {
            if (!MimicManager.isInModWorld(p)) continue;
            online.add(p.getUUID());
        }

        removeStranded(server);
        // в мирном (отладочном) режиме одиночке охотники надевают его же лицо
        boolean solo = MimicEntity.peaceful();
        // Logged on each pass while the condition holds, which lasts only until the first mimic
        // exists, because totalMimics must be zero.
        if (solo && online.size() < 2 && state.totalMimics() == 0) {
            FakeFriendMod.LOGGER.warn("[BloodMoon] DEBUG: игрок один — охотники наденут его же лицо. Только для соло-проверки, мирный режим");
        }

        var plan = BloodMoonPopulation.plan(online, state, startedAtTick, solo);
        // 600 is a multiple of the 20-tick period, so this pulse falls on a reconcile pass every
        // 600 game ticks, and it is logged even when the plan turns out empty.
        if (server.overworld().getGameTime() % 600 == 0L)
            FakeFriendMod.LOGGER.info("[BloodMoon] пульс: {} мимиков на {} игроков", state.totalMimics(), online.size());
        if (plan.isEmpty()) return;

        for (UUID id : plan.despawns()) {
            discardById(id);
            // The slot is removed from state even when no entity was found to discard, so it is
            // freed either way.
            state.removeMimic(id);
        }

        // якоря групп — только для открывающей волны
        java.util.Map<UUID, UUID> anchorOf = openingWave
                ? stageAnchors(players) : java.util.Map.of();

        // copies per anchor — the ring gets split evenly, so nobody stands on top of the origin.
        Map<UUID, Integer> ringSize = new java.util.HashMap<>();
        Map<UUID, Integer> ringTaken = new java.util.HashMap<>();
        // Counts pale spawns per anchor so that copies sharing an anchor split its arc. Example:
        // two victims within 10 blocks share anchor A and each get one pale spawn; A's ring size
        // is 2, their indices are 0 and 1, and stageBearing puts them 45° either side of A's
        // facing. With an empty anchorOf, each victim is its own anchor.
        if (openingWave) {
            for (var s : plan.spawns()) {
                if (s.pale()) ringSize.merge(anchorOf.getOrDefault(s.hunts(), s.hunts()), 1, Integer::sum);
            }
        }

        int staged = 0;
        // куда встали — ради разворота камеры ниже
        List<Vec3> stagedSpots = new java.util.ArrayList<>();
        for (var s : plan.spawns()) {
            ServerPlayer victim = server.getPlayerList().getPlayer(s.hunts());
            ServerPlayer face = server.getPlayerList().getPlayer(s.face());
            // If the victim or the face player is offline, this spawn is skipped for the pass.
            if (victim == null || face == null) continue;

            ServerLevel world = victim.level();
            boolean stage = openingWave && s.pale();
            Vec3 where = null;
            if (stage) {
                UUID anchorId = anchorOf.getOrDefault(s.hunts(), s.hunts());
                ServerPlayer anchor = server.getPlayerList().getPlayer(anchorId);
                // An offline anchor falls back to the victim's own position and facing.
                if (anchor == null) anchor = victim;
                int n = ringSize.getOrDefault(anchorId, 1);
                // Index within the anchor's ring from a running count: the first spawn for anchor
                // A gets 0, the second gets 1.
                int i = ringTaken.merge(anchorId, 1, Integer::sum) - 1;
                where = stageRingPoint(world, anchor, i, n);
            }
            // точки на дуге не нашлось — ставим в случайную точку кольца
            if (where == null) {
                // A staging that failed becomes a normal spawn, so it counts neither toward staged
                // nor toward the forced look.
                stage = false;
                where = ringPoint(world, victim.position());
            }
            // With no ground on any try, this spawn is skipped for the pass.
            if (where == null) continue;

            // Only a spawn that returns an entity is recorded in state or counted as staged.
            MimicEntity spawned = MimicManager.spawnEventMimic(victim, face, where, s.pale(), stage);
            if (spawned != null) {
                state.record(spawned.getUUID(), s);
                if (stage) { staged++; stagedSpots.add(where); }
            }
        }
        // открывающей считается волна, где хоть кто-то реально встал на дугу
        if (openingWave && staged > 0) {
            // After this, later passes place every spawn on random ring points; forceFaceStage
            // only turns players toward this pass's staged spots.
            openingWave = false;
            FakeFriendMod.LOGGER.info("[BloodMoon] открывающая волна: {} охотников встали рядом", staged);
            // разворачиваем игроков к вставшим охотникам
            forceFaceStage(players, stagedSpots);
        }

        FakeFriendMod.LOGGER.info("[BloodMoon] население: {} мимиков на {} игроков",
                state.totalMimics(), online.size());
    }

    /**
     * Returns true if any player in the same level within 64 blocks has an unblocked ray, checked
     * against block colliders, from their eyes to one block above the point; fluids do not block.
     * A player farther away never counts.
     */
    public static boolean visibleToAnyone(ServerLevel world, double x, double y, double z,
            List<ServerPlayer> players) {
        Vec3 target = new Vec3(x, y + 1.0, z);
        for (ServerPlayer p : players) {
            if (p.level() != world) continue;
            Vec3 eyes = p.getEyePosition();
            if (eyes.distanceToSqr(target) > 64 * 64) continue;
            HitResult hit = world.clip(new ClipContext(eyes, target,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            if (hit.getType() == HitResult.Type.MISS) return true;
        }
        return false;
    }

    /**
     * For each state slot whose target is online, finds its entity and removes it if it is in
     * another level or beyond 96 blocks. Loops over a copy of state.all() because removeMimic
     * changes state inside the loop. Slots with no matching entity are left alone. Returns the
     * number removed.
     */
    private static int removeStranded(MinecraftServer server) {
        int n = 0;
        for (BloodMoonState.Slot s : new java.util.ArrayList<>(state.all())) {
            ServerPlayer target = server.getPlayerList().getPlayer(s.hunts());
            if (target == null) continue; // цель оффлайн — не трогаем
            for (MimicEntity m : MimicEntity.ACTIVE_MIMICS) {
                if (m == null || m.isRemoved() || !m.getUUID().equals(s.id())) continue;
                if (m.level() != target.level() || m.distanceToSqr(target) > STRANDED_DISTANCE * STRANDED_DISTANCE) {
                    // уходит без смерти, слот освобождается — население доспавнит ближе
                    FakeFriendMod.LOGGER.info("[BloodMoon] мимик отстал от {} — уходит и вернётся ближе",
                            target.getName().getString());
                    m.discard();
                    state.removeMimic(s.id());
                    n++;
                }
                // Stops at the first entity with the slot's id, whether or not it was removed.
                break;
            }
        }
        return n;
    }

    /**
     * Scans one bearing from the given point in three passes and returns the first spot with a
     * usable surface height. Passes 0 and 1 also need open sky, and with requireUnseen every pass
     * rejects spots a player can see. With minR 8 and outdoorMaxR 20, the radii tried are 20, 16,
     * 12, 8, then 24 up to 56, then 56 down to 8. Returns null if none fits.
     */
    private static Vec3 outsideBasePoint(ServerLevel world, Vec3 around, double angle, double minR, double outdoorMaxR, boolean requireUnseen) {
        List<ServerPlayer> watchers = world.getServer() == null
                ? List.of() : world.getServer().getPlayerList().getPlayers();
        // Три прохода по лучу: под открытым небом внутри кольца, под открытым небом
        // за кольцом, затем любое пригодное место.
        for (int pass = 0; pass < 3; pass++) {
            double from = passFrom(pass, minR, outdoorMaxR);
            double step = passStep(pass);
            for (double r = from; passContinues(pass, r, minR, outdoorMaxR); r += step) {
                double x = around.x + Math.cos(angle) * r;
                double z = around.z + Math.sin(angle) * r;
                Double y = MimicManager.surfaceY(world, x, z);
                if (!MimicManager.spawnHeightIsUsable(y, around.y)) continue;
                // пассы 0–1 — под открытым небом. Пасс 2 — любое место.
                boolean needSky = pass < 2;
                if (needSky && !world.canSeeSky(net.minecraft.core.BlockPos.containing(x, y, z))) continue;
                if (requireUnseen && visibleToAnyone(world, x, y, z, watchers)) continue;
                return new Vec3(x, y, z);
            }
        }
        return null;
    }

    private static double passFrom(int pass, double minR, double outdoorMaxR) {
        return switch (pass) {
            case 0 -> outdoorMaxR;                // наружу, ближнее
            case 1 -> outdoorMaxR + RADIUS_STEP; // наружу, за кольцо
            default -> OUTSIDE_BASE_MAX_RADIUS;  // любое место на суше
        };
    }

    private static double passStep(int pass) {
        // пассы 0 и 2 — от дальнего к ближнему, пасс 1 — от кольца наружу
        return pass == 1 ? RADIUS_STEP : -RADIUS_STEP;
    }

    private static boolean passContinues(int pass, double r, double minR, double outdoorMaxR) {
        return pass == 1 ? r <= OUTSIDE_BASE_MAX_RADIUS : r >= minR;
    }

    /**
     * Spreads count bearings evenly over a half circle centred on facing. Example: count 2 gives
     * facing − π/4 for index 0 and facing + π/4 for index 1; count 1 gives facing itself. A count
     * below 1 is treated as 1.
     */
    public static double stageBearing(double facing, int index, int count) {
        int n = Math.max(1, count);
        return facing + Math.PI * ((index + 0.5) / n - 0.5);
    }

    /**
     * Converts a Minecraft yaw in degrees into the atan2(z, x) bearing used by the geometry here,
     * via the look vector (−sin yaw, cos yaw). Example: yaw 0 looks toward +z and gives π/2; yaw
     * 90 looks toward −x and gives π.
     */
    public static double facingBearing(float yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        return Math.atan2(Math.cos(yaw), -Math.sin(yaw));
    }

    private static Vec3 stageRingPoint(ServerLevel world, ServerPlayer anchor, int index, int count) {
        // The anchor's current facing sets the arc's centre, so staged hunters appear in front of
        // whatever way the anchor is looking at this pass.
        double bearing = stageBearing(facingBearing(anchor.getYRot()), index, count);
        // span the arc evenly across the registered share, then step a bit wider if that ground's taken
        double half = Math.PI / (2.0 * Math.max(1, count));
        // Example: count 2 gives half = π/4, so the offsets tried are 0, ±π/8 and ±π/4 around the
        // spot's bearing. Unlike ringPoint, staging passes requireUnseen as false, so a spot
        // players can see is accepted.
        double[] offsets = {0, half * 0.5, -half * 0.5, half, -half};
        for (double off : offsets) {
            Vec3 p = outsideBasePoint(world, anchor.position(), bearing + off, STAGE_RADIUS_MIN, STAGE_RADIUS_MAX, false);
            if (p != null) return p;
        }
        return null;
    }

    /**
     * Returns whether the horizontal direction to the spot lies within ON_SCREEN_HALF_ANGLE of the
     * facing. The difference is wrapped through atan2(sin, cos) into −180°..180° before the
     * comparison. Example: facing +z (yaw 0) and a spot due −x gives a 90° difference, so the
     * result is false.
     */
    public static boolean facesSpot(float yawDegrees, Vec3 eyes, Vec3 spot) {
        double dx = spot.x - eyes.x, dz = spot.z - eyes.z;
        if (dx * dx + dz * dz < 1e-6) return true; // прямо под ногами — смотреть некуда
        double delta = Math.atan2(dz, dx) - facingBearing(yawDegrees);
        double degrees = Math.toDegrees(Math.abs(Math.atan2(Math.sin(delta), Math.cos(delta))));
        return degrees <= ON_SCREEN_HALF_ANGLE;
    }

    /**
     * For each living, non-spectator player in the mod world, picks the nearest staged spot within
     * 48 blocks and, if it is not already on screen, turns their eyes to a point 1.6 blocks above
     * it.
     */
    private static void forceFaceStage(List<ServerPlayer> players, List<Vec3> spots) {
        if (spots.isEmpty()) return;
        for (ServerPlayer p : players) {
            if (!MimicManager.isInModWorld(p) || p.isSpectator() || p.isDeadOrDying()) continue;
            Vec3 best = null;
            double bestSq = FORCE_LOOK_RADIUS * FORCE_LOOK_RADIUS;
            for (Vec3 spot : spots) {
                double d = p.position().distanceToSqr(spot);
                if (d < bestSq) { bestSq = d; best = spot; }
            }
            if (best == null || facesSpot(p.getYRot(), p.getEyePosition(), best)) continue;
            p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    best.add(0, 1.6, 0));
            FakeFriendMod.LOGGER.info("[BloodMoon] {} развёрнут на выход волны ({} бл.)",
                    p.getName().getString(), Math.round(Math.sqrt(bestSq)));
        }
    }

    /**
     * Maps each mod-world player to the anchor picked from the mod-world players within 10 blocks
     * in the same level, the player included. Groups are formed per player, so with A at 0, B at
     * 7.5 and C at 15 blocks, A's group is {A, B} and C's is {B, C}, and they can get different
     * anchors.
     */
    private static Map<UUID, UUID> stageAnchors(List<ServerPlayer> players) {
        Map<UUID, UUID> anchorOf = new java.util.HashMap<>();
        for (ServerPlayer p : players) {
            if (!MimicManager.isInModWorld(p)) continue;
            List<ServerPlayer> group = new java.util.ArrayList<>();
            for (ServerPlayer other : players) {
                if (!MimicManager.isInModWorld(other)) continue;
                if (other.level() != p.level()) continue;
                if (other.distanceToSqr(p) > STAGE_GROUP_RADIUS * STAGE_GROUP_RADIUS) continue;
                group.add(other);
            }
            List<UUID> ids = new java.util.ArrayList<>();
            for (ServerPlayer g : group) ids.add(g.getUUID());
            anchorOf.put(p.getUUID(), pickAnchor(ids, startedAtTick));
        }
        return anchorOf;
    }

    /**
     * Deterministic for a given member set and night: the UUIDs are sorted, then the index is
     * floorMod(night + hash of the smallest UUID, size). Example: three members, night 100 and
     * hash −7 give floorMod(93, 3) = 0, the smallest UUID. Returns null for an empty group.
     */
    public static UUID pickAnchor(List<UUID> group, long night) {
        if (group.isEmpty()) return null;
        List<UUID> sorted = new java.util.ArrayList<>(group);
        sorted.sort(java.util.Comparator.naturalOrder());
        int pick = Math.floorMod(night + sorted.get(0).hashCode(), sorted.size());
        return sorted.get(pick);
    }

    private static Vec3 ringPoint(ServerLevel world, Vec3 around) {
        // Bearings come from the world's random source, so repeated calls can give different
        // spots; the result is null only when every try fails.
        for (int i = 0; i < SPAWN_TRIES; i++) {
            double angle = world.getRandom().nextDouble() * 2 * Math.PI;
            // первые попытки — мимо наблюдателей, последняя допускает и наблюдаемое место
            Vec3 p = outsideBasePoint(world, around, angle, STAGE_RADIUS_MIN, STAGE_RADIUS_MAX,
                    /* requireUnseen= */ i < SPAWN_TRIES - 1);
            if (p != null) return p;
        }
        return null;
    }

    /**
     * Start payloads go only to mod-world players; stop payloads go to everyone, so a player who
     * left the mod world mid-night still gets the music turned off.
     */
    private static void sendMusic(MinecraftServer server, boolean play) {
        if (server == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (play && !MimicManager.isInModWorld(p)) continue;
            ServerPlayNetworking.send(p, new BloodMoonMusicPayload(play));
        }
    }

    /**
     * Turns off music and the veil for one player without touching the night's state.
     */
    public static void silenceFor(ServerPlayer player) {
        ServerPlayNetworking.send(player, new BloodMoonMusicPayload(false));
        sendPaleVeil(player, false);
    }

    /**
     * A player joining mid-night gets music and fog, and the veil only if they were killed by a
     * mimic this night.
     */
    public static void onPlayerJoined(ServerPlayer player) {
        if (!running) return;
        ServerPlayNetworking.send(player, new BloodMoonMusicPayload(true));
        ServerPlayNetworking.send(player, new FogPayload(true));
        if (state.wasKilled(player.getUUID())) sendPaleVeil(player, true);
    }

    /**
     * Order on any death during a night: the spawn point is moved before the respawn is queued,
     * the veil goes on, strike marks reset, carriers are recalled, and then the immediate respawn
     * task is queued.
     */
    public static void onAnyPlayerDeath(ServerPlayer victim) {
        if (!running) return;
        overrideSpawnPoint(victim);
        sendPaleVeil(victim, true);
        // отметки удара по копии/оригиналу со смертью сбрасываются
        resetFaceMarks(victim.getUUID());
        recallCarriersOf(victim);
        instantRespawn(victim);
    }

    private static void instantRespawn(ServerPlayer victim) {
        MinecraftServer server = victim.level().getServer();
        if (server == null) return;
        // возрождаем отдельной задачей сервера, после обработки смерти
        server.execute(() -> {
            // respawn(...) returns a new player object, so the titles go to fresh rather than to
            // victim; 10, 70 and 20 are the fade-in, stay and fade-out times in ticks. An
            // exception is logged and not rethrown.
            try {
                ServerPlayer fresh = server.getPlayerList().respawn(
                        victim, false, net.minecraft.world.entity.Entity.RemovalReason.KILLED);
                if (fresh == null) return;
                fresh.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(
                        10, 70, 20));
                fresh.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                        net.minecraft.network.chat.Component.translatableWithFallback("chat.fakefriend.bloodmoon.stolen.title",
                                "YOUR IDENTITY WAS STOLEN")
                                .withStyle(net.minecraft.ChatFormatting.DARK_RED)));
                fresh.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                        net.minecraft.network.chat.Component.translatableWithFallback("chat.fakefriend.bloodmoon.stolen.subtitle",
                                "now two of them wear your face")
                                .withStyle(net.minecraft.ChatFormatting.GRAY)));
                FakeFriendMod.LOGGER.info("[BloodMoon] {} возрождён немедленно — окна смерти нет",
                        fresh.getName().getString());
            } catch (Exception e) {
                FakeFriendMod.LOGGER.warn("[BloodMoon] мгновенное возрождение сорвалось: {}", e.toString());
            }
        });
    }

    /**
     * The first carrier still alive goes into orphan rage, and every other carrier is discarded
     * but keeps its state slot until rejoinCarriersOf finds no body for it. clearReleased lets
     * onVictimRespawned release copies for this victim again.
     */
    private static void recallCarriersOf(ServerPlayer victim) {
        int raging = 0, recalled = 0;
        for (BloodMoonState.Slot s : state.carriersOf(victim.getUUID())) {
            MimicEntity m = findMimic(s.id());
            if (m == null) continue;
            if (raging == 0) {
                // первая копия звереет
                m.beginOrphanRage();
                raging++;
            } else {
                // остальные уходят и выйдут заново на возрождении
                m.discard();
                recalled++;
            }
        }
        state.clearReleased(victim.getUUID());
        if (raging > 0 || recalled > 0) {
            FakeFriendMod.LOGGER.info("[BloodMoon] {} погиб — {} копия озверела, {} ушли с ним (выйдут заново на возрождении)",
                    victim.getName().getString(), raging, recalled);
        }
    }

    private static MimicEntity findMimic(UUID id) {
        for (MimicEntity m : MimicEntity.ACTIVE_MIMICS) {
            if (m != null && !m.isRemoved() && m.getUUID().equals(id)) return m;
        }
        return null;
    }

    /**
     * On respawn, each carrier of the victim either rejoins, when it is in the same level within
     * CARRIER_REJOIN_DISTANCE and rejoinOriginal() succeeds, and drops its target, or it is
     * discarded and its slot freed. Carriers with no body just lose their slot. Loops over a copy
     * while slots are removed. Returns how many rejoined.
     */
    private static int rejoinCarriersOf(ServerPlayer victim) {
        int back = 0, left = 0;
        for (BloodMoonState.Slot s : new java.util.ArrayList<>(state.carriersOf(victim.getUUID()))) {
            MimicEntity m = findMimic(s.id());
            if (m == null) {
                // тела уже нет — слот освобождаем
                state.removeMimic(s.id());
                continue;
            }

            boolean near = m.level() == victim.level()
                    && m.distanceToSqr(victim) <= MimicEntity.CARRIER_REJOIN_DISTANCE * MimicEntity.CARRIER_REJOIN_DISTANCE;
            if (near && m.rejoinOriginal()) {
                // вернулась к оригиналу — цель снимаем
                m.setTarget(null);
                back++;
            } else {
                // далеко или не смогла вернуться — уходит, слот освобождается
                m.discard();
                state.removeMimic(s.id());
                left++;
            }
        }
        if (back > 0 || left > 0) {
            FakeFriendMod.LOGGER.info("[BloodMoon] копии {}: вернулось {}, ушло {}",
                    victim.getName().getString(), back, left);
        }
        return back;
    }

    /**
     * Respawn config each victim had before their first death this night; restoreSpawnPoints puts
     * it back when the night stops.
     */
    private static final java.util.Map<UUID, net.minecraft.server.level.ServerPlayer.RespawnConfig> savedRespawn
            = new java.util.HashMap<>();

    /** Живые игроки в том же мире, кроме жертвы и наблюдателей. */
    private static List<ServerPlayer> survivorsFor(ServerPlayer victim, ServerLevel world) {
        List<ServerPlayer> out = new java.util.ArrayList<>();
        MinecraftServer server = victim.level().getServer();
        if (server == null) return out;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p == victim || p.level() != world) continue;
            // The level match is already checked above, so sameWorld is passed as true; spectators
            // and players dying right now fail aliveNow.
            if (countsAsSurvivor(false, true, !p.isSpectator() && !p.isDeadOrDying())) out.add(p);
        }
        return out;
    }

    public static boolean countsAsSurvivor(boolean isTheVictim, boolean sameWorld, boolean aliveNow) {
        // All three conditions must hold: not the victim, same world, alive now.
        return !isTheVictim && sameWorld && aliveNow;
    }

    /** Точка возрождения жертвы — рядом с ближайшим выжившим, а если таких нет — у места
     *  гибели. Прежняя точка сохраняется и возвращается в конце ночи. */
    private static void overrideSpawnPoint(ServerPlayer victim) {
        MinecraftServer server = victim.level().getServer();
        if (server == null) return;
        ServerLevel world = victim.level();

        ServerPlayer closest = null;
        double bestSq = Double.MAX_VALUE;
        for (ServerPlayer p : survivorsFor(victim, world)) {
            double d = p.distanceToSqr(victim);
            if (d < bestSq) { bestSq = d; closest = p; }
        }
        // The ring search is around the nearest survivor, or around the victim's own position when
        // nobody qualifies, and then lifted to two free blocks.
        Vec3 spot = closest != null
                ? respawnSpotNear(world, closest.position())
                : respawnSpotNear(world, victim.position());

        // Only the first death of the night saves a config, so later deaths do not overwrite the
        // original with an event spot.
        if (!savedRespawn.containsKey(victim.getUUID())) {
            savedRespawn.put(victim.getUUID(), victim.getRespawnConfig());
        }

        BlockPos where = BlockPos.containing(spot);
        victim.setRespawnPosition(new ServerPlayer.RespawnConfig(
                LevelData.RespawnData.of(world.dimension(), where, victim.getYRot(), 0f), true), false);
        // если ванильное возрождение поставит не туда, вернём игрока телепортом
        plannedRespawn.put(victim.getUUID(), spot);
        // The exact spot is remembered even when it passes canRespawnAt; enforcePlannedRespawn
        // teleports the player to it if the vanilla respawn put them more than 2 blocks away.
        if (!canRespawnAt(world, where)) {
            FakeFriendMod.LOGGER.warn("[BloodMoon] точка {} {} {} не годится под ванильное возрождение — вернём телепортом",
                    where.getX(), where.getY(), where.getZ());
        }

        FakeFriendMod.LOGGER.info("[BloodMoon] точка возрождения {} перенесена к {}: {} {} {}",
                victim.getName().getString(),
                closest != null ? closest.getName().getString() : "месту гибели",
                Math.round(spot.x), Math.round(spot.y), Math.round(spot.z));
    }

    /**
     * One-shot: the planned spot is removed as it is read. It is lifted again to a free position,
     * and no teleport happens within 2 blocks (squared distance 4).
     */
    private static void enforcePlannedRespawn(ServerPlayer victim) {
        Vec3 planned = plannedRespawn.remove(victim.getUUID());
        if (planned == null) return;
        ServerLevel world = victim.level();
        Vec3 spot = liftToRespawnable(world, planned);
        if (spot == null) spot = planned;
        if (victim.position().distanceToSqr(spot) <= 4.0) return;
        victim.teleportTo(world, spot.x, spot.y, spot.z, Set.of(),
                victim.getYRot(), victim.getXRot(), false);
        FakeFriendMod.LOGGER.info("[BloodMoon] {} возвращён решением ивента: {} {} {}",
                victim.getName().getString(), Math.round(spot.x), Math.round(spot.y), Math.round(spot.z));
    }

    /**
     * Exact spot chosen at death for each victim, read once by enforcePlannedRespawn.
     */
    private static final java.util.Map<UUID, Vec3> plannedRespawn = new java.util.HashMap<>();

    /**
     * Number of one-block steps above a spot that liftToRespawnable checks after the spot itself.
     */
    private static final int RESPAWN_LIFT_LIMIT = 8;

    public static final double APPROACH_RADIUS = 20.0;

    /**
     * Survivors with any pair more than 48 blocks apart horizontally count as scattered.
     */
    public static final double MAX_GROUP_SPREAD = 48.0;

    /**
     * Sideways distance of each released copy from the player's exit point.
     */
    public static final double CARRIER_BESIDE = 2.0;

    /** Место возрождения около точки: сначала на кольце вокруг неё, затем в ней самой
     *  с подъёмом до свободного места. */
    private static Vec3 respawnSpotNear(ServerLevel world, Vec3 around) {
        Vec3 ring = ringPoint(world, around);
        if (ring != null) {
            Vec3 fixed = liftToRespawnable(world, ring);
            if (fixed != null) return fixed;
        }
        // не вплавляемся в блок
        for (int up = 0; up <= 2; up++) {
            Vec3 candidate = new Vec3(around.x, around.y + up, around.z);
            if (canRespawnAt(world, net.minecraft.core.BlockPos.containing(candidate))) return candidate;
        }
        // Always returns a point: if no lift within eight blocks works, the result is one block
        // above the given point.
        Vec3 lifted = liftToRespawnable(world, around);
        return lifted != null ? lifted : around.add(0, 1, 0);
    }

    public static boolean canRespawnAt(ServerLevel world, net.minecraft.core.BlockPos pos) {
        BlockState feet = world.getBlockState(pos);
        // Both the feet block and the head block must pass the vanilla respawn test, so a spot
        // needs two free blocks stacked.
        BlockState head = world.getBlockState(pos.above());
        // ванильный критерий пригодности блока для возрождения
        return feet.getBlock().isPossibleToRespawnInThis(feet)
                && head.getBlock().isPossibleToRespawnInThis(head);
    }

    /**
     * Prefers a free spot at most two blocks above the given point; otherwise searches one to four
     * blocks below; otherwise uses a higher lift if one exists, else the exact point. Example:
     * with the first free spot three blocks up, a free spot one block down wins if there is one.
     */
    private static Vec3 standableSpotAt(ServerLevel world, Vec3 exact) {
        Vec3 up = liftToRespawnable(world, exact);
        if (up != null && Math.abs(up.y - exact.y) <= 2.0) return up;
        // иначе опускаемся вниз до четырёх блоков
        for (int down = 1; down <= 4; down++) {
            Vec3 candidate = new Vec3(exact.x, exact.y - down, exact.z);
            if (canRespawnAt(world, net.minecraft.core.BlockPos.containing(candidate))) return candidate;
        }
        return up != null ? up : exact;
    }

    /**
     * Checks the exact height and then up to eight blocks above it, in one-block steps; returns
     * null if none passes canRespawnAt.
     */
    public static Vec3 liftToRespawnable(ServerLevel world, Vec3 spot) {
        for (int up = 0; up <= RESPAWN_LIFT_LIMIT; up++) {
            Vec3 candidate = new Vec3(spot.x, spot.y + up, spot.z);
            if (canRespawnAt(world, net.minecraft.core.BlockPos.containing(candidate))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Players who are offline at this point are skipped, and both respawn maps are cleared
     * afterwards.
     */
    private static void restoreSpawnPoints(MinecraftServer server) {
        if (savedRespawn.isEmpty() || server == null) return;
        for (var e : savedRespawn.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null) continue; // оффлайн — пропускаем
            p.setRespawnPosition(e.getValue(), false);
        }
        FakeFriendMod.LOGGER.info("[BloodMoon] точки возрождения возвращены: {}", savedRespawn.size());
        savedRespawn.clear();
        plannedRespawn.clear();
    }

    private static void sendPaleVeil(ServerPlayer player, boolean on) {
        ServerPlayNetworking.send(player, new PaleVeilPayload(on));
    }

    /**
     * Only horizontal distance counts, y is ignored, and fewer than two spots never count as
     * scattered. Example: spots at x 0 and x 50 on the same z are 50 apart, over 48, so the result
     * is true.
     */
    public static boolean survivorsScattered(List<Vec3> spots, double maxSpread) {
        if (spots.size() < 2) return false;
        double limit = maxSpread * maxSpread;
        for (int i = 0; i < spots.size(); i++) {
            for (int j = i + 1; j < spots.size(); j++) {
                double dx = spots.get(i).x - spots.get(j).x;
                double dz = spots.get(i).z - spots.get(j).z;
                if (dx * dx + dz * dz > limit) return true;
            }
        }
        return false;
    }

    /**
     * Positions of the two released copies and the respawned player, all on one circle around a
     * centre.
     */
    public record NightGeometry(Vec3 copyA, Vec3 copyB, Vec3 player) {}

    private static Vec3[] besideOriginal(ServerLevel world, Vec3 origin, Vec3 towards) {
        // Two spots two blocks either side of the origin, across the line toward towards; each one
        // falls back to a standable spot at the origin itself.
        Vec3[] flat = besideOffsets(origin, towards, CARRIER_BESIDE);
        return new Vec3[] {
                standableBeside(world, flat[0], origin),
                standableBeside(world, flat[1], origin),
        };
    }

    /** Пригодное место рядом с точкой: сама точка, затем кольца радиусом 1–2 блока,
     *  в крайнем случае — место у {@code fallback}. */
    private static Vec3 standableBeside(ServerLevel world, Vec3 exact, Vec3 fallback) {
        Vec3 spot = standableSpotAt(world, exact);
        // standableSpotAt can return a point it did not verify, so the result is tested again
        // here.
        if (canRespawnAt(world, net.minecraft.core.BlockPos.containing(spot))) return spot;
        for (int r = 1; r <= 2; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only the border cells of each square, so r = 1 checks 8 offsets and r
                    // = 2 checks 16.
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    Vec3 ring = standableSpotAt(world, exact.add(dx, 0, dz));
                    if (canRespawnAt(world, net.minecraft.core.BlockPos.containing(ring)))
                        return ring;
                }
        return standableSpotAt(world, fallback);
    }

    /** Две точки по бокам от {@code origin}, перпендикулярно направлению на {@code towards}. */
    public static Vec3[] besideOffsets(Vec3 origin, Vec3 towards, double distance) {
        // Example: origin (0, 0, 0), towards (10, 0, 0) and distance 2: dx = 10, dz = 0, unit
        // perpendicular (0, 1), giving (0, 0, 2) and (0, 0, −2). When towards coincides with the
        // origin, the direction defaults to +x.
        double dx = towards.x - origin.x;
        double dz = towards.z - origin.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1e-4) { dx = 1; dz = 0; len = 1; }
        double px = -dz / len;  // единичный перпендикуляр
        double pz = dx / len;
        return new Vec3[] {
                origin.add(px * distance, 0, pz * distance),
                origin.add(-px * distance, 0, -pz * distance),
        };
    }

    /** Копии — на противоположных концах диаметра под углом {@code angle}, игрок — на
     *  перпендикуляре к нему, все на расстоянии {@code radius} от центра. */
    public static NightGeometry nightGeometry(net.minecraft.world.phys.Vec3 center, double radius, double angle) {
        // Example: radius 10 and angle 0 put the copies at centre ± (10, 0, 0) and the player at
        // centre + (0, 0, 10), which is at angle + 90°.
        double ux = Math.cos(angle);
        double uz = Math.sin(angle);
        return new NightGeometry(
                center.add(ux * radius, 0, uz * radius),
                center.add(-ux * radius, 0, -uz * radius),
                center.add(-uz * radius, 0, ux * radius));
    }

    /**
     * Acts only during a night, for a player killed by a mimic whose copies have not been released
     * yet. In order, it enforces the planned spot, brings existing carriers back, picks an exit
     * point around the survivors, teleports the player there, grants untouchability and the veil,
     * then spawns the planned copies beside the player and marks them released. With no survivors,
     * the player only gets untouchability.
     */
    public static void onVictimRespawned(ServerPlayer victim) {
        if (!running) return;

        MinecraftServer server = victim.level().getServer();
        if (server == null) return;

        enforcePlannedRespawn(victim);

        if (!state.wasKilled(victim.getUUID())) {
            // погиб не от мимика — носители не выходят
            FakeFriendMod.LOGGER.info("[BloodMoon] {} — носители не выходят: метки «убит мимиком» нет (погиб не от мимика либо метка опоздала)",
                    victim.getName().getString());
            return;
        }

        if (state.copiesReleased(victim.getUUID())) {
            FakeFriendMod.LOGGER.info("[BloodMoon] {} — носители уже выпущены за эту ночь",
                    victim.getName().getString());
            return;
        }
        // сначала возвращаем уцелевших носителей, до выбора места выхода
        rejoinCarriersOf(victim);
        ServerLevel world = victim.level();
        List<ServerPlayer> survivors = survivorsFor(victim, world);
        if (survivors.isEmpty()) {
            grantUntouchable(victim.getUUID(), world.getGameTime());
            return;
        }
        List<Vec3> positions = new java.util.ArrayList<>();
        for (ServerPlayer p : survivors) positions.add(p.position());
        Vec3 anchor;
        // When survivors are scattered, the anchor is the nearest one; when they stay together, it
        // is their horizontal centroid at the victim's height. closest cannot be null here,
        // because survivors is non-empty.
        if (survivorsScattered(positions, MAX_GROUP_SPREAD)) {
            // разбрелись — выходим к ближайшему выжившему
            ServerPlayer closest = null;
            double bestSq = Double.MAX_VALUE;
            for (ServerPlayer p : survivors) {
                double d = p.distanceToSqr(victim);
                if (d < bestSq) { bestSq = d; closest = p; }
            }
            anchor = closest.position();
            FakeFriendMod.LOGGER.info("[BloodMoon] выжившие разбрелись — копии выйдут к ближайшему: {} ({} бл.)",
                    closest.getName().getString(), Math.round(Math.sqrt(bestSq)));
        } else {
            // держатся вместе — выходим к их центру
            double sx = 0, sz = 0;
            for (Vec3 s : positions) { sx += s.x; sz += s.z; }
            anchor = new Vec3(sx / positions.size(), victim.getY(), sz / positions.size());
        }
        Vec3 center = new Vec3(anchor.x, victim.getY(), anchor.z);
        double angle = world.getRandom().nextDouble() * 2 * Math.PI;
        // радиус берём по первой найденной ненаблюдаемой точке выхода игрока
        NightGeometry g = null;
        // The exit is searched at tryAngle + π/2 because nightGeometry places the player at angle
        // + 90°. Using the distance found as the radius makes the geometry's player point land on
        // that exit horizontally. There are up to eight tries, each unseen; otherwise the radius
        // is 20 at a random angle.
        for (int i = 0; i < 8; i++) {
            double tryAngle = world.getRandom().nextDouble() * 2 * Math.PI;
            Vec3 exit = outsideBasePoint(world, center, tryAngle + Math.PI / 2, STAGE_RADIUS_MIN, STAGE_RADIUS_MAX, true);
            if (exit == null) continue;
            double dx = exit.x - center.x;
            double dz = exit.z - center.z;
            angle = tryAngle;
            g = nightGeometry(center, Math.sqrt(dx * dx + dz * dz), tryAngle);
            break;
        }
        if (g == null) {
            g = nightGeometry(center, STAGE_RADIUS_MAX, angle);
        }
        // игрока ставим на поверхность в его точке геометрии
        Double py = MimicManager.surfaceY(world, g.player().x, g.player().z);
        Vec3 exit = null;
        if (py != null) {
            exit = liftToRespawnable(world, new Vec3(g.player().x, py, g.player().z));
            if (exit == null) exit = new Vec3(g.player().x, py, g.player().z);
            victim.teleportTo(world, exit.x, exit.y, exit.z, Set.of(),
                    victim.getYRot(), victim.getXRot(), false);
        } else {
            FakeFriendMod.LOGGER.warn("[BloodMoon] земли под точкой возрождения нет (чанк не загружен), {} остался там, куда его поставил ивент",
                    victim.getName().getString());
        }

        if (exit == null) {
            // носители выйдут рядом с тем местом, где игрок сейчас
            exit = victim.position();
        }
        // Untouchable for 400 game ticks from now; the log divides by 20 to report seconds.
        grantUntouchable(victim.getUUID(), world.getGameTime());
        sendPaleVeil(victim, true);

        List<UUID> online = new java.util.ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) online.add(p.getUUID());
        var plan = BloodMoonPopulation.planOnRespawn(victim.getUUID(), online, state);
        // Copies alternate between the two beside-spots: the first spawn takes spots[0], the
        // second spots[1], the third spots[0] again.
        Vec3[] spots = besideOriginal(world, exit, center);
        int spotIndex = 0;
        int made = 0;
        for (var sp : plan.spawns()) {
            ServerPlayer hunted = server.getPlayerList().getPlayer(sp.hunts());
            if (hunted == null) continue;
            Vec3 spot = spots[(spotIndex++) % spots.length];
            // The copy hunts sp.hunts() while wearing the respawned victim's face.
            MimicEntity copy = MimicManager.spawnEventMimic(hunted, victim, spot, false);
            if (copy != null) {
                state.record(copy.getUUID(), sp);
                made++;
            }
        }
        // Marked released even if no copy spawned, so a later respawn returns early until
        // recallCarriersOf clears the mark.
        state.markReleased(victim.getUUID());
        FakeFriendMod.LOGGER.info("[BloodMoon] {} возрождён снаружи, {} с неприкосновенностью, носителей выпущено {}",
                victim.getName().getString(), UNTOUCHABLE_TICKS / 20, made);
    }

    /**
     * Sends the prepare payload on the first call of an unplayed event day that comes before
     * NIGHT_END. For example, a scheduled day first seen at in-day 1,000 is prepared right away,
     * long before dusk.
     */
    private static void maybePrepare(MinecraftServer server, ServerLevel overworld, long timeOfDay) {
        long day = timeOfDay / 24_000L;
        if (day == preparedForDay) return;
        if (!BloodMoonSchedule.isEventDay(overworld.getSeed(), day)) return;
        // ночь этого дня уже отыграна
        if (day == lastRunDay) return;
        int inDay = (int) (timeOfDay % 24_000L);
        if (inDay > NIGHT_END) return;

        preparedForDay = day;
        sendPrepare(server, day);
        FakeFriendMod.LOGGER.info("[BloodMoon] сегодня ночью кровавая луна (день {}), сейчас время суток {} (окно ночи {}..{}) — клиентам разослана подготовка",
                day, inDay, NIGHT_START, NIGHT_END);
    }

    /**
     * Does nothing unless the loader reports the mod id checked here. The plugin class is reached
     * by reflection, so this class has no compile-time link to it, and any Throwable is swallowed.
     */
    private static void prepareLowVoices() {
        if (!net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("voicechat")) return;
        try {
            Class<?> clazz = Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
            clazz.getMethod("prepareLowVoices").invoke(null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Players who struck their own copy, read through isBetrayed; a concurrent set, so adds and
     * reads from different threads need no extra locking.
     */
    private static final java.util.Set<UUID> betrayedFaces = ConcurrentHashMap.newKeySet();

    public static void onOriginalStruck(UUID player) {
        // ударивший свою копию сразу теряет неприкосновенность
        revokeUntouchable(player);
        // Untouchability is revoked on every strike, but only the first strike since the last
        // reset is logged.
        boolean first = betrayedFaces.add(player);
        if (first) FakeFriendMod.LOGGER.info(
                "[BloodMoon] оригинал {} ударил свою копию — копии больше его не щадят",
                player.toString().substring(0, 8));
    }

    public static boolean isBetrayed(UUID player) {
        return betrayedFaces.contains(player);
    }

    /**
     * Clears both marks; onAnyPlayerDeath and onPlayerKilledByMimic call it for the victim.
     */
    public static void resetFaceMarks(UUID victim) {
        betrayedFaces.remove(victim);
        carrierStruck.remove(victim);
    }

    /**
     * Players whose own carrier has struck them; membership ends their protection from hunters.
     */
    private static final java.util.Set<UUID> carrierStruck = ConcurrentHashMap.newKeySet();

    public static void onCarrierStruckOriginal(UUID face) {
        // носитель ударил оригинала — защита от охотников с него снимается
        if (carrierStruck.add(face)) FakeFriendMod.LOGGER.info(
                "[BloodMoon] носитель ударил оригинала {} — он больше не под защитой охотников",
                face.toString().substring(0, 8));
    }

    /**
     * Protected only while the player is marked killed by a mimic this night, has not been struck
     * by a carrier, and still has one or more carrier slots in state.
     */
    public static boolean isProtectedFromHunters(UUID player) {
        return state.wasKilled(player) && !carrierStruck.contains(player)
                && !state.carriersOf(player).isEmpty();
    }

    /**
     * Counterpart of prepareLowVoices, with the same mod check, reflection and swallowed failures.
     */
    private static void clearLowVoices() {
        if (!net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded("voicechat")) return;
        try {
            Class<?> clazz = Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
            clazz.getMethod("clearLowVoices").invoke(null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Goes to every online player, whatever world they are in.
     */
    private static void sendPrepare(MinecraftServer server, long day) {
        if (server == null) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(p, new BloodMoonPreparePayload(day));
        }
    }

    /**
     * Same as nextDuskAfter, except that a time already inside the night window is returned
     * unchanged. Example: 5,000 gives 12,600; 13,000 stays 13,000; 23,500 gives 36,600.
     */
    public static long nightfallTarget(long timeOfDay) {
        int inDay = (int) (timeOfDay % 24_000L);
        if (inDay >= NIGHT_START && inDay <= NIGHT_END) return timeOfDay;
        long day = timeOfDay / 24_000L;
        return inDay < NIGHT_START
                ? day * 24_000L + NIGHT_START
                : (day + 1L) * 24_000L + NIGHT_START;
    }

    private static void forceNightfall(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        if (overworld == null) return;
        long time = overworld.getOverworldClockTime();
        long target = nightfallTarget(time);
        // Already at night: the clock is left alone and nothing is logged.
        if (target == time) return;
        server.clockManager().setTotalTicks(
                overworld.registryAccess().getOrThrow(net.minecraft.world.clock.WorldClocks.OVERWORLD),
                target);
        FakeFriendMod.LOGGER.info("[BloodMoon] время переведено на закат: было {}, стало {}", time, target);
    }

    /**
     * Discards active mimics that are not in state and carry a copied face; mimics without one
     * stay. Loops over a snapshot list because entities are discarded inside the loop.
     */
    private static int removeNonEventMimics() {
        // убираем мимиков с чужим лицом, не входящих в население ивента
        int n = 0;
        for (MimicEntity m : new java.util.ArrayList<>(MimicEntity.ACTIVE_MIMICS)) {
            if (m == null || m.isRemoved()) continue;
            if (state.knows(m.getUUID())) continue;
            if (m.getCopiedPlayerUUID().isEmpty()) continue;
            m.discard();
            n++;
        }
        return n;
    }

    /**
     * Discards the first active mimic with this id; returns false if none is active.
     */
    private static boolean discardById(UUID id) {
        for (MimicEntity m : MimicEntity.ACTIVE_MIMICS) {
            if (m == null || m.isRemoved() || !m.getUUID().equals(id)) continue;
            m.discard();
            return true;
        }
        return false;
    }

    /**
     * Same lookup as discardById, but it ends the encounter with a reason instead of discarding.
     */
    private static boolean endEncounterById(UUID id, MimicEntity.EncounterEndReason reason) {
        for (MimicEntity m : MimicEntity.ACTIVE_MIMICS) {
            if (m == null || m.isRemoved() || !m.getUUID().equals(id)) continue;
            m.endEncounter(reason);
            return true;
        }
        return false;
    }

    /**
     * Only kills by event mimics count. Strike marks reset, hunters on the victim end their
     * encounter with TARGET_DEAD and lose their slots, the victim is marked killed, and obituaries
     * are sent. markKilled is what later lets onVictimRespawned release copies and
     * isProtectedFromHunters return true.
     */
    public static void onPlayerKilledByMimic(ServerPlayer victim, MimicEntity killer) {
        if (!running) return;
        if (killer != null && isEventMimic(killer.getUUID())) {
            resetFaceMarks(victim.getUUID());

            // охотники за жертвой уходят, сама жертва помечается убитой мимиком
            var plan = BloodMoonPopulation.planAfterKill(victim.getUUID(), state);
            for (UUID id : plan.despawns()) {
                endEncounterById(id, MimicEntity.EncounterEndReason.TARGET_DEAD);
                state.removeMimic(id);
            }
            state.markKilled(victim.getUUID());
            sendObituaries(victim, killer);
            FakeFriendMod.LOGGER.info("[BloodMoon] {} убит мимиком: охотники ушли с телом ({} шт.)",
                    victim.getName().getString(), plan.despawns().size());
            return;
        }
    }

    /**
     * Public switch for obituaries, false until something sets it.
     */
    public static boolean falseObituaries = false;

    /**
     * Minimum number of recipients needed before any obituary is sent.
     */
    private static final int OBITUARY_MIN_SURVIVORS = 3;

    /**
     * Untouchability in game ticks: 400 / 20 = 20 seconds, as the respawn log reports.
     */
    public static final int UNTOUCHABLE_TICKS = 400;
    /**
     * Period in game ticks between low-voice refreshes while a night runs.
     */
    private static final int LOW_VOICE_REFRESH_TICKS = 200;

    public static boolean tellsTruth(UUID recipient, long nightSeed) {
        // детерминированный хэш получателя и ночи; младший бит решает, правда или ложь
        long h = recipient.getMostSignificantBits() * -7046029254386353131L
                + recipient.getLeastSignificantBits() + nightSeed;
        // Multiply and xor-shift rounds spread every input bit into the low bit tested below. With
        // nightSeed set to startedAtTick, a recipient gets the same verdict all night and may get
        // a different one the next night.
        h ^= h >>> 33; h *= -49064778989728563L; h ^= h >>> 33; h *= -4265267296055464877L; h ^= h >>> 33;
        return (h & 1L) == 0L;
    }

    private static void sendObituaries(ServerPlayer victim, MimicEntity killer) {
        // ложные некрологи по умолчанию выключены
        if (!falseObituaries) return;
        // Recipients are non-spectators, other than the victim, who have not been killed by a
        // mimic this night; with fewer than three, nothing is sent. A recipient for whom
        // tellsTruth is false is told another recipient did it. The message uses the vanilla
        // player-kill death text.
        MinecraftServer server = victim.level().getServer();
        if (server == null) return;

        List<ServerPlayer> alive = new java.util.ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p == victim) continue;
            if (p.isSpectator()) continue;
            if (state.wasKilled(p.getUUID())) continue; // убитым этой ночью некрологи не шлём
            alive.add(p);
        }
        if (alive.size() < OBITUARY_MIN_SURVIVORS) return;

        Component killerName = killer.getName();
        // убийца носит лицо самой жертвы — некрологи не шлём
        if (killer.getCopiedPlayerUUID().map(victim.getUUID()::equals).orElse(false)) {
            FakeFriendMod.LOGGER.info("[BloodMoon] некрологи по {} пропущены: убийца носит его же лицо",
                    victim.getName().getString());
            return;
        }

        int lied = 0;
        for (ServerPlayer p : alive) {
            Component blamed = killerName;  // по умолчанию правда об убийце
            if (!tellsTruth(p.getUUID(), startedAtTick)) {
                java.util.List<ServerPlayer> others = new java.util.ArrayList<>(alive);
                others.remove(p);
                if (others.isEmpty()) continue;  // подставить некого — этому некролог не шлём
                // Example: recipients A, B and C; if A is lied to, others is [B, C], and
                // floorMod(hash of A, 2) picks which of them is named. The same recipient names
                // the same person for every kill with the same set of others.
                blamed = others.get(Math.floorMod(p.getUUID().hashCode(), others.size())).getName();
                lied++;
            }
            p.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                    "death.attack.player", victim.getName(), blamed), false);
        }
        FakeFriendMod.LOGGER.info("[BloodMoon] некрологи по {}: разослано {}, из них ложных {}",
                victim.getName().getString(), alive.size(), lied);
    }

    public static void onMimicRemoved(UUID mimicId) {
        // мимиков не из ивента не учитываем
        if (!state.knows(mimicId)) return;
        // Frees the slot only for ids in state; other mimics leave the count untouched.
        state.removeMimic(mimicId);
        FakeFriendMod.LOGGER.info("[BloodMoon] мимик {} выбыл, осталось {}",
                mimicId.toString().substring(0, 8), state.totalMimics());
    }

    public static void onMimicRemoved(UUID mimicId, String reason) {
        if (!state.knows(mimicId)) return;   // чужака не учитываем
        // Same as the one-argument form, but it also logs the given reason.
        state.removeMimic(mimicId);
        FakeFriendMod.LOGGER.info("[BloodMoon] мимик {} выбыл ({}), осталось {}",
                mimicId.toString().substring(0, 8), reason, state.totalMimics());
    }

    /** Мимик — часть населения ивента, а не бродяга с чужим лицом. */
    public static boolean isEventMimic(UUID mimicId) {
        return state.knows(mimicId);
    }

    /** Только для тестов: записать мимика в население ивента. */
    public static void testRecordMimic(UUID id, BloodMoonPopulation.Spawn s) {
        state.record(id, s);
    }

    /**
     * Game time until which each player is untouchable; cleared by stop and resetForTesting.
     */
    private static final java.util.Map<UUID, Long> untouchableUntil = new java.util.HashMap<>();

    /**
     * Untouchability ends exactly at the stored tick: granted at 1,000, it holds through 1,399 and
     * not at 1,400.
     */
    public static boolean isUntouchable(UUID player, long worldTime) {
        Long until = untouchableUntil.get(player);
        return until != null && worldTime < until;
    }

    public static void grantUntouchable(UUID player, long worldTime) {
        untouchableUntil.put(player, worldTime + UNTOUCHABLE_TICKS);
    }

    public static void revokeUntouchable(UUID player) {
        untouchableUntil.remove(player);
    }

    public record ManualToggleResult(String message, boolean changed) {}

    /**
     * Builds command feedback from the state before the toggle; changed is false when the command
     * had nothing to do. Example: turning on while a scheduled night runs reports the real night
     * and changes nothing.
     */
    public static ManualToggleResult manualToggleFeedback(boolean on, boolean wasRunning, boolean wasManual) {
        if (on) {
            if (wasRunning) {
                return new ManualToggleResult("кровавая луна уже идёт ("
                        + (wasManual ? "ручной запуск" : "настоящая ночь")
                        + ") — команда ничего не изменила, смотрите /fakefriend status",
                        false);
            }
            return new ManualToggleResult("кровавая луна запущена вручную", true);
        }
        if (!wasRunning) {
            return new ManualToggleResult("кровавая луна не идёт — нечего останавливать", false);
        }
        return new ManualToggleResult("кровавая луна остановлена", true);
    }

    /**
     * Plain-text status. While running it gives one line, with the remaining manual seconds when
     * started manually; while idle it gives the armed countdown, or otherwise the next scheduled
     * day. Empty when idle without an overworld.
     */
    public static List<String> statusLines(MinecraftServer server) {
        List<String> out = new java.util.ArrayList<>();
        ServerLevel overworld = server == null ? null : server.overworld();

        if (running) {
            if (manualStart && overworld != null) {
                long remainingTicks = MANUAL_DURATION_TICKS
                        - (overworld.getGameTime() - startedAtTick);
                // Clamped so a manual run past its limit but not yet stopped shows 0 seconds.
                if (remainingTicks < 0) remainingTicks = 0;
                out.add("!! КРОВАВАЯ ЛУНА ИДЁТ (запущена вручную, /fakefriend test bloodmoon) — "
                        + "правила спавна сняты, чат выключен, осталось ~"
                        + remainingTicks / 20 + " с");
            } else {
                out.add("!! КРОВАВАЯ ЛУНА ИДЁТ — правила спавна сняты, чат выключен");
            }
            return out;
        }

        if (overworld == null) return out;
        long day = overworld.getOverworldClockTime() / 24_000L;

        if (armedForTime >= 0) {
            long now = overworld.getOverworldClockTime();
            long left = Math.max(0L, armedForTime - now);
            // Within ARM_LEAD_TICKS the start is worded as imminent; otherwise it is worded as at
            // sunset.
            boolean soon = left <= ARM_LEAD_TICKS;
            String timeLeft = soon
                    ? "через " + (left / 20) + " с (" + left + " игровых тиков)"
                    : "на закате через " + (left / 20) + " с (" + left + " игровых тиков)";
            out.add("кровавая луна ЗАРЯЖЕНА: " + (soon ? "начнётся ВОТ-ВОТ, " : "начнётся ")
                    + timeLeft + ", подготовка идёт");
            return out;
        }

        long next = BloodMoonSchedule.nextEventDay(overworld.getSeed(), day + 1);
        out.add("кровавая луна: сейчас день " + day + ", следующая на " + next + " день");
        return out;
    }

    /** Тот же статус, что {@link #statusLines}, но переводимыми компонентами. */
    public static java.util.List<net.minecraft.network.chat.Component> statusText(MinecraftServer server) {
        // Same branches and numbers as statusLines, but built as translatable components from
        // ModText.c with a key, fallback text and arguments.
        java.util.List<net.minecraft.network.chat.Component> out = new java.util.ArrayList<>();
        ServerLevel overworld = server == null ? null : server.overworld();
        if (running) {
            if (manualStart && overworld != null) {
                long remainingTicks = MANUAL_DURATION_TICKS - (overworld.getGameTime() - startedAtTick);
                if (remainingTicks < 0) remainingTicks = 0;
                out.add(bang("status.fakefriend.bloodmoon.manual",
                        "КРОВАВАЯ ЛУНА ИДЁТ (запущена вручную, /fakefriend test bloodmoon) — "
                                + "правила спавна сняты, чат выключен, осталось ~%s с",
                        remainingTicks / 20));
            } else {
                out.add(bang("status.fakefriend.bloodmoon.running",
                        "КРОВАВАЯ ЛУНА ИДЁТ — правила спавна сняты, чат выключен"));
            }
            return out;
        }
        if (overworld == null) return out;
        long day = overworld.getOverworldClockTime() / 24_000L;
        if (armedForTime >= 0) {
            long now = overworld.getOverworldClockTime();
            long left = Math.max(0L, armedForTime - now);
            boolean soon = left <= ARM_LEAD_TICKS;
            out.add(soon
                    ? ModText.c("status.fakefriend.bloodmoon.armed_soon",
                            "кровавая луна ЗАРЯЖЕНА: начнётся ВОТ-ВОТ, через %s с (%s игровых тиков), подготовка идёт",
                            left / 20, left)
                    : ModText.c("status.fakefriend.bloodmoon.armed_sunset",
                            "кровавая луна ЗАРЯЖЕНА: начнётся на закате через %s с (%s игровых тиков), подготовка идёт",
                            left / 20, left));
            return out;
        }
        long next = BloodMoonSchedule.nextEventDay(overworld.getSeed(), day + 1);
        out.add(ModText.c("status.fakefriend.bloodmoon.next",
                "кровавая луна: сейчас день %s, следующая на %s день", day, next));
        return out;
    }

    /** Строка статуса с префиксом "!! ". */
    private static net.minecraft.network.chat.Component bang(
            String key, String ru, Object... args) {
        // The "!! " prefix is a literal, so it is not translated with the rest of the line.
        return net.minecraft.network.chat.Component.literal("!! ")
                .append(ModText.c(key, ru, args));
    }

    /**
     * Stops a running night with a shutdown reason, then clears all in-memory state, so a later
     * server in the same process starts from scratch.
     */
    public static void shutdown(MinecraftServer server) {
        if (running) stop(server, "сервер остановлен");
        resetForTesting();
    }

    /**
     * Loads lastRunDay from the ledger. A stored day ahead of the current day, or no stored day,
     * is replaced by BloodMoonLedger.seedFor(seed, day) and written back. A valid stored day is
     * used as read and not rewritten.
     */
    public static void restoreLastRunDay(long seed, long day) {
        long stored = BloodMoonLedger.read();
        if (stored >= 0) {
            if (stored > day) {
                // день на диске в будущем — счёт засеваем заново от текущего дня
                long reseeded = BloodMoonLedger.seedFor(seed, day);
                FakeFriendMod.LOGGER.warn(
                        "[BloodMoon] на диске день {} — это БУДУЩЕЕ (сейчас день {}): мир "
                                + "пересоздан или время откатили. Засеваю заново днём {}",
                        stored, day, reseeded);
                lastRunDay = reseeded;
                BloodMoonLedger.write(lastRunDay);
                return;
            }
            lastRunDay = stored;
            FakeFriendMod.LOGGER.info(
                    "[BloodMoon] последняя отыгранная ночь — день {}", stored);
            return;
        }
        // счёта на диске нет — засеваем от текущего дня, прошлые ночи пропущенными не считаются
        lastRunDay = BloodMoonLedger.seedFor(seed, day);
        BloodMoonLedger.write(lastRunDay);
        FakeFriendMod.LOGGER.info("[BloodMoon] счёта ночей на диске не было — " +
                "засеян днём {} (прошлые ночи не считаем пропущенными: нас тут не было)", lastRunDay);
    }

    /**
     * Resets the flags, timers, marker sets and respawn maps in memory; the ledger on disk and
     * entities in the world are left alone.
     */
    public static void resetForTesting() {
        running = false;
        manualStart = false;
        lastRunDay = -1;
        startedAtTick = 0L;
        openingWave = false;
        preparedForDay = -1;
        lastStartBlockReason = null;
        lastStartBlockLogTime = Long.MIN_VALUE / 2;
        armedForTime = -1L;
        betrayedFaces.clear();
        carrierStruck.clear();
        savedRespawn.clear();
        plannedRespawn.clear();
        state.clear();
        untouchableUntil.clear();
    }

    /**
     * Read-only accessors used by tests.
     */
    public static long testLastRunDay() {
        return lastRunDay;
    }

    public static boolean testManualStart() {
        return manualStart;
    }
}
