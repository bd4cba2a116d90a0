package dev.milaria.fakefriend.event;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.ModText;
import dev.milaria.fakefriend.entity.WatcherEntity;
import dev.milaria.fakefriend.networking.WatcherAmbiencePayload;
import dev.milaria.fakefriend.registry.ModEntities;
import dev.milaria.fakefriend.server.MimicManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Смотрители: фигуры, которые появляются в дни перед кровавой луной, и погода
 * (туман, тишина), что идёт вместе с ними. Число фигур по дням задаёт
 * {@link WatcherSchedule}.
 */
public final class WatcherManager {
    private WatcherManager() {}

    /** Фигуры, стоящие сейчас. */
    private static final Set<WatcherEntity> ACTIVE = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** 1200 тиков = минута. Раз в минуту проверяем расписание. */
    private static final int PERIOD_TICKS = 1200;

    /** Не больше одной фигуры за проверку. */
    private static final int SPAWNS_PER_PASS = 1;

    /** Сколько точек пробуем за один спавн, прежде чем сдаться. */
    private static final int SPAWN_TRIES = 10;

    /** Наибольший перепад высоты между ближней фигурой и игроком. */
    private static final double MAX_DY = 24.0;

    /** Нижняя граница радиуса спавна дальней фигуры. */
    public static final double FAR_MIN_RADIUS = 28.0;

    /** Граница видимости для дальности прорисовки этого игрока, в блоках. */
    private static double visibleReach(ServerPlayer anchor) {
        return visibleReach(anchor.requestedViewDistance());
    }

    /** Та же граница по числу чанков: чанки минус один, но не меньше {@link #FAR_MIN_RADIUS}. */
    public static double visibleReach(int viewDistanceChunks) {
        int chunks = Math.min(Math.max(2, viewDistanceChunks), 10);
        return Math.max(FAR_MIN_RADIUS, chunks * 16.0 - 16.0);
    }

    /**
     * Кольцо спавна дальней фигуры, ужатое под дальность прорисовки.
     * Минимум тоже ужимается, чтобы кольцо не осталось пустым.
     */
    public static double[] farRadiusWindow(int viewDistanceChunks, double tierMin, double tierMax) {
        double reach = visibleReach(viewDistanceChunks);
        double maxR = Math.min(tierMax, reach);
        double minR = Math.min(tierMin, Math.max(FAR_MIN_RADIUS, maxR - 20.0));
        return new double[] { minR, maxR };
    }

    /**
     * Глобальный рубильник смотрителей. Туман и тишина перед луной от него не
     * зависят. volatile: пишет команда, читает серверный тик.
     */
    private static volatile boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    /** Включить или выключить смотрителей. Возвращает, сколько фигур убрано. */
    public static int setEnabled(boolean value) {
        enabled = value;
        if (value) {
            return 0;
        }
        int before = liveCount();
        removeAll("выключены командой");
        removeBedGuards("выключены командой");
        removeTestFigures("выключены командой");
        return before - liveCount();
    }

    /** Строки статуса, пока смотрители выключены; пусто, если включены. */
    public static List<String> statusLines() {
        if (enabled) {
            return List.of();
        }
        return List.of(
                "!! СМОТРИТЕЛИ ВЫКЛЮЧЕНЫ РУКАМИ — фигур не будет вовсе",
                "   туман и тишина перед луной идут по-прежнему",
                "   вернуть: /fakefriend watchers on");
    }

    public static List<Component> statusText() {
        if (enabled) {
            return List.of();
        }
        return List.of(
                bang("status.fakefriend.watchers.off", "СМОТРИТЕЛИ ВЫКЛЮЧЕНЫ РУКАМИ — фигур не будет вовсе"),
                ModText.c("status.fakefriend.watchers.off.weather",
                        "   туман и тишина перед луной идут по-прежнему"),
                ModText.c("status.fakefriend.watchers.off.hint", "   вернуть: /fakefriend watchers on"));
    }

    private static Component bang(String key, String ru, Object... args) {
        return Component.literal("!! ").append(ModText.c(key, ru, args));
    }

    /** Последняя отправленная погода. Шлём только при смене. */
    private static float lastFog = -1f;
    private static boolean lastSilence = false;
    /** Отправляли ли погоду хоть раз после старта. */
    private static boolean ambienceKnown = false;

    /** Раз в минуту: погода, объявление дня тишины и спавн или уборка фигур. */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        ServerLevel overworld = server.overworld();
        if (overworld == null) {
            return;
        }
        // Both the ambience update and the spawn pass run only on ticks divisible by 1200, so
        // everything below runs at most once per in-game minute.
        if (overworld.getGameTime() % PERIOD_TICKS != 0) {
            return;
        }

        prune();
        // reportVanishes is reached only from here, after the 1200-tick gate, so its own 600-tick
        // check always passes and the summary is written at most once per pass.
        reportVanishes(overworld);

        int players = server.getPlayerList().getPlayerCount();
        // Scheduled figures are cleared whenever fewer than two players are online. Bed guards and
        // test figures are left standing, because removeAll skips them.
        if (players < 2) {
            // Смотрители приходят только когда на сервере хотя бы двое.
            removeAll("игроков " + players + " из 2");
            return;
        }
        // During the blood moon, fog is forced to full and music to silent, and no watchers are
        // placed.
        if (BloodMoonManager.isRunning()) {
            removeAll("ночь началась");
            sendAmbience(server, 1f, true);
            return;
        }

        // Day index counts whole 24000-tick days of overworld clock time; daysUntil is 0 on the
        // event day and 1 on the eve.
        long day = overworld.getOverworldClockTime() / 24000L;
        long daysUntil = BloodMoonSchedule.nextEventDay(overworld.getSeed(), day) - day;
        // Ambience is sent before the enabled check, so fog and silence keep working when watchers
        // are switched off.
        sendAmbience(server, WatcherSchedule.fogRamp(daysUntil), WatcherSchedule.musicSilenced(daysUntil));

        // Накануне кровавой луны объявляем день тишины, один раз за день.
        if (daysUntil == 1L && day != announcedSilentDay) {
            announcedSilentDay = day;
            announceSilentDay(server);
        }

        // Everything past here only spawns or removes figures, so disabling stops just that part.
        if (!enabled) {
            return;
        }

        WatcherSchedule.Wave wave = WatcherSchedule.waveFor(daysUntil);
        if (wave.isEmpty()) {
            removeAll(daysUntil == 1L ? "день тишины" : "ещё рано");
            return;
        }

        boolean night = isNight(overworld);
        int underground = 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (isUnderground(p)) {
                underground++;
            }
        }
        int nearWanted;
        int farWanted = wave.far().max();
        if (night) {
            nearWanted = wave.near().max();
        } else if (underground > 0 && wave.near().max() > 0) {
            // Днём ближние приходят только к тем, кто под землёй, и втрое меньше.
            nearWanted = Math.max(1, wave.near().max() / 3);
        } else {
            nearWanted = 0;
        }

        // Считаем только фигуры по расписанию: стражи у кроватей и тестовые не в счёт.
        int nearAlive = 0;
        int farAlive = 0;
        for (WatcherEntity w : ACTIVE) {
            if (!isScheduled(w)) {
                continue;
            }
            if (w.isNear()) {
                nearAlive++;
            } else {
                farAlive++;
            }
        }

        // When there are too many near figures, this pass only removes and returns without
        // spawning, so the excess drains one per minute.
        if (nearAlive > nearWanted) {
            // Лишних ближних убираем по одной за проверку.
            for (WatcherEntity w : new ArrayList<>(ACTIVE)) {
                if (isScheduled(w) && w.isNear() && !w.isRemoved()) {
                    w.discard();
                    ACTIVE.remove(w);
                    break;
                }
            }
            return;
        }

        // Не больше одной новой фигуры за проверку, ближние в первую очередь.
        if (nearAlive < nearWanted) {
            spawnOne(server, overworld, wave.near(), true, daysUntil);
        } else if (farAlive < farWanted) {
            spawnOne(server, overworld, wave.far(), false, daysUntil);
        }
    }

    private static boolean isNight(ServerLevel overworld) {
        long inDay = overworld.getOverworldClockTime() % 24000L;
        // Night is clock time 12600–23400 inclusive within the 24000-tick day.
        return inDay >= 12600L && inDay <= 23400L;
    }

    /** Под землёй: верх колонки больше чем на четыре блока выше игрока. */
    private static boolean isUnderground(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel w)) {
            return false;
        }
        int top = w.getHeight(Heightmap.Types.MOTION_BLOCKING, p.getBlockX(), p.getBlockZ());
        // The MOTION_BLOCKING heightmap counts leaves and fluids, so standing under a tree more
        // than four blocks tall also counts as underground.
        return top > p.getY() + 4.0;
    }

    /**
     * Пол пещеры в этой колонке около {@code aroundY}: сплошной блок под ногами
     * и два блока воздуха над ним.
     */
    private static Double caveFloorY(ServerLevel world, double x, double z, double aroundY) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int base = (int) Math.floor(aroundY);
        // Scans from three blocks above to four below and returns the highest match, so upper
        // ledges win over deeper floors. isRedstoneConductor is used as the test for a full solid
        // block underfoot.
        for (int dy = 3; dy >= -4; dy--) {
            BlockPos feet = new BlockPos(bx, base + dy, bz);
            BlockPos below = feet.below();
            if (world.getBlockState(below).isRedstoneConductor(world, below)
                    && world.getBlockState(feet).isAir()
                    && world.getBlockState(feet.above()).isAir()) {
                return (double) (base + dy);
            }
        }
        // Null means no floor in that window; the caller then skips this try.
        return null;
    }

    private static void prune() {
        // Drops entries whose entity was removed by the game itself, such as unloading or
        // despawning, which would otherwise keep inflating counts.
        ACTIVE.removeIf(w -> w == null || w.isRemoved());
    }

    /** Сколько фигур исчезло и по какой причине. */
    private static final Map<String, Integer> vanishTally = new ConcurrentHashMap<>();
    private static final int VANISH_REPORT_PERIOD_TICKS = 600;

    /** Записать исчезновение фигуры с причиной. */
    public static void noteVanish(String why) {
        // Concurrent map, so callers on other threads can record vanishes while the tick reads and
        // clears the tally.
        vanishTally.merge(why, 1, Integer::sum);
    }

    /** Сводка исчезновений в лог; пустую не пишем. */
    private static void reportVanishes(ServerLevel overworld) {
        if (overworld.getGameTime() % VANISH_REPORT_PERIOD_TICKS != 0) {
            return;
        }
        if (vanishTally.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int total = 0;
        for (var e : vanishTally.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(e.getKey()).append(' ').append(e.getValue());
            total += e.getValue();
        }
        // The tally is cleared after every written summary, so each report counts only vanishes
        // since the previous one.
        vanishTally.clear();
        FakeFriendMod.LOGGER.info("[Watcher] за полминуты исчезло {} ({}), сейчас живо {}",
                total, sb, ACTIVE.size());
    }

    private static void removeAll(String why) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        int n = 0;
        // Iterates over a copy so entries can be removed from ACTIVE inside the loop.
        for (WatcherEntity w : new ArrayList<>(ACTIVE)) {
            if (w == null) {
                ACTIVE.remove(w);
                continue;
            }
            if (!isScheduled(w)) {
                continue;
            }
            if (!w.isRemoved()) {
                w.discard();
            }
            // The entry is removed even if the entity was already gone, so the count n also
            // includes figures removed elsewhere.
            ACTIVE.remove(w);
            n++;
        }
        if (n > 0) {
            FakeFriendMod.LOGGER.info("[Watcher] убрано {} ({})", n, why);
        }
    }

    /** Убрать стражей у кроватей, не трогая остальных фигур. */
    public static void removeBedGuards(String why) {
        int n = 0;
        for (WatcherEntity w : new ArrayList<>(ACTIVE)) {
            if (w != null && w.isBedGuard()) {
                if (!w.isRemoved()) {
                    w.discard();
                }
                ACTIVE.remove(w);
                n++;
            }
        }
        if (n > 0) {
            FakeFriendMod.LOGGER.info("[Watcher] стражей у кровати убрано {} ({})", n, why);
        }
    }

    /** Стоит ли страж у кровати этого игрока. */
    public static boolean hasBedGuardFor(UUID player) {
        for (WatcherEntity w : ACTIVE) {
            // Owner comparison is written as player.equals, so a guard with a null owner simply
            // does not match; the player argument must not be null.
            if (w != null && !w.isRemoved() && w.isBedGuard()
                    && player.equals(w.getBedGuardOwner())) {
                return true;
            }
        }
        return false;
    }

    /** Поставить одну фигуру возле случайного подходящего игрока. */
    private static void spawnOne(MinecraftServer server, ServerLevel overworld, WatcherSchedule.Tier tier,
            boolean near, long daysUntil) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        if (players.isEmpty()) {
            return;
        }
        // Днём ближняя фигура идёт только к тем, кто под землёй. Дальнюю ставим
        // возле тех, кто на поверхности, если такие есть.
        List<ServerPlayer> candidates = new ArrayList<>();
        List<ServerPlayer> onSurface = new ArrayList<>();
        for (ServerPlayer p : players) {
            if (!MimicManager.isInModWorld(p)) {
                continue;
            }
            // By day a near figure is only ever placed next to an underground player.
            if (near && !isNight(overworld) && !isUnderground(p)) {
                continue;
            }
            candidates.add(p);
            if (!isUnderground(p)) {
                onSurface.add(p);
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        // Far figures prefer surface players; if everyone is underground, any candidate is used.
        if (!near && !onSurface.isEmpty()) {
            candidates = onSurface;
        }
        ServerPlayer anchor = candidates.get(overworld.getRandom().nextInt(candidates.size()));
        // MimicManager.isInModWorld has already filtered candidates, but place() rechecks the
        // world and can still refuse.
        if (!(anchor.level() instanceof ServerLevel world)) {
            return;
        }

        boolean underground = isUnderground(anchor);

        // Ближняя в пещере встаёт вплотную: 8–20 блоков.
        boolean inCave = near && underground;
        // Far figures may stand up to 48 blocks higher or lower than the player, near ones only up
        // to MAX_DY.
        double maxDy = near ? MAX_DY : 48.0;
        double minR, maxR;
        if (inCave) {
            minR = 8;
            maxR = 20;
        } else if (near) {
            minR = tier.minRadius();
            maxR = tier.maxRadius();
        } else {
            // Дальняя — в кольце, ужатом под дальность прорисовки игрока.
            double[] window = farRadiusWindow(anchor.requestedViewDistance(), tier.minRadius(), tier.maxRadius());
            minR = window[0];
            maxR = window[1];
        }

        for (int i = 0; i < SPAWN_TRIES; i++) {
            double angle = world.getRandom().nextDouble() * Math.PI * 2;
            // Distance is uniform in the radius, not in area, so placements cluster toward minR
            // relative to a uniform disc.
            double dist = minR + world.getRandom().nextDouble() * (maxR - minR);
            double x = anchor.getX() + Math.cos(angle) * dist;
            double z = anchor.getZ() + Math.sin(angle) * dist;

            // Underground anchors use the cave floor search near their own height; otherwise the
            // surface height is used, which can differ by more than maxDy and cost the try.
            Double y = underground
                    ? caveFloorY(world, x, z, anchor.getY())
                    : MimicManager.surfaceY(world, x, z);
            if (y == null || Math.abs(y - anchor.getY()) > maxDy) {
                continue;
            }

            // Ближняя никогда не встаёт на виду; дальней в последних трёх
            // попытках это позволено.
            boolean mustHide = near || i < SPAWN_TRIES - 3;
            if (mustHide && BloodMoonManager.visibleToAnyone(world, x, y, z, players)) {
                continue;
            }

            WatcherEntity w = place(world, new Vec3(x, y, z),
                    world.getRandom().nextFloat() * 360f, near);
            if (w == null) {
                // A refusal from place() ends the whole attempt rather than trying another point.
                return;
            }
            FakeFriendMod.LOGGER.info("[Watcher] {} вышел в {} {} {} ({} бл.) — за {} дней до луны, всего {}",
                    near ? "ближний" : "дальний",
                    Math.round(x), Math.round(y), Math.round(z),
                    Math.round(dist), daysUntil, ACTIVE.size());
            return;
        }
    }

    /** Шлёт туман и тишину игрокам в мире мода, только когда они изменились. */
    private static void sendAmbience(MinecraftServer server, float fog, boolean silence) {
        // lastFog starts at -1 and ambienceKnown at false, so the first call always sends even
        // when fog is 0.
        if (ambienceKnown && fog == lastFog && silence == lastSilence) {
            return;
        }
        lastFog = fog;
        lastSilence = silence;
        ambienceKnown = true;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!MimicManager.isInModWorld(p)) {
                continue;
            }
            // Players outside the mod world receive nothing and keep whatever they had; silenceFor
            // exists to reset a player explicitly.
            ServerPlayNetworking.send(p, new WatcherAmbiencePayload(fog, silence));
        }
        FakeFriendMod.LOGGER.info("[Watcher] погода: туман {}, чужая музыка {}",
                fog, silence ? "молчит" : "играет");
    }

    /** День, о котором уже объявили. */
    private static long announcedSilentDay = Long.MIN_VALUE;
    public static final int TEST_FIGURE_DISTANCE = 8;
    public static final int TEST_FIGURE_MIN_DISTANCE = 2;
    public static final int TEST_FIGURE_MAX_DISTANCE = 48;
    private static final int TEST_DISTANCE_SLACK = 3;
    private static final int TEST_FLOOR_SEARCH = 6;

    /** Объявить всем игрокам день тишины перед кровавой луной. */
    private static void announceSilentDay(MinecraftServer server) {
        List<Component> lines = List.of(
                net.minecraft.network.chat.Component.translatableWithFallback(
                        "chat.fakefriend.watcher.silent_day.headline",
                        "The Watchers are gone.")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                net.minecraft.network.chat.Component.translatableWithFallback(
                        "chat.fakefriend.watcher.silent_day.why",
                        "They stood at the edge of the world and watched. There is nothing left to watch: "
                                + "they already know which of you sleeps where.")
                        .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                net.minecraft.network.chat.Component.translatableWithFallback(
                        "chat.fakefriend.watcher.silent_day.tonight",
                        "Tonight will be an ordinary night. The next one will not.")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                net.minecraft.network.chat.Component.translatableWithFallback(
                        "chat.fakefriend.watcher.silent_day.prepare",
                        "You have one day. Lock the doors. Board the windows. Stay together.")
                        .withStyle(ChatFormatting.RED),
                net.minecraft.network.chat.Component.translatableWithFallback(
                        "chat.fakefriend.watcher.silent_day.faces",
                        "And trust no face: tomorrow there will be more of them than of you.")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            for (Component line : lines) {
                p.sendSystemMessage(line, false);
            }
        }
        FakeFriendMod.LOGGER.info("[Watcher] объявлен день тишины — завтра кровавая луна");
    }

    /** Новичку при входе шлём текущую погоду сразу. */
    public static void onPlayerJoined(ServerPlayer player) {
        // Nothing is sent before the first minute pass has decided the weather.
        if (!ambienceKnown) {
            return;
        }
        if (!MimicManager.isInModWorld(player)) {
            return;
        }
        ServerPlayNetworking.send(player, new WatcherAmbiencePayload(lastFog, lastSilence));
    }

    /** Сбросить игроку туман и тишину. */
    public static void silenceFor(ServerPlayer player) {
        ServerPlayNetworking.send(player, new WatcherAmbiencePayload(0f, false));
    }

    /**
     * Resets every static to its start value so a new world or server on the same JVM starts
     * fresh, including re-enabling watchers.
     */
    public static void shutdown() {
        ACTIVE.clear();
        enabled = true;
        vanishTally.clear();
        lastFog = -1f;
        lastSilence = false;
        ambienceKnown = false;
        // Иначе объявление того же дня в новом мире промолчало бы.
        announcedSilentDay = Long.MIN_VALUE;
    }

    public static WatcherEntity spawnNearAt(ServerLevel world, Vec3 where, float yaw) {
        return place(world, where, yaw, true);
    }

    /** Создать фигуру и добавить её в мир; null, если мир не тот или не принял. */
    private static WatcherEntity place(ServerLevel world, Vec3 where, float yaw, boolean near) {
        if (!MimicManager.isModWorld(world)) {
            return null;
        }
        // create may return null.
        WatcherEntity w = ModEntities.WATCHER_ENTITY_TYPE.create(world, EntitySpawnReason.MOB_SUMMONED);
        if (w == null) {
            return null;
        }
        // snapTo sets position and rotation before addFreshEntity, so the entity enters the world
        // already in place.
        w.snapTo(where.x, where.y, where.z, yaw, 0.0F);
        w.setNear(near);
        // Only entities the world accepted are tracked in ACTIVE.
        if (!world.addFreshEntity(w)) {
            return null;
        }
        ACTIVE.add(w);
        return w;
    }

    /** Фигура по расписанию: не страж у кровати и не тестовая. */
    public static boolean isScheduled(WatcherEntity w) {
        return w != null && !w.isBedGuard() && !w.isTestFigure();
    }

    /**
     * Поставить тестовую фигуру на заданном расстоянии по направлению взгляда,
     * лицом к игроку. Если там нет пола, пробуем до трёх блоков ближе и дальше.
     */
    public static TestPlacement spawnTestFigure(ServerLevel world, Vec3 feet, float yaw,
            boolean near, int distance) {
        if (!MimicManager.isModWorld(world)) {
            return TestPlacement.refused(
                    "Смотрители живут только в обычном мире (overworld): в аду, Энде и чужих "
                    + "измерениях фигура убирает себя в первый же тик. Перейдите в обычный мир.");
        }
        // Requested distance is clamped to 2–48 blocks; for example 100 becomes 48 and 0 becomes
        // 2.
        int wanted = Math.max(
                TEST_FIGURE_MIN_DISTANCE,
                Math.min(TEST_FIGURE_MAX_DISTANCE, distance));
        // Горизонтальное направление взгляда по yaw.
        double rad = Math.toRadians(yaw);
        // Minecraft yaw convention: yaw 0 faces +Z, and increasing yaw turns toward -X, hence -sin
        // and cos.
        double dirX = -Math.sin(rad);
        double dirZ = Math.cos(rad);

        // Перебираем расстояния от заказанного по очереди: ближе, дальше, и так
        // до TEST_DISTANCE_SLACK в обе стороны; встаём на первом, где есть пол.
        for (int k = 0; k <= TEST_DISTANCE_SLACK * 2; k++) {
            // Offsets run 0, -1, +1, -2, +2, -3, +3, so nearer spots are tried before farther ones
            // at each step. With wanted 2, the negative offsets fall below the minimum and are
            // skipped.
            int offset = (k % 2 == 1) ? -((k + 1) / 2) : (k / 2);
            int d = wanted + offset;
            if (d < TEST_FIGURE_MIN_DISTANCE) {
                continue;
            }
            // Each candidate snaps to the block column, so the actual distance reported later can
            // differ from d by up to about 0.7 blocks.
            int bx = Mth.floor(feet.x + dirX * d);
            int bz = Mth.floor(feet.z + dirZ * d);
            Integer y = standingFloorY(world, bx, bz, Mth.floor(feet.y));
            if (y == null) {
                continue;
            }
            double x = bx + 0.5;
            double z = bz + 0.5;
            // Поворот к игроку считаем от точки, где фигура встала, и ставим его
            // и телу, и голове.
            double toX = feet.x - x;
            double toZ = feet.z - z;
            // Same yaw convention reversed: atan2(-dx, dz) gives the yaw whose look direction
            // points from the figure to the player.
            float faceYaw = (float) Math.toDegrees(Math.atan2(-toX, toZ));
            WatcherEntity w = place(world, new Vec3(x, y, z), faceYaw, near);
            if (w == null) {
                return TestPlacement.refused("мир не принял сущность (addFreshEntity отказал)");
            }
            w.markTestFigure();
            // Head and body rotation are set along with the spawn yaw so the figure faces the
            // player from its first frame.
            w.setYHeadRot(faceYaw);
            w.setYBodyRot(faceYaw);
            // Distance is horizontal only, measured from the player's feet to the block centre
            // where the figure stands.
            double dist = Math.sqrt(toX * toX + toZ * toZ);
            FakeFriendMod.LOGGER.info(
                    "[Watcher] тестовый {} поставлен в {} ({} бл. впереди), всего {}",
                    near ? "ближний" : "дальний",
                    String.format(Locale.ROOT, "%.1f %d %.1f", x, y, z),
                    String.format(Locale.ROOT, "%.1f", dist), ACTIVE.size());
            return new TestPlacement(w, new Vec3(x, y, z), dist, null);
        }
        // The message range is computed from the clamped value, so it reflects what was actually
        // searched, except where the lower end falls below the 2-block minimum.
        return TestPlacement.refused("впереди в "
                + (wanted - TEST_DISTANCE_SLACK) + "–" + (wanted + TEST_DISTANCE_SLACK)
                + " бл. нет пола на ±" + TEST_FLOOR_SEARCH
                + " бл. от ваших ног (стена, обрыв, вода или незагруженный чанк). "
                + "Повернитесь или назовите другую дистанцию.");
    }

    /**
     * Высота, где можно встать в колонке (bx, bz) около {@code aroundY}: прочная
     * грань снизу и два свободных блока без жидкости. Поиск идёт попеременно
     * вверх и вниз до {@link #TEST_FLOOR_SEARCH} блоков; незагруженная колонка — null.
     */
    private static Integer standingFloorY(ServerLevel world, int bx, int bz, int aroundY) {
        BlockPos column = new BlockPos(bx, aroundY, bz);
        // Only the starting block's chunk is checked; the search stays in the same column, so
        // every position it looks at shares that chunk.
        if (!world.isLoaded(column)) {
            return null;
        }
        for (int k = 0; k <= TEST_FLOOR_SEARCH * 2; k++) {
            // dy runs 0, +1, -1, +2, -2 … up to ±6, so at equal distance the higher position wins.
            int dy = (k % 2 == 1) ? ((k + 1) / 2) : -(k / 2);
            BlockPos feet = new BlockPos(bx, aroundY + dy, bz);
            BlockPos below = feet.below();
            // A sturdy top face is required rather than a full block, so slabs and stairs with a
            // solid top count as floor.
            if (world.getBlockState(below).isFaceSturdy(world, below, Direction.UP)
                    && isStandableSpace(world, feet)
                    && isStandableSpace(world, feet.above())) {
                return feet.getY();
            }
        }
        return null;
    }

    /** Без коллизии и без жидкости. */
    private static boolean isStandableSpace(ServerLevel world, BlockPos pos) {
        BlockState s = world.getBlockState(pos);
        // Both cells must be free of collision and fluid, which rules out water, lava and
        // waterlogged blocks.
        return s.getCollisionShape(world, pos).isEmpty() && s.getFluidState().isEmpty();
    }

    /** Убрать тестовые фигуры. Возвращает, сколько из них ещё стояло. */
    public static int removeTestFigures(String why) {
        int n = 0;
        for (WatcherEntity w : new ArrayList<>(ACTIVE)) {
            if (w != null && w.isTestFigure()) {
                // Only figures still in the world are counted; stale entries are dropped from
                // ACTIVE without counting.
                if (!w.isRemoved()) {
                    w.discard();
                    n++;
                }
                ACTIVE.remove(w);
            }
        }
        if (n > 0) {
            FakeFriendMod.LOGGER.info("[Watcher] тестовых убрано {} ({})", n, why);
        }
        return n;
    }

    /** Сколько фигур стоит сейчас. */
    public static int liveCount() {
        // prune runs first, so the count excludes entities the game has already removed;
        // setEnabled relies on this for its before/after difference.
        prune();
        return ACTIVE.size();
    }

    /** Результат постановки тестовой фигуры. */
    public record TestPlacement(WatcherEntity figure, Vec3 at, double distance, String error) {
        public boolean ok() {
            // A refused placement has a null figure and a non-null error; a successful one has a
            // null error.
            return figure != null;
        }

        static TestPlacement refused(String why) {
            return new TestPlacement(null, null, 0, why);
        }
    }
}
