/*
 * Wires the mod into the server at load time. It registers the network payload types and the one
 * receiver for client-to-server messages, the mod's entity types with their default attributes,
 * its sounds, its commands, and a per-tick hook into MimicManager. It then hooks game events, so
 * chat, deaths, respawns, joins, leaves, world changes and block breaks are passed to the blood
 * moon, watcher, mimic and voice storage classes. Server start turns the static enabled switch on
 * and initialises the storage classes with the server directory. Server stopping saves each online
 * player's vault, closes the journal, shuts the AI layer down, then turns the switch off before
 * MimicManager.shutdown.
 */
package dev.milaria.fakefriend;

import dev.milaria.fakefriend.compat.MindCompat;
import dev.milaria.fakefriend.entity.MimicEntity;
import dev.milaria.fakefriend.entity.WatcherEntity;
import dev.milaria.fakefriend.event.BloodMoonLedger;
import dev.milaria.fakefriend.event.BloodMoonManager;
import dev.milaria.fakefriend.event.WatcherManager;
import dev.milaria.fakefriend.networking.BloodMoonMusicPayload;
import dev.milaria.fakefriend.networking.BloodMoonPreparePayload;
import dev.milaria.fakefriend.networking.FogPayload;
import dev.milaria.fakefriend.networking.LocatorSpoofPayload;
import dev.milaria.fakefriend.networking.MindTogglePayload;
import dev.milaria.fakefriend.networking.NameTagsPayload;
import dev.milaria.fakefriend.networking.PaleVeilPayload;
import dev.milaria.fakefriend.networking.RunWarningPayload;
import dev.milaria.fakefriend.networking.ShotPayload;
import dev.milaria.fakefriend.networking.WatcherAmbiencePayload;
import dev.milaria.fakefriend.registry.ModEntities;
import dev.milaria.fakefriend.registry.ModSounds;
import dev.milaria.fakefriend.server.MimicCommand;
import dev.milaria.fakefriend.server.MimicManager;
import dev.milaria.fakefriend.server.VoiceConsent;
import dev.milaria.fakefriend.server.VoicePrivacy;
import dev.milaria.fakefriend.voice.MindJournal;
import dev.milaria.fakefriend.voice.VoiceKeep;
import dev.milaria.fakefriend.voice.VoiceOptOut;
import dev.milaria.fakefriend.voice.VoiceVault;

import java.util.ArrayList;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gamerules.GameRules;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Fabric loader's entry point. Every hook is registered inside onInitialize, and the class
 * itself holds only the mod id, the logger and the enabled switch.
 */
public class FakeFriendMod implements ModInitializer {

    /**
     * NameTagRule.ours compares entity type keys against this namespace to decide whether a type
     * belongs to the mod.
     */
    public static final String MOD_ID = "fakefriend";

    public static final String LOG_NAME = "mimic";
    /**
     * The logger is named "mimic" rather than after the mod id, so these log lines appear under
     * that name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(LOG_NAME);

    /**
     * Мастер-выключатель мода: включается при старте сервера, выключается при его остановке.
     * {@code volatile} — читается из разных потоков.
     */
    public static volatile boolean enabled = true;

    /**
     * Order matters here: ModEntities.register runs before attributes are attached to
     * MIMIC_ENTITY_TYPE and WATCHER_ENTITY_TYPE, and MindTogglePayload is registered before its
     * receiver.
     */
    @Override
    public void onInitialize() {
        LOGGER.info("Mimic mod initializing");

        // Сетевой канал согласия на клонирование голоса (см. VoiceConsent).
        VoiceConsent.registerTypes();
        VoiceConsent.registerServer();

        // Регистрируем сетевые type'ы для пакетов эффектов
        PayloadTypeRegistry.clientboundPlay().register(FogPayload.ID, FogPayload.CODEC);
        // These are all server-to-client effect packets, and each must be registered before
        // anything sends it; MindTogglePayload below is the only payload registered as serverbound
        // in this file.
        PayloadTypeRegistry.clientboundPlay().register(ShotPayload.ID, ShotPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LocatorSpoofPayload.ID, LocatorSpoofPayload.CODEC);
        // Blood Moon: музыка и обратный отсчёт (см. BloodMoonMusicPayload / BloodMoonPreparePayload)
        PayloadTypeRegistry.clientboundPlay().register(BloodMoonMusicPayload.ID, BloodMoonMusicPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BloodMoonPreparePayload.ID, BloodMoonPreparePayload.CODEC);
        // Смотритель: звуковой фон.
        PayloadTypeRegistry.clientboundPlay().register(WatcherAmbiencePayload.ID, WatcherAmbiencePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PaleVeilPayload.ID, PaleVeilPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RunWarningPayload.ID, RunWarningPayload.CODEC);
        // Переключатель ИИ мимика приходит от клиента; применяется только для оператора.
        PayloadTypeRegistry.serverboundPlay().register(MindTogglePayload.ID, MindTogglePayload.CODEC);
        // The body is re-posted with server().execute so that players and mod state are touched on
        // the server thread. Checks run in order: operator permission, AI jar present, then the
        // switch is stored. A non-operator or a missing jar therefore leaves the switch untouched.
        ServerPlayNetworking.registerGlobalReceiver(MindTogglePayload.ID, (payload, context) -> {
            context.server().execute(() -> {
                ServerPlayer who = context.player();
                if (!who.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
                    who.sendSystemMessage(Component.translatableWithFallback("chat.fakefriend.mind.operator_only",
                            "Only the server operator controls the Mimic AI.").withStyle(ChatFormatting.RED), false);
                    return;
                }
                boolean on = payload.on();
                if (!MindCompat.isPresent()) {
                    who.sendSystemMessage(Component.translatableWithFallback("chat.fakefriend.mind.utility_missing",
                            "FakeFriend AI is not in the mods folder. Without it the mimic answers at random instead of in context.")
                            .withStyle(ChatFormatting.RED), false);
                    who.sendSystemMessage(Component.translatableWithFallback("chat.fakefriend.mind.utility_missing_hint",
                            "It is the second jar of this same mod — put it next to fakefriend.jar. Both versions must match.")
                            .withStyle(ChatFormatting.GRAY), false);
                    return;
                }
                // The switch is stored before the on/off branch, so turning it off takes effect
                // here although no service is stopped in this handler.
                MindCompat.setSwitchedOn(on);
                if (!on) {
                    who.sendSystemMessage(Component.translatableWithFallback("chat.fakefriend.mind.off",
                            "Mimic AI is OFF — the mimic answers at random.").withStyle(ChatFormatting.GOLD), false);
                    return;
                }
                // Если службы уже отвечают — запускать нечего.
                boolean ready = MindCompat.isReady();
                // When the services already answer, startServices is not called at all.
                if (ready) {
                    who.sendSystemMessage(Component.translatableWithFallback("chat.fakefriend.mind.on_ready",
                            "Mimic AI is on, its services already answer.").withStyle(ChatFormatting.GREEN), false);
                    return;
                }
                // The boolean only picks the reply: true gives the green "starting" message, false
                // gives the gold message that no start command is configured.
                boolean accepted = MindCompat.startServices();
                who.sendSystemMessage((accepted
                        ? Component.translatableWithFallback("chat.fakefriend.mind.on_starting",
                                "Mimic AI is on, starting its services — up to half a minute. Check with /fakefriend status")
                        : Component.translatableWithFallback("chat.fakefriend.mind.on_no_services",
                                "Mimic AI is on, but starting its services is not configured (services.command in config/fakefriend_ai.properties)."))
                        .withStyle(accepted ? ChatFormatting.GREEN : ChatFormatting.GOLD), false);
            });
        });

        // —— Регистрация своих entity-type + аттрибутов (см. ModEntities) ——————————————
        ModEntities.register();
        ModSounds.registerSounds();
        // Each custom living entity type needs its attribute set registered before one can spawn;
        // createMobAttributes and createWatcherAttributes supply the two sets.
        FabricDefaultAttributeRegistry.register(ModEntities.MIMIC_ENTITY_TYPE,
                MimicEntity.createMobAttributes());
        FabricDefaultAttributeRegistry.register(ModEntities.WATCHER_ENTITY_TYPE,
                WatcherEntity.createWatcherAttributes());

        // Регистрируем сетевой тип для рассылки видимости имён.
        PayloadTypeRegistry.clientboundPlay().register(NameTagsPayload.ID, NameTagsPayload.CODEC);

        // MimicCommand.register runs whenever the command dispatcher is built, not at this line.
        CommandRegistrationCallback.EVENT.register(MimicCommand::register);

        // —— Основной тикер сервера.
        ServerTickEvents.END_SERVER_TICK.register(MimicManager::tick);

        // Blood Moon: гасим и /say|/me, и обычный чат.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) -> {
            // When chatAllowed is false, the sender gets an action-bar notice (the true argument)
            // and the message is dropped for everyone.
            if (BloodMoonManager.chatAllowed()) {
                return true;
            }
            sender.sendSystemMessage(Component.translatableWithFallback("chat.fakefriend.bloodmoon.chat_muted",
                    "Nobody hears you in chat tonight.").withStyle(ChatFormatting.DARK_RED), true);
            return false;
        });
        ServerMessageEvents.ALLOW_COMMAND_MESSAGE.register((message, source, params) -> {
            // The same gate applies to /say and /me: the failure goes back to the command source
            // and the broadcast is cancelled.
            if (BloodMoonManager.chatAllowed()) {
                return true;
            }
            source.sendFailure(Component.translatableWithFallback("chat.fakefriend.bloodmoon.say_muted",
                    "Blood Moon: /say and /me are silent tonight."));
            return false;
        });
        // While chat is muted, game messages are dropped silently, with no notice to anyone.
        ServerMessageEvents.ALLOW_GAME_MESSAGE.register((server, message, overlay) -> BloodMoonManager.chatAllowed());

        // Смерть игрока: отдельно отмечаем убийство мимиком, затем любую смерть.
        ServerLivingEntityEvents.AFTER_DEATH.register((victim, source) -> {
            // Only player deaths matter; any other living entity returns at once.
            if (!(victim instanceof ServerPlayer victimPlayer)) return;
            Entity attacker = source.getEntity();
            // A mimic kill reports the killer first. onAnyPlayerDeath then runs for every player
            // death, so a mimic kill triggers both calls, in that order.
            if (attacker instanceof MimicEntity killer) {
                BloodMoonManager.onPlayerKilledByMimic(victimPlayer, killer);
            }
            BloodMoonManager.onAnyPlayerDeath(victimPlayer);
        });

        // Только возрождение после смерти, не выход из Энда.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            // alive is true when a player comes back from the End, so those respawns are skipped
            // and only respawns after death reach onVictimRespawned.
            if (alive) return;
            BloodMoonManager.onVictimRespawned(newPlayer);
        });

        // —— Вход игрока ————————————————
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // The current name-tag rule is sent on join so a new client starts with the server's
            // setting; NameTagRule starts out visible.
            ServerPlayNetworking.send(handler.getPlayer(),
                    new NameTagsPayload(NameTagRule.namesVisible()));
            // Голосовой склад игрока поднимаем в фоновом потоке.
            {
                // The UUID is read before the thread starts, so the thread captures only the id.
                // The load runs in the background and the join does not wait for it. Any Throwable
                // is logged and swallowed, so a failed load still leaves the player joined.
                UUID playerId = handler.getPlayer().getUUID();
                Thread vault = new Thread(() -> {
                    try { VoiceVault.load(playerId); }
                    catch (Throwable t) {
                        LOGGER.warn("[Склад] заход игрока: подъём не удался ({})", t.toString());
                    }
                }, "fakefriend-vault-load");
                // A daemon thread does not keep the JVM alive, so an unfinished load cannot hold
                // up process exit.
                vault.setDaemon(true);
                vault.start();
            }
            // The managers hear of the join in this order: voice privacy, blood moon, watcher,
            // then mimics. They run right after the vault thread starts, so they may run before
            // the load finishes.
            VoicePrivacy.onPlayerJoined(handler.getPlayer());
            BloodMoonManager.onPlayerJoined(handler.getPlayer());
            WatcherManager.onPlayerJoined(handler.getPlayer());
            MimicManager.onPlayerJoined(handler.getPlayer());
        });

        // Only the player is passed on; origin and destination are dropped.
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> MimicManager.onPlayerChangedWorld(player));

        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            // Client-side breaks return here, so only the server's record of a break reaches
            // MimicEntity.onOriginalBrokeBlock.
            if (world.isClientSide()) return;
            MimicEntity.onOriginalBrokeBlock(player, pos);
        });

        // —— Старт сервера: выключаем отзыв команд, включаем мод и поднимаем хранилища.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // With SEND_COMMAND_FEEDBACK off, command results are not echoed to players,
            // server-wide.
            server.getGameRules().set(GameRules.SEND_COMMAND_FEEDBACK, false, server);
            // This is set true again on every start because SERVER_STOPPING sets it false, and the
            // same JVM can start another server after one stops.
            enabled = true;
            LOGGER.info("[Mimic] сервер поднят — мод включён (мастер-выключатель в true)");
            // VoiceKeep is given VoiceVault.dir(), so VoiceVault.init must run before it; the
            // other stores take the server directory directly.
            VoiceVault.init(server.getServerDirectory());
            VoiceOptOut.init(server.getServerDirectory());
            VoiceKeep.init(VoiceVault.dir());
            VoiceConsent.init(server.getServerDirectory());
            MindJournal.init(server.getServerDirectory());
            BloodMoonLedger.init(server.getServerDirectory());
            ServerLevel ow = server.overworld();
            if (ow != null) {
                // The day number is the overworld clock divided by 24000 ticks per day, so a clock
                // of 60000 gives day 2. The null check skips this if no overworld is loaded.
                BloodMoonManager.restoreLastRunDay(ow.getSeed(), ow.getOverworldClockTime() / 24000L);
            }
        });

        // —— Выход игрока: сохраняем склад и убираем мимиков с его лицом.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // A failed save is only logged, so the mimic cleanup below still runs.
            try { VoiceVault.save(handler.getPlayer().getUUID()); }
            catch (Throwable t) {
                LOGGER.warn("[Склад] выход игрока: отказ ({})", t.toString());
            }
            try {
                UUID ushel = handler.getPlayer().getUUID();
                int ubrano = 0;
                // The loop walks a copy so it does not depend on ACTIVE_MIMICS staying unchanged
                // while endEncounter runs.
                for (MimicEntity m : new ArrayList<>(MimicEntity.ACTIVE_MIMICS)) {
                    if (m.isRemoved()) continue;
                    // Mimics with no copied UUID map to false and are kept; only those wearing the
                    // leaving player's UUID end with SOURCE_LEFT.
                    if (!m.getCopiedPlayerUUID().map(ushel::equals).orElse(false)) continue;
                    m.endEncounter(MimicEntity.EncounterEndReason.SOURCE_LEFT);
                    ubrano++;
                }
                // A line is logged only when something was removed; for example, two matching
                // mimics log a count of 2.
                if (ubrano > 0) {
                    LOGGER.info("[Mimic] {} вышел — убрано мимиков с его лицом: {}",
                            handler.getPlayer().getName().getString(), ubrano);
                }
            } catch (Throwable t) {
                LOGGER.warn("[Mimic] выход игрока: уборка лиц не удалась ({})", t.toString());
            }
        });

        // —— Остановка сервера.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Each player's save has its own try, so one failure is logged and the loop moves on
            // to the next player.
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                try { VoiceVault.saveBlocking(p.getUUID()); }
                catch (Throwable t) {
                    LOGGER.warn("[Склад] остановка сервера: {} не сохранён ({})",
                            p.getName().getString(), t.toString());
                }
            }
            // The journal and the AI layer each sit in their own try, so a failure in one does not
            // skip the steps after it.
            try {
                MindJournal.close();
            } catch (Throwable t) {
                LOGGER.warn("[Тетрадь] остановка сервера: {}", t.toString());
            }
            try {
                MindCompat.shutdown();
            } catch (Throwable t) {
                LOGGER.warn("[Mimic] рассудок не усыплён при остановке: {}", t.toString());
            }
            // Мастер-выключатель: мод больше не отвечает и сессий не ведёт.
            enabled = false;
            // enabled is cleared before MimicManager.shutdown, so anything that reads the switch
            // during that shutdown already sees the mod as off.
            MimicManager.shutdown(server);
        });
    }
}
