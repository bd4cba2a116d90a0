/*
 * Runs the mimic game on the server. A per-tick entry point first drains the voice chat, then runs
 * mind, journal and event upkeep. While the mod is enabled it goes on to activation, readiness
 * announcements, periodic spawn rolls, background music, phantom approach and queued clone
 * requests. All state lives in static fields shared by these methods, and tickCounter is the one
 * clock every periodic check takes modulo, so resetting it restarts every schedule. A voice counts
 * as ready when its packet count in playerBuffers reaches the threshold and the mind library for
 * that player is ready; natural and forced spawns both pass through pickDisguise and
 * spawnMimicNear.
 */
package dev.milaria.fakefriend.server;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.ModText;
import dev.milaria.fakefriend.compat.MindCompat;
import dev.milaria.fakefriend.entity.MimicEntity;
import dev.milaria.fakefriend.event.BloodMoonManager;
import dev.milaria.fakefriend.event.WatcherManager;
import dev.milaria.fakefriend.networking.FogPayload;
import dev.milaria.fakefriend.registry.ModEntities;
import dev.milaria.fakefriend.registry.ModSounds;
import dev.milaria.fakefriend.voice.MindJournal;
import dev.milaria.fakefriend.voice.VoiceAdmin;
import dev.milaria.fakefriend.voice.VoiceCues;
import dev.milaria.fakefriend.voice.VoiceFocus;
import dev.milaria.fakefriend.voice.VoiceOptOut;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Every member is static and no instance is created here, so one game state exists for the loaded
 * class. The status, cycle, rule and arm reports each come in a plain-string form and a
 * translatable Component form that list the same checks in the same order.
 */
public class MimicManager {

    // ── Состояние ────────────────────────────────────────────────────

    /** Размеры голосовых буферов по UUID игрока. */
    public static final Map<UUID, Integer> playerBuffers = new ConcurrentHashMap<>();

    /** Подробный лог (обновления буфера, фоновая музыка). Выключен по умолчанию. */
    public static boolean debugMode = false;

    /**
     * Set only by checkActivation and cleared only by shutdown and checkReset. Spawn rolls and
     * background music need it, and the fog a player gets on changing world follows it.
     */
    private static boolean gameActive = false;
    /**
     * Advances only while FakeFriendMod.enabled is true. It drives the modulo schedules in tick,
     * the voice-wait deadlines and the debug-log throttle, and shutdown sets it back to 0.
     */
    private static int tickCounter = 0;
    /**
     * Reflective handles into the voice-chat bridge, resolved once by drainVoiceQueue. Null means
     * either that the bridge isn't there or that a call threw and disabled the handle. A non-null
     * cachedProcessQueue is also what status reports as voicechat=true.
     */
    private static Method cachedProcessQueue = null;
    private static Method cachedCloseIdle = null;
    /**
     * Set before the lookup is tried and never cleared, so a failed or disabled handle is not
     * looked up again while the class stays loaded.
     */
    private static boolean voiceLookupDone = false;

    // ── Настройки ─────────────────────────────────────────────────

    private static final int DEFAULT_SPAWN_CHECK_INTERVAL = 18000;
    /**
     * 4800 ticks is 240 s at 20 ticks per second between background-music rolls.
     */
    private static final int BACKGROUND_MUSIC_PERIOD_TICKS = 4800;
    /**
     * A player's voice needs at least 400 reported packets to count, along with a ready mind
     * library. The /50 used by armForTesting turns this into about 8 s of recording.
     */
    private static final int DEFAULT_ACTIVATION_THRESHOLD = 400;
    /**
     * Measured in blocks and compared squared in isIsolated: 70 × 70 = 4900.
     */
    private static final int DEFAULT_ISOLATION_DISTANCE = 70;
    /**
     * The chance per eligible victim per spawn cycle, compared with Math.random().
     */
    private static final double DEFAULT_SPAWN_CHANCE = 0.45;

    /** Максимум живых мимиков на весь сервер. */
    private static final int MAX_MIMICS = 2;

    /**
     * These four are public and mutable so test commands can change them at runtime. The default
     * interval of 18000 ticks is 900 s between natural spawn rolls, and statusLines reports both
     * the live and the default values in seconds.
     */
    public static int spawnCheckInterval = DEFAULT_SPAWN_CHECK_INTERVAL;
    public static int activationThreshold = DEFAULT_ACTIVATION_THRESHOLD;
    public static int isolationDistance = DEFAULT_ISOLATION_DISTANCE;
    public static double spawnChance = DEFAULT_SPAWN_CHANCE;

    /** Стоят ли настройки спавна на боевых значениях. */
    public static boolean tunablesAreDefault() {
        // The exact == on a double works here because resetTunables assigns the very same
        // constant. Any other stored value counts as test mode, even one that prints as 45%.
        return spawnCheckInterval == DEFAULT_SPAWN_CHECK_INTERVAL
                && activationThreshold == DEFAULT_ACTIVATION_THRESHOLD
                && isolationDistance == DEFAULT_ISOLATION_DISTANCE
                && spawnChance == DEFAULT_SPAWN_CHANCE;
    }

    /** Возвращает все тестовые настройки к боевым значениям (/fakefriend test reset). */
    public static void resetTunables() {
        // Besides the four spawn tunables, this also restores the phantom chance and switch and
        // the carrier mirror delay. tunablesAreDefault and the status warning inspect only the
        // four spawn values.
        spawnCheckInterval = DEFAULT_SPAWN_CHECK_INTERVAL;
        activationThreshold = DEFAULT_ACTIVATION_THRESHOLD;
        isolationDistance = DEFAULT_ISOLATION_DISTANCE;
        spawnChance = DEFAULT_SPAWN_CHANCE;
        PhantomApproach.chance = PhantomApproach.DEFAULT_CHANCE;
        PhantomApproach.enabled = true;
        MimicEntity.CARRIER_MIRROR_DELAY = MimicEntity.DEFAULT_CARRIER_MIRROR_DELAY;
    }

    /** Был ли в последнем разобранном поводе хоть один мимик в агрессии. */
    public static volatile boolean anyAggressive = false;

    /**
     * Основной цикл, вызывается каждый тик сервера.
     *
     * @param server сервер
     */
    public static void tick(MinecraftServer server) {
        // Очередь голосового чата разбирается до проверки выключателя мода:
        // игровая логика ниже может уйти в return, а голосу это делать нельзя.
        drainVoiceQueue();
        // These run every tick even while the mod is disabled, so peaceful mode, the mind, the
        // journal and both events keep their own timers and wind-down paths moving.
        MimicEntity.tickPeaceful(server);
        tickBrainPulse(server);
        tickMindAwake(server);
        tickMindCues(server);
        MindJournal.tick(server);
        BloodMoonManager.tick(server);
        WatcherManager.tick(server);
        // Everything below needs the mod enabled. tickCounter stops while disabled, so after
        // re-enabling the periodic checks carry on from the same phase.
        if (!FakeFriendMod.enabled) return;

        // Incremented before any modulo test, so the first enabled tick is 1 and a check with
        // period N first fires on tick N.
        tickCounter++;

        // 0) Авто-активация, как только чей-то голос готов
        if (!gameActive) {
            // Runs every enabled tick until some player is ready; once it activates the game it is
            // skipped.
            checkActivation(server.getPlayerList().getPlayers());
        }

        // 0.1) Объявления о готовности голосов
        if (tickCounter % VOICE_NEWS_PERIOD_TICKS == 0) {
            // Every 100 ticks (5 s). announceVoiceProgress itself stays silent unless the mind is
            // present, switched on and ready.
            announceVoiceProgress(server.getPlayerList().getPlayers());
        }

        // 1) Спавн-проверка
        if (gameActive && tickCounter % spawnCheckInterval == 0) {
            // With the default interval this fires at ticks 18000, 36000 and so on. A test change
            // of spawnCheckInterval takes effect at the next multiple of the new value, which may
            // come sooner or later than the old schedule.
            attemptSpawns(server.getPlayerList().getPlayers());
        }

        // 1.1) Фоновая музыка (редко)
        if (gameActive && tickCounter % BACKGROUND_MUSIC_PERIOD_TICKS == 0) {
            // Every 4800 ticks, and only while the game is active; the 35% roll happens inside.
            attemptBackgroundMusic(server.getPlayerList().getPlayers());
        }

        // 2) Подход фантомов
        PhantomApproach.tick(server, gameActive, BloodMoonManager.isRunning());

        // 3) Ожидающие запросы клона — раз в 40 тиков
        if (!voiceWaits.isEmpty() && tickCounter % 40 == 0) {
            // Checked every 40 ticks (2 s). The isEmpty test comes first so an empty queue costs
            // nothing.
            tickVoiceWaits(server);
        }
    }

    // ── Ожидание «спавнабельного» голоса ───────────────────────────

    private record VoiceWait(UUID requester, int expiresAtTick, int neededPackets) {}

    /**
     * Holds at most one entry per requester, which requestCloneWhenVoiceReady keeps true. Entries
     * leave the list only in tickVoiceWaits or through shutdown.
     */
    private static final List<VoiceWait> voiceWaits = new ArrayList<>();

    /**
     * 6000 ticks is 300 s. Deadlines are counted in tickCounter, so time spent with the mod
     * disabled doesn't count toward them.
     */
    private static final int VOICE_WAIT_TIMEOUT_TICKS = 6_000;
    /**
     * A lower bar than the default activationThreshold of 400. tickVoiceWaits also checks only
     * packets and opt-out, not the mind library.
     */
    private static final int VOICE_WAIT_NEEDED_PACKETS = 200;

    /** Радиус, в котором мимики слышат повод от говорящего. */
    private static final double MIND_EARSHOT = 32.0;

    /**
     * Reflective handle for allowedSegments, looked up once on first use; null once missing or
     * disabled.
     */
    private static Method cachedAllowedSegments;
    private static boolean allowedLookupDone;

    /** Ставит игрока в очередь: клон появится, как только у кого-то другого наберётся голос. */
    public static void requestCloneWhenVoiceReady(ServerPlayer player) {
        // Drops any earlier request from the same player, so repeating the command restarts the
        // five-minute deadline instead of queuing twice.
        voiceWaits.removeIf(w -> w.requester().equals(player.getUUID()));
        // The deadline is absolute in tickCounter terms. For example, a request made at tick 1000
        // expires at tick 7000.
        voiceWaits.add(new VoiceWait(player.getUUID(),
                tickCounter + VOICE_WAIT_TIMEOUT_TICKS,
                VOICE_WAIT_NEEDED_PACKETS));
    }

    /**
     * Uses an explicit Iterator so entries can be removed inside the loop. Each pass ends an entry
     * in one of three ways: the requester left, the deadline passed with a red message, or a spawn
     * was tried and its result reported. An entry with no eligible source stays for the next
     * 40-tick pass.
     */
    private static void tickVoiceWaits(MinecraftServer server) {
        Iterator<VoiceWait> it = voiceWaits.iterator();
        while (it.hasNext()) {
            VoiceWait wait = it.next();
            ServerPlayer requester = server.getPlayerList().getPlayer(wait.requester());
            // A requester who went offline is dropped silently; no message can reach them.
            if (requester == null) { it.remove(); continue; } // вышел с сервера

            // Uses >=, so a deadline equal to the current tick has already expired.
            if (tickCounter >= wait.expiresAtTick()) {
                requester.sendSystemMessage(
                        Component.translatableWithFallback(
                                        "chat.fakefriend.spawn.no_voice",
                                        "Gave up waiting: nobody has recorded enough voice yet.")
                                .withStyle(ChatFormatting.RED),
                        false);
                it.remove();
                continue;
            }

            // Takes the first online player in list order who is not the requester, has not opted
            // out, and has at least 200 buffered packets. The scan stops at the first match.
            ServerPlayer source = null;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p == requester || VoiceOptOut.isOptedOut(p.getUUID())) continue;
                if (playerBuffers.getOrDefault(p.getUUID(), 0) >= wait.neededPackets()) {
                    source = p;
                    break;
                }
            }
            if (source == null) continue;

            // The source's face is forced, so the disguise-taken check is skipped.
            String result = forceSpawn(requester, source);
            // Only the exact SPAWN_OK string counts as success. Any other result goes through
            // spawnResultText so the requester sees the reason in readable form.
            requester.sendSystemMessage(SPAWN_OK.equals(result)
                    ? Component.translatableWithFallback(
                            "chat.fakefriend.spawn.deployed",
                            "CLONE DEPLOYED! Wearing the face of %s",
                            source.getName().getString())
                            .withStyle(ChatFormatting.GREEN)
                    : ModText.c("cmd.fakefriend.spawn.failed", "Не вышло: %s", spawnResultText(result))
                            .withStyle(ChatFormatting.RED),
                    false);
            // Removed whether the spawn worked or not, so a failure such as a full mimic cap is
            // not retried and the player has to ask again.
            it.remove();
        }
    }

    /**
     * Мост в голосовой чат ищется через рефлексию, чтобы мод работал и без Simple Voice Chat.
     * Класс не найден — голосового чата нет, это норма. Любая другая ошибка — ошибка мода.
     */
    private static void drainVoiceQueue() {
        // The reflective lookup happens on the first tick only. The flag is set before trying so
        // that a failing lookup is not repeated every tick.
        if (!voiceLookupDone) {
            voiceLookupDone = true;
            try {
                Class<?> plugin = Class.forName(
                        "dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
                cachedProcessQueue = plugin.getMethod("processAudioPacketQueue");
                cachedCloseIdle = plugin.getMethod("closeIdleSegments");
            } catch (ClassNotFoundException | NoClassDefFoundError notInstalled) {
                // This branch means the bridge class, or a class it depends on, is not on the
                // classpath. That is the normal case without voice chat and is not logged.
                cachedProcessQueue = null;
                cachedCloseIdle = null;
            } catch (Throwable ourBug) {
                // Reached when the bridge class exists but its methods can't be resolved or it
                // fails to initialise. Both handles are cleared and an error is logged instead of
                // silently running without voice.
                cachedProcessQueue = null;
                cachedCloseIdle = null;
                FakeFriendMod.LOGGER.error(
                        "[Mimic] голосовой чат СТОИТ, но мост в него не собрался — это ошибка мода, а не отсутствие зависимости. "
                        + "Мимик потеряет голос целиком", ourBug);
            }
        }
        // Idle segments are closed before the queue is processed in the same tick. Each handle is
        // disabled on its own first exception, so a failing close doesn't stop queue processing.
        if (cachedCloseIdle != null) {
            try {
                cachedCloseIdle.invoke(null);
            } catch (Exception e) {
                FakeFriendMod.LOGGER.error("[Mimic] закрытие повисших записей упало, отключаю", e);
                cachedCloseIdle = null;
            }
        }
        if (cachedProcessQueue == null) return;
        try {
            // invoke(null) calls the bridge's static method. A throw disables only the queue
            // handle, and the lookup flag keeps it from being resolved again.
            cachedProcessQueue.invoke(null);
        } catch (Exception e) {
            FakeFriendMod.LOGGER.error("[Mimic] voice queue drain failed, disabling", e);
            cachedProcessQueue = null;  // не спамим ошибкой каждый тик
        }
    }

    /**
     * Раздаёт поводы (реплики игроков) мимикам поблизости, которые охотятся на говорящего,
     * и просит у рассудка ответ.
     */
    private static void tickMindCues(MinecraftServer server) {
        // Focus is published every tick before the readiness check, so the mind side has the
        // current encounter epoch and victim list even while it cannot answer.
        VoiceFocus.FocusState focus = VoiceFocus.publishEncounterTick();
        MindCompat.setVoiceFocus(focus.epoch(), focus.victims().toArray(UUID[]::new));
        // Every online player's dimension id and position are recorded each tick, whatever world
        // they are in.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            VoiceFocus.notePlayer(p.getUUID(), p.level().dimension().identifier().toString(),
                    p.getX(), p.getY(), p.getZ());
        }
        // When the mind isn't ready, waiting cues are thrown away instead of kept, so a later
        // wake-up never answers stale speech.
        if (!MindCompat.isReady()) {
            if (VoiceCues.depth() > 0) VoiceCues.clear();
            return;
        }
        // One timestamp serves the whole batch. A cue stamped 2500 ms before it is skipped, while
        // one stamped 1500 ms before is handled.
        long now = System.currentTimeMillis();
        VoiceCues.Cue cue;
        while ((cue = VoiceCues.poll()) != null) {
            if (now - cue.atMs() > 2_000) continue; // устаревшие поводы пропускаем
            ServerPlayer speaker = server.getPlayerList().getPlayer(cue.speaker());
            // Cues from speakers who went offline or opted out get no answer.
            if (speaker == null || VoiceOptOut.isOptedOut(cue.speaker())) continue;
            // inflate(32) grows the speaker's box by 32 on every side, so the search area is a box
            // about 64 blocks across rather than a sphere. Only the speaker's own level is
            // searched.
            List<MimicEntity> near = speaker.level().getEntitiesOfClass(MimicEntity.class,
                    speaker.getBoundingBox().inflate(MIND_EARSHOT),
                    m -> m.isAlive() && !m.isRemoved());
            // Per-cue tallies that feed only the log line below.
            int asked = 0, echo = 0, nothingToPlay = 0, aggressive = 0, notMine = 0;
            // Reset for each cue, so after the loop it reflects the last cue handled. If no cue
            // arrives in a tick, the previous value stays.
            anyAggressive = false;
            for (MimicEntity mimic : near) {
                Optional<UUID> copied = mimic.getCopiedPlayerUUID();
                // A mimic that hasn't copied anyone yet has no voice to answer with and is skipped
                // without being counted.
                if (copied.isEmpty()) continue;
                // отвечает только мимик, чья жертва и есть говорящий
                if (!(mimic.getTarget() instanceof Player victim) || !victim.getUUID().equals(cue.speaker())) {
                    notMine++;
                    continue;
                }
                // The cue is recorded on the mimic before the aggression check, so an aggressive
                // mimic still notes it while staying silent.
                mimic.noteCue(cue.segmentId());
                if (mimic.testIsAggressive()) { aggressive++; anyAggressive = true; continue; }
                // соло-тест: мимик копирует собственную жертву
                boolean soloTest = mimic.getTarget() instanceof Player v
                        && v.getUUID().equals(copied.get());
                if (copied.get().equals(cue.speaker()) && !soloTest) { echo++; continue; }
                // The segments this mimic may play from the copied player's recordings. The array
                // is empty when the bridge is absent or its call failed, which counts as nothing
                // to play.
                long[] allowed = allowedSegments(copied.get(), mimic.getUUID());
                if (allowed.length == 0) { nothingToPlay++; continue; }
                MindCompat.requestReply(mimic.getUUID(), copied.get(), cue.segmentId(), allowed, 0);
                asked++;
            }
            // Nothing is logged for a cue when no mimic was nearby and nothing was requested.
            if (near.isEmpty() && asked <= 0) continue;
            FakeFriendMod.LOGGER.info("[Mimic] mind: повод #{} от {} — мимиков рядом {}, заказано {}"
                            + (notMine > 0 ? ", чужая жертва (молчат) " + notMine : "")
                            + (echo > 0 ? ", эхо " + echo : "")
                            + (aggressive > 0 ? ", в агрессии (молчат) " + aggressive : "")
                            + (nothingToPlay > 0 ? ", играть нечего " + nothingToPlay : ""),
                    cue.segmentId(), speaker.getName().getString(), near.size(), asked);
        }
    }

    /** Через рефлексию, не обычный вызов: мост в голосовой чат может отсутствовать. */
    private static long[] allowedSegments(UUID player, UUID mimic) {
        // Resolved once, like drainVoiceQueue, but any lookup failure is silent because a missing
        // bridge is normal here.
        if (!allowedLookupDone) {
            allowedLookupDone = true;
            try {
                Class<?> plugin = Class.forName(
                        "dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
                cachedAllowedSegments = plugin.getMethod("allowedSegments", UUID.class, UUID.class);
            } catch (Throwable ignored) { cachedAllowedSegments = null; }
        }
        if (cachedAllowedSegments == null) return new long[0];
        try {
            // Results go straight back to tickMindCues. A call that throws logs one warning and
            // clears the handle, so every later call returns an empty array.
            return (long[]) cachedAllowedSegments.invoke(null, player, mimic);
        } catch (Exception e) {
            FakeFriendMod.LOGGER.warn("[Mimic] allowedSegments отвалился: {}", e.toString());
            cachedAllowedSegments = null;
            return new long[0];
        }
    }

    /** Гасит игру, очищает буферы и снимает туман. */
    public static void shutdown(MinecraftServer server) {
        // Events are shut down first. Game state, the voice-wait queue, buffers, cues, focus and
        // phantom state are then cleared, so nothing left over can trigger a spawn or reply after
        // the next enable.
        BloodMoonManager.shutdown(server);
        WatcherManager.shutdown();
        gameActive = false;
        // Resetting the clock restarts every modulo schedule, so the first spawn roll after
        // reactivation comes a full interval later.
        tickCounter = 0;
        voiceWaits.clear();
        playerBuffers.clear();
        VoiceCues.clear();
        VoiceFocus.clear();
        PhantomApproach.reset();

        // Fog-off goes to every online player in any dimension, because sendFogUpdate filters by
        // world only when turning fog on.
        if (server != null) {
            sendFogUpdate(server.getPlayerList().getPlayers(), false);
        }
        FakeFriendMod.LOGGER.info("[Mimic] shutdown: game deactivated, buffers cleared, fog off");
    }

    /** Снимок системы для проверки руками (/fakefriend status). */
    public static List<String> statusLines(MinecraftServer server) {
        // Plain-text twin of statusText; a line added here needs its Component counterpart there.
        List<String> out = new ArrayList<>();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();

        out.add("enabled=" + FakeFriendMod.enabled
                + "  gameActive=" + gameActive + "  debug=" + debugMode);
        // When the opt-out list can't be read, recording is paused for everyone, so this warning
        // is listed first.
        if (VoiceOptOut.recordingPaused()) {
            out.add("!! СПИСОК ОТКАЗОВ ОТ ЗАПИСИ НЕ ЧИТАЕТСЯ — голос не записывается ни у кого");
            out.add("   подробности: /fakefriend voices и лог сервера ([Отказ])");
        }
        out.addAll(BloodMoonManager.statusLines(server));
        out.addAll(WatcherManager.statusLines());

        if (MimicEntity.peaceful()) {
            out.add("!! МИРНЫЙ РЕЖИМ ВКЛЮЧЁН РУКАМИ — мимик НЕ станет агрессивным (сам погаснет через "
                    + MimicEntity.peacefulSecondsLeft() + " с)");
            int sorvalos = MimicEntity.aggroBlockedCount();
            out.add("   сорвавшихся триггеров: " + sorvalos
                    + (sorvalos > 0 ? " (каждый назван в чате)" : " — пока ни одного"));
            out.add("   снять: /fakefriend test peaceful false");
        }

        // At most one mind warning appears, checked in this order: switched off, then suppressed
        // by an event, then asleep.
        if (MindCompat.isPresent()) {
            if (!MindCompat.isSwitchedOn()) {
                out.add("!! РАССУДОК ВЫКЛЮЧЕН РУКАМИ — голос выбирается жребием, как до FakeFriend AI");
                out.add("   вернуть: /fakefriend ai on");
            } else if (MindCompat.isEventSuppressed()) {
                out.add("!! СУДНЫЙ ДЕНЬ — рассудок временно обойдён: голос выбирается жребием");
                out.add("   Whisper/Ollama не получают новых задач; после события вернутся автоматически");
            } else if (!MindCompat.isAwake()) {
                out.add("!! РАССУДОК СПИТ — судья и слух погашены, клипы целы");
                out.add("   поднять: /fakefriend ai on");
            }
            out.addAll(Arrays.asList(MindCompat.statusLines()));
            out.add("mind: поводов в очереди " + VoiceCues.depth());
        } else {
            out.add("mind: утилиты FakeFriend AI нет — голос выбирается жребием, как раньше");
        }
        if (MindJournal.isEnabled()) {
            out.add("!! ТЕТРАДЬ РЕШЕНИЙ ВКЛЮЧЕНА — расшифровки речи пишутся на диск");
            out.add("   что и сколько: /fakefriend ai marks · выключить: /fakefriend ai marks off");
        }
        // Shows the four spawn tunables only when one differs from its default. The interval is
        // converted from ticks to seconds by dividing by 20.
        if (!tunablesAreDefault()) {
            out.add("!! ТЕСТОВЫЕ НАСТРОЙКИ АКТИВНЫ — не боевое поведение:");
            out.add("   интервал=" + (spawnCheckInterval / 20) + "с (боевой " + (DEFAULT_SPAWN_CHECK_INTERVAL / 20) + ")"
                    + "  шанс=" + Math.round(spawnChance * 100) + "% (боевой "
                    + Math.round(DEFAULT_SPAWN_CHANCE * 100) + ")"
                    + "  одиночество=" + isolationDistance + " (боевое " + DEFAULT_ISOLATION_DISTANCE + ")"
                    + "  порог голоса=" + activationThreshold + " (боевой " + DEFAULT_ACTIVATION_THRESHOLD + ")");
            out.add("   вернуть: /fakefriend test reset");
        }
        out.add("buildChase=" + MimicEntity.buildChaseEnabled
                + "  speedCalm=" + MimicEntity.SPEED_CALM
                + "  speedAggro=" + MimicEntity.SPEED_AGGRO
                + "  speedPale=" + MimicEntity.SPEED_PALE_AGGRO);
        out.add(PhantomApproach.status());
        // The count comes from liveMimicCount; voicechat is true only while the queue handle is
        // resolved and hasn't thrown.
        out.add("mimics=" + liveMimicCount() + "/" + MAX_MIMICS + " (всего на сервер)"
                + "  voicechat=" + (cachedProcessQueue != null));

        // Null and removed entries are skipped. An unnamed mimic or one without a target shows
        // "?".
        for (MimicEntity m : MimicEntity.ACTIVE_MIMICS) {
            if (m == null || m.isRemoved()) continue;
            String disguise = m.getCustomName() != null ? m.getCustomName().getString() : "?";
            String victim = m.getTarget() != null ? m.getTarget().getName().getString() : "?";
            out.add("  копирует " + disguise + " -> охотится на " + victim);
        }

        // Worked example: with interval 18000 and tickCounter 20000, 20000 % 18000 = 2000 and
        // (18000 − 2000) / 20 = 800 s. Integer division shows the last 19 ticks as 0 s, and -1
        // marks an inactive game.
        int nextSpawnIn = gameActive
                ? (spawnCheckInterval - (tickCounter % spawnCheckInterval)) / 20
                : -1;
        out.add("nextSpawnCheck=" + (nextSpawnIn < 0 ? "n/a (not active)" : (nextSpawnIn + "s")));

        if (players.isEmpty()) {
            out.add("players: none online");
        } else {
            // Counts players who pass isSpawnReadySource, meaning not opted out, with enough
            // packets and a ready library. This differs from voiceReadyCount, which counts
            // announcements.
            int ready = 0;
            for (ServerPlayer p : players) {
                if (isSpawnReadySource(p.getUUID())) ready++;
            }
            out.add(String.format("голоса собраны: %d из %d онлайн · цель — все (мимик не ждёт, копирует уже готовых)",
                    ready, players.size()));
            for (ServerPlayer p : players) {
                int buf = playerBuffers.getOrDefault(p.getUUID(), 0);
                // packetsReady ignores the library while spawnReady needs both, so a player can
                // show OK and still be marked not copyable.
                boolean packetsReady = buf >= activationThreshold;
                boolean libraryReady = MindCompat.libraryReady(p.getUUID());
                boolean spawnReady = spawnVoiceReady(buf, activationThreshold, libraryReady);
                // The library column shows whether the library is required given the mind's
                // presence and switch. Readiness for copying is still decided by spawnVoiceReady
                // below.
                String libraryState = !MindCompat.isPresent()
                        ? "не требуется (FakeFriend AI нет)"
                        : (!MindCompat.isSwitchedOn()
                        ? "не требуется (рассудок выключен)"
                        : (libraryReady ? "готова" : "НЕ ГОТОВА"));
                out.add(String.format("  %s buffer=%d/%d %s · mind-library=%s · %s%s",
                        p.getName().getString(), buf, activationThreshold,
                        packetsReady ? "OK" : "МАЛО", libraryState,
                        spawnReady ? "МОЖНО КОПИРОВАТЬ" : "ПОКА НЕ КОПИРОВАТЬ",
                        VoiceOptOut.hasChosenOut(p.getUUID())
                                ? " · ОТКАЗАЛСЯ ОТ ЗАПИСИ (голос не пишется и не звучит)" : ""));
            }
        }
        out.addAll(voiceStatusLines());
        return out;
    }

    /** То же, что {@link #statusLines}, но строками с ключами перевода. */
    public static List<Component> statusText(MinecraftServer server) {
        // Component twin of statusLines; the lines and their order are meant to match one for one.
        List<Component> out = new ArrayList<>();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();

        out.add(Component.literal("enabled=" + FakeFriendMod.enabled
                + "  gameActive=" + gameActive + "  debug=" + debugMode));
        if (VoiceOptOut.recordingPaused()) {
            // Warnings go through bang so the "!! " prefix stays a literal outside the
            // translation.
            out.add(bang("status.fakefriend.optout.unreadable",
                    "СПИСОК ОТКАЗОВ ОТ ЗАПИСИ НЕ ЧИТАЕТСЯ — голос не записывается ни у кого"));
            out.add(ModText.c("status.fakefriend.optout.unreadable.hint",
                    "   подробности: /fakefriend voices и лог сервера ([Отказ])"));
        }
        out.addAll(BloodMoonManager.statusText(server));
        out.addAll(WatcherManager.statusText());

        if (MimicEntity.peaceful()) {
            out.add(bang("status.fakefriend.peaceful",
                    "МИРНЫЙ РЕЖИМ ВКЛЮЧЁН РУКАМИ — мимик НЕ станет агрессивным (сам погаснет через %s с)",
                    MimicEntity.peacefulSecondsLeft()));
            int sorvalos = MimicEntity.aggroBlockedCount();
            out.add(sorvalos > 0
                    ? ModText.c("status.fakefriend.peaceful.blocked",
                    "   сорвавшихся триггеров: %s (каждый назван в чате)", sorvalos)
                    : ModText.c("status.fakefriend.peaceful.blocked_none",
                    "   сорвавшихся триггеров: %s — пока ни одного", sorvalos));
            out.add(ModText.c("status.fakefriend.peaceful.off_hint",
                    "   снять: /fakefriend test peaceful false"));
        }

        if (MindCompat.isPresent()) {
            if (!MindCompat.isSwitchedOn()) {
                out.add(bang("status.fakefriend.mind.off",
                        "РАССУДОК ВЫКЛЮЧЕН РУКАМИ — голос выбирается жребием, как до FakeFriend AI"));
                out.add(ModText.c("status.fakefriend.mind.off_hint", "   вернуть: /fakefriend ai on"));
            } else if (MindCompat.isEventSuppressed()) {
                out.add(bang("status.fakefriend.mind.suppressed",
                        "СУДНЫЙ ДЕНЬ — рассудок временно обойдён: голос выбирается жребием"));
                out.add(ModText.c("status.fakefriend.mind.suppressed.note",
                        "   Whisper/Ollama не получают новых задач; после события вернутся автоматически"));
            } else if (!MindCompat.isAwake()) {
                out.add(bang("status.fakefriend.mind.asleep",
                        "РАССУДОК СПИТ — судья и слух погашены, клипы целы"));
                out.add(ModText.c("status.fakefriend.mind.asleep_hint", "   поднять: /fakefriend ai on"));
            }
            out.addAll(Arrays.asList(MindCompat.statusLinesText()));
            out.add(ModText.c("status.fakefriend.mind.cues", "mind: поводов в очереди %s", VoiceCues.depth()));
        } else {
            out.add(ModText.c("status.fakefriend.mind.missing",
                    "mind: утилиты FakeFriend AI нет — голос выбирается жребием, как раньше"));
        }
        if (MindJournal.isEnabled()) {
            out.add(bang("status.fakefriend.journal.on",
                    "ТЕТРАДЬ РЕШЕНИЙ ВКЛЮЧЕНА — расшифровки речи пишутся на диск"));
            out.add(ModText.c("status.fakefriend.journal.on_hint",
                    "   что и сколько: /fakefriend ai marks · выключить: /fakefriend ai marks off"));
        }
        if (!tunablesAreDefault()) {
            out.add(bang("status.fakefriend.tunables", "ТЕСТОВЫЕ НАСТРОЙКИ АКТИВНЫ — не боевое поведение:"));
            out.add(ModText.c("status.fakefriend.tunables.values",
                    "   интервал=%sс (боевой 900)  шанс=%s (боевой 45)  одиночество=%s (боевое 70)  порог голоса=%s (боевой 400)",
                    spawnCheckInterval / 20, Math.round(spawnChance * 100) + "%",
                    isolationDistance, activationThreshold));
            out.add(ModText.c("status.fakefriend.tunables.reset_hint", "   вернуть: /fakefriend test reset"));
        }
        out.add(Component.literal("buildChase=" + MimicEntity.buildChaseEnabled
                + "  speedCalm=" + MimicEntity.SPEED_CALM
                + "  speedAggro=" + MimicEntity.SPEED_AGGRO
                + "  speedPale=" + MimicEntity.SPEED_PALE_AGGRO));
        out.add(PhantomApproach.statusText());
        // Same live count and bridge flag as the plain version, passed as format arguments.
        out.add(ModText.c("status.fakefriend.mimics",
                "mimics=%s/%s (всего на сервер)  voicechat=%s",
                liveMimicCount(), MAX_MIMICS, cachedProcessQueue != null));

        for (MimicEntity m : MimicEntity.ACTIVE_MIMICS) {
            if (m == null || m.isRemoved()) continue;
            Component disguise = m.getCustomName() != null ? m.getCustomName() : Component.literal("?");
            Component victim = m.getTarget() != null ? m.getTarget().getName() : Component.literal("?");
            out.add(ModText.c("status.fakefriend.mimic.entry", "  копирует %s -> охотится на %s", disguise, victim));
        }

        // Same countdown arithmetic as statusLines, including -1 for an inactive game.
        int nextSpawnIn = gameActive
                ? (spawnCheckInterval - (tickCounter % spawnCheckInterval)) / 20
                : -1;
        out.add(Component.literal("nextSpawnCheck=" + (nextSpawnIn < 0 ? "n/a (not active)" : (nextSpawnIn + "s"))));

        if (players.isEmpty()) {
            out.add(Component.literal("players: none online"));
        } else {
            int ready = 0;
            for (ServerPlayer p : players) {
                if (isSpawnReadySource(p.getUUID())) ready++;
            }
            out.add(ModText.c("status.fakefriend.voices.collected",
                    "голоса собраны: %s из %s онлайн · цель — все (мимик не ждёт, копирует уже готовых)",
                    ready, players.size()));
            for (ServerPlayer p : players) {
                int buf = playerBuffers.getOrDefault(p.getUUID(), 0);
                boolean packetsReady = buf >= activationThreshold;
                boolean libraryReady = MindCompat.libraryReady(p.getUUID());
                boolean spawnReady = spawnVoiceReady(buf, activationThreshold, libraryReady);
                Component libraryState = !MindCompat.isPresent()
                        ? ModText.c("status.fakefriend.library.not_needed_missing", "не требуется (FakeFriend AI нет)")
                        : (!MindCompat.isSwitchedOn()
                        ? ModText.c("status.fakefriend.library.not_needed_off", "не требуется (рассудок выключен)")
                        : (libraryReady
                        ? ModText.c("status.fakefriend.library.ready", "готова")
                        : ModText.c("status.fakefriend.library.not_ready", "НЕ ГОТОВА")));
                // The player name goes in as a Component rather than a string, so it keeps its own
                // styling.
                out.add(ModText.c("status.fakefriend.player", "  %s buffer=%s/%s %s · mind-library=%s · %s%s",
                        p.getName(), buf, activationThreshold,
                        packetsReady
                                ? ModText.c("status.fakefriend.player.enough", "OK")
                                : ModText.c("status.fakefriend.player.not_enough", "МАЛО"),
                        libraryState,
                        spawnReady
                                ? ModText.c("status.fakefriend.player.can_copy", "МОЖНО КОПИРОВАТЬ")
                                : ModText.c("status.fakefriend.player.cannot_copy", "ПОКА НЕ КОПИРОВАТЬ"),
                        VoiceOptOut.hasChosenOut(p.getUUID())
                                ? ModText.c("status.fakefriend.player.opted_out",
                                " · ОТКАЗАЛСЯ ОТ ЗАПИСИ (голос не пишется и не звучит)")
                                : Component.empty()));
            }
        }
        out.addAll(voiceStatusText());
        return out;
    }

    /** Предупреждающая строка статуса с префиксом «!! ». */
    private static Component bang(String key, String ru, Object... args) {
        // Only the "!! " prefix is fixed. The key, fallback text and args go straight to
        // ModText.c.
        return Component.literal("!! ").append(ModText.c(key, ru, args));
    }

    /** Строки статуса голосового чата; через рефлексию, потому что мост может отсутствовать. */
    private static List<String> voiceStatusLines() {
        // Looks up the bridge on every call instead of caching it. Any failure, including an
        // exception thrown inside the bridge's statusLines, is reported as voice chat not
        // installed.
        try {
            Class<?> plugin = Class.forName(
                    "dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
            // Unchecked cast: the bridge's statusLines result is taken to be a List<String>.
            return (List<String>) plugin.getMethod("statusLines").invoke(null);
        } catch (Throwable ignored) {
            return List.of("voice: Simple Voice Chat не установлен");
        }
    }

    /** То же, что {@link #voiceStatusLines}, но строками с ключами перевода. */
    private static List<Component> voiceStatusText() {
        // Same lookup and fallback rule as voiceStatusLines, but returning Components.
        try {
            Class<?> plugin = Class.forName(
                    "dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
            return (List<Component>) plugin.getMethod("statusText").invoke(null);
        } catch (Throwable ignored) {
            return List.of(ModText.c("status.fakefriend.voice.missing",
                    "voice: Simple Voice Chat не установлен"));
        }
    }

    /**
     * The tick of the last debug buffer log for each player. It is written only in debug mode and
     * cleared for a player by onVoiceOptOut.
     */
    private static final Map<UUID, Integer> lastBufferLogTick = new ConcurrentHashMap<>();
    /**
     * 100 ticks is 5 s between debug logs per player.
     */
    private static final int BUFFER_LOG_PERIOD_TICKS = 100;
    /**
     * 100 ticks is 5 s between readiness announcement checks in tick.
     */
    private static final int VOICE_NEWS_PERIOD_TICKS = 100;

    /**
     * Records the latest packet count a caller reports for a player. That count is what
     * activation, disguise selection and the status reports read.
     */
    public static void updateBuffer(UUID playerUuid, int bufferSize) {
        // An opted-out player never keeps an entry. A report for one removes any existing entry,
        // so they can't count as ready.
        if (VoiceOptOut.isOptedOut(playerUuid)) {
            playerBuffers.remove(playerUuid);
            return;
        }
        // Overwrites rather than adds, since the caller reports the whole current size.
        playerBuffers.put(playerUuid, bufferSize);
        if (!debugMode) return;
        // в отладке пишем не чаще раза в BUFFER_LOG_PERIOD_TICKS на игрока
        int now = tickCounter;
        Integer last = lastBufferLogTick.get(playerUuid);
        // Example: after a log at tick 1000, updates at 1050 stay silent and the first update at
        // or after tick 1100 logs again.
        if (last != null && now - last < BUFFER_LOG_PERIOD_TICKS) return;
        lastBufferLogTick.put(playerUuid, now);
        FakeFriendMod.LOGGER.info("Buffer update for {}: {} (раз в {} тиков)",
                playerUuid, bufferSize, BUFFER_LOG_PERIOD_TICKS);
    }

    /**
     * Called when a player opts out of recording. It forgets them everywhere readiness is tracked,
     * so they neither count as ready nor stay announced.
     */
    public static void onVoiceOptOut(UUID playerUuid) {
        // Returns quietly on a null UUID.
        if (playerUuid == null) return;
        playerBuffers.remove(playerUuid);
        lastBufferLogTick.remove(playerUuid);
        // Leaving the announced set lowers voiceReadyCount, and it lets a later return to
        // recording be announced again.
        voiceAnnounced.remove(playerUuid);
    }

    /**
     * Turns the game on as soon as any online player is a ready voice source. It is called every
     * enabled tick while the game is inactive, and once from each arm command.
     */
    private static void checkActivation(List<ServerPlayer> players) {
        if (players.isEmpty()) return;
        ServerPlayer opener = null;
        for (ServerPlayer player : players) {
            // The first ready player in list order becomes the opener; one is enough.
            if (isSpawnReadySource(player.getUUID())) {
                opener = player;
                break;
            }
        }
        if (opener == null) return;
        gameActive = true;
        // Fog is sent only to players in the mod world, through sendFogUpdate.
        sendFogUpdate(players, true);
        if (!players.isEmpty()) {
            // Turns off the SEND_COMMAND_FEEDBACK game rule server-wide, reaching the server
            // through the first player's level.
            players.get(0).level().getServer().getGameRules()
                    .set(GameRules.SEND_COMMAND_FEEDBACK, false, players.get(0).level().getServer());
        }
        // The log says mind-library=ready because isSpawnReadySource only passes a player whose
        // library is ready.
        FakeFriendMod.LOGGER.info("Game Activated! {} первым подготовил голос: пакеты {}/{}, mind-library=ready (игроков онлайн: {})",
                opener.getName().getString(), playerBuffers.getOrDefault(opener.getUUID(), 0),
                activationThreshold, players.size());
    }

    /**
     * Builds the shared warning line used by the first announcement and by the message for late
     * joiners.
     */
    private static MutableComponent trustWarning() {
        // Each call makes a new component, so callers can restyle it without affecting other uses.
        return Component.translatableWithFallback("chat.fakefriend.trust_warning",
                "A shiver runs down your skin. You cannot trust anyone tonight.");
    }

    /** Игроки, о чьей готовности голоса уже объявлено. */
    private static final Set<UUID> voiceAnnounced = ConcurrentHashMap.newKeySet();
    /**
     * Natural spawn rolls need at least two online players, counted across all dimensions. Forced
     * test spawns skip this rule.
     */
    public static final int MIN_PLAYERS_FOR_NATURAL_SPAWN = 2;

    /** Результат удачного спавна. */
    public static final String SPAWN_OK = "SUCCESS";

    /** Начало результата «достигнут потолок {@link #MAX_MIMICS}». */
    static final String SPAWN_FULL_PREFIX = "MAX_MIMICS(";
    /**
     * Each result string is both log text and a case label in spawnResultText, so a change here
     * needs the matching case kept in step.
     */
    static final String SPAWN_WRONG_WORLD = "мод не работает в этом измерении — только обычный мир";
    static final String SPAWN_VICTIM_BUSY = "victim already has a mimic";
    static final String SPAWN_NO_DISGUISE = "no free disguise (need another player who isn't already copied)";
    static final String SPAWN_SELF_COPY = "refusing to copy the victim";
    static final String SPAWN_NO_GROUND = "no usable ground nearby";
    static final String SPAWN_NO_ENTITY = "entity creation failed";

    /** Попыток найти место на каждой ступени. */
    private static final int SPAWN_PLACEMENT_TRIES = 8;
    /** Насколько глубоко вниз от карты высот ищется суша. */
    private static final int LAND_PROBE_DEPTH = 24;

    /** Наибольшая разница по высоте между точкой спавна и жертвой. */
    public static final double EVENT_SPAWN_MAX_DY = 8.0;

    /** Что объявить о готовности голосов. */
    public enum VoiceNews {
        /**
         * No newly ready player, so nothing to announce.
         */
        NOTHING,
        /**
         * The first announcement since the announced set was empty; it is preceded by the trust
         * warning.
         */
        FIRST,
        /**
         * A further player became ready but not yet everyone online.
         */
        MORE,
        /**
         * The ready count has reached or passed the number online in the mod world.
         */
        ALL,
    }

    /**
     * Decides which announcement, if any, to make from the announced count before and after this
     * check and the number of players online.
     */
    public static VoiceNews voiceNews(int announcedBefore, int readyNow, int online) {
        // Worked example: with 0 announced, 1 ready and 3 online the result is FIRST; with 1
        // announced and 2 ready it is MORE; with 2 announced, 3 ready and 3 online it is ALL. A
        // ready count not above the earlier one gives NOTHING.
        if (readyNow <= announcedBefore) return VoiceNews.NOTHING;
        // ALL takes precedence over FIRST, so one ready player alone on the server gets ALL. An
        // online count of 0 never gives ALL.
        if (online > 0 && readyNow >= online) return VoiceNews.ALL;
        return announcedBefore == 0 ? VoiceNews.FIRST : VoiceNews.MORE;
    }

    /**
     * Turns a VoiceNews value into chat text carrying the ready and online counts.
     */
    public static Component voiceProgressText(VoiceNews news, int ready, int online) {
        return switch (news) {
            // Returns null for NOTHING, and broadcastRedText skips null text.
            case NOTHING -> null;
            case FIRST -> Component.translatableWithFallback(
                    "chat.fakefriend.voice_progress.first",
                    "One of you has enough voice recorded now. %s of %s.",
                    ready, online);
            case MORE -> Component.translatableWithFallback(
                    "chat.fakefriend.voice_progress.more",
                    "One more voice is ready: %s of %s.",
                    ready, online);
            case ALL -> Component.translatableWithFallback(
                    "chat.fakefriend.voice_progress.all",
                    "Every voice is ready: %s of %s.",
                    ready, online);
        };
    }

    /** Объявляет в чат, когда у новых игроков набрался голос. */
    private static void announceVoiceProgress(List<ServerPlayer> players) {
        // Announces only while the mind is present, switched on and ready. Otherwise nobody is
        // added to the announced set, and players who became ready meanwhile are announced
        // together later.
        if (!shouldShowMindTrustWarning() || players.isEmpty()) return;

        // before is taken before any additions so voiceNews can compare old and new counts.
        int before = voiceAnnounced.size();
        int online = 0;
        boolean grew = false;
        for (ServerPlayer p : players) {
            // Only players in the mod world count as online.
            if (!isInModWorld(p)) continue;
            online++;
            if (!isSpawnReadySource(p.getUUID())) continue;
            // Set.add returns true only for a UUID not seen before, so grew marks readiness that
            // is new in this pass.
            if (voiceAnnounced.add(p.getUUID())) grew = true;
        }
        if (!grew || online == 0) return;

        // The ready count comes from the announced set, which can still hold players who have left
        // or changed world, so it may exceed online and produce ALL.
        int ready = voiceAnnounced.size();
        VoiceNews news = voiceNews(before, ready, online);
        if (news == VoiceNews.NOTHING) return;

        // первое объявление предваряется предупреждением о недоверии
        if (news == VoiceNews.FIRST) broadcastRedText(players, trustWarning());
        // The first announcement is sent right after the trust warning, in that order.
        broadcastRedText(players, voiceProgressText(news, ready, online));
        FakeFriendMod.LOGGER.info("[Mimic] голос набран: {} из {} онлайн ({})", ready, online, news);
    }

    /**
     * Returns how many players have been announced as ready, which the status reports can quote.
     */
    public static int voiceReadyCount() {
        // Reads the announced set rather than recounting live readiness.
        return voiceAnnounced.size();
    }

    /**
     * Reads the three live mind flags and passes them to mindTrustWarningAllowed.
     */
    private static boolean shouldShowMindTrustWarning() {
        return mindTrustWarningAllowed(MindCompat.isPresent(),
                MindCompat.isSwitchedOn(), MindCompat.isReady());
    }

    /**
     * Allows the trust warning and announcements only when all three mind flags hold, for example
     * present and switched on but not ready gives false.
     */
    public static boolean mindTrustWarningAllowed(boolean mindPresent, boolean mindSwitchedOn, boolean mindReady) {
        return mindPresent && mindSwitchedOn && mindReady;
    }

    /**
     * Runs when a player joins. It brings them up to date on locator spoofing and, when readiness
     * was already announced, on the trust warning.
     */
    public static void onPlayerJoined(ServerPlayer player) {
        for (MimicEntity m : MimicEntity.ACTIVE_MIMICS) {
            // Stops at the first mimic that reports a resend, so at most one spoof is sent per
            // join.
            if (m.resendLocatorSpoofTo(player)) break;
        }

        // Joiners outside the mod world, or joining while the mind can't answer, get no warning.
        if (!isInModWorld(player) || !shouldShowMindTrustWarning()) return;
        // The warning goes only to joiners arriving after someone was already announced, so a late
        // joiner still sees the broadcast they missed.
        if (voiceAnnounced.isEmpty()) return;
        player.sendSystemMessage(trustWarning().withStyle(ChatFormatting.RED, ChatFormatting.ITALIC), false);
    }

    /**
     * Sends red italic text to every listed player in the mod world.
     */
    private static void broadcastRedText(List<ServerPlayer> players, Component text) {
        // A null text from VoiceNews.NOTHING sends nothing.
        if (text == null) return;
        // Styles a copy, so the caller's component is left unchanged.
        Component message = text.copy().withStyle(ChatFormatting.RED, ChatFormatting.ITALIC);
        for (ServerPlayer player : players) {
            if (!isInModWorld(player)) continue;
            player.sendSystemMessage(message, false);
        }
    }

    // ── Многоигровой спавн ───────────────────────────────────────

    private static void attemptBackgroundMusic(List<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            if (!isInModWorld(player)) continue;
            // isIsolated is checked before Math.random(), so the 35% roll is drawn only for lone
            // players.
            if (isIsolated(player, players) && Math.random() < 0.35) {
                player.playSound(ModSounds.BACKGROUND_MUSIC, 1.0f, 1.0f);
                if (debugMode) {
                    FakeFriendMod.LOGGER.info("Playing background music for isolated player: " + player.getName().getString());
                }
            }
        }
    }

    /** Хватает ли игроков для обычного спавна; в одиночку — только /fakefriend test spawn. */
    public static boolean enoughPlayersForNaturalSpawn(List<ServerPlayer> players) {
        // Counts every online player regardless of dimension, so two players in different worlds
        // satisfy it.
        return players.size() >= MIN_PLAYERS_FOR_NATURAL_SPAWN;
    }

    /**
     * Shorter form of the three-argument check, passing false for whether the world has a mimic.
     */
    public static boolean mindShouldBeAwake(int worldPlayers, boolean mimicsSuppressed) {
        // Fills in the missing worldHasMimic argument with false.
        return mindShouldBeAwake(worldPlayers, mimicsSuppressed, false);
    }

    /** Рассудок держится бодрствующим всегда. */
    public static boolean mindShouldBeAwake(int worldPlayers, boolean mimicsSuppressed, boolean worldHasMimic) {
        // Returns true whatever the arguments, so tickMindAwake always asks for auto-wake.
        return true;
    }

    /**
     * Every 40 ticks, keeps the mind's auto-wake flag set and pushes and drains the voice admin
     * work.
     */
    static void tickMindAwake(MinecraftServer server) {
        if (server == null) return;
        // Post-increment: it runs on the very first call (count 0) and then every 40th call,
        // counting every server tick whether or not the mod is enabled.
        if (mindAwakeTicks++ % MIND_AWAKE_PERIOD != 0) return;
        MindCompat.setAutoAwake(mindShouldBeAwake(
                server.getPlayerList().getPlayers().size(),
                MimicEntity.peaceful()));
        // Push comes before drain in the same pass.
        VoiceAdmin.push(server);
        VoiceAdmin.drain(server);
    }

    /**
     * 40 ticks is 2 s between wake updates.
     */
    private static final int MIND_AWAKE_PERIOD = 40;
    private static int mindAwakeTicks;

    /** Голос годится для копирования: хватает пакетов и готова семантическая библиотека. */
    public static boolean spawnVoiceReady(int recordedPackets, int requiredPackets, boolean semanticLibraryReady) {
        // Examples: 400 recorded against 400 required with the library ready gives true; 399 gives
        // false; 1000 packets with no library gives false.
        return recordedPackets >= requiredPackets && semanticLibraryReady;
    }

    /**
     * Decides whether a player can lend their voice to a mimic. Activation, announcements,
     * disguise selection and status all use this check.
     */
    private static boolean isSpawnReadySource(UUID playerUuid) {
        // Opt-out is checked before packets, so even a buffer entry above the threshold can't make
        // an opted-out player ready.
        if (VoiceOptOut.isOptedOut(playerUuid)) return false;
        int packets = playerBuffers.getOrDefault(playerUuid, 0);
        return spawnVoiceReady(packets, activationThreshold, MindCompat.libraryReady(playerUuid));
    }

    /**
     * One natural spawn cycle over all online players, run every spawnCheckInterval ticks or on
     * demand by runSpawnCycleNow.
     */
    private static void attemptSpawns(List<ServerPlayer> players) {
        // в кровавую луну население ведёт BloodMoonManager
        if (BloodMoonManager.isRunning()) return;

        if (players.isEmpty()) return;

        // Natural spawns need at least two players; a lone player only gets mimics through the
        // forced test spawn.
        if (!enoughPlayersForNaturalSpawn(players)) return;

        // An early cap check skips the loop entirely. The check inside the loop is still needed
        // because each spawn raises the count.
        if (liveMimicCount() >= MAX_MIMICS) return;

        for (ServerPlayer target : players) {
            if (liveMimicCount() >= MAX_MIMICS) break;
            // Victims must be in the mod world and have nobody else within isolationDistance.
            if (!isInModWorld(target)) continue;
            if (!isIsolated(target, players)) continue;

            // Only a free disguise with a ready voice qualifies. The random pick happens before
            // the chance roll, even when the roll then fails.
            ServerPlayer disguise = pickReadyDisguise(target, players);
            if (disguise == null) continue;

            // The chosen disguise is passed as forcedSkin so spawnMimicNear doesn't choose again.
            // The result string is ignored; a victim who already has a mimic is refused inside
            // spawnMimicNear.
            if (Math.random() < spawnChance) {
                spawnMimicNear(target.level(), target, players, disguise);
            }
        }
    }

    /** Один проход цикла спавна прямо сейчас, с отчётом. */
    public static List<String> runSpawnCycleNow(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();

        // Applies the same gates as tick in the same order, but reports the blocking reason
        // instead of skipping silently.
        if (!FakeFriendMod.enabled) {
            out.add("мод выключен — /fakefriend start");
            return out;
        }
        if (!gameActive) {
            out.add("система не активирована — /fakefriend test arm или наговорите в войс");
            return out;
        }
        if (BloodMoonManager.isRunning()) {
            out.add("идёт кровавая луна — обычный цикл спавна не работает, население ночи ведёт BloodMoonManager");
            return out;
        }

        // Compares live counts around one attemptSpawns call; equal counts mean nobody spawned in
        // this pass.
        int before = liveMimicCount();
        attemptSpawns(players);
        int after = liveMimicCount();

        out.add("цикл спавна выполнен: мимиков было " + before + ", стало " + after
                + " (потолок " + MAX_MIMICS + ")");
        if (after == before) {
            out.add("никто не появился — это нормально: шанс " + Math.round(spawnChance * 100)
                    + "% на каждого изолированного игрока");
            out.add("подробности по правилам: /fakefriend test rules");
        }
        return out;
    }

    /** То же, что {@link #runSpawnCycleNow}, но строками с ключами перевода. */
    public static List<Component> runSpawnCycleNowText(MinecraftServer server) {
        // Component twin of runSpawnCycleNow, with the same gates and order.
        List<Component> out = new ArrayList<>();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();

        if (!FakeFriendMod.enabled) {
            out.add(ModText.c("rules.fakefriend.cycle.mod_off", "мод выключен — /fakefriend start"));
            return out;
        }
        if (!gameActive) {
            out.add(ModText.c("rules.fakefriend.cycle.not_armed",
                    "система не активирована — /fakefriend test arm или наговорите в войс"));
            return out;
        }
        if (BloodMoonManager.isRunning()) {
            out.add(ModText.c("rules.fakefriend.cycle.blood_moon",
                    "идёт кровавая луна — обычный цикл спавна не работает, население ночи ведёт BloodMoonManager"));
            return out;
        }

        int before = liveMimicCount();
        attemptSpawns(players);
        int after = liveMimicCount();

        out.add(ModText.c("rules.fakefriend.cycle.done",
                "цикл спавна выполнен: мимиков было %s, стало %s (потолок %s)",
                before, after, MAX_MIMICS));
        if (after == before) {
            out.add(ModText.c("rules.fakefriend.cycle.nobody",
                    "никто не появился — это нормально: шанс %s на каждого изолированного игрока",
                    Math.round(spawnChance * 100) + "%"));
            out.add(ModText.c("rules.fakefriend.cycle.rules_hint",
                    "подробности по правилам: /fakefriend test rules"));
        }
        return out;
    }

    /** Правила спавна для жертвы, по пунктам. */
    public static List<String> spawnRuleReport(ServerPlayer victim) {
        // Every gate is evaluated separately, even after one fails, so the report lists every
        // unmet condition at once.
        List<ServerPlayer> players = victim.level().getServer().getPlayerList().getPlayers();

        List<String> out = new ArrayList<>();
        out.add("— правила спавна для " + victim.getName().getString() + " —");
        out.add(check(!BloodMoonManager.isRunning(),
                "не идёт кровавая луна (иначе обычный цикл молчит целиком — население ночи ведёт BloodMoonManager)"));
        out.add(check(FakeFriendMod.enabled, "мод включён (/fakefriend start)"));
        out.add(check(isInModWorld(victim), "обычный мир (в аду и Энде мод не работает вовсе)"));
        out.add(check(enoughPlayersForNaturalSpawn(players),
                "на сервере хотя бы 2 игрока (сейчас " + players.size()
                        + "; в одиночку — только /fakefriend test spawn)"));
        out.add(check(gameActive, "система активирована (хватает одного наговорившего в войс)"));
        out.add(check(liveMimicCount() < MAX_MIMICS,
                "есть место: мимиков " + liveMimicCount() + "/" + MAX_MIMICS + " на весь сервер"));
        // This gate is enforced inside spawnMimicNear rather than in attemptSpawns.
        out.add(check(!MimicEntity.hasActiveMimicFor(victim), "у этой жертвы ещё нет своего мимика"));
        out.add(check(isIsolated(victim, players),
                "жертва одна: никого другого в " + isolationDistance + " блоках"));
        // Both disguise lines pick at random and independently, so repeated reports may name
        // different players.
        ServerPlayer freeDisguise = pickFreeDisguise(victim, players);
        out.add(check(freeDisguise != null,
                freeDisguise != null
                        ? "есть свободная внешность: " + freeDisguise.getName().getString()
                        : "НЕТ свободной внешности (нужен другой игрок, не жертва и не занятый другим мимиком)"));
        // The ready pick also requires a voice that passes isSpawnReadySource, which is the
        // condition attemptSpawns actually uses.
        ServerPlayer readyDisguise = pickReadyDisguise(victim, players);
        out.add(check(readyDisguise != null,
                readyDisguise != null
                        ? "есть ГОТОВЫЙ друг для копирования: " + readyDisguise.getName().getString()
                        : "НЕТ готового друга: у свободной маски нужны и пакеты "
                        + activationThreshold + ", и готовая библиотека FakeFriend AI"));
        // Same countdown as in status, in whole seconds rounded down.
        int untilCheck = (spawnCheckInterval - (tickCounter % spawnCheckInterval)) / 20;
        out.add("  следующая проверка спавна через ~" + untilCheck + " с, шанс " + Math.round(spawnChance * 100) + "%");
        out.add("  для теста прямо сейчас: /fakefriend test spawn");
        return out;
    }

    /** То же, что {@link #spawnRuleReport}, но строками с ключами перевода. */
    public static List<Component> spawnRuleReportText(ServerPlayer victim) {
        // Component twin of spawnRuleReport; the gate order matches it.
        List<ServerPlayer> players = victim.level().getServer().getPlayerList().getPlayers();

        List<Component> out = new ArrayList<>();
        out.add(ModText.c("rules.fakefriend.report.head", "— правила спавна для %s —", victim.getName()));
        out.add(checkText(!BloodMoonManager.isRunning(),
                ModText.c("rules.fakefriend.report.no_blood_moon",
                        "не идёт кровавая луна (иначе обычный цикл молчит целиком — население ночи ведёт BloodMoonManager)")));
        out.add(checkText(FakeFriendMod.enabled,
                ModText.c("rules.fakefriend.report.mod_on", "мод включён (/fakefriend start)")));
        out.add(checkText(isInModWorld(victim),
                ModText.c("rules.fakefriend.report.overworld", "обычный мир (в аду и Энде мод не работает вовсе)")));
        out.add(checkText(enoughPlayersForNaturalSpawn(players),
                ModText.c("rules.fakefriend.report.enough_players",
                        "на сервере хотя бы %s игрока (сейчас %s; в одиночку — только /fakefriend test spawn)",
                        MIN_PLAYERS_FOR_NATURAL_SPAWN, players.size())));
        out.add(checkText(gameActive,
                ModText.c("rules.fakefriend.report.armed", "система активирована (хватает одного наговорившего в войс)")));
        out.add(checkText(liveMimicCount() < MAX_MIMICS,
                ModText.c("rules.fakefriend.report.room", "есть место: мимиков %s/%s на весь сервер",
                        liveMimicCount(), MAX_MIMICS)));
        out.add(checkText(!MimicEntity.hasActiveMimicFor(victim),
                ModText.c("rules.fakefriend.report.no_mimic_yet", "у этой жертвы ещё нет своего мимика")));
        out.add(checkText(isIsolated(victim, players),
                ModText.c("rules.fakefriend.report.isolated", "жертва одна: никого другого в %s блоках", isolationDistance)));
        ServerPlayer freeDisguise = pickFreeDisguise(victim, players);
        out.add(checkText(freeDisguise != null,
                freeDisguise != null
                        ? ModText.c("rules.fakefriend.report.disguise_free", "есть свободная внешность: %s", freeDisguise.getName())
                        : ModText.c("rules.fakefriend.report.disguise_none",
                        "НЕТ свободной внешности (нужен другой игрок, не жертва и не занятый другим мимиком)")));
        ServerPlayer readyDisguise = pickReadyDisguise(victim, players);
        out.add(checkText(readyDisguise != null,
                readyDisguise != null
                        ? ModText.c("rules.fakefriend.report.disguise_ready",
                        "есть ГОТОВЫЙ друг для копирования: %s", readyDisguise.getName())
                        : ModText.c("rules.fakefriend.report.disguise_not_ready",
                        "НЕТ готового друга: у свободной маски нужны и пакеты %s, и готовая библиотека FakeFriend AI",
                        activationThreshold)));
        int untilCheck = (spawnCheckInterval - (tickCounter % spawnCheckInterval)) / 20;
        out.add(ModText.c("rules.fakefriend.report.next_check",
                "  следующая проверка спавна через ~%s с, шанс %s", untilCheck, Math.round(spawnChance * 100) + "%"));
        out.add(ModText.c("rules.fakefriend.report.test_hint",
                "  для теста прямо сейчас: /fakefriend test spawn"));
        return out;
    }

    /**
     * Formats one gate of the plain rule report with an ok or no marker in front.
     */
    private static String check(boolean met, String condition) {
        // Both markers are padded to the same width so the condition text lines up.
        return (met ? "  [ok]   " : "  [нет]  ") + condition;
    }

    /**
     * Builds the Component form of one gate line, with a translatable marker.
     */
    private static Component checkText(boolean met, Component condition) {
        Component mark = met
                ? ModText.c("rules.fakefriend.check.ok", "ok")
                : ModText.c("rules.fakefriend.check.no", "нет");
        // The brackets stay literal and only the marker word is translated.
        return Component.literal("  [").append(mark).append(Component.literal("] ")).append(condition);
    }

    // ── Взвод на тест — руками, не голосом ──────────────────────────────

    /** Выставляет порог пакетов всем, кроме отказавшихся от записи, и пробует активировать игру. */
    public static List<String> armForTesting(MinecraftServer server) {
        // Sets every non-opted-out buffer to threshold + 1 (401 by default) and then runs
        // checkActivation. Activation still needs a ready mind library, which this doesn't fake.
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        List<String> out = new ArrayList<>();
        if (players.isEmpty()) {
            out.add("на сервере никого нет");
            return out;
        }
        int armed = 0;
        for (ServerPlayer p : players) {
            if (VoiceOptOut.isOptedOut(p.getUUID())) {
                out.add("  " + p.getName().getString() + " отказался от записи голоса — пропущен");
                continue;
            }
            playerBuffers.put(p.getUUID(), activationThreshold + 1);
            armed++;
        }
        checkActivation(players);
        out.add("порог пакетов выставлен вручную для " + armed + " игрок(ов), gameActive=" + gameActive);
        // Explains why gameActive can still be false after arming while the mind is on.
        if (MindCompat.isOn() && !gameActive) {
            out.add("FakeFriend AI не обойдён: нужен хотя бы один игрок с готовой библиотекой");
        }
        out.add("реально записано голоса (это и услышите от мимика):");
        for (ServerPlayer p : players) {
            // Reports the bridge's real stored audio, which is separate from the faked counter.
            // Dividing by 50 gives seconds, so 400 packets shows as about 8.0 s.
            int real = realRecordedPackets(p.getUUID());
            out.add(String.format("  %s: %d пакетов (~%.1f с) %s",
                    p.getName().getString(), real, real / 50.0,
                    real == 0 ? "<-- мимик будет молчать, поговорите в войс" : ""));
        }
        return out;
    }

    /** То же, что {@link #armForTesting}, но строками с ключами перевода. */
    public static List<Component> armForTestingText(MinecraftServer server) {
        // Component twin of armForTesting, with the same buffer writes and activation attempt.
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        List<Component> out = new ArrayList<>();
        if (players.isEmpty()) {
            out.add(ModText.c("rules.fakefriend.arm.nobody_online", "на сервере никого нет"));
            return out;
        }
        int armed = 0;
        for (ServerPlayer p : players) {
            if (VoiceOptOut.isOptedOut(p.getUUID())) {
                out.add(ModText.c("rules.fakefriend.arm.opted_out",
                        "  %s отказался от записи голоса — пропущен", p.getName()));
                continue;
            }
            playerBuffers.put(p.getUUID(), activationThreshold + 1);
            armed++;
        }
        checkActivation(players);
        out.add(ModText.c("rules.fakefriend.arm.done",
                "порог пакетов выставлен вручную для %s игрок(ов), gameActive=%s", armed, gameActive));
        if (MindCompat.isOn() && !gameActive) {
            out.add(ModText.c("rules.fakefriend.arm.mind_not_bypassed",
                    "FakeFriend AI не обойдён: нужен хотя бы один игрок с готовой библиотекой"));
        }
        out.add(ModText.c("rules.fakefriend.arm.real_head",
                "реально записано голоса (это и услышите от мимика):"));
        for (ServerPlayer p : players) {
            int real = realRecordedPackets(p.getUUID());
            out.add(ModText.c("rules.fakefriend.arm.real_line",
                    "  %s: %s пакетов (~%s с) %s", p.getName(), real,
                    String.format(Locale.ROOT, "%.1f", real / 50.0),
                    real == 0
                            ? ModText.c("rules.fakefriend.arm.real_silent", "<-- мимик будет молчать, поговорите в войс")
                            : Component.empty()));
        }
        return out;
    }

    /** Сколько пакетов голоса реально записано; 0, если моста в голосовой чат нет. */
    private static int realRecordedPackets(UUID playerUuid) {
        // Looks up the bridge on every call. Any failure, including a null result that can't unbox
        // to int, yields 0.
        try {
            Class<?> plugin = Class.forName(
                    "dev.milaria.fakefriend.voice.MimicVoicechatPlugin");
            return (Integer) plugin.getMethod("getBufferSize", UUID.class).invoke(null, playerUuid);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** Живые мимики на всём сервере. */
    public static int liveMimicCount() {
        // Recounts on every call, skipping null and removed entries, so stale list entries don't
        // hold the cap.
        int n = 0;
        for (MimicEntity m : MimicEntity.ACTIVE_MIMICS) {
            if (m != null && !m.isRemoved()) n++;
        }
        return n;
    }

    // ── Границы мира мода ────────────────────────────────────────────────────

    /** Мод работает только в обычном мире. */
    public static boolean isModWorld(Level world) {
        // A null level is never the mod world.
        return world != null && isModWorld(world.dimension());
    }

    /**
     * Decides whether a dimension key belongs to the mod's world.
     */
    public static boolean isModWorld(ResourceKey<Level> dimensionKey) {
        // Only the overworld key qualifies; the nether, the end and any other dimension are
        // excluded.
        return dimensionKey == Level.OVERWORLD;
    }

    /**
     * Checks whether a player stands in the mod's world.
     */
    public static boolean isInModWorld(ServerPlayer player) {
        // A null player is never in the mod world.
        return player != null && isModWorld(player.level());
    }

    /** Нет ли рядом с игроком других игроков в пределах {@link #isolationDistance}. */
    static boolean isIsolated(ServerPlayer target, List<ServerPlayer> allPlayers) {
        // Example at the default 70 blocks: another player at squared distance 4761 (69 blocks)
        // breaks isolation, while one at exactly 4900 doesn't. Players in other levels never
        // count, and a list holding only the target returns true.
        for (ServerPlayer other : allPlayers) {
            if (other.equals(target)) continue;
            if (other.level() != target.level()) continue;
            if (other.distanceToSqr(target) < (isolationDistance * isolationDistance)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ставит мимика рядом с жертвой. С ignoreConditions (/test spawn) обходится потолок
     * мимиков и можно копировать саму жертву.
     */
    private static String spawnMimicNear(ServerLevel world, ServerPlayer target,
                                         List<ServerPlayer> allPlayers, ServerPlayer forcedSkin,
                                         boolean ignoreConditions) {
        // The order of checks decides which result a caller sees when several fail: cap, world,
        // victim already hunted, disguise, self-copy, placement, then entity creation.
        if (liveMimicCount() >= MAX_MIMICS && !ignoreConditions) {
            return SPAWN_FULL_PREFIX + MAX_MIMICS + ") reached";
        }
        if (!isModWorld(world)) return SPAWN_WRONG_WORLD;

        if (MimicEntity.hasActiveMimicFor(target)) {
            FakeFriendMod.LOGGER.info("Spawn blocked: {} already has an active mimic",
                    target.getName().getString());
            return SPAWN_VICTIM_BUSY;
        }

        // A forced skin skips pickFreeDisguise, so the spectator, dead and already-copied filters
        // don't apply to it.
        ServerPlayer skinSource = forcedSkin != null ? forcedSkin : pickFreeDisguise(target, allPlayers);
        if (skinSource == null) {
            FakeFriendMod.LOGGER.info("Spawn blocked for {}: нет свободного игрока для внешности",
                    target.getName().getString());
            return SPAWN_NO_DISGUISE;
        }
        // Compared by reference. Copying the victim is refused unless conditions are ignored, and
        // even then it is logged as a warning.
        if (skinSource == target && !ignoreConditions) return SPAWN_SELF_COPY;
        if (skinSource == target) {
            FakeFriendMod.LOGGER.warn(
                    "[Mimic] DEBUG: мимик копирует саму жертву {} — только для соло-теста",
                    target.getName().getString());
        }

        // Три ступени поиска места: 0 — суша вне поля зрения игроков, 1 — суша на виду,
        // 2 — на высоте жертвы, если суши рядом нет (последняя попытка — без проверки места).
        double x = 0, z = 0, y = 0;
        // Stays null until some stage accepts a point; a non-null value also ends the outer loop.
        String how = null;
        // Stages run in order and each has up to eight tries; the first accepted point ends the
        // search.
        for (int stage = 0; stage < 3 && how == null; stage++) {
            for (int attempt = 0; attempt < SPAWN_PLACEMENT_TRIES; attempt++) {
                double angle = Math.random() * 2 * Math.PI;
                // Each try picks a random direction and a distance between 15 and 25 blocks from
                // the victim.
                double distance = 15 + Math.random() * 10;
                double tx = target.getX() + Math.cos(angle) * distance;
                double tz = target.getZ() + Math.sin(angle) * distance;
                Double ty;
                if (stage < 2) {
                    ty = landSurfaceY(world, tx, tz);
                    // Stages 0 and 1 need a dry surface within 8 blocks of the victim's height.
                    if (ty == null || !spawnHeightIsUsable(ty, target.getY())) continue;
                } else {
                    ty = target.getY();
                    // Stage 2 stands at the victim's own height. Free standing room is required on
                    // every try but the last, which takes the point as it is, so stage 2 always
                    // ends with a placement.
                    if (attempt < SPAWN_PLACEMENT_TRIES - 1 && !standingRoomAt(world, tx, ty, tz)) continue;
                }
                // Only stage 0 also requires the point to be out of every player's sight.
                if (stage < 1 && BloodMoonManager.visibleToAnyone(world, tx, ty, tz, allPlayers)) continue;
                x = tx; z = tz; y = ty;
                how = switch (stage) {
                    case 0 -> "суша, вне поля зрения";
                    case 1 -> "суша, но на виду";
                    default -> "земли рядом нет — по высоте жертвы";
                };
                break;
            }
        }
        if (how == null) {
            FakeFriendMod.LOGGER.warn("Spawn blocked for {}: место не нашлось ни на одной ступени",
                    target.getName().getString());
            return SPAWN_NO_GROUND;
        }
        // Compares against the stage-0 label as text, so the label here and in the switch above
        // must stay identical.
        if (!"суша, вне поля зрения".equals(how)) {
            FakeFriendMod.LOGGER.info("[Mimic] спавн по запасной ступени: {}", how);
        }

        // A null from create is reported as SPAWN_NO_ENTITY instead of failing further on.
        MimicEntity mimic = ModEntities.MIMIC_ENTITY_TYPE.create(world, EntitySpawnReason.MOB_SUMMONED);
        if (mimic == null) return SPAWN_NO_ENTITY;

        // Placed with yaw and pitch 0 at the chosen point.
        mimic.snapTo(x, y, z, 0, 0);
        // setupMimic runs before addFreshEntity, so the mimic enters the world already tied to its
        // victim and face.
        mimic.setupMimic(target, skinSource);
        world.addFreshEntity(mimic);

        FakeFriendMod.LOGGER.info("Spawned Mimic near {} copying {} (live={}/{}, ignoreConditions={})",
                target.getName().getString(), skinSource.getName().getString(),
                liveMimicCount(), MAX_MIMICS, ignoreConditions);
        return SPAWN_OK;
    }

    /** Переводит результат спавна в текст для игрока. */
    public static Component spawnResultText(String result) {
        // A null result maps to empty text.
        if (result == null) return Component.empty();
        // The cap result carries the count after its prefix, so it is matched by prefix before the
        // exact-match switch.
        if (result.startsWith(SPAWN_FULL_PREFIX)) {
            return ModText.c("rules.fakefriend.spawn.full",
                    "потолок занят: мимиков уже %s", MAX_MIMICS);
        }
        return switch (result) {
            case SPAWN_OK -> ModText.c("rules.fakefriend.spawn.ok", "получилось");
            case SPAWN_WRONG_WORLD -> ModText.c("rules.fakefriend.spawn.wrong_world",
                    "мод не работает в этом измерении — только обычный мир");
            case SPAWN_VICTIM_BUSY -> ModText.c("rules.fakefriend.spawn.victim_busy",
                    "у этой жертвы уже есть свой мимик");
            case SPAWN_NO_DISGUISE -> ModText.c("rules.fakefriend.spawn.no_disguise",
                    "нет свободной внешности — нужен другой игрок, которого ещё никто не копирует");
            case SPAWN_SELF_COPY -> ModText.c("rules.fakefriend.spawn.self_copy",
                    "мимик не копирует свою жертву");
            case SPAWN_NO_GROUND -> ModText.c("rules.fakefriend.spawn.no_ground",
                    "рядом не нашлось годного места");
            case SPAWN_NO_ENTITY -> ModText.c("rules.fakefriend.spawn.no_entity",
                    "сущность не создалась");
            // Unknown result strings are shown as they are.
            default -> Component.literal(result);
        };
    }

    // ── Мимики событий ──────────────────────────────────────────

    /** Мимик для события: pale — охотник, иначе носитель. */
    public static MimicEntity spawnEventMimic(ServerPlayer victim, ServerPlayer face, Vec3 where, boolean pale) {
        // The default form is not staged.
        return spawnEventMimic(victim, face, where, pale, false);
    }

    /**
     * Places a blood-moon mimic at a caller-chosen point, as either a pale hunter or a carrier.
     */
    public static MimicEntity spawnEventMimic(ServerPlayer victim, ServerPlayer face, Vec3 where,
                                              boolean pale, boolean staged) {
        ServerLevel world = victim.level();
        // Unlike spawnMimicNear, there are no cap, busy-victim, disguise or placement checks; the
        // caller supplies the point and the face.
        if (!isModWorld(world)) return null;
        MimicEntity mimic = ModEntities.MIMIC_ENTITY_TYPE.create(world, EntitySpawnReason.MOB_SUMMONED);
        if (mimic == null) return null;

        mimic.snapTo(where.x, where.y, where.z, 0, 0);
        mimic.setupMimic(victim, face);
        // The hunter or carrier role is set before the mimic is added to the world.
        if (pale) {
            mimic.beginAsEventHunter(staged);
        } else {
            mimic.beginAsEventCarrier();
        }
        world.addFreshEntity(mimic);

        // The cosmetic lightning strikes after the mimic is added, and only for pale hunters.
        if (pale) strikeCosmeticLightning(world, where);

        // Coordinates are cut to ints for the log only.
        FakeFriendMod.LOGGER.info("[BloodMoon] {} с лицом {} идёт за {} от {} {} {}",
                pale ? (staged ? "охотник (стойка)" : "охотник") : "НОСИТЕЛЬ",
                face.getName().getString(), victim.getName().getString(),
                (int) where.x, (int) where.y, (int) where.z);
        return mimic;
    }

    /** Молния только для вида. */
    public static void strikeCosmeticLightning(ServerLevel world, Vec3 at) {
        // A null from create skips the strike without error.
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(world, EntitySpawnReason.EVENT);
        if (bolt == null) return;
        bolt.snapTo(at);
        bolt.setVisualOnly(true);  // без огня и урона
        world.addFreshEntity(bolt);
    }

    // ── Поиск места ──────────────────────────────────────────────────

    /** Свободны ли блоки ног и головы в точке. */
    private static boolean standingRoomAt(ServerLevel world, double x, double y, double z) {
        // containing rounds each coordinate down to the block holding the point.
        BlockPos feet = BlockPos.containing(x, y, z);
        // Checks two blocks, the feet and the head above them; any collision shape in either
        // refuses the spot.
        for (int up = 0; up <= 1; up++) {
            BlockPos at = feet.above(up);
            if (!world.getBlockState(at).getCollisionShape(world, at).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Высота сухой твёрдой опоры под картой высот, не глубже {@link #LAND_PROBE_DEPTH};
     * null, если ни ногам, ни голове нет места вне жидкости.
     */
    public static Double landSurfaceY(ServerLevel world, double x, double z) {
        // The scan starts at the motion-blocking height of the column, and an empty column gives
        // null.
        int top = world.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
        if (top <= world.getMinY()) return null;
        // Example: with top 70 the scan tries feet heights 70 down to 47, which is 24 levels, and
        // stops early at the world's minimum height.
        for (int y = top; y > top - LAND_PROBE_DEPTH && y > world.getMinY(); y--) {
            BlockPos feet = new BlockPos((int) Math.floor(x), y, (int) Math.floor(z));
            BlockPos ground = feet.below();
            BlockState groundState = world.getBlockState(ground);
            // The block below must hold no fluid and pass isRedstoneConductor, and the feet block
            // must have no collision shape.
            if (groundState.getFluidState().isEmpty() && groundState.isRedstoneConductor(world, ground)
                    && world.getBlockState(feet).getCollisionShape(world, feet).isEmpty()) {
                BlockPos head = feet.above();
                // The head block must also be free, and neither the feet nor the head block may
                // hold fluid.
                if (world.getBlockState(head).getCollisionShape(world, head).isEmpty()
                        && world.getBlockState(feet).getFluidState().isEmpty() && world.getFluidState(head).isEmpty()) {
                    // Returns the feet height, which is one above the ground block.
                    return (double) y;
                }
            }
        }
        return null;
    }

    /** Высота по карте MOTION_BLOCKING; null, если столб пуст. */
    public static Double surfaceY(ServerLevel world, double x, double z) {
        // Gives the raw motion-blocking height of the column without any dry-land checks, or null
        // for an empty column.
        int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
        if (y <= world.getMinY()) return null;
        return (double) y;
    }

    /** Точка не дальше {@link #EVENT_SPAWN_MAX_DY} по высоте от жертвы. */
    public static boolean spawnHeightIsUsable(Double surfaceY, double targetY) {
        // Example: with the victim at Y 64, a surface at 72 is usable (difference 8) and one at 73
        // is not. A null surface is never usable.
        return surfaceY != null && Math.abs(surfaceY - targetY) <= EVENT_SPAWN_MAX_DY;
    }

    /**
     * Shorter form that keeps every spawn rule.
     */
    private static String spawnMimicNear(ServerLevel world, ServerPlayer target,
                                         List<ServerPlayer> allPlayers, ServerPlayer forcedSkin) {
        // Passes false so the cap and self-copy rules apply.
        return spawnMimicNear(world, target, allPlayers, forcedSkin, false);
    }

    // ── Выбор внешности ──────────────────────

    /** Любой другой живой игрок, которого ещё никто не копирует. */
    private static ServerPlayer pickFreeDisguise(ServerPlayer victim, List<ServerPlayer> allPlayers) {
        // Applies no voice requirement, unlike pickReadyDisguise.
        return pickDisguise(victim, allPlayers, false);
    }

    /** Как {@link #pickFreeDisguise}, но ещё и с готовым для копирования голосом. */
    private static ServerPlayer pickReadyDisguise(ServerPlayer victim, List<ServerPlayer> allPlayers) {
        // Also requires the candidate to pass isSpawnReadySource.
        return pickDisguise(victim, allPlayers, true);
    }

    /**
     * Shared filter behind both disguise pickers. It returns a random eligible player, or null
     * when the list is null, empty or has no candidate.
     */
    private static ServerPlayer pickDisguise(ServerPlayer victim, List<ServerPlayer> allPlayers,
                                              boolean requireVoiceReady) {
        if (allPlayers == null || allPlayers.isEmpty()) return null;

        List<ServerPlayer> candidates = new java.util.ArrayList<>();
        for (ServerPlayer p : allPlayers) {
            // The victim is excluded by reference.
            if (p == victim) continue;
            if (p.isSpectator() || p.isDeadOrDying()) continue;
            // A face already worn by another mimic can't be reused, so no two mimics copy the same
            // player.
            if (MimicEntity.isDisguiseTaken(p.getUUID())) continue;
            if (requireVoiceReady && !isSpawnReadySource(p.getUUID())) continue;

            candidates.add(p);
        }
        if (candidates.isEmpty()) return null;
        // Picks uniformly from the candidates with a new Random each call.
        return candidates.get(new java.util.Random().nextInt(candidates.size()));
    }

    // ── /fakefriend test spawn ───────────────────────────────────

    public static String forceSpawn(ServerPlayer targetPlayer, ServerPlayer disguisePlayer, boolean ignoreRules) {
        // Candidates come from world.players(), which holds only the target's level, whereas
        // natural spawns pass the whole server list. With ignoreRules, the cap and self-copy rules
        // are waived.
        ServerLevel world = targetPlayer.level();
        return spawnMimicNear(world, targetPlayer, world.players(), disguisePlayer, ignoreRules);
    }

    /**
     * Forced spawn that keeps every rule, as used for queued clone requests.
     */
    public static String forceSpawn(ServerPlayer targetPlayer, ServerPlayer disguisePlayer) {
        // Passes false, so the cap still applies.
        return forceSpawn(targetPlayer, disguisePlayer, false);
    }

    // ── Проверка рассудка ─────────────────────────────────

    /** Результат последней проверки рассудка. */
    private static boolean lastBrainOk = true;
    /** Была ли хоть одна проверка. */
    private static boolean brainEverChecked = false;

    /**
     * Counted on every call, and reset to 0 each time it reaches 600 (30 s), even when the check
     * below is then skipped.
     */
    private static int brainPulseTicks = 0;
    private static final int BRAIN_PULSE_PERIOD = 600;

    /** Раз в {@link #BRAIN_PULSE_PERIOD} тиков проверяет слух и судью и объявляет в чат, если состояние сменилось. */
    static void tickBrainPulse(MinecraftServer server) {
        if (server == null) return;
        // Pre-increment, so the first check runs on the 600th call.
        if (++brainPulseTicks < BRAIN_PULSE_PERIOD) return;
        brainPulseTicks = 0;
        // Skipped with no players, with the mind absent, switched off, asleep or waking, so a
        // known-down state is never announced as a failure.
        if (server.getPlayerList().getPlayers().isEmpty()) return;
        if (!MindCompat.isPresent()) return;
        if (!MindCompat.isSwitchedOn()) return;
        if (!MindCompat.isAwake()) return;
        if (MindCompat.wakingUp()) return;

        // The listener's readiness is taken from MindCompat.isReady and the judge from judgeAlive;
        // both must hold for ok.
        boolean stt = MindCompat.isReady();
        boolean judge = MindCompat.judgeAlive();
        boolean ok = stt && judge;

        // объявляем только смену состояния
        if (brainEverChecked && ok == lastBrainOk) return;
        // The first completed check always announces, whether alive or dead; later checks announce
        // only a change.
        brainEverChecked = true;
        lastBrainOk = ok;

        if (ok) {
            FakeFriendMod.LOGGER.info("[Mimic] рассудок ожил: слышит и понимает");
            MimicEntity.broadcast(server,
                    Component.literal("§a[FakeFriend] §f")
                            .append(ModText.c("rules.fakefriend.brain.alive",
                                    "рассудок ожил — мимик снова отвечает по смыслу")));
            return;
        }

        // The log and chat texts are chosen by the same three cases: neither, listener missing, or
        // judge missing.
        String чего = !stt && !judge ? "не слышит и не понимает"
                : !stt ? "не слышит (распознаватель)"
                : "не понимает (судья)";
        FakeFriendMod.LOGGER.warn("[Mimic] РАССУДОК МЁРТВ: {} — ответы будут случайными дежурными", чего);
        Component беда = !stt && !judge ? ModText.c("rules.fakefriend.brain.dead.both", "не слышит и не понимает")
                : !stt ? ModText.c("rules.fakefriend.brain.dead.stt", "не слышит (распознаватель)")
                : ModText.c("rules.fakefriend.brain.dead.judge", "не понимает (судья)");
        MimicEntity.broadcast(server,
                Component.literal("§c[FakeFriend] §f")
                        .append(ModText.c("rules.fakefriend.brain.dead",
                                "рассудок %s — мимик будет отвечать наугад. Поднять: клавиша %s или %s",
                                беда, Component.literal("§eK§f"), Component.literal("§e/fakefriend ai on§f"))));
    }

    /** До первой проверки рассудок считается живым. */
    public static boolean brainAlive() {
        // Reads as alive until the first completed check, and afterwards as the last result.
        return !brainEverChecked || lastBrainOk;
    }

    /** Встреча закончена: игра активна, живых мимиков нет и событие не идёт. */
    public static boolean shouldResetEncounter(boolean gameActive, boolean anyMimicAlive, boolean eventRunning) {
        // Example: with the game active, no live mimic and no event running it returns true; any
        // mimic alive or an event running gives false.
        return gameActive && !anyMimicAlive && !eventRunning;
    }

    /**
     * Ends the encounter once the last mimic is gone and no event runs.
     */
    public static void checkReset(MinecraftServer server) {
        // Decides the end from the live mimic count and the blood moon flag.
        if (shouldResetEncounter(gameActive, liveMimicCount() > 0, BloodMoonManager.isRunning())) {
            gameActive = false;
            // Buffers are cleared, so reactivation needs fresh buffer reports to reach the
            // threshold again.
            playerBuffers.clear();
            FakeFriendMod.LOGGER.info("Mimic encounter ended. Resetting system.");
            // Fog is turned off for every player, in any dimension.
            sendFogUpdate(server.getPlayerList().getPlayers(), false);
        }
    }

    /**
     * Returns whether the game has been activated.
     */
    public static boolean isGameActive() {
        return gameActive;
    }

    /** Включает или снимает туман у всех игроков для события. */
    public static void setEventFog(MinecraftServer server, boolean enable) {
        // Does nothing without a server.
        if (server == null) return;
        sendFogUpdate(server.getPlayerList().getPlayers(), enable);
    }

    /**
     * Sends the fog on or off state to each listed player.
     */
    private static void sendFogUpdate(List<ServerPlayer> players, boolean enable) {
        for (ServerPlayer player : players) {
            // включается туман только в мире мода, снимается у всех
            if (enable && !isInModWorld(player)) continue;
            // Fog is turned on only for players in the mod world, but turned off for everyone.
            ServerPlayNetworking.send(player, new FogPayload(enable));
        }
    }

    /** Игрок сменил измерение: вне мира мода туман и события для него гаснут. */
    public static void onPlayerChangedWorld(ServerPlayer player) {
        // Ignores a null player.
        if (player == null) return;
        // Leaving the mod world always turns fog off and silences both events for that player.
        if (!isInModWorld(player)) {
            ServerPlayNetworking.send(player, new FogPayload(false));
            BloodMoonManager.silenceFor(player);
            WatcherManager.silenceFor(player);
            return;
        }
        // Entering the mod world gives fog if either the game is active or a blood moon is
        // running, then lets both events pick the player up.
        boolean fog = gameActive || BloodMoonManager.isRunning();
        ServerPlayNetworking.send(player, new FogPayload(fog));
        BloodMoonManager.onPlayerJoined(player);
        WatcherManager.onPlayerJoined(player);
    }
}
