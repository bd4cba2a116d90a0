package dev.milaria.fakefriend_ai.net;

import dev.milaria.fakefriend_ai.FakeFriendAiMod;
import dev.milaria.fakefriend_ai.MindApi;
import dev.milaria.fakefriend_ai.client.AiText;
import dev.milaria.fakefriend_ai.ui.AiCache;
import dev.milaria.fakefriend_ai.ui.AiControl;
import dev.milaria.fakefriend_ai.ui.AiSnapshot;
import dev.milaria.fakefriend_ai.ui.Msg;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/**
 * Сервер: шпаргалка по запросу и курки.
 *
 * <p><b>Права.</b> Пульт открывают все — узнать, что стоит, не страшно.
 * А вот курки — только игроку-оператору (уровень разрешений «game master»).
 * Кнопки голосов — только тому, кого {@link MindApi#isVoiceAdmin} признаёт.
 *
 * <p><b>На каком потоке.</b> Пакеты разбираются на потоке сервера через
 * {@link MinecraftServer#execute}; сами действия кнопок — на отдельном потоке,
 * ответ игроку снова уходит с потока сервера.
 */
public final class AiServerNet {

    private static final Msg ACCEPTED =
            Msg.of("fakefriend_ai.said.accepted", "принято");

    /** Один поток на все действия кнопок, чтобы они не шли одновременно.
     *  Создаётся лениво, при первом нажатии. */
    private static volatile ExecutorService lane;

    private AiServerNet() { }

    /** Типы пакетов AI-настроек. */
    public static void registerTypes() {
        // Туда — попросить и нажать. Сюда — кадр с ответом.
        PayloadTypeRegistry.serverboundPlay().register(AiAskPayload.ID, AiAskPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AiDoPayload.ID, AiDoPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AiStatePayload.ID, AiStatePayload.CODEC);
    }

    public static void registerReceivers() {
        // Попросили пульт: отвечаем кадром, «сказать» — пустая строка
        // (никто ничего не нажимал).
        ServerPlayNetworking.registerGlobalReceiver(AiAskPayload.ID, (payload, context) ->
                context.server().execute(() -> answer(context.player(), Component.empty())));

        // Нажали кнопку. Права проверяем здесь, на сервере: подмена клиента
        // не поможет.
        ServerPlayNetworking.registerGlobalReceiver(AiDoPayload.ID, (payload, context) ->
                context.server().execute(() -> {
                    var who = context.player();
                    // Голосовые кнопки гейтит не оператор, а isVoiceAdmin.
                    if ("voice_keep".equals(payload.action()) || "voice_drop".equals(payload.action())) {
                        // This branch returns before mayEdit, so a voice admin who is not an
                        // operator can still use these two buttons, and an operator who is not a
                        // voice admin cannot.
                        if (MindApi.isVoiceAdmin(who.getUUID())) {
                            // Решение не применяется здесь, а ставится в очередь;
                            // игроку отвечаем «принято».
                            String verb = "voice_keep".equals(payload.action()) ? "srok" : "delete";
                            // The queued command is the player's UUID, a verb and the raw arg
                            // separated by spaces; an arg containing spaces adds extra words to
                            // that command.
                            MindApi.queueVoiceCommand(who.getUUID() + " " + verb + " " + payload.arg());
                            answer(who, AiText.of(ACCEPTED));
                        } else {
                            FakeFriendAiMod.LOGGER.warn(
                                    "[MimicMind] {} просит «{}» — ОТКАЗАНО, голосами распоряжается хозяин мира",
                                    who.getName().getString(), payload.action());
                            answer(who, AiText.of(Msg.of("fakefriend_ai.said.voices_owner_only",
                                    "голосами распоряжается хозяин мира")));
                        }
                        return;
                    }
                    // Every other action needs game master rights; refusal answers at once and
                    // nothing reaches the worker thread.
                    if (!mayEdit(who)) {
                        FakeFriendAiMod.LOGGER.warn(
                                "[MimicMind] {} просит «{}» без прав оператора — отказано",
                                who.getGameProfile().name(), payload.action());
                        answer(who, AiText.of(Msg.of("fakefriend_ai.said.operator_only",
                                "настройками ИИ на этом сервере распоряжается оператор")));
                        return;
                    }
                    // Actions run off the server thread because download and install may take
                    // long; the single worker keeps two presses from overlapping.
                    lane().execute(() -> {
                        // Падение кнопки превращается в честный ответ, а не в
                        // немую панель.
                        List<Msg> said;
                        try {
                            said = act(context.server(), payload);
                        } catch (RuntimeException e) {
                            FakeFriendAiMod.LOGGER.warn("[MimicMind] кнопка «{}» сорвалась: {}", payload.action(), e.toString());
                            said = Msg.one("fakefriend_ai.said.failed", "не вышло: %s", e.toString());
                        }
                        FakeFriendAiMod.LOGGER.info("[MimicMind] {} с экрана настроек: {} {} → {}",
                                who.getGameProfile().name(), payload.action(), payload.arg(), Msg.plain(said));
                        // Состояние изменилось — пересобрать кадр сразу.
                        AiCache.refresh();
                        // Отчёт и свежий кадр уходят одним пакетом с потока сервера.
                        Component answer = AiText.of(said);
                        // Sending is handed back to the server thread, as the networking call and
                        // player state are touched only there.
                        context.server().execute(() -> answer(who, answer));
                    });
                }));
    }

    /** Что сделала кнопка, в словах для пульта. */
    private static List<Msg> act(MinecraftServer server, AiDoPayload payload) {
        // Unknown actions fall to the default reply rather than throwing, so a newer client
        // talking to this server gets words, not a failure.
        return switch (payload.action()) {
            case AiDoPayload.QUALITY -> AiControl.setQuality(payload.arg());
            case AiDoPayload.ENABLED -> AiControl.setEnabled(yes(payload.arg()));
            case AiDoPayload.DOWNLOAD -> AiControl.download(busy(server));
            case AiDoPayload.CANCEL -> AiControl.cancel();
            case AiDoPayload.LANG -> AiControl.setLang(payload.arg());
            case AiDoPayload.INSTALL -> AiControl.install(busy(server));
            case AiDoPayload.SKIP -> AiControl.skipSetup();
            // Кнопки голосов обрабатываются раньше; ветка ради полноты.
            case AiDoPayload.VOICE_KEEP, AiDoPayload.VOICE_DROP -> List.of(ACCEPTED);
            default -> Msg.one("fakefriend_ai.said.unknown_button",
                    "не знаю такой кнопки: %s", payload.action());
        };
    }

    /** Есть ли на этом сервере игроки. */
    private static boolean busy(MinecraftServer server) {
        // The null check guards the count; with a null server the actions are told nobody is
        // online.
        return server != null && server.getPlayerList().getPlayerCount() > 0;
    }

    private static boolean yes(String arg) {
        // Only "да" or any casing of "true" enables; every other value, including an empty arg,
        // means disabled.
        return "да".equals(arg) || "true".equalsIgnoreCase(arg);
    }

    /** Можно ли трогать настройки: нужны права «game master». */
    public static boolean mayEdit(ServerPlayer who) {
        return who.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Один поток на все действия кнопок — лениво и безопасно создан. */
    private static ExecutorService lane() {
        // Reading the volatile once lets the fast path skip the lock; the second null test inside
        // the lock keeps two first presses from creating two executors.
        var current = lane;
        if (current != null) return current;
        synchronized (AiServerNet.class) {
            if (lane == null) {
                lane = Executors.newSingleThreadExecutor(r -> {
                    var t = new Thread(r, "ai-settings-server");
                    // Daemon so a pending action never holds the JVM open on shutdown.
                    t.setDaemon(true);
                    return t;
                });
            }
            return lane;
        }
    }

    /** Ответ попросившему: кадр + право писать + что сказала кнопка.
     *  Кадр сверстан под голосовые права этого игрока; оператор получает
     *  кадр из кэша, остальные — пустой. */
    private static void answer(ServerPlayer who, Component said) {
        boolean may = mayEdit(who);
        boolean mayVoices = MindApi.isVoiceAdmin(who.getUUID());
        // Non-operators get an absent snapshot so they see no settings, yet the voice flag is
        // still applied for voice admins who are not operators.
        String line = may
                ? AiCache.get().withVoices(mayVoices).encode()
                : AiSnapshot.absent().withVoices(mayVoices).encode();
        ServerPlayNetworking.send(who, new AiStatePayload(line, may, said));
    }
}
