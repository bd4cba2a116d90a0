/*
 * Builds and registers the Brigadier command trees that let operators control the mod at runtime.
 * Full trees go under "fakefriend" and "mimic", the "mod" root carries only the quick-start
 * branches, and voice privacy is registered as a separate tree. Most handlers flip static fields
 * or call static services on FakeFriendMod, MimicManager, MimicEntity, WatcherManager,
 * NameTagRule, MindCompat, MindJournal and VoiceVault, then report back through the feedback
 * overloads at the bottom. The quality helpers translate between the English level names a player
 * types and the stored names the utility uses, matched by list index.
 */
package dev.milaria.fakefriend.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.ModText;
import dev.milaria.fakefriend.NameTagRule;
import dev.milaria.fakefriend.compat.MindCompat;
import dev.milaria.fakefriend.entity.MimicEntity;
import dev.milaria.fakefriend.event.WatcherManager;
import dev.milaria.fakefriend.networking.NameTagsPayload;
import dev.milaria.fakefriend.voice.MindJournal;
import dev.milaria.fakefriend.voice.VoiceVault;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Holds no instance state: every setting these commands change lives in static fields of other
 * classes, so a change lasts only while the server process runs, unless a handler writes to a
 * config file.
 */
public class MimicCommand {

    /**
     * Each root calls requires with this predicate, so players below the gamemaster permission
     * level cannot run or see any branch under the roots; the child nodes do not repeat the check.
     */
    public static final Predicate<CommandSourceStack> OPERATOR_ONLY =
            Commands.hasPermission(Commands.LEVEL_GAMEMASTERS);

    /** Главное имя команды. */
    public static final String ROOT = "fakefriend";

    /** Прежние имена команды. */
    public static final String LEGACY_ROOT = "mimic";
    /**
     * Unlike the other two names, this root is given only the quick-start branches from
     * withQuickStart, not the full tree.
     */
    public static final String LEGACY_MOD_ROOT = "mod";

    /**
     * Lists the three root names in registration order; the "mod" root carries a smaller tree, so
     * sharing this list does not mean the three commands accept the same branches.
     */
    public static final List<String> OPERATOR_ROOTS =
            List.of(ROOT, LEGACY_ROOT, LEGACY_MOD_ROOT);

    /** Ветки быстрого входа, общие для всех корней. */
    public static final List<String> QUICK_START_BRANCHES = List.of(
            "get-start-with-voice-alone",
            "get-start-with-voice",
            "get-real-with-voice",
            "get-real");

    /** Ветка рассудка: новое и прежнее имя, одно дерево. */
    public static final String MIND_BRANCH = "ai";
    /**
     * mindTree builds the same subtree separately for this name and for MIND_BRANCH, so the two
     * names behave identically.
     */
    public static final String LEGACY_MIND_BRANCH = "mind";

    /**
     * Must run once per dispatcher; registering the same root name again merges nodes into the
     * existing tree instead of replacing it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                CommandBuildContext registryAccess,
                                Commands.CommandSelection environment) {
        // Each buildMainTree call builds a fresh node tree, so "fakefriend" and "mimic" are two
        // independent copies and not a redirect from one to the other.
        dispatcher.register(buildMainTree(ROOT));

        // Прежнее имя получает то же полное дерево.
        dispatcher.register(buildMainTree(LEGACY_ROOT));

        // /mod несёт только ветки быстрого входа.
        dispatcher.register(withQuickStart(Commands.literal(LEGACY_MOD_ROOT)
                .requires(OPERATOR_ONLY)));

        // Команда приватности голоса — отдельное дерево.
        VoicePrivacy.register(dispatcher);
    }

    /**
     * Chains every full-tree branch onto one literal, then wraps it in withQuickStart so the
     * quick-start branches sit beside them; nearly every handler returns 1, so Brigadier reports
     * success even when the message says the action failed.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildMainTree(String rootName) {
        return withQuickStart(Commands.literal(rootName)
                .requires(OPERATOR_ONLY)
                .then(Commands.literal("start")
                        .executes(ctx -> {
                            // Calling start twice is harmless: the second call only reports that
                            // the mod is already on and leaves the flag alone.
                            if (FakeFriendMod.enabled) {
                                feedback(ctx, ModText.c("cmd.fakefriend.start.already", "Mimic уже включён"), ChatFormatting.YELLOW);
                            } else {
                                FakeFriendMod.enabled = true;
                                feedback(ctx, ModText.c("cmd.fakefriend.start.done", "Слежение включено"), ChatFormatting.GREEN);
                            }
                            return 1;
                        }))
                .then(Commands.literal("stop")
                        .executes(ctx -> {
                            // Switching off also clears the verbose logging flag, so a later start
                            // begins with debug off and needs an explicit debug true.
                            FakeFriendMod.enabled = false;
                            MimicManager.debugMode = false;
                            // Counts discarded mimics across all dimensions together; for example,
                            // two in the overworld and one in the nether report 3.
                            int removed = 0;
                            for (ServerLevel world : ctx.getSource().getServer().getAllLevels()) {
                                for (Entity entity : world.getAllEntities()) {
                                    if (entity instanceof MimicEntity) { entity.discard(); removed++; }
                                }
                            }
                            // Runs only after the entity sweep, so the manager is shut down once
                            // no mimic entities remain in any level.
                            MimicManager.shutdown(ctx.getSource().getServer());
                            feedback(ctx,
                                    ModText.c("cmd.fakefriend.stop.done",
                                            "Слежение выключено, убрано мимиков: %s",
                                            removed),
                                    ChatFormatting.RED);
                            return 1;
                        }))
                .then(Commands.literal("status")
                        .executes(ctx -> {
                            // Each line from statusText is sent as its own gray chat message; the
                            // list can be any length, including empty.
                            for (Component line : MimicManager.statusText(ctx.getSource().getServer())) {
                                feedback(ctx, line, ChatFormatting.GRAY);
                            }
                            return 1;
                        }))
                .then(Commands.literal("spawn")
                        .then(Commands.argument("target", EntityArgument.player())
                                .then(Commands.argument("source", EntityArgument.player())
                                        .executes(ctx -> {
                                            // The message shows source as the face and target as
                                            // the one being followed, matching the argument order
                                            // forceSpawn receives: target first, then source.
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "target");
                                            ServerPlayer source = EntityArgument.getPlayer(ctx, "source");
                                            String result = MimicManager.forceSpawn(target, source, true);
                                            // forceSpawn reports its outcome as a string; anything
                                            // other than SPAWN_OK goes through spawnResultText to
                                            // become the readable reason.
                                            if (result.equals(MimicManager.SPAWN_OK)) {
                                                feedback(ctx,
                                                        ModText.c("cmd.fakefriend.spawn.done",
                                                                "Мимик с лицом %s пошёл за %s",
                                                                source.getName(), target.getName()),
                                                        ChatFormatting.GREEN);
                                            } else {
                                                feedback(ctx,
                                                        ModText.c("cmd.fakefriend.spawn.failed",
                                                                "Не вышло: %s",
                                                                MimicManager.spawnResultText(result)),
                                                        ChatFormatting.RED);
                                            }
                                            // Returns 1 on both outcomes, unlike the console case
                                            // below, which returns 0.
                                            return 1;
                                        })))
                        .executes(ctx -> {
                            // getPlayer yields null when the command comes from the console or a
                            // command block, and the bare spawn needs a player to stand next to.
                            ServerPlayer player = ctx.getSource().getPlayer();
                            if (player == null) {
                                feedback(ctx, ModText.c("cmd.fakefriend.player_only", "Эту команду набирают в игре, а не с консоли"), ChatFormatting.RED);
                                return 0;
                            }
                            // Passes the same player as both follow target and face source, so the
                            // mimic copies the caller and stays beside them.
                            String result = MimicManager.forceSpawn(player, player, true);
                            boolean ok = result.equals(MimicManager.SPAWN_OK);
                            feedback(ctx, ok
                                            ? ModText.c("cmd.fakefriend.spawn.here", "Мимик поставлен рядом с вами")
                                            : ModText.c("cmd.fakefriend.spawn.here_failed", "Не удалось поставить мимика: %s", MimicManager.spawnResultText(result)),
                                    ok ? ChatFormatting.GREEN : ChatFormatting.RED);
                            return 1;
                        }))
                .then(Commands.literal("debug")
                        .then(Commands.argument("value", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    // Only the boolean parser reaches here, so val is strictly
                                    // true or false; stop resets this flag to false again.
                                    boolean val = BoolArgumentType.getBool(ctx, "value");
                                    MimicManager.debugMode = val;
                                    feedback(ctx, ModText.c("cmd.fakefriend.debug.state", "Подробный лог: %s", val), ChatFormatting.GOLD);
                                    return 1;
                                })))
                .then(Commands.literal("pillar")
                        .then(Commands.argument("value", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    boolean val = BoolArgumentType.getBool(ctx, "value");
                                    // Sets a static field on MimicEntity, so the change covers
                                    // every mimic entity and not only newly spawned ones.
                                    MimicEntity.buildChaseEnabled = val;
                                    feedback(ctx, ModText.c("cmd.fakefriend.pillar.set", "Погоня по башне: %s", val), ChatFormatting.GOLD);
                                    return 1;
                                })))
                .then(Commands.literal("watchers")
                        .then(Commands.literal("on")
                                .executes(ctx -> {
                                    // Reads the previous state before switching on, so the reply
                                    // can tell apart "already on" from "just turned on".
                                    boolean was = WatcherManager.isEnabled();
                                    WatcherManager.setEnabled(true);
                                    feedback(ctx, was
                                                    ? ModText.c("cmd.fakefriend.watchers.already_on", "Смотрители и так включены")
                                                    : ModText.c("cmd.fakefriend.watchers.on", "Смотрители включены — вернутся по расписанию"),
                                            was ? ChatFormatting.YELLOW : ChatFormatting.GREEN);
                                    return 1;
                                }))
                        .then(Commands.literal("off")
                                .executes(ctx -> {
                                    // Turning off returns how many watcher figures were removed,
                                    // and that count goes straight into the message.
                                    int removed = WatcherManager.setEnabled(false);
                                    feedback(ctx,
                                            ModText.c("cmd.fakefriend.watchers.off", "Смотрители выключены, убрано фигур: %s", removed),
                                            ChatFormatting.RED);
                                    feedback(ctx, ModText.c("cmd.fakefriend.watchers.off_note_weather", "  туман и тишина перед луной идут по-прежнему"), ChatFormatting.GRAY);
                                    feedback(ctx, ModText.c("cmd.fakefriend.watchers.off_note_restart", "  выключатель не переживёт перезапуск сервера"), ChatFormatting.GRAY);
                                    return 1;
                                }))
                        .executes(ctx -> {
                            // With no on/off word, the branch only reports: the on/off flag and
                            // the number of live figures are read separately and sent as one line.
                            boolean on = WatcherManager.isEnabled();
                            int live = WatcherManager.liveCount();
                            feedback(ctx, on
                                            ? ModText.c("cmd.fakefriend.watchers.status_on", "Смотрители: включены, живых фигур %s", live)
                                            : ModText.c("cmd.fakefriend.watchers.status_off", "Смотрители: ВЫКЛЮЧЕНЫ, живых фигур %s", live),
                                    on ? ChatFormatting.GREEN : ChatFormatting.RED);
                            return 1;
                        }))
                .then(mindTree(MIND_BRANCH))
                .then(mindTree(LEGACY_MIND_BRANCH))
                .then(Commands.literal("names")
                        .then(Commands.literal("on")
                                .executes(ctx -> setNames(ctx, true)))
                        .then(Commands.literal("off")
                                .executes(ctx -> setNames(ctx, false)))
                        .executes(ctx -> {
                            // Reads the current rule without changing it; the on and off words
                            // route to setNames, which also syncs clients.
                            feedback(ctx, NameTagRule.namesVisible()
                                            ? ModText.c("cmd.fakefriend.names.status_on", "Имена над головами: показываются (в измерениях dreambreaks скрыты всегда)")
                                            : ModText.c("cmd.fakefriend.names.status_off", "Имена над головами: СКРЫТЫ (в измерениях dreambreaks скрыты всегда)"),
                                    ChatFormatting.GRAY);
                            return 1;
                        }))
                .then(Commands.literal("voices")
                        .then(Commands.literal("clear")
                                .executes(ctx -> {
                                    // A null id clears the whole store; the second line states
                                    // that the decision journal goes along with it. Gold marks
                                    // that files were removed, gray that there were none.
                                    int n = VoiceVault.clear(null);
                                    feedback(ctx, ModText.c("cmd.fakefriend.voices.cleared_all", "Склад стёрт целиком: удалено файлов %s", n), n > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY);
                                    feedback(ctx, ModText.c("cmd.fakefriend.voices.cleared_journal", "  тетрадь решений судьи стёрта вместе со складом"), ChatFormatting.GRAY);
                                    return 1;
                                })
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> {
                                            ServerPlayer who = EntityArgument.getPlayer(ctx, "player");
                                            // Clears only the files tied to this player's UUID;
                                            // unlike the full clear, no journal line is printed.
                                            int n = VoiceVault.clear(who.getUUID());
                                            feedback(ctx, ModText.c("cmd.fakefriend.voices.cleared_player", "Склад %s стёрт: удалено файлов %s", who.getName(), n), n > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY);
                                            return 1;
                                        })))
                        .executes(ctx -> {
                            // The bare voices branch prints VoiceVault's own report line by line.
                            for (Component line : VoiceVault.reportText()) {
                                feedback(ctx, line, ChatFormatting.GRAY);
                            }
                            return 1;
                        }))
                .then(MimicTestCommand.build())
                .then(Commands.literal("speed")
                        .then(Commands.literal("calm")
                                .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.01, 2.0))
                                        .executes(ctx -> {
                                            // The parser rejects values outside 0.01 to 2.0 before
                                            // this runs, so the static speed never gets a zero,
                                            // negative or larger value through this command.
                                            double val = DoubleArgumentType.getDouble(ctx, "value");
                                            // Writes a shared static field, so the new calm speed
                                            // takes effect for all mimics through MimicEntity and
                                            // not for one entity.
                                            MimicEntity.SPEED_CALM = val;
                                            feedback(ctx, ModText.c("cmd.fakefriend.speed.calm", "Спокойная скорость: %s", val), ChatFormatting.GOLD);
                                            return 1;
                                        })))
                        .then(Commands.literal("aggro")
                                .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.01, 2.0))
                                        .executes(ctx -> {
                                            double val = DoubleArgumentType.getDouble(ctx, "value");
                                            MimicEntity.SPEED_AGGRO = val;
                                            feedback(ctx, ModText.c("cmd.fakefriend.speed.aggro", "Скорость в ярости: %s", val), ChatFormatting.RED);
                                            return 1;
                                        })))
                        .then(Commands.literal("pale")
                                .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.01, 2.0))
                                        .executes(ctx -> {
                                            double val = DoubleArgumentType.getDouble(ctx, "value");
                                            MimicEntity.SPEED_PALE_AGGRO = val;
                                            // The extra figure is the ground speed with sprint:
                                            // for example, value 0.5 is first multiplied by
                                            // SPRINT_ATTR_MULTIPLIER, then passed to
                                            // groundBlocksPerSecond and formatted to two decimals.
                                            feedback(ctx, ModText.c("cmd.fakefriend.speed.pale", "Скорость бледного охотника: %s (%s бл/с со спринтом)", val, String.format("%.2f", MimicEntity.groundBlocksPerSecond(val * MimicEntity.SPRINT_ATTR_MULTIPLIER))), ChatFormatting.LIGHT_PURPLE);
                                            return 1;
                                        })))
                        .then(Commands.literal("reset")
                                .executes(ctx -> {
                                    // Restores all three speeds together from the DEFAULT_
                                    // constants, and the message echoes the values actually stored
                                    // after the reset.
                                    MimicEntity.SPEED_CALM = MimicEntity.DEFAULT_SPEED_CALM;
                                    MimicEntity.SPEED_AGGRO = MimicEntity.DEFAULT_SPEED_AGGRO;
                                    MimicEntity.SPEED_PALE_AGGRO = MimicEntity.DEFAULT_SPEED_PALE_AGGRO;
                                    feedback(ctx, ModText.c("cmd.fakefriend.speed.reset", "Скорости сброшены: calm=%s aggro=%s pale=%s", MimicEntity.SPEED_CALM, MimicEntity.SPEED_AGGRO, MimicEntity.SPEED_PALE_AGGRO), ChatFormatting.GREEN);
                                    return 1;
                                }))));
    }

    /** Дерево рассудка под одним именем; регистрируется под новым и прежним. */
    private static LiteralArgumentBuilder<CommandSourceStack> mindTree(String name) {
        // Builds the same branch set for any name; each call returns a new builder, so "ai" and
        // "mind" get separate but identical subtrees.
        return Commands.literal(name)
                .then(Commands.literal("on").executes(ctx -> {
                    // Without the utility there is nothing to switch on, so this returns 0 and
                    // leaves the switch untouched; off has no such check.
                    if (!MindCompat.isPresent()) {
                        feedback(ctx, ModText.c("cmd.fakefriend.ai.on.utility_missing", "Утилиты FakeFriend AI нет в папке модов — включать нечего"), ChatFormatting.RED);
                        return 0;
                    }
                    // setSwitchedOn returns whether the state actually changed, and that one value
                    // chooses the message, its colour and whether the gap note is shown.
                    boolean changed = MindCompat.setSwitchedOn(true);
                    feedback(ctx, changed
                            ? ModText.c("cmd.fakefriend.ai.on", "Рассудок включён — мимик снова отвечает по смыслу")
                            : ModText.c("cmd.fakefriend.ai.already_on", "Рассудок и так включён"),
                            changed ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
                    if (changed) {
                        feedback(ctx, ModText.c("cmd.fakefriend.ai.on.gap_note", "  сказанное при выключенном в библиотеку не попало"), ChatFormatting.GRAY);
                    }
                    // Checks service readiness on every on call, even when the switch was already
                    // on, so on also serves as a way to restart services.
                    if (!MindCompat.isReady()) {
                        // Службы молчат — пробуем поднять их сами.
                        boolean launched = MindCompat.startServices();
                        // launched false means no start command is configured, and the message
                        // points to the property to set; true only means a start was attempted.
                        feedback(ctx, launched
                                ? ModText.c("cmd.fakefriend.ai.on.services_starting", "  поднимаю службы — до полуминуты, потом /fakefriend status")
                                : ModText.c("cmd.fakefriend.ai.on.services_unconfigured", "  службы не отвечают, а запуск не настроен (services.command в config/fakefriend_ai.properties)"),
                                launched ? ChatFormatting.GRAY : ChatFormatting.GOLD);
                    }
                    return 1;
                }))
                .then(Commands.literal("off").executes(ctx -> {
                    // Works whether or not the utility is present, because it only flips the
                    // switch held by MindCompat.
                    boolean changed = MindCompat.setSwitchedOn(false);
                    feedback(ctx, changed
                            ? ModText.c("cmd.fakefriend.ai.off", "Рассудок ВЫКЛЮЧЕН — голос выбирается жребием, как до FakeFriend AI")
                            : ModText.c("cmd.fakefriend.ai.already_off", "Рассудок и так выключен"),
                            changed ? ChatFormatting.RED : ChatFormatting.YELLOW);
                    feedback(ctx, ModText.c("cmd.fakefriend.ai.off.note_base", "  сторож речи и нарезка клипов остаются: это базовый мод"), ChatFormatting.GRAY);
                    feedback(ctx, ModText.c("cmd.fakefriend.ai.off.note_restart", "  выключатель не переживёт перезапуск сервера;"), ChatFormatting.GRAY);
                    feedback(ctx, ModText.c("cmd.fakefriend.ai.off.note_permanent", "  насовсем — enabled=false в config/fakefriend_ai.properties"), ChatFormatting.GRAY);
                    return 1;
                }))
                .then(Commands.literal("stt")
                        .then(Commands.literal("download").executes(ctx -> {
                            // Said carries text plus a loud flag; loud marks a failure, printed
                            // red, with 0 returned and the autostart note skipped.
                            if (!mindPresent(ctx)) return 0;
                            MindCompat.Said said = MindCompat.sttDownloadText();
                            feedback(ctx, said.text(), said.loud() ? ChatFormatting.RED : ChatFormatting.GREEN);
                            if (!said.loud()) {
                                feedback(ctx, ModText.c("cmd.fakefriend.ai.stt.autostart_note", "  поднимется сам при следующем запуске сервера"), ChatFormatting.GRAY);
                                return 1;
                            }
                            return 0;
                        })))
                .then(Commands.literal("model")
                        .then(Commands.literal("status").executes(ctx -> mindModelStatus(ctx)))
                        .then(Commands.literal("download").executes(ctx -> {
                            // Same loud-means-failure rule as the speech download; on success the
                            // download runs on its own thread and the notes explain how to follow
                            // and resume it.
                            if (!mindPresent(ctx)) return 0;
                            MindCompat.Said said = MindCompat.modelDownloadText();
                            feedback(ctx, said.text(), said.loud() ? ChatFormatting.RED : ChatFormatting.GREEN);
                            if (!said.loud()) {
                                feedback(ctx, ModText.c("cmd.fakefriend.ai.model.download_progress", "  идёт на своём потоке; ход смотреть в /fakefriend ai model status"), ChatFormatting.GRAY);
                                feedback(ctx, ModText.c("cmd.fakefriend.ai.model.download_resume", "  оборвётся — «model download» продолжит с того же места"), ChatFormatting.GRAY);
                                return 1;
                            }
                            return 0;
                        }))
                        .then(Commands.literal("cancel").executes(ctx -> {
                            if (!mindPresent(ctx)) return 0;
                            // A null reply from the utility is shown as "no answer"; otherwise its
                            // text is shown exactly as returned.
                            String said = MindCompat.modelCancel();
                            feedback(ctx, said == null
                                            ? ModText.c("cmd.fakefriend.ai.no_answer", "Утилита не ответила")
                                            : Component.literal(said),
                                    ChatFormatting.GOLD);
                            return 1;
                        }))
                        .executes(ctx -> mindModelStatus(ctx)))
                .then(Commands.literal("quality")
                        .then(Commands.argument("level", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> {
                                    // Suggestions offer only the English names, but greedyString
                                    // accepts any remaining text, spaces included, so the value is
                                    // not limited to these.
                                    for (String s : QUALITY_LEVELS) builder.suggest(s);
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> {
                                    if (!mindPresent(ctx)) return 0;
                                    String want = StringArgumentType.getString(ctx, "level");
                                    // The typed level is mapped to its stored name before sending;
                                    // text that matches no English name is passed on trimmed,
                                    // unchanged.
                                    String said = MindCompat.setQuality(qualityToUtility(want));
                                    feedback(ctx, said == null
                                                    ? ModText.c("cmd.fakefriend.ai.no_answer", "Утилита не ответила")
                                                    : Component.literal(said),
                                            ChatFormatting.GREEN);
                                    // Printed even when the utility did not answer, so it is not
                                    // proof that the setting was saved.
                                    feedback(ctx, ModText.c("cmd.fakefriend.ai.quality.saved", "  записано в config/fakefriend_ai.properties — переживёт перезапуск"), ChatFormatting.GRAY);
                                    return 1;
                                }))
                        .executes(ctx -> {
                            if (!mindPresent(ctx)) return 0;
                            // The stored value is turned back into its English name for display; a
                            // null answer shows as "?".
                            String now = MindCompat.quality();
                            feedback(ctx, ModText.c("cmd.fakefriend.ai.quality.current", "Ступень: %s (бывают: %s)", qualityForHuman(now), String.join(", ", QUALITY_LEVELS)), ChatFormatting.GRAY);
                            return 1;
                        }))
                .then(Commands.literal("mark")
                        .then(Commands.argument("verdict", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> {
                                    // The mark words contain spaces, which is why verdict uses
                                    // greedyString instead of a single-word argument.
                                    for (String s : MARK_WORDS) builder.suggest(s);
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> {
                                    // Passes the raw verdict and the source's display name to
                                    // MindJournal, which decides how to parse it and returns the
                                    // reply lines; no presence check is made here.
                                    String raw = StringArgumentType.getString(ctx, "verdict");
                                    String who = ctx.getSource().getTextName();
                                    for (Component line : MindJournal.markText(raw, who)) {
                                        feedback(ctx, line, ChatFormatting.GREEN);
                                    }
                                    return 1;
                                }))
                        .executes(ctx -> {
                            // With no verdict, mark only prints usage, building the choices from
                            // MARK_WORDS joined by " | ".
                            feedback(ctx, ModText.c("cmd.fakefriend.ai.mark.help", "Как отмечать последнее решение судьи:"), ChatFormatting.GRAY);
                            feedback(ctx, ModText.c("cmd.fakefriend.ai.mark.help_usage", "  /fakefriend ai mark %s", String.join(" | ", MARK_WORDS)), ChatFormatting.GRAY);
                            feedback(ctx, ModText.c("cmd.fakefriend.ai.mark.help_buttons", "  проще — кнопками в чате, они падают сами после каждого ответа мимика"), ChatFormatting.GRAY);
                            return 1;
                        }))
                .then(Commands.literal("marks")
                        .then(Commands.literal("on").executes(ctx -> {
                            // The change flag drives the follow-up notes, so notice and
                            // persistence hints appear only when the journal was actually off
                            // before.
                            boolean changed = MindJournal.setEnabled(true);
                            feedback(ctx, changed
                                            ? ModText.c("cmd.fakefriend.ai.marks.on", "Тетрадь решений ВКЛЮЧЕНА — записываются расшифровки речи")
                                            : ModText.c("cmd.fakefriend.ai.marks.already_on", "Тетрадь решений и так включена"),
                                    changed ? ChatFormatting.GOLD : ChatFormatting.YELLOW);
                            if (changed) {
                                feedback(ctx, ModText.c("cmd.fakefriend.ai.marks.on_notice", "  зашедшие увидят об этом строку в уведомлении о записи голоса"), ChatFormatting.GRAY);
                                // The property key and file name are passed as format arguments,
                                // so they stay literal while the rest of the text can be
                                // translated.
                                feedback(ctx, ModText.c("cmd.fakefriend.ai.marks.on_permanent", "  не переживёт перезапуск: насовсем — %s=true в config/%s", "decisions.persist", "fakefriend-voices.properties"), ChatFormatting.GRAY);
                            }
                            return 1;
                        }))
                        .then(Commands.literal("off").executes(ctx -> {
                            // Turning the journal off stops new entries only; the note points to
                            // voices clear for removing what was already written.
                            boolean changed = MindJournal.setEnabled(false);
                            feedback(ctx, changed
                                            ? ModText.c("cmd.fakefriend.ai.marks.off", "Тетрадь решений ВЫКЛЮЧЕНА — новые решения не пишутся")
                                            : ModText.c("cmd.fakefriend.ai.marks.already_off", "Тетрадь решений и так выключена"),
                                    changed ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
                            feedback(ctx, ModText.c("cmd.fakefriend.ai.marks.off_note", "  записанное раньше остаётся: стереть — /fakefriend voices clear"), ChatFormatting.GRAY);
                            return 1;
                        }))
                        // Кнопки отметки включаются для каждого игрока отдельно от тетради.
                        .then(Commands.literal("buttons")
                                .then(Commands.literal("on").executes(ctx -> markButtons(ctx, true)))
                                .then(Commands.literal("off").executes(ctx -> markButtons(ctx, false))))
                        .executes(ctx -> {
                            // The bare marks branch prints MindJournal's summary line by line in
                            // gray.
                            for (Component line : MindJournal.summaryText()) {
                                feedback(ctx, line, ChatFormatting.GRAY);
                            }
                            return 1;
                        }))
                .executes(ctx -> {
                    // Both values are read first, but when the utility is absent the switch is
                    // ignored and only the "missing" line is shown.
                    boolean present = MindCompat.isPresent();
                    boolean on = MindCompat.isSwitchedOn();
                    // Без утилиты тумблер не важен: голос всё равно выбирается жребием.
                    if (!present) {
                        feedback(ctx, ModText.c("cmd.fakefriend.ai.status.missing", "Рассудок: утилиты FakeFriend AI нет — голос выбирается жребием"), ChatFormatting.GRAY);
                        return 1;
                    }
                    // Readiness and the switch give four status lines; the colour follows only the
                    // switch, so "on but silent" still shows green.
                    boolean ready = MindCompat.isReady();
                    feedback(ctx, on
                                    ? ready
                                    ? ModText.c("cmd.fakefriend.ai.status.on_up", "Рассудок: включён, службы отвечают")
                                    : ModText.c("cmd.fakefriend.ai.status.on_down", "Рассудок: включён, службы молчат")
                                    : ready
                                    ? ModText.c("cmd.fakefriend.ai.status.off_up", "Рассудок: ВЫКЛЮЧЕН РУКАМИ, службы отвечают")
                                    : ModText.c("cmd.fakefriend.ai.status.off_down", "Рассудок: ВЫКЛЮЧЕН РУКАМИ, службы молчат"),
                            on ? ChatFormatting.GREEN : ChatFormatting.RED);
                    // Being asleep is checked on its own, so it can be reported on top of any of
                    // the four states.
                    if (!MindCompat.isAwake()) {
                        feedback(ctx, ModText.c("cmd.fakefriend.ai.status.asleep", "  СПИТ: судья и слух погашены, клипы целы"), ChatFormatting.YELLOW);
                        feedback(ctx, ModText.c("cmd.fakefriend.ai.status.asleep_hint", "  поднять: /fakefriend ai on"), ChatFormatting.GRAY);
                    }
                    return 1;
                });
    }

    /** Вешает на корень четыре ветки быстрого входа. */
    private static LiteralArgumentBuilder<CommandSourceStack> withQuickStart(
            LiteralArgumentBuilder<CommandSourceStack> root) {
        // Both "get-start-with-voice" and "get-real-with-voice" lead to executeRealWithVoice; only
        // "get-start-with-voice-alone" forces a spawn.
        return root
                .then(Commands.literal("get-start-with-voice-alone")
                        .executes(MimicCommand::executeAloneWithVoice))
                .then(Commands.literal("get-start-with-voice")
                        .executes(MimicCommand::executeRealWithVoice))
                .then(Commands.literal("get-real-with-voice")
                        .executes(MimicCommand::executeRealWithVoice))
                .then(Commands.literal("get-real")
                        .executes(ctx -> {
                            // Only sets the enabled flag and spawns nothing; further action is
                            // left to the mod's normal conditions.
                            FakeFriendMod.enabled = true;
                            feedback(ctx, ModText.c("cmd.fakefriend.quickstart.real", "Мод включён — ждём настоящих условий"), ChatFormatting.GOLD);
                            return 1;
                        }));
    }

    // Включает мод и сразу ставит мимика рядом с игроком, игнорируя условия спавна.
    private static int executeAloneWithVoice(CommandContext<CommandSourceStack> ctx) {
        // The console gets 0 and a message, because forcing a spawn needs a player position.
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            feedback(ctx, ModText.c("cmd.fakefriend.player_only", "Эту команду набирают в игре, а не с консоли"), ChatFormatting.RED);
            return 0;
        }

        // Set before the spawn attempt, so the mod stays enabled even when forceSpawn fails or
        // throws.
        FakeFriendMod.enabled = true;

        feedback(ctx, ModText.c("cmd.fakefriend.quickstart.alone.debug", "[DEBUG MODE] Условия спавна игнорируются. Спавню мимика…"), ChatFormatting.GOLD);

        // Any exception from forceSpawn is caught, shown in chat and logged with its stack trace,
        // so it does not leave the command without a reply.
        try {
            String result = MimicManager.forceSpawn(player, player, true);
            feedback(ctx,
                    ModText.c("cmd.fakefriend.quickstart.result", "Итог: %s", MimicManager.spawnResultText(result)),
                    result.equals(MimicManager.SPAWN_OK) ? ChatFormatting.GREEN : ChatFormatting.RED);
            FakeFriendMod.LOGGER.info(
                    "[/mod get-start-with-voice-alone] forced spawn: {}",
                    result);
            return 1;
        } catch (Exception e) {
            // String.valueOf makes a null exception message print as the word "null" instead of
            // failing while building the text.
            feedback(ctx, ModText.c("cmd.fakefriend.quickstart.error", "ОШИБКА: %s", String.valueOf(e.getMessage())), ChatFormatting.RED);
            FakeFriendMod.LOGGER.error("[/mod get-start-with-voice-alone] exception", e);
            return 0;
        }
    }

    // Включает мод и ждёт, пока наберётся голос для клона.
    private static int executeRealWithVoice(CommandContext<CommandSourceStack> ctx) {
        // Like the forced start, this needs an in-game player, since the clone request is tied to
        // that player.
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            feedback(ctx, ModText.c("cmd.fakefriend.player_only", "Эту команду набирают в игре, а не с консоли"), ChatFormatting.RED);
            return 0;
        }

        // Enables the mod before printing the three status lines and registering the clone
        // request.
        FakeFriendMod.enabled = true;

        feedback(ctx, ModText.c("cmd.fakefriend.quickstart.voice.preparing", "Mimic Intelligence: готовлю голосового клона…"), ChatFormatting.LIGHT_PURPLE);
        feedback(ctx, ModText.c("cmd.fakefriend.quickstart.voice.recording", "Запись идёт фоном — просто говорите в войс как обычно."), ChatFormatting.GRAY);
        feedback(ctx, ModText.c("cmd.fakefriend.quickstart.voice.waiting", "Жду, пока у кого-то из друзей наберётся достаточно фраз…"), ChatFormatting.WHITE);

        // Only queues the request and returns 1 at once; the clone appears later, once
        // MimicManager decides enough voice has been gathered.
        MimicManager.requestCloneWhenVoiceReady(player);
        return 1;
    }

    /** Включает или прячет имена над головами и рассылает правило всем игрокам. */
    private static int setNames(CommandContext<CommandSourceStack> ctx, boolean on) {
        // Stores the rule on the server first, then sends one shared payload to each player online
        // now; this loop does not reach players who join later.
        NameTagRule.namesVisible(on);
        NameTagsPayload payload = new NameTagsPayload(on);
        for (ServerPlayer p : ctx.getSource().getServer().getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(p, payload);
        }
        feedback(ctx, on
                        ? ModText.c("cmd.fakefriend.names.on", "Имена над головами ПОКАЗЫВАЮТСЯ — как в ванили, и у мимиков тоже")
                        : ModText.c("cmd.fakefriend.names.off", "Имена над головами СКРЫТЫ — и у игроков, и у мимиков одинаково"),
                on ? ChatFormatting.GREEN : ChatFormatting.GOLD);
        return 1;
    }

    // Ступени качества: игрок набирает английские имена, в утилиту уходят
    // хранимые русские, по тому же индексу.

    /** Имена ступеней, которые набирает игрок. */
    public static final List<String> QUALITY_LEVELS = List.of("fast", "exact", "net");

    /** Те же ступени в том виде, в каком их хранит и возвращает утилита. */
    private static final List<String> QUALITY_STORED = List.of("быстро", "точно", "сеть");

    /**
     * Example: " Fast " is trimmed to "Fast", lowercased to "fast", found at index 0, and sent as
     * "быстро". Unknown text such as "ultra" goes through trimmed but unchanged, and null returns
     * null.
     */
    private static String qualityToUtility(String typed) {
        if (typed == null) return null;
        String t = typed.trim();
        int i = QUALITY_LEVELS.indexOf(t.toLowerCase(Locale.ROOT));
        return i >= 0 ? QUALITY_STORED.get(i) : t;
    }

    /**
     * English names are matched without regard to case, but stored names only after trimming and
     * in their exact case; null and empty input are rejected.
     */
    public static boolean qualityAccepted(String typed) {
        if (typed == null) return false;
        String t = typed.trim();
        return QUALITY_LEVELS.contains(t.toLowerCase(Locale.ROOT)) || QUALITY_STORED.contains(t);
    }

    /**
     * Reverse of qualityToUtility: for example "точно" at index 1 becomes "exact". An unknown
     * value is returned as received, without trimming, and null becomes "?".
     */
    private static String qualityForHuman(String stored) {
        if (stored == null) return "?";
        int i = QUALITY_STORED.indexOf(stored.trim());
        return i >= 0 ? QUALITY_LEVELS.get(i) : stored;
    }

    /** Подветки ветки рассудка. */
    public static final List<String> MIND_BRANCHES =
            List.of("on", "off", "model", "quality", "mark", "marks", "stt");

    /** Подветки тетради решений. */
    public static final List<String> MIND_MARKS_BRANCHES = List.of("on", "off", "buttons");

    /** Слова отметки, которые подсказывает команда mark. */
    public static final List<String> MARK_WORDS = List.of("в тему", "мимо", "молчать", "надо 1");

    /** Подветки управления моделью. */
    public static final List<String> MIND_MODEL_BRANCHES = List.of("status", "download", "cancel");

    /** Есть ли утилита FakeFriend AI; если нет — объясняет это и возвращает false. */
    private static boolean mindPresent(CommandContext<CommandSourceStack> ctx) {
        // Shared guard for the mind branches: on absence it sends two explanatory lines, and
        // callers return 0 when it answers false.
        if (MindCompat.isPresent()) return true;
        feedback(ctx, ModText.c("cmd.fakefriend.ai.missing", "Утилиты FakeFriend AI нет в папке модов — встроенного судьи нет"), ChatFormatting.RED);
        feedback(ctx, ModText.c("cmd.fakefriend.ai.missing_note", "  мимик отвечает жребием: это обычная работа мода без рассудка"), ChatFormatting.GRAY);
        return false;
    }

    /** Включает или выключает кнопки отметки для вызвавшего игрока. */
    private static int markButtons(CommandContext<CommandSourceStack> ctx, boolean on) {
        // Only a player can receive the buttons, so a console call returns 0 without changing
        // anything.
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) {
            // Кнопки падают в чат игроку, у консоли их некому показать.
            feedback(ctx, ModText.c("cmd.fakefriend.ai.marks.buttons_console", "Кнопки отметки падают в чат игроку — из консоли их не включить"), ChatFormatting.RED);
            return 0;
        }
        // The setting is stored per player UUID, separately from the journal's own on/off switch.
        MindJournal.buttonsFor(p.getUUID(), on);
        feedback(ctx, on
                        ? ModText.c("cmd.fakefriend.ai.marks.buttons_on", "Кнопки отметки будут падать вам в чат после каждого ответа мимика")
                        : ModText.c("cmd.fakefriend.ai.marks.buttons_off", "Кнопки отметки вам больше не показываются (отмечать по-прежнему можно: /fakefriend ai mark …)"),
                on ? ChatFormatting.GREEN : ChatFormatting.GOLD);
        return 1;
    }

    /** Строки состояния модели от утилиты и подсказка о скачивании. */
    private static int mindModelStatus(CommandContext<CommandSourceStack> ctx) {
        // Returns 0 both when the utility is absent and when it sends back no status lines; an
        // empty array counts as no answer.
        if (!mindPresent(ctx)) return 0;
        MindCompat.Said[] lines = MindCompat.modelStatusText();
        if (lines.length == 0) {
            feedback(ctx, ModText.c("cmd.fakefriend.ai.model.no_answer", "Утилита не ответила о модели"), ChatFormatting.RED);
            return 0;
        }
        for (MindCompat.Said l : lines) {
            // Each utility line is indented by two spaces; loud lines are highlighted gold and the
            // rest are gray.
            feedback(ctx, Component.literal("  ").append(l.text()), l.loud() ? ChatFormatting.GOLD : ChatFormatting.GRAY);
        }
        feedback(ctx, ModText.c("cmd.fakefriend.ai.model.download_hint", "Скачать движок и модель: /fakefriend ai model download (ничего не качается само)"), ChatFormatting.GRAY);
        return 1;
    }

    /**
     * Wraps plain text in a literal component with the given colour, for callers that have only a
     * String.
     */
    private static void feedback(CommandContext<CommandSourceStack> ctx, String msg, ChatFormatting color) {
        ctx.getSource().sendSuccess(() -> Component.literal(msg).withStyle(color), false);
    }

    /** Красит само сообщение. */
    static void feedback(CommandContext<CommandSourceStack> ctx, MutableComponent msg, ChatFormatting color) {
        // The colour is applied to the message's own style and replaces any colour already set at
        // its root, while child components keep their own.
        Component styled = msg.withStyle(color);
        // The false argument keeps the reply out of the broadcast to other operators, so only the
        // sender sees it.
        ctx.getSource().sendSuccess(() -> styled, false);
    }

    /** Цвет задаёт обёртка; собственные стили сообщения сохраняются. */
    static void feedback(CommandContext<CommandSourceStack> ctx, Component msg, ChatFormatting color) {
        // The colour sits on an empty parent, so the message inherits it only where it sets no
        // colour of its own. Java picks the most specific overload when compiling, so arguments
        // typed as MutableComponent go to the overload above instead.
        Component styled = Component.empty().withStyle(color).append(msg);
        ctx.getSource().sendSuccess(() -> styled, false);
    }
}
