/*
 * Decides which voice-recording notice a player sees and builds its chat lines, and serves the
 * player commands that opt out of the recording, opt back in, or report on it. The pure
 * noticeFor(boolean...) and noticeLines overloads do the choosing and formatting. The join hook,
 * the optin command and the bare status command each feed them live state from the loader,
 * VoiceOptOut, VoiceVault, VoiceKeep and MindJournal. Opting out records the choice through
 * VoiceOptOut and then erases stored voice via forgetEverything, which reaches the voice-chat
 * plugin only through reflection. Every message pairs a translation key with fallback text, so
 * clients without the key still read something.
 */
package dev.milaria.fakefriend.server;

import com.mojang.brigadier.CommandDispatcher;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.voice.MindJournal;
import dev.milaria.fakefriend.voice.VoiceKeep;
import dev.milaria.fakefriend.voice.VoiceOptOut;
import dev.milaria.fakefriend.voice.VoiceVault;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Предупреждает игрока о записи голоса и обслуживает команды отказа и возврата записи.
 */
public final class VoicePrivacy {

    /**
     * Only static members are used, so no instances are created.
     */
    private VoicePrivacy() {}

    /**
     * Какое предупреждение показать игроку.
     * <ul>
     *   <li>{@link #NONE} — Simple Voice Chat нет или запись приостановлена для всех;</li>
     *   <li>{@link #OPTED_OUT} — игрок отказался от записи;</li>
     *   <li>{@link #ON_DISK} / {@link #IN_MEMORY} — запись идёт, хранилище пишет на диск или только в память.</li>
     * </ul>
     */
    public enum Notice { NONE, ON_DISK, IN_MEMORY, OPTED_OUT }

    /**
     * Pure decision with a fixed precedence: a missing voice chat or a global pause beats a
     * personal opt-out, and an opt-out beats the storage mode. For example (true, false, false,
     * false) passes both guards and returns IN_MEMORY, while (true, true, false, true) returns
     * NONE even though the player opted out.
     */
    public static Notice noticeFor(boolean voiceChatPresent, boolean recordingPaused,
                                   boolean vaultPersists, boolean optedOut) {
        if (!voiceChatPresent || recordingPaused) return Notice.NONE;
        if (optedOut) return Notice.OPTED_OUT;
        return vaultPersists ? Notice.ON_DISK : Notice.IN_MEMORY;
    }

    /**
     * Строки предупреждения для игрока с переводимыми ключами и запасным текстом.
     */
    public static List<Component> noticeLines(Notice notice, boolean decisionsLogged) {
        // Срок хранения по умолчанию — 14 суток.
        return noticeLines(notice, decisionsLogged, /*daysToKeep*/ 14);
    }

    /**
     * То же, но с заданным сроком хранения записей в сутках; 0 — без срока.
     */
    public static List<Component> noticeLines(Notice notice, boolean decisionsLogged, int daysToKeep) {
        // A capacity of 4 fits the longest result: the recording, retention, decisions and how-to
        // lines.
        List<Component> out = new ArrayList<>(4);
        switch (notice) {
            // No message at all; the early return also skips the decisions and how-to lines
            // appended after the switch.
            case NONE -> {
                return List.of();
            }
            case ON_DISK -> {
                out.add(line(KEY_RECORDING, FALLBACK_RECORDING, ChatFormatting.YELLOW));
                if (daysToKeep == VoiceKeep.FOREVER) {
                    // 0 — записи хранятся на диске без срока.
                    out.add(line(KEY_KEPT_FOREVER, FALLBACK_KEPT_FOREVER, ChatFormatting.GRAY));
                } else {
                    // The day count is passed as a string argument and fills the %s placeholder,
                    // so the default of 14 is shown as the number 14.
                    out.add(line(KEY_KEPT_ON_DISK, FALLBACK_KEPT_ON_DISK, ChatFormatting.GRAY, String.valueOf(daysToKeep)));
                }
            }
            // Memory-only storage has no retention term, so daysToKeep is ignored in this case.
            case IN_MEMORY -> {
                out.add(line(KEY_RECORDING, FALLBACK_RECORDING, ChatFormatting.YELLOW));
                out.add(line(KEY_KEPT_IN_MEMORY, FALLBACK_KEPT_IN_MEMORY, ChatFormatting.GRAY));
            }
            // An opted-out player gets this single line only, without the decisions warning or the
            // opt-out instructions.
            case OPTED_OUT -> {
                return List.of(line(KEY_OPTED_OUT, FALLBACK_OPTED_OUT, ChatFormatting.GRAY));
            }
        }
        // The transcripts warning comes after the retention line, so it follows what is stored and
        // precedes how to refuse it.
        if (decisionsLogged) {
            out.add(line(KEY_DECISIONS, FALLBACK_DECISIONS, ChatFormatting.YELLOW));
        }
        out.add(line(KEY_HOW_TO_OPT_OUT, FALLBACK_HOW_TO_OPT_OUT, ChatFormatting.GRAY));
        // The returned list is unmodifiable, so callers may only iterate it.
        return List.copyOf(out);
    }

    /**
     * The client shows its localized text for the key when it knows it and the fallback otherwise,
     * with args substituted for %s in either; the colour applies to the whole line.
     */
    private static Component line(String key, String fallback, ChatFormatting color, Object... args) {
        return Component.translatableWithFallback(key, fallback, args).withStyle(color);
    }

    private static final String FALLBACK_RECORDING =
            "[FakeFriend] На этом сервере мод FakeFriend записывает ваш голос из Simple Voice Chat, чтобы мимик мог повторять его в игре.";
    private static final String FALLBACK_KEPT_ON_DISK = "Записи хранятся на сервере до %s суток.";
    /** Для срока хранения 0. */
    private static final String FALLBACK_KEPT_FOREVER = "Записи хранятся на сервере без срока — так решил хозяин мира.";
    private static final String FALLBACK_KEPT_IN_MEMORY =
            "Записи хранятся только в памяти сервера и пропадают при его перезапуске.";
    private static final String FALLBACK_HOW_TO_OPT_OUT = "Отказаться: /fakefriendvoice optout — голос перестанет записываться и звучать, сохранённое сотрётся. Вернуть запись: /fakefriendvoice optin.";
    private static final String FALLBACK_OPTED_OUT =
            "[FakeFriend] Ваш голос на этом сервере не записывается: вы отказались. Вернуть запись: /fakefriendvoice optin.";
    private static final String FALLBACK_DECISIONS = "Кроме звука сервер записывает РАСШИФРОВКИ сказанного рядом с мимиком — чтобы улучшать выбор ответа. Они стираются вместе с голосом.";

    /** Ключи перевода строк предупреждения. */
    public static final String KEY_RECORDING = "chat.fakefriend.voice_notice.recording";
    public static final String KEY_KEPT_ON_DISK = "chat.fakefriend.voice_notice.kept_on_disk";
    public static final String KEY_KEPT_FOREVER = "chat.fakefriend.voice_notice.kept_forever";
    public static final String KEY_KEPT_IN_MEMORY = "chat.fakefriend.voice_notice.kept_in_memory";
    public static final String KEY_HOW_TO_OPT_OUT = "chat.fakefriend.voice_notice.how_to_opt_out";
    public static final String KEY_OPTED_OUT = "chat.fakefriend.voice_notice.opted_out";
    public static final String KEY_DECISIONS = "chat.fakefriend.voice_notice.decisions";

    /** Основное имя команды. */
    public static final String ROOT = "fakefriendvoice";

    /** Старое имя той же команды. */
    public static final String LEGACY_ROOT = "mimicvoice";

    /**
     * register gives both names the identical command tree, so the old name works exactly like the
     * new one.
     */
    public static final List<String> ROOTS = List.of(ROOT, LEGACY_ROOT);

    /**
     * Keys for command replies; each is paired below with an English fallback of matching suffix,
     * e.g. KEY_OUT_DONE with EN_OUT_DONE.
     */
    public static final String KEY_OUT_DONE = "chat.fakefriend.voice_optout.done";
    public static final String KEY_OUT_NO_SVC = "chat.fakefriend.voice_optout.no_voicechat";
    public static final String KEY_OUT_ERASED = "chat.fakefriend.voice_optout.erased";
    public static final String KEY_OUT_TRANSCRIPTS = "chat.fakefriend.voice_optout.transcripts_erased";
    public static final String KEY_OUT_NOT_SAVED = "chat.fakefriend.voice_optout.not_saved";
    public static final String KEY_OUT_HOW_TO_IN = "chat.fakefriend.voice_optout.how_to_opt_in";
    public static final String KEY_IN_NOTHING = "chat.fakefriend.voice_optin.nothing_to_change";
    public static final String KEY_IN_DONE = "chat.fakefriend.voice_optin.done";
    public static final String KEY_IN_NOT_SAVED = "chat.fakefriend.voice_optin.not_saved";
    public static final String KEY_IN_PAUSED = "chat.fakefriend.voice_optin.paused";
    public static final String KEY_ST_NO_SVC = "chat.fakefriend.voice_status.no_voicechat";
    public static final String KEY_ST_OPTED_OUT = "chat.fakefriend.voice_status.opted_out_saved";
    public static final String KEY_ST_PAUSED = "chat.fakefriend.voice_status.paused";
    public static final String KEY_PLAYER_ONLY = "chat.fakefriend.voice_command.player_only";

    private static final String EN_OUT_DONE =
            "Voice recording is now off for you: the mod no longer records, streams or plays your voice.";
    private static final String EN_OUT_NO_SVC =
            "Simple Voice Chat is not installed on this server, so nothing was being recorded anyway. "
            + "Your opt-out has been saved for the future.";
    private static final String EN_OUT_ERASED =
            // %s — число удалённых с диска файлов.
            "Saved data deleted: recordings in the server's memory are gone, files deleted from disk: %s.";
    private static final String EN_OUT_TRANSCRIPTS =
            "Transcripts of your speech from the decision journal have been deleted too.";
    private static final String EN_OUT_NOT_SAVED =
            "Warning: your opt-out was not written to disk and only lasts until the server restarts. "
            + "Please tell the server operator.";
    private static final String EN_OUT_HOW_TO_IN = "To opt back in: /fakefriendvoice optin";

    private static final String EN_IN_NOTHING = "You had not opted out — there is nothing to change.";
    private static final String EN_IN_DONE =
            "Voice recording is on again for you. The earlier recordings were deleted when you opted out, "
            + "so the mimic starts from scratch.";
    private static final String EN_IN_NOT_SAVED =
            "Warning: your choice was not written to disk — after the server restarts "
            + "the opt-out will apply again.";
    private static final String EN_IN_PAUSED =
            "Voice recording is currently paused for everyone on this server "
            + "(the opt-out list cannot be read). Please tell the server operator.";

    private static final String EN_ST_NO_SVC =
            "Simple Voice Chat is not installed on this server, so the FakeFriend mod is not recording your voice.";
    private static final String EN_ST_OPTED_OUT =
            "Your opt-out is saved. To opt back in: /fakefriendvoice optin";
    private static final String EN_ST_PAUSED =
            "Voice recording is currently paused for everyone on this server "
            + "(the opt-out list cannot be read).";

    private static final String EN_PLAYER_ONLY =
            "/fakefriendvoice is a personal player command — type it in game.";

    /** Шлёт игроку предупреждение о записи голоса при входе. */
    public static void onPlayerJoined(ServerPlayer player) {
        // A null player ends quietly here instead of failing later on getUUID.
        if (player == null) return;
        // The same three inputs as in optIn and status: this player's notice, whether transcripts
        // are logged, and this player's retention days.
        for (Component line : noticeLines(noticeFor(player),
                MindJournal.isEnabled(),
                VoiceKeep.daysFor(player.getUUID()))) {
            // With overlay false each line goes to the chat, not the action bar.
            player.sendSystemMessage(line, /*overlay*/ false);
        }
    }

    private static Notice noticeFor(ServerPlayer player) {
        // Simple Voice Chat is detected by its mod id; the same check repeats in optOut, status
        // and forgetEverything.
        boolean svcPresent = FabricLoader.getInstance().isModLoaded("voicechat");
        // VoiceVault.isEnabled() serves as the persists flag, so a disabled vault selects the
        // memory-only notice.
        return noticeFor(svcPresent, VoiceOptOut.recordingPaused(), VoiceVault.isEnabled(),
                VoiceOptOut.hasChosenOut(player.getUUID()));
    }

    /** Регистрирует {@code /fakefriendvoice} и {@code /mimicvoice}
     * ({@code optout | optin}, без аргумента — статус). */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String root : ROOTS) {
            // The root literal itself executes status, so typing the bare command reports state;
            // optout and optin are fixed sub-literals with no arguments.
            dispatcher.register(Commands.literal(root)
                    .then(Commands.literal("optout").executes(ctx -> optOut(ctx.getSource())))
                    .then(Commands.literal("optin").executes(ctx -> optIn(ctx.getSource())))
                    .executes(ctx -> status(ctx.getSource())));
        }
    }

    /**
     * Returns 0 when the source is not a player, after requirePlayer has sent the failure, and 1
     * otherwise, even if the opt-out could not be saved.
     */
    private static int optOut(CommandSourceStack source) {
        ServerPlayer p = requirePlayer(source);
        if (p == null) return 0;
        UUID id = p.getUUID();
        // Сначала записываем отказ, затем стираем всё накопленное.
        boolean saved = VoiceOptOut.choose(id, true);
        // Erasure runs whether or not the choice was saved, so the data is gone even when the
        // opt-out lasts only until a restart.
        int files = forgetEverything(id);
        // Старое согласие тоже стираем.
        VoiceConsent.forget(id);

        boolean voiceChat = FabricLoader.getInstance().isModLoaded("voicechat");
        tell(p, line(KEY_OUT_DONE, EN_OUT_DONE, ChatFormatting.GREEN));
        // Without voice chat the file count is not shown; the NO_SVC line replaces it, although
        // forgetEverything still called VoiceVault.clear.
        if (!voiceChat) {
            tell(p, line(KEY_OUT_NO_SVC, EN_OUT_NO_SVC, ChatFormatting.GRAY));
        } else {
            tell(p, line(KEY_OUT_ERASED, EN_OUT_ERASED, ChatFormatting.GRAY, String.valueOf(files)));
        }
        if (MindJournal.isEnabled()) {
            tell(p, line(KEY_OUT_TRANSCRIPTS, EN_OUT_TRANSCRIPTS, ChatFormatting.GRAY));
        }
        // The code treats a false result from choose as the choice not reaching disk and warns the
        // player in gold.
        if (!saved) {
            tell(p, line(KEY_OUT_NOT_SAVED, EN_OUT_NOT_SAVED, ChatFormatting.GOLD));
        }
        tell(p, line(KEY_OUT_HOW_TO_IN, EN_OUT_HOW_TO_IN, ChatFormatting.GRAY));
        // The operator log records the player's name, the erased file count and whether the choice
        // reached disk.
        FakeFriendMod.LOGGER.info("[Отказ] {} отказался от записи голоса: файлов стёрто {}, отказ {}",
                p.getName().getString(), files, saved ? "записан на диск" : "НЕ записан на диск");
        return 1;
    }

    /**
     * Same 0/1 return contract as optOut.
     */
    private static int optIn(CommandSourceStack source) {
        ServerPlayer p = requirePlayer(source);
        if (p == null) return 0;
        UUID id = p.getUUID();
        // For a player who had not opted out, the note is followed by a full status reply, and
        // status's result is returned.
        if (!VoiceOptOut.hasChosenOut(id)) {
            tell(p, line(KEY_IN_NOTHING, EN_IN_NOTHING, ChatFormatting.YELLOW));
            return status(source);
        }
        // Consent is accepted even if choose could not save, in which case, per the warning below,
        // the opt-out applies again after a restart.
        boolean saved = VoiceOptOut.choose(id, false);
        // Согласие командой — то же согласие, что в окне: запись идёт сразу.
        VoiceConsent.accept(id);
        tell(p, line(KEY_IN_DONE, EN_IN_DONE, ChatFormatting.GREEN));
        if (!saved) {
            tell(p, line(KEY_IN_NOT_SAVED, EN_IN_NOT_SAVED, ChatFormatting.GOLD));
        }
        // Checked separately because while recording is paused noticeFor yields NONE and the
        // repeated notice below prints nothing.
        if (VoiceOptOut.recordingPaused()) tell(p, line(KEY_IN_PAUSED, EN_IN_PAUSED, ChatFormatting.GOLD));
        // Повторяем то же предупреждение, что и при входе.
        for (Component line : noticeLines(noticeFor(p),
                MindJournal.isEnabled(),
                VoiceKeep.daysFor(p.getUUID()))) {
            p.sendSystemMessage(line, /*overlay*/ false);
        }
        FakeFriendMod.LOGGER.info("[Отказ] {} вернул запись голоса (выбор {})",
                p.getName().getString(), saved ? "записан на диск" : "НЕ записан на диск");
        return 1;
    }

    /**
     * Reports state without changing it; it runs for the bare command and after an optin that had
     * nothing to change.
     */
    private static int status(CommandSourceStack source) {
        ServerPlayer p = requirePlayer(source);
        if (p == null) return 0;
        // Without voice chat noticeFor would give NONE, so an explicit message is needed; the
        // opt-out line is added only when the player's refusal is stored.
        if (!FabricLoader.getInstance().isModLoaded("voicechat")) {
            tell(p, line(KEY_ST_NO_SVC, EN_ST_NO_SVC, ChatFormatting.GRAY));
            if (VoiceOptOut.hasChosenOut(p.getUUID())) {
                tell(p, line(KEY_ST_OPTED_OUT, EN_ST_OPTED_OUT, ChatFormatting.GRAY));
            }
            return 1;
        }
        // A global pause likewise produces an empty notice, hence its own message.
        if (VoiceOptOut.recordingPaused()) {
            tell(p, line(KEY_ST_PAUSED, EN_ST_PAUSED, ChatFormatting.GOLD));
            return 1;
        }
        // Otherwise the player sees the same lines as at login: the recording notice, or the
        // single opted-out line.
        for (Component line : noticeLines(noticeFor(p),
                MindJournal.isEnabled(),
                VoiceKeep.daysFor(p.getUUID()))) {
            p.sendSystemMessage(line, /*overlay*/ false);
        }
        return 1;
    }

    /** Стирает сохранённый голос игрока; возвращает число удалённых с диска файлов. */
    public static int forgetEverything(UUID id) {
        // Плагин голосового чата есть только при загруженном voicechat — вызываем его через рефлексию.
        if (FabricLoader.getInstance().isModLoaded("voicechat")) {
            // The plugin class is looked up by name, so it is loaded only after voicechat is
            // confirmed present. Catching Throwable keeps a missing class, a missing method or a
            // failure inside forgetPlayer from stopping the remaining erase steps.
            try {
                Class.forName("dev.milaria.fakefriend.voice.MimicVoicechatPlugin")
                        .getMethod("forgetPlayer", UUID.class).invoke(null, id);
            } catch (Throwable t) {
                // Only the first eight characters of the UUID are logged, the part before its
                // first hyphen.
                FakeFriendMod.LOGGER.warn("[Отказ] память голоса {} не стёрлась: {}",
                        id.toString().substring(0, 8), t.toString());
            }
        }
        // These two steps run with or without voice chat, so the mimic side and the vault are
        // cleared in every case.
        MimicManager.onVoiceOptOut(id);
        // This return value becomes the file count that optOut shows to the player.
        return VoiceVault.clear(id);
    }

    /**
     * getPlayer yields null for the console, command blocks and other non-player sources; the
     * failure reply goes to that source, and the null is passed back so callers return 0.
     */
    private static ServerPlayer requirePlayer(CommandSourceStack source) {
        ServerPlayer p = source.getPlayer();
        if (p == null) {
            source.sendFailure(Component.translatableWithFallback(KEY_PLAYER_ONLY, EN_PLAYER_ONLY));
        }
        return p;
    }

    /**
     * Sends one reply line to the player's chat, not the action bar.
     */
    private static void tell(ServerPlayer p, Component msg) {
        p.sendSystemMessage(msg, /*overlay*/ false);
    }
}
