package dev.milaria.fakefriend.server;

import com.mojang.authlib.GameProfile;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.mixin.ConfigurationProfileAccessor;
import dev.milaria.fakefriend.networking.ConsentAskPayload;
import dev.milaria.fakefriend.networking.ConsentReplyPayload;
import dev.milaria.fakefriend.voice.VoiceKeep;
import dev.milaria.fakefriend.voice.VoiceOptOut;
import dev.milaria.fakefriend.voice.VoiceVault;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.players.NameAndId;

/**
 * Серверная сторона диалога согласия на запись голоса.
 *
 * <p>Если клиент объявил канал вопроса, в фазу конфигурации ставится задача
 * {@link AskTask}: она отправляет {@link ConsentAskPayload} с номером мира и
 * держит вход, пока не придёт ответ или не выйдет время ожидания. Согласие
 * запоминается и пишется в {@code soglasiya.log}; отказавшийся отключается.</p>
 *
 * <p>Клиент без канала (без мода) отключается с сообщением на его языке.</p>
 *
 * <p>Исключение — хозяин своего одиночного мира: его не спрашивают и не
 * отключают за отсутствие канала; при наличии канала согласие засчитывается
 * сразу.</p>
 */
public final class VoiceConsent {

    /** Версия текста согласия. */
    public static final int TEXT_VERSION = 1;

    /** Сколько ждать ответа. Дольше — разрыв. */
    private static final long WAIT_MS = 120_000L;

    private static final String ID_FILE = "consent-server-id.txt";
    private static final String LOG_FILE = "soglasiya.log";

    /**
     * Both the queued AskTask and completeTask in onReply use this one type instance.
     */
    private static final ConfigurationTask.Type TASK =
            new ConfigurationTask.Type("fakefriend:voice_consent");

    /** Игроки, давшие согласие (или хозяин своего мира). */
    private static final Set<UUID> agreed = ConcurrentHashMap.newKeySet();

    private static volatile String serverId = "";
    private static volatile Path logFile;

    private VoiceConsent() {}

    /** Согласился ли игрок на запись голоса. */
    public static boolean allowed(UUID player) {
        // A null UUID always counts as not agreed.
        return player != null && agreed.contains(player);
    }

    /** Игрок согласился; прежний отказ, если был, снимается. */
    public static void accept(UUID player) {
        if (player == null) return;
        agreed.add(player);
        // Agreeing in the dialog overrides an earlier opt-out, so VoiceOptOut and agreed do not
        // disagree for this player.
        if (VoiceOptOut.hasChosenOut(player)) {
            VoiceOptOut.choose(player, false);
            FakeFriendMod.LOGGER.info(
                    "[Согласие] {} согласился в окне — прежний отказ снят", player);
        }
    }

    /** Забыть согласие игрока. */
    public static void forget(UUID player) {
        if (player != null) agreed.remove(player);
    }

    /* ------------------------------------------------------------------ */
    /*  Регистрация пакетов                                                */
    /* ------------------------------------------------------------------ */

    /** Типы пакетов вопроса и ответа в обоих направлениях. */
    public static void registerTypes() {
        PayloadTypeRegistry.clientboundConfiguration()
                .register(ConsentAskPayload.ID, ConsentAskPayload.CODEC);
        PayloadTypeRegistry.serverboundConfiguration()
                .register(ConsentReplyPayload.ID, ConsentReplyPayload.CODEC);
    }

    /** Серверные обработчики: приём ответа и вопрос при входе. */
    public static void registerServer() {
        ServerConfigurationNetworking.registerGlobalReceiver(ConsentReplyPayload.ID,
                (payload, context) ->
                        onReply(context.packetListener(), payload));

        ServerConfigurationConnectionEvents.CONFIGURE.register((handler, server) -> {
            // Без канала вопроса у клиента нет мода.
            if (!ServerConfigurationNetworking.canSend(handler, ConsentAskPayload.ID)) {
                // Хозяина своего мира пускаем и без канала; голос его при этом не пишется.
                if (isOwnerOfLocalWorld(server, handler)) {
                    // The player is not added to agreed, so allowed() stays false for them and no
                    // voice is recorded.
                    FakeFriendMod.LOGGER.info("[Согласие] {} — хозяин своего мира, " +
                                    "пускаю без канала; голос при этом не записывается",
                            nameOf(handler));
                    return;
                }
                FakeFriendMod.LOGGER.info("[Согласие] {} без мода — не пускаю",
                        nameOf(handler));
                // This check runs before the owner check below, so a guest without the mod is
                // refused even on an integrated server.
                handler.disconnect(Component.literal(modRequired(langOf(handler))));
                return;
            }
            // Хозяина своего мира не спрашиваем: согласие засчитывается сразу,
            // без записи в журнал.
            if (isOwnerOfLocalWorld(server, handler)) {
                UUID who = uuidOf(handler);
                // The owner is added to agreed without note(), so no log line is written for them.
                if (who != null) accept(who);
                FakeFriendMod.LOGGER.info("[Согласие] {} — свой мир, не спрашиваю; "
                        + "запись разрешена, распоряжаться ею он и так может", nameOf(handler));
                return;
            }
            // Остальным — вопрос в фазе конфигурации.
            handler.addTask(new AskTask(handler));
        });
    }

    /**
     * Заводит номер мира и журнал согласий в папке записей (или в каталоге
     * сервера). Без номера окно будет показываться каждый раз.
     */
    public static void init(Path serverRunDir) {
        // Папка записей, а если её нет — каталог сервера.
        Path dir = VoiceVault.dir();
        // If VoiceVault.dir() is null, both files go in the server run directory.
        if (dir == null) dir = serverRunDir;
        logFile = dir.resolve(LOG_FILE);
        Path idPath = dir.resolve(ID_FILE);
        try {
            Files.createDirectories(dir);
            serverId = "";
            if (Files.exists(idPath)) {
                serverId = Files.readString(idPath, StandardCharsets.UTF_8).strip();
            }
            // An id file that is missing, empty or only whitespace gets a fresh random UUID, which
            // overwrites the file.
            if (serverId.isEmpty()) {
                serverId = UUID.randomUUID().toString();
                Files.writeString(idPath, serverId, StandardCharsets.UTF_8);
                FakeFriendMod.LOGGER.info("[Согласие] заведён номер мира {}", serverId);
            }
        } catch (IOException e) {
            // Whatever was read is dropped, and the empty id is what ConsentAskPayload carries
            // from now on.
            serverId = ""; // пустой номер просто делает окно каждый раз показываемым
            FakeFriendMod.LOGGER.warn(
                    "[Согласие] номер мира не прочитался ({}) — окно будет показываться каждый раз",
                    e.toString());
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Ответ и журнал                                                     */
    /* ------------------------------------------------------------------ */

    private static void onReply(ServerConfigurationPacketListenerImpl handler,
                                ConsentReplyPayload reply) {
        UUID who = uuidOf(handler);
        String name = nameOf(handler);

        // A decline neither completes the task nor records an opt-out. Disconnecting ends the
        // configuration phase, and agreed is left unchanged.
        if (!reply.accepted()) {
            FakeFriendMod.LOGGER.info("[Согласие] {} ОТКАЗАЛСЯ — не пускаю и не пишу",
                    name);
            // Отказ — не то же, что вход без мода: причина называется своя.
            handler.disconnect(Component.translatableWithFallback(
                    "disconnect.fakefriend.consent_declined",
                    "Вы отказались от записи голоса."));
            return;
        }

        // If the profile could not be read, who is null. accept() then does nothing and the log
        // line shows "?", but the task is still completed and the player gets in.
        accept(who);
        note(who, name, reply.remembered());
        FakeFriendMod.LOGGER.info("[Согласие] {} согласился{}", name,
                reply.remembered() ? " (просил больше не спрашивать)" : "");
        try {
            // This finishes the task only because AskTask.type() returns this same TASK. The two
            // must stay the same object, or the phase waits until the timeout. A repeated reply
            // makes completeTask throw IllegalStateException, which is caught below.
            handler.completeTask(TASK);
        } catch (IllegalStateException twice) {
            // Второй ответ от того же клиента — пропускаем.
            FakeFriendMod.LOGGER.info(
                    "[Согласие] {} ответил дважды — второй ответ пропускаю", name);
        }
    }

    private static void note(UUID who, String name, boolean remembered) {
        Path file = logFile;
        // Before init() has run, accepted replies are still counted but never logged.
        if (file == null) return; // init() ещё не вызван — писать некуда
        // This builds one tab-separated line per consent: time with offset, UUID, name, text
        // version, keep period and the remember flag, ending with a newline.
        String line = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(ZonedDateTime.now())
                + "\t" + (who == null ? "?" : who) + "\t" + name
                + "\tредакция=" + TEXT_VERSION
                + "\tсрок=" + VoiceKeep.name(VoiceKeep.daysFor(who))
                + "\tбольше-не-спрашивать=" + (remembered ? "да" : "нет") + "\n";
        try {
            // CREATE with APPEND makes the file on the first consent and only ever adds to it. A
            // failed write is logged, and the consent stays in force.
            Files.writeString(file, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            FakeFriendMod.LOGGER.warn("[Согласие] запись в журнал не удалась: {}", e.toString());
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Задача фазы конфигурации                                           */
    /* ------------------------------------------------------------------ */

    /** Хозяин одиночного мира, открытого на его машине. */
    private static boolean isOwnerOfLocalWorld(MinecraftServer server,
                                               ServerConfigurationPacketListenerImpl handler) {
        // Только интегрированный сервер: на выделенном хозяина среди входящих нет.
        if (!server.isSingleplayer()) return false;
        try {
            GameProfile profile = ((ConfigurationProfileAccessor) handler)
                    .fakefriend$playerProfile();
            // If the profile cannot be read, the player is treated as not the owner. They are then
            // asked, or refused without the mod.
            return server.isSingleplayerOwner(new NameAndId(profile));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Язык, который клиент заявил при входе. {@code ""}, если не узнали. */
    private static String langOf(ServerConfigurationPacketListenerImpl handler) {
        try {
            return ((ConfigurationProfileAccessor) handler).fakefriend$clientInformation().language();
        } catch (RuntimeException e) {
            // An empty string makes modRequired fall back to English.
            return "";
        }
    }

    /** Текст отключения для клиента без мода: по-русски для ru/be/uk/kk, иначе по-английски. */
    private static String modRequired(String lang) {
        String code = lang == null ? "" : lang.toLowerCase(Locale.ROOT);
        // Matching is on a lowercased prefix, so "RU_RU" becomes "ru_ru" and matches, as does
        // "uk_ua". An empty or unknown code gets English.
        return code.startsWith("ru") || code.startsWith("be")
                || code.startsWith("uk") || code.startsWith("kk")
                ? "На этом сервере нужен мод FakeFriend.\nУстановите его и зайдите снова."
                : "This server requires the FakeFriend mod.\nInstall it and join again.";
    }

    private static UUID uuidOf(ServerConfigurationPacketListenerImpl handler) {
        try {
            return ((ConfigurationProfileAccessor) handler).fakefriend$playerProfile().id();
        } catch (RuntimeException e) {
            // Без доступа к полю UUID не узнать.
            FakeFriendMod.LOGGER.warn("[Согласие] профиль не прочитался: {}", e.toString());
            // Callers must accept null here: accept() and forget() ignore it, and note() writes
            // "?".
            return null;
        }
    }

    private static String nameOf(ServerConfigurationPacketListenerImpl handler) {
        try {
            return ((ConfigurationProfileAccessor) handler).fakefriend$playerProfile().name();
        } catch (RuntimeException e) {
            // This placeholder only goes into log lines and the consent log. It never identifies
            // the player.
            return "неизвестный";
        }
    }

    /** Задача фазы конфигурации: отправляет вопрос и ждёт ответа клиента. */
    private static final class AskTask implements ConfigurationTask {

        private final ServerConfigurationPacketListenerImpl handler;
        private final long startedAt = System.currentTimeMillis();

        AskTask(ServerConfigurationPacketListenerImpl handler) {
            this.handler = handler;
        }

        @Override
        public void start(Consumer<Packet<?>> sender) {
            UUID who = uuidOf(handler);
            // The keep period is looked up for this player, so the dialog and the log line show
            // the same value.
            int days = VoiceKeep.daysFor(who);
            // Прежде отказавшегося спрашиваем заново.
            boolean mustAsk = VoiceOptOut.hasChosenOut(who);
            ServerConfigurationNetworking.send(handler,
                    new ConsentAskPayload(serverId, TEXT_VERSION, days, mustAsk));
            if (mustAsk) {
                FakeFriendMod.LOGGER.info(
                        "[Согласие] {} раньше отказывался — спрашиваю заново", nameOf(handler));
            }
            FakeFriendMod.LOGGER.info("[Согласие] спросил {} (срок {})",
                    nameOf(handler), VoiceKeep.name(days));
        }

        @Override
        public boolean tick() {
            // The timer counts from when the task was built, not from start(). After 120 000 ms
            // (shown as 120 s) the client is disconnected.
            if (System.currentTimeMillis() - startedAt < WAIT_MS) return false;
            FakeFriendMod.LOGGER.info("[Согласие] {} не ответил за {} с — отключаю",
                    nameOf(handler), WAIT_MS / 1000);
            handler.disconnect(Component.translatableWithFallback(
                    "disconnect.fakefriend.consent_timeout",
                    "Вы не ответили на вопрос о записи голоса."));
            // This always returns false, so the task never finishes itself. Only
            // completeTask(TASK) in onReply moves the phase on, and a timed-out client is dropped
            // rather than let through.
            return false;
        }

        @Override
        public Type type() {
            return TASK;
        }
    }
}
