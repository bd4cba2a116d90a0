/*
 * Builds the Brigadier subtree for the mod's testing commands and returns it so a caller can
 * attach it under its parent command. Each branch does one of three things: it rewrites a static
 * switch or tunable on MimicEntity, MimicManager, BloodMoonManager, WatcherManager or
 * PhantomApproach; it acts on the mimic nearest the caller, which withMimic finds; or it sends a
 * Fabric payload to the caller's own client. Branches that need a player get one through
 * requirePlayer, which already reports a non-player source, so the branch itself only returns 0.
 * All feedback goes through the say overloads, which colour the text and send it to the command
 * source.
 */
package dev.milaria.fakefriend.server;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.ModText;
import dev.milaria.fakefriend.entity.MimicEntity;
import dev.milaria.fakefriend.entity.WatcherEntity;
import dev.milaria.fakefriend.event.BloodMoonManager;
import dev.milaria.fakefriend.event.WatcherManager;
import dev.milaria.fakefriend.networking.FogPayload;
import dev.milaria.fakefriend.networking.LocatorSpoofPayload;
import dev.milaria.fakefriend.networking.ShotPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;

/**
 * TEST LABORATORY — the whole {@code /fakefriend test ...} subtree.
 *
 * <p>Most commands here change live state: they force a mimic's state, build a
 * column under you, send a fog packet to your client.
 */
public final class MimicTestCommand {
    /**
     * Private constructor: the class has only static members and is never instantiated.
     */
    private MimicTestCommand() {}

    // Suggestion providers — built once.
    private static final SuggestionProvider<CommandSourceStack> QUIRK_SUGGESTIONS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(MimicEntity.QUIRK_NAMES, builder);
    /**
     * The provider object is created once, but modSoundPaths walks the sound registry again on
     * every suggestion request.
     */
    private static final SuggestionProvider<CommandSourceStack> SOUND_SUGGESTIONS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(modSoundPaths(), builder);
    /**
     * Offers the enum constant names exactly as declared. The vanish branch upper-cases what the
     * user types, so lower-case input also matches these names.
     */
    private static final SuggestionProvider<CommandSourceStack> REASON_SUGGESTIONS = (ctx, builder) -> {
        List<String> names = new ArrayList<>();
        for (MimicEntity.EncounterEndReason r : MimicEntity.EncounterEndReason.values()) names.add(r.name());
        return SharedSuggestionProvider.suggest(names, builder);
    };

    /**
     * Package-private, so only code in the same package can attach the returned literal. Every
     * node below hangs off the literal "test". Each executes lambda returns 1 on success or 0 when
     * it bails out early.
     */
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("test")

                // spawn: мимик с лицом самого игрока.
                .then(Commands.literal("spawn").executes(ctx -> {
                    ServerPlayer p = requirePlayer(ctx);
                    if (p == null) return 0;
                    // The global switch is turned on before the spawn is forced, so a test spawn
                    // also re-enables the mod if it was switched off. spawn-as and spawn-calm do
                    // the same.
                    FakeFriendMod.enabled = true;
                    // The caller is passed both as the player near whom the mimic appears and as
                    // the face it copies; spawn-as passes another player as the second argument.
                    // The returned string is a result code: spawnResultText turns it into readable
                    // text, and SPAWN_OK only chooses the colour.
                    String r = MimicManager.forceSpawn(p, p, true);
                    // The result code is compared to SPAWN_OK only to pick a colour.
                    // Any other code is shown in red through spawnResultText.
                    say(ctx, ModText.c("cmd.fakefriend.test.spawn.result",
                            "spawn: %s", MimicManager.spawnResultText(r)),
                            r.equals(MimicManager.SPAWN_OK) ? ChatFormatting.GREEN : ChatFormatting.RED);
                    return 1;
                }))

                // spawn-as <игрок>: спавн мимика, носящего лицо указанного игрока.
                .then(Commands.literal("spawn-as")
                        .then(Commands.argument("source", EntityArgument.player()).executes(ctx -> {
                            ServerPlayer p = requirePlayer(ctx);
                            if (p == null) return 0;
                            // If the selector matches no player, getPlayer throws a command syntax
                            // exception. Nothing below runs and no mimic is spawned.
                            ServerPlayer src = EntityArgument.getPlayer(ctx, "source");
                            FakeFriendMod.enabled = true;
                            String r = MimicManager.forceSpawn(p, src, true);
                            say(ctx, ModText.c("cmd.fakefriend.test.spawn_as.result",
                                    "spawn-as %s: %s", src.getName(), MimicManager.spawnResultText(r)),
                                    r.equals(MimicManager.SPAWN_OK) ? ChatFormatting.GREEN : ChatFormatting.RED);
                            return 1;
                        })))

                // kill: уничтожить ВСЕХ живых мимиков.
                .then(Commands.literal("kill").executes(ctx -> {
                    int n = 0;
                    // Iterates over a snapshot copy, so the loop does not depend on whether
                    // discard removes the entity from ACTIVE_MIMICS while it runs.
                    for (MimicEntity m : new ArrayList<>(MimicEntity.ACTIVE_MIMICS)) {
                        // Null and already-removed entries are skipped and not counted. The
                        // reported number covers only the mimics this call discarded.
                        if (m != null && !m.isRemoved()) {
                            m.discard();
                            n++;
                        }
                    }
                    say(ctx, ModText.c("cmd.fakefriend.test.kill.removed", "убрано мимиков: %s", n), ChatFormatting.YELLOW);
                    return 1;
                }))

                // vanish <причина>: завершить встречу с указанной причиной.
                .then(Commands.literal("vanish")
                        .then(Commands.argument("reason", StringArgumentType.word())
                                .suggests(REASON_SUGGESTIONS)
                                .executes(ctx -> withMimic(ctx, (p, m) -> {
                                    // A single word, matched against the enum constant names after
                                    // upper-casing.
                                    String raw = StringArgumentType.getString(ctx, "reason");
                                    MimicEntity.EncounterEndReason reason;
                                    try {
                                        // Enum.valueOf throws IllegalArgumentException for a name
                                        // that isn't a constant. It is caught below, reported in
                                        // red, and the encounter is left untouched. withMimic
                                        // still returns 1 in that case, because the action returns
                                        // nothing.
                                        reason = MimicEntity.EncounterEndReason.valueOf(raw.toUpperCase());
                                    } catch (IllegalArgumentException e) {
                                        say(ctx, ModText.c("cmd.fakefriend.test.vanish.unknown_reason",
                                                "неизвестная причина: %s", raw), ChatFormatting.RED);
                                        return;
                                    }
                                    m.testEndEncounter(reason);
                                    say(ctx, ModText.c("cmd.fakefriend.test.vanish.ended",
                                            "встреча завершена: %s", reason.name()), ChatFormatting.YELLOW);
                                }))))

                // state: диагностика ближайшего мимика.
                .then(Commands.literal("state").executes(ctx -> withMimic(ctx, (p, m) -> {
                    // Two lines go back: the mimic's state description, then its personality, each
                    // in its own colour.
                    say(ctx, m.testDescribeState(), ChatFormatting.AQUA);
                    say(ctx, m.testDescribePersonality(), ChatFormatting.GRAY);
                })))

                // aggro: немедленно перевести в агрессию.
                .then(Commands.literal("aggro").executes(ctx -> withMimic(ctx, (p, m) -> {
                    // Acts on the nearest mimic that withMimic picked; any other live mimics are
                    // left as they are.
                    m.testForceAggression();
                    say(ctx, ModText.c("cmd.fakefriend.test.aggro.done", "мимик переведён в агрессию"), ChatFormatting.RED);
                })))

                // calm: вернуть в спокойное состояние.
                .then(Commands.literal("calm").executes(ctx -> withMimic(ctx, (p, m) -> {
                    m.testForceCalm();
                    say(ctx, ModText.c("cmd.fakefriend.test.calm.done", "мимик возвращён в спокойное состояние"), ChatFormatting.GREEN);
                })))

                // accuse: пометить мимика «обвинённым» — без агрессии, но побег
                // засчитывается с дистанции fleeNearBlocks(true).
                .then(Commands.literal("accuse").executes(ctx -> withMimic(ctx, (p, m) -> {
                    // The distance in the message is read from fleeNearBlocks(true), the accused
                    // variant, so the text follows whatever that method returns.
                    m.testMarkAccused();
                    say(ctx, ModText.c("cmd.fakefriend.test.accuse.done",
                            "мимик «обвинён»: агрессии нет, но побег теперь засчитывается с %s бл в течение 8 с",
                            MimicEntity.fleeNearBlocks(true)), ChatFormatting.GOLD);
                    say(ctx, ModText.c(
                            "cmd.fakefriend.test.accuse.hint",
                            "  отойдите дальше 10 блоков быстрым шагом — обязан броситься"),
                            ChatFormatting.GRAY);
                })))

                // occupation <имя>: заказать мимику занятие.
                // Имя занятия — таб-комплит.
                .then(Commands.literal("occupation")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Adds every name from occupationNames to the builder, then
                                    // completes the future with that list.
                                    for (String n : MimicEntity.occupationNames()) b.suggest(n);
                                    return b.buildFuture();
                                })
                                .executes(ctx -> withMimic(ctx, (p, m) -> {
                                    String name = StringArgumentType.getString(ctx, "name");
                                    // A false result is answered with the full list of valid
                                    // names, so the user can retry with a correct one.
                                    boolean ok = m.testForceOccupation(name);
                                    say(ctx, ok
                                            ? ModText.c("cmd.fakefriend.test.occupation.ok",
                                            "занятие «%s» заказано — СМОТРИТЕ НА МИМИКА, без зрителя занятия не идут", name)
                                            : ModText.c("cmd.fakefriend.test.occupation.unknown",
                                            "нет такого занятия. Есть: %s", String.join(", ", MimicEntity.occupationNames())),
                                            ok ? ChatFormatting.GOLD : ChatFormatting.RED);
                                }))))

                // peaceful [on [минуты]] без аргументов — переключатель.
                .then(Commands.literal("peaceful")
                        .executes(ctx -> {
                            // With no argument the command flips the current peaceful flag: off
                            // becomes on and on becomes off.
                            boolean on = !MimicEntity.peaceful();
                            MimicEntity.setPeaceful(on);
                            sayPeaceful(ctx, on);
                            return 1;
                        })
                        .then(Commands.argument("on", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    // Sets the flag to the given value. No duration is passed, and
                                    // sayPeaceful then reads the resulting duration back through
                                    // peacefulMinutes.
                                    boolean on = BoolArgumentType.getBool(ctx, "on");
                                    MimicEntity.setPeaceful(on);
                                    sayPeaceful(ctx, on);
                                    return 1;
                                })
                                .then(Commands.argument("minut", IntegerArgumentType.integer(1, 240))
                                        .executes(ctx -> {
                                            boolean on = BoolArgumentType.getBool(ctx, "on");
                                            // An integer from 1 to 240, widened to long for the
                                            // two-argument setPeaceful overload, which takes the
                                            // duration in minutes.
                                            long m = IntegerArgumentType.getInteger(ctx, "minut");
                                            MimicEntity.setPeaceful(on, m);
                                            sayPeaceful(ctx, on);
                                            return 1;
                                        }))))

                // spawn-calm: мирный режим + спавн мимика в этот же тик.
                .then(Commands.literal("spawn-calm").executes(ctx -> {
                    ServerPlayer p = requirePlayer(ctx);
                    if (p == null) return 0;
                    // Peaceful mode is switched on before the spawn, so the new mimic starts under
                    // it in the same tick. The reply shows peacefulMinutes as the length of the
                    // window.
                    MimicEntity.setPeaceful(true);
                    FakeFriendMod.enabled = true;
                    String r = MimicManager.forceSpawn(p, p, true);
                    say(ctx, ModText.c("cmd.fakefriend.test.spawn_calm.result",
                            "МИРНЫЙ мимик: %s (агрессия запрещена на %s мин, сорвавшиеся триггеры пойдут в чат)",
                            MimicManager.spawnResultText(r), MimicEntity.peacefulMinutes()),
                            r.equals(MimicManager.SPAWN_OK) ? ChatFormatting.AQUA : ChatFormatting.RED);
                    return 1;
                }))

                // build: запустить строительную погоню у ближайшего мимика.
                .then(Commands.literal("build").executes(ctx -> withMimic(ctx, (p, m) -> {
                    // A false result is reported as the mimic having no target; no other cause is
                    // told apart here.
                    boolean ok = m.testForceBuildChase();
                    say(ctx, ok
                            ? ModText.c("cmd.fakefriend.test.build.ok", "строительная погоня запущена")
                            : ModText.c("cmd.fakefriend.test.build.no_target", "не удалось: у мимика нет цели"),
                            ok ? ChatFormatting.GOLD : ChatFormatting.RED);
                })))

                // tower <высота>: под игроком вырастает каменная колонна N блоков,
                // а игрок оказывается на её вершине.
                .then(Commands.literal("tower")
                        .then(Commands.argument("height", IntegerArgumentType.integer(1, 64))
                                .executes(ctx -> {
                                    ServerPlayer p = requirePlayer(ctx);
                                    if (p == null) return 0;
                                    // The argument type limits the height to 1..64, so the loop
                                    // places at most 64 blocks.
                                    int h = IntegerArgumentType.getInteger(ctx, "height");
                                    ServerLevel w = p.level();
                                    // The base is the block the player's feet occupy, so the first
                                    // stone goes into that very block.
                                    BlockPos base = p.blockPosition();
                                    // Stone fills base through base+h-1 and replaces whatever was
                                    // there. For h = 3 and a base at y = 64, that is y = 64, 65
                                    // and 66.
                                    for (int i = 0; i < h; i++) {
                                        w.setBlockAndUpdate(base.above(i), Blocks.STONE.defaultBlockState());
                                    }
                                    // The player lands at base y + h, on top of the column (y = 67
                                    // in the example), centred on X and Z by the +0.5. The empty
                                    // relative set makes every coordinate absolute, and the
                                    // current yaw and pitch are kept.
                                    p.teleportTo(w, base.getX() + 0.5, base.getY() + h,
                                            base.getZ() + 0.5, Set.of(), p.getYRot(), p.getXRot(), false);
                                    say(ctx, ModText.c("cmd.fakefriend.test.tower.done",
                                            "колонна %s блоков построена, вы наверху — теперь мимик должен полезть следом",
                                            h), ChatFormatting.GOLD);
                                    return 1;
                                })))

                // quirk <имя>: немедленно запустить причуду ближайшего мимика.
                .then(Commands.literal("quirk")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests(QUIRK_SUGGESTIONS)
                                .executes(ctx -> withMimic(ctx, (p, m) -> {
                                    String name = StringArgumentType.getString(ctx, "name");
                                    // Case-insensitive linear search over QUIRK_NAMES. The
                                    // position of the first match is the number passed to
                                    // testForceQuirk.
                                    int idx = -1;
                                    for (int i = 0; i < MimicEntity.QUIRK_NAMES.length; i++) {
                                        if (MimicEntity.QUIRK_NAMES[i].equalsIgnoreCase(name)) { idx = i; break; }
                                    }
                                    // -1 means no name matched: the reply lists every quirk name
                                    // and nothing is forced.
                                    if (idx < 0) {
                                        say(ctx, ModText.c("cmd.fakefriend.test.quirk.unknown",
                                                "нет такой причуды. Доступны: %s", String.join(", ", MimicEntity.QUIRK_NAMES)),
                                                ChatFormatting.RED);
                                        return;
                                    }
                                    // A false result is reported as the quirk not starting. The
                                    // reply names aggression, a breakthrough or a sidestep as the
                                    // blocking states.
                                    boolean ok = m.testForceQuirk(idx);
                                    say(ctx, ok
                                            ? ModText.c("cmd.fakefriend.test.quirk.ok", "причуда запущена: %s", name)
                                            : ModText.c("cmd.fakefriend.test.quirk.busy",
                                            "не запустилась (мимик в агрессии, прорыве или sidestep)"),
                                            ok ? ChatFormatting.GOLD : ChatFormatting.RED);
                                }))))

                // personality [reroll]: показать характер ближайшего мимика,
                // reroll — перебросить его.
                .then(Commands.literal("personality")
                        .then(Commands.literal("reroll").executes(ctx -> withMimic(ctx, (p, m) -> {
                            // The reroll happens before the description, so the reply shows the
                            // new personality.
                            m.testRerollPersonality();
                            say(ctx, ModText.c("cmd.fakefriend.test.personality.rerolled",
                                    "новый характер: %s", m.testDescribePersonality()), ChatFormatting.GOLD);
                        })))
                        .executes(ctx -> withMimic(ctx, (p, m) -> {
                            // The bare literal, without "reroll", prints the current personality
                            // and changes nothing.
                            say(ctx, m.testDescribePersonality(), ChatFormatting.AQUA);
                        })))

                // activities on/off: занятия и причуды. Выключить, чтобы
                // наблюдать одно поведение в чистом виде.
                .then(Commands.literal("activities")
                        .then(Commands.argument("on", BoolArgumentType.bool()).executes(ctx -> {
                            // Writes a static field, shared by all MimicEntity code rather than
                            // set per mimic; no nearest mimic is looked up for this branch.
                            MimicEntity.calmActivitiesEnabled = BoolArgumentType.getBool(ctx, "on");
                            say(ctx, ModText.c("cmd.fakefriend.test.activities.state",
                                    "занятия и причуды: %s — выключайте, чтобы наблюдать одно поведение в чистом виде",
                                    MimicEntity.calmActivitiesEnabled), ChatFormatting.GOLD);
                            return 1;
                        })))

                // rotation on/off: игроцкая ротация. on — yaw ведёт прицел,
                // корпус отстаёт; off — yaw задаёт MoveControl, голову LookControl.
                .then(Commands.literal("rotation")
                        .then(Commands.argument("on", BoolArgumentType.bool()).executes(ctx -> {
                            // Also a static field. The reply picks the on or off explanation after
                            // the write and prints the stored value.
                            MimicEntity.playerLikeRotation = BoolArgumentType.getBool(ctx, "on");
                            say(ctx, MimicEntity.playerLikeRotation
                                    ? ModText.c("cmd.fakefriend.test.rotation.on",
                                    "игроцкая ротация: %s — yaw ведёт прицел, корпус отстаёт (как у игрока)",
                                    MimicEntity.playerLikeRotation)
                                    : ModText.c("cmd.fakefriend.test.rotation.off",
                                    "игроцкая ротация: %s — как в 1.16: yaw задаёт MoveControl, голову LookControl",
                                    MimicEntity.playerLikeRotation), ChatFormatting.GOLD);
                            return 1;
                        })))

                // approach [kind] [секунды] [жертва]: форс-запуск
                // приближающихся звуков.
                .then(Commands.literal("approach")
                        .executes(ctx -> {
                            ServerPlayer p = requirePlayer(ctx);
                            if (p == null) return 0;
                            // A null kind and 0 seconds are passed through unchanged; what they
                            // mean is decided inside forceStart, whose returned string is shown as
                            // it is.
                            say(ctx, PhantomApproach.forceStart(p, null, 0), ChatFormatting.AQUA);
                            return 1;
                        })
                        .then(Commands.argument("kind", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("mining", "steps"), b))
                                .executes(ctx -> {
                                    ServerPlayer p = requirePlayer(ctx);
                                    if (p == null) return 0;
                                    // The kind is any single word. The suggestions offer mining
                                    // and steps, but the string is passed on without checking it
                                    // against them.
                                    say(ctx, PhantomApproach.forceStart(p, StringArgumentType.getString(ctx, "kind"), 0), ChatFormatting.AQUA);
                                    return 1;
                                })
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(5, 300))
                                        .executes(ctx -> {
                                            ServerPlayer p = requirePlayer(ctx);
                                            if (p == null) return 0;
                                            // The argument type limits the seconds to 5..300
                                            // before forceStart sees them.
                                            say(ctx, PhantomApproach.forceStart(p, StringArgumentType.getString(ctx, "kind"), IntegerArgumentType.getInteger(ctx, "seconds")), ChatFormatting.AQUA);
                                            return 1;
                                        })
                                        .then(Commands.argument("victim", EntityArgument.player())
                                                .executes(ctx -> {
                                                    // With a victim, the approach targets that player
                                                    // instead of the caller, so this branch needs no
                                                    // player source and skips requirePlayer. The reply
                                                    // is prefixed with the victim's name.
                                                    ServerPlayer victim = EntityArgument.getPlayer(ctx, "victim");
                                                    String r = PhantomApproach.forceStart(victim, StringArgumentType.getString(ctx, "kind"), IntegerArgumentType.getInteger(ctx, "seconds"));
                                                    say(ctx, ModText.c("cmd.fakefriend.test.approach.for_victim", "для %s: %s", victim.getName(), r), ChatFormatting.AQUA);
                                                    return 1;
                                                })))))

                // bloodmoon on|off: on — зарядить кровавую луну (если она ещё
                // не идёт и не заряжена), off — снять заряд и остановить.
                .then(Commands.literal("bloodmoon")
                        .then(Commands.argument("on", BoolArgumentType.bool()).executes(ctx -> {
                            boolean on = BoolArgumentType.getBool(ctx, "on");
                            // Both states are read before anything changes, so the replies below
                            // describe what held when the command was issued.
                            boolean wasRunning = BloodMoonManager.isRunning();
                            // A value of zero or more counts as armed; a negative one counts as
                            // not armed.
                            boolean wasArmed = BloodMoonManager.armedForTime() >= 0L;
                            if (on) {
                                if (wasRunning) {
                                    say(ctx, ModText.c("cmd.fakefriend.test.bloodmoon.already_running",
                                            "кровавая луна уже идёт — команда ничего не изменила, смотрите /fakefriend status"),
                                            ChatFormatting.YELLOW);
                                    return 1;
                                }
                                if (wasArmed) {
                                    say(ctx, ModText.c("cmd.fakefriend.test.bloodmoon.already_armed",
                                            "ночь уже заряжена и ждёт заката — команда ничего не изменила, смотрите /fakefriend status"),
                                            ChatFormatting.YELLOW);
                                    return 1;
                                }
                                // arm returns the overworld clock time at which the blood moon is
                                // set to begin; wait is that time minus the current clock, in
                                // ticks.
                                long at = BloodMoonManager.arm(ctx.getSource().getServer());
                                long now = ctx.getSource().getServer().overworld().getOverworldClockTime();
                                long wait = at - now;
                                // A wait no longer than ARM_LEAD_TICKS counts as starting soon;
                                // otherwise the reply says it waits for sunset. wait / 20 turns
                                // ticks into whole seconds, for example 2400 ticks into 120 s.
                                boolean soon = wait <= BloodMoonManager.ARM_LEAD_TICKS;
                                say(ctx, soon
                                        ? ModText.c("cmd.fakefriend.test.bloodmoon.soon",
                                        "кровавая луна начнётся ЧЕРЕЗ %s с — ночь уже на дворе, ждать заката незачем. Подготовка пошла: скины бледнеют, голос понижается.",
                                        wait / 20L)
                                        : ModText.c("cmd.fakefriend.test.bloodmoon.at_sunset",
                                        "кровавая луна заряжена на ближайший ЗАКАТ: через %s с (%s игровых тиков). Сейчас день, поэтому ждём вечера. Подготовка запущена — скины бледнеют, голос понижается.",
                                        wait / 20L, wait), ChatFormatting.DARK_RED);
                                return 1;
                            }
                            // Both disarm and stop run on every "off", whatever the state was;
                            // disarm's result is kept only to choose the reply.
                            boolean disarmed = BloodMoonManager.disarm();
                            BloodMoonManager.stop(ctx.getSource().getServer(), "команда");
                            // Replies follow a priority: a running moon wins over a disarmed
                            // charge, and the yellow message appears only when neither held.
                            if (wasRunning) {
                                say(ctx, ModText.c("cmd.fakefriend.test.bloodmoon.stopped",
                                        "кровавая луна остановлена"), ChatFormatting.GREEN);
                            } else if (disarmed) {
                                say(ctx, ModText.c("cmd.fakefriend.test.bloodmoon.disarmed",
                                        "заряд снят — ночь не начнётся"), ChatFormatting.GREEN);
                            } else {
                                say(ctx, ModText.c("cmd.fakefriend.test.bloodmoon.nothing",
                                        "кровавая луна не идёт и не заряжена — нечего останавливать"), ChatFormatting.YELLOW);
                            }
                            return 1;
                        })))

                // watcher [near|far [дистанция] | clear]: поставить тестового
                // Смотрителя (по умолчанию в 8 блоках) или убрать тестовых.
                // near СТОИТ и СМОТРИТ, far ТРЯСЁТСЯ и уходит.
                .then(Commands.literal("watcher")
                        .then(Commands.literal("far").executes(ctx -> watcher(ctx, false, WatcherManager.TEST_FIGURE_DISTANCE))
                                .then(Commands.argument("distance", IntegerArgumentType.integer(WatcherManager.TEST_FIGURE_MIN_DISTANCE, WatcherManager.TEST_FIGURE_MAX_DISTANCE))
                                        .executes(ctx -> watcher(ctx, false, IntegerArgumentType.getInteger(ctx, "distance")))))
                        .then(Commands.literal("near").executes(ctx -> watcher(ctx, true, WatcherManager.TEST_FIGURE_DISTANCE))
                                .then(Commands.argument("distance", IntegerArgumentType.integer(WatcherManager.TEST_FIGURE_MIN_DISTANCE, WatcherManager.TEST_FIGURE_MAX_DISTANCE))
                                        .executes(ctx -> watcher(ctx, true, IntegerArgumentType.getInteger(ctx, "distance")))))
                        .then(Commands.literal("clear").executes(ctx -> {
                            // The count returned by removeTestFigures picks the colour: green when
                            // at least one was removed, yellow for zero. The string is passed
                            // along as the reason.
                            int n = WatcherManager.removeTestFigures("команда clear");
                            say(ctx, ModText.c("cmd.fakefriend.test.watcher.cleared",
                                    "убрано тестовых Смотрителей: %s (фигуры расписания и стражи у кровати не тронуты)", n),
                                    n > 0 ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
                            return 1;
                        })))

                // speed-check: замер скорости ближайшего мимика. Итог — в
                // /fakefriend test state и в логе [Mimic] SPEED PROBE.
                .then(Commands.literal("speed-check").executes(ctx -> withMimic(ctx, (p, m) -> {
                    // Only starts the probe. The reply points to the state branch and the log for
                    // the measured result.
                    m.testStartSpeedProbe();
                    say(ctx, ModText.c("cmd.fakefriend.test.speed_check.started",
                            "мерю скорость 2 секунды — убегайте, чтобы он гнался. Результат: /fakefriend test state или в логе [Mimic] SPEED PROBE"),
                            ChatFormatting.AQUA);
                    say(ctx, ModText.c("cmd.fakefriend.test.speed_check.reference",
                            "ориентиры: игрок шагом 4.32 бл/с, бегом 5.61 бл/с"),
                            ChatFormatting.GRAY);
                })))

                // speak: сбросить кулдаун речи — фраза прозвучит на ближайшем тике.
                .then(Commands.literal("speak").executes(ctx -> withMimic(ctx, (p, m) -> {
                    // Resets the speech cooldown so the mimic can speak on its next tick. The
                    // reply notes that speech also depends on a voice-chat mod and a recorded
                    // voice.
                    m.testSpeakNow();
                    say(ctx, ModText.c("cmd.fakefriend.test.speak.done",
                            "кулдаун речи сброшен — фраза прозвучит на ближайшем тике. Нужен установленный Simple Voice Chat и записанный голос."),
                            ChatFormatting.AQUA);
                })))

                // mirror-delay <тики>: насколько носитель отстаёт от оригинала
                // (CARRIER_MIRROR_DELAY), меняется в рантайме.
                .then(Commands.literal("mirror-delay")
                        .then(Commands.argument("ticks", IntegerArgumentType.integer(0, 40))
                                .executes(ctx -> {
                                    int t = IntegerArgumentType.getInteger(ctx, "ticks");
                                    // A static field, so the value is not tied to the nearest
                                    // mimic. The reply converts ticks to seconds: 7 ticks gives
                                    // 0.35 s, and the range maximum of 40 ticks gives 2.00 s.
                                    MimicEntity.CARRIER_MIRROR_DELAY = t;
                                    say(ctx, ModText.c("cmd.fakefriend.test.mirror_delay.set",
                                            "носитель отстаёт от оригинала на %s тиков (%s с)",
                                            t, String.format("%.2f", t / 20.0)), ChatFormatting.AQUA);
                                    return 1;
                                })))

                // approach-toggle on|off: глобальный выключатель приближающихся
                // звуков; off заодно обрывает идущие.
                .then(Commands.literal("approach-toggle")
                        .then(Commands.argument("on", BoolArgumentType.bool()).executes(ctx -> {
                            boolean on = BoolArgumentType.getBool(ctx, "on");
                            // The flag is written and the reply sent first; then, for off, stopAll
                            // ends the approaches already in progress.
                            PhantomApproach.enabled = on;
                            say(ctx, on
                                    ? ModText.c("cmd.fakefriend.test.approach_toggle.on", "приближающиеся звуки включены")
                                    : ModText.c("cmd.fakefriend.test.approach_toggle.off",
                                    "приближающиеся звуки ВЫКЛЮЧЕНЫ (идущие пути тоже оборваны)"),
                                    on ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
                            if (!on) PhantomApproach.stopAll();
                            return 1;
                        })))

                // obituaries on|off: глобальный рычаг ложных некрологов.
                .then(Commands.literal("obituaries")
                        .then(Commands.argument("on", BoolArgumentType.bool()).executes(ctx -> {
                            boolean on = BoolArgumentType.getBool(ctx, "on");
                            // A static flag on BloodMoonManager. This branch only writes it and
                            // reports; nothing else happens here.
                            BloodMoonManager.falseObituaries = on;
                            say(ctx, on
                                    ? ModText.c("cmd.fakefriend.test.obituaries.on",
                                            "ложные некрологи ВКЛЮЧЕНЫ: половине выживших назовут не того убийцу")
                                    : ModText.c("cmd.fakefriend.test.obituaries.off",
                                            "ложные некрологи выключены"),
                                    on ? ChatFormatting.DARK_RED : ChatFormatting.GRAY);
                            return 1;
                        })))

                // shot [имя] — заказать снимок экрана у клиента.
                .then(Commands.literal("shot")
                        .executes(ctx -> shot(ctx, "кадр"))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(ctx -> shot(ctx, StringArgumentType.getString(ctx, "name")))))

                // fog on|off: сервер шлёт клиенту FogPayload.
                .then(Commands.literal("fog")
                        .then(Commands.argument("on", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    ServerPlayer p = requirePlayer(ctx);
                                    if (p == null) return 0;
                                    boolean on = BoolArgumentType.getBool(ctx, "on");
                                    // Sent only to the caller's own client. The server keeps no
                                    // record of the fog state in this code.
                                    ServerPlayNetworking.send(p, new FogPayload(on));
                                    say(ctx, ModText.c("cmd.fakefriend.test.fog.set",
                                            "туман: %s  (под шейдерами Iris эффекта может не быть — шейдерпак считает туман сам)",
                                            on), ChatFormatting.AQUA);
                                    return 1;
                                })))

                // locator <on|off>: подмена точки игрока на Locator Bar позицией
                // мимика. Берётся UUID скопированного игрока, без него — свой.
                .then(Commands.literal("locator")
                        .then(Commands.argument("on", BoolArgumentType.bool()).executes(ctx -> withMimic(ctx, (p, m) -> {
                            boolean on = BoolArgumentType.getBool(ctx, "on");
                            // Falls back to the caller's own UUID when the mimic has copied no
                            // player.
                            UUID src = m.getCopiedPlayerUUID().orElse(p.getUUID());
                            // Sent only to the caller. It pairs the chosen UUID with the mimic's
                            // entity id, and the on flag turns the substitution on or off.
                            ServerPlayNetworking.send(p, new LocatorSpoofPayload(src, m.getId(), on));
                            say(ctx, ModText.c("cmd.fakefriend.test.locator.set",
                                    "подмена точки на Locator Bar: %s (точка игрока %s -> позиция мимика)",
                                    on, src.toString()), ChatFormatting.AQUA);
                        }))))

                // jumpscare — скример от ближайшего мимика (зум FOV + звук).
                .then(Commands.literal("jumpscare").executes(ctx -> withMimic(ctx, (p, m) -> {
                    // Triggers the jumpscare on the nearest mimic; the zoom and sound come from
                    // testJumpscare.
                    m.testJumpscare();
                    say(ctx, ModText.c("cmd.fakefriend.test.jumpscare.done", "скример: зум FOV + звук"), ChatFormatting.RED);
                })))

                // sound <id> — проиграть звук мода у игрока.
                .then(Commands.literal("sound")
                        .then(Commands.argument("id", StringArgumentType.greedyString())
                                .suggests(SOUND_SUGGESTIONS)
                                .executes(ctx -> {
                                    ServerPlayer p = requirePlayer(ctx);
                                    if (p == null) return 0;
                                    // greedyString takes the rest of the input, spaces included.
                                    // The namespace is fixed to fakefriend, so the user types only
                                    // the path.
                                    String path = StringArgumentType.getString(ctx, "id");
                                    // Looks the id up in the sound registry. A null result means
                                    // no such sound is registered, and the command returns 0
                                    // without playing anything.
                                    SoundEvent ev = BuiltInRegistries.SOUND_EVENT.getValue(
                                            Identifier.fromNamespaceAndPath("fakefriend", path));
                                    if (ev == null) {
                                        say(ctx, ModText.c("cmd.fakefriend.test.sound.unknown", "нет такого звука: %s", "fakefriend:" + path), ChatFormatting.RED);
                                        return 0;
                                    }
                                    // A null excluded player means every player in hearing range
                                    // hears the sound, the caller included. It plays at the
                                    // caller's block position at volume and pitch 1.
                                    p.level().playSound(null, p.blockPosition(), ev, SoundSource.HOSTILE, 1f, 1f);
                                    say(ctx, ModText.c("cmd.fakefriend.test.sound.playing", "играю %s", "fakefriend:" + path), ChatFormatting.AQUA);
                                    return 1;
                                })))

                // arm — взвести спавн для теста, отчёт построчно.
                .then(Commands.literal("arm").executes(ctx -> {
                    // Each Component returned by armForTestingText is sent as its own chat line in
                    // aqua.
                    for (Component l : MimicManager.armForTestingText(ctx.getSource().getServer()))
                        say(ctx, l, ChatFormatting.AQUA);
                    return 1;
                }))

                // cycle — прогнать цикл спавна прямо сейчас, отчёт построчно.
                .then(Commands.literal("cycle").executes(ctx -> {
                    // Runs a spawn cycle at once instead of waiting for the interval, and echoes
                    // each report line.
                    for (Component l : MimicManager.runSpawnCycleNowText(ctx.getSource().getServer()))
                        say(ctx, l, ChatFormatting.AQUA);
                    return 1;
                }))

                // interval <секунды> — интервал между проверками спавна
                .then(Commands.literal("interval")
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 3600))
                                .executes(ctx -> {
                                    int s = IntegerArgumentType.getInteger(ctx, "seconds");
                                    // Seconds become ticks at 20 per second: 30 s gives 600 ticks.
                                    // The top of the range, 3600 s, gives 72 000, well within int.
                                    MimicManager.spawnCheckInterval = s * 20;
                                    say(ctx, ModText.c("cmd.fakefriend.test.interval.set", "цикл спавна теперь каждые %s с (боевое значение — 900 с)", s), ChatFormatting.GOLD);
                                    return 1;
                                })))

                // chance <0..100> — шанс спавна
                .then(Commands.literal("chance")
                        .then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                                .executes(ctx -> {
                                    int pc = IntegerArgumentType.getInteger(ctx, "percent");
                                    // The percentage is stored as a fraction: 45 becomes 0.45 and
                                    // 100 becomes 1.0.
                                    MimicManager.spawnChance = pc / 100.0;
                                    say(ctx, ModText.c("cmd.fakefriend.test.chance.set", "шанс спавна теперь %s%% (боевое значение — 45%%)", pc), ChatFormatting.GOLD);
                                    return 1;
                                })))

                // isolation <блоки> — радиус одиночества
                .then(Commands.literal("isolation")
                        .then(Commands.argument("blocks", IntegerArgumentType.integer(0, 256))
                                .executes(ctx -> {
                                    int b = IntegerArgumentType.getInteger(ctx, "blocks");
                                    // Stored as given, in blocks from 0 to 256. The reply suggests
                                    // 0 for testing with two players close together.
                                    MimicManager.isolationDistance = b;
                                    say(ctx, ModText.c("cmd.fakefriend.test.isolation.set", "радиус одиночества теперь %s блоков (боевое значение — 70). Ставьте 0, если проверяете вдвоём рядом.", b), ChatFormatting.GOLD);
                                    return 1;
                                })))

                // reset — сбросить все тестовые крутилки на боевые значения
                .then(Commands.literal("reset").executes(ctx -> {
                    // debugMode is cleared here separately, on top of whatever resetTunables
                    // restores.
                    MimicManager.resetTunables();
                    MimicManager.debugMode = false;
                    say(ctx, ModText.c("cmd.fakefriend.test.reset.done", "все тестовые крутилки сброшены на боевые значения"), ChatFormatting.GREEN);
                    return 1;
                }))

                // axe — перевести ближайшего мимика в агрессию и показать,
                // сколько блоков он прорубил за встречу.
                .then(Commands.literal("axe").executes(ctx -> withMimic(ctx, (p, m) -> {
                    // The same forced aggression as the aggro branch. The second reply line shows
                    // testAxeBlocksBroken against the fixed 16 written in the text.
                    m.testForceAggression();
                    say(ctx, ModText.c("cmd.fakefriend.test.axe.ready", "мимик в агрессии, топор наготове. Встаньте за стеной — прорубится."), ChatFormatting.GOLD);
                    say(ctx, ModText.c("cmd.fakefriend.test.axe.budget", "прорублено за встречу: %s/16", m.testAxeBlocksBroken()), ChatFormatting.GRAY);
                })))

                // rules — отчёт правил спавна для игрока, по строке на правило.
                .then(Commands.literal("rules").executes(ctx -> {
                    // The report is computed for the calling player, so a non-player source gets
                    // the player-only error. Each component goes out as one grey line.
                    ServerPlayer p = requirePlayer(ctx);
                    if (p == null) return 0;
                    for (Component line : MimicManager.spawnRuleReportText(p))
                        say(ctx, line, ChatFormatting.GRAY);
                    return 1;
                }));
    }

    /**
     * watcher: поставить Смотрителя-тест. {@code near} — шаблон «стоит и
     * смотрит», {@code far} — «трясётся и уходит».
     */
    private static int watcher(CommandContext<CommandSourceStack> ctx, boolean near, int distance) {
        // The player check comes before the tier label is built, so a non-player source gets only
        // the player-only error.
        ServerPlayer p = requirePlayer(ctx);
        if (p == null) return 0;
        // The localised tier label, inserted into each placement message below.
        MutableComponent tier = near
                ? ModText.c("cmd.fakefriend.test.watcher.tier.near", "ближний")
                : ModText.c("cmd.fakefriend.test.watcher.tier.far", "дальний");

        if (p.level() instanceof ServerLevel world) {
            // Places the figure from the player's position and yaw. The distance comes either from
            // TEST_FIGURE_DISTANCE or from the argument, which its range already limits. The
            // result carries either an error or the final position and distance.
            WatcherManager.TestPlacement r = WatcherManager.spawnTestFigure(world, p.position(), p.getYRot(), near, distance);
            // On failure only the error text from the placement result is shown, and 0 is
            // returned.
            if (!r.ok()) {
                say(ctx, ModText.c("cmd.fakefriend.test.watcher.failed",
                        "Смотритель (%s) не поставлен: %s", tier, r.error()), ChatFormatting.RED);
                return 0;
            }
            // Coordinates use Locale.ROOT, so the decimal separator is a dot whatever the server
            // locale. y is shown as a whole number; x, z and the distance get one decimal.
            say(ctx, ModText.c("cmd.fakefriend.test.watcher.placed",
                            "поставлен %s Смотритель: %s %s %s — %s бл. впереди, лицом к вам",
                            tier,
                            String.format(Locale.ROOT, "%.1f", r.at().x),
                            String.format(Locale.ROOT, "%.0f", r.at().y),
                            String.format(Locale.ROOT, "%.1f", r.at().z),
                            String.format(Locale.ROOT, "%.1f", r.distance())),
                    ChatFormatting.GREEN);

            // Объяснение — только для выбранного шаблона.
            String abandon = String.format(Locale.ROOT, "%.0f", WatcherEntity.ABANDON_RADIUS);
            // Only the hints for the chosen kind are printed. abandon is formatted once because
            // both kinds use it.
            if (near) {
                String arm = String.format(Locale.ROOT, "%.0f", WatcherEntity.BOLD_ARM_RADIUS);
                say(ctx, ModText.c("cmd.fakefriend.test.watcher.near.behaviour",
                        "  стоит и смотрит; ближе %s бл. — трясётся и достаёт топор; первым не бьёт, ударите — ответит, убить можно", arm), ChatFormatting.GRAY);
                say(ctx, ModText.c("cmd.fakefriend.test.watcher.near.lifetime",
                        "  срока жизни нет: уйдёт, если убьют, если вы дальше %s бл. или чанк выгрузится", abandon), ChatFormatting.GRAY);
                // Compares the distance actually placed, not the one requested, with
                // BOLD_ARM_RADIUS, and warns that the axe will be out from the first tick.
                if (r.distance() <= WatcherEntity.BOLD_ARM_RADIUS) {
                    say(ctx, ModText.c("cmd.fakefriend.test.watcher.near.armed",
                            "  вы ближе %s бл. — топор будет в руке с первого тика", arm), ChatFormatting.GOLD);
                }
            } else {
                String flee = String.format(Locale.ROOT, "%.0f", WatcherEntity.FLEE_RADIUS);
                say(ctx, ModText.c("cmd.fakefriend.test.watcher.far.behaviour",
                        "  трясётся и смотрит; ближе %s бл. или пойдёте к нему — уходит и исчезает за укрытием; любой удар — исчезает", flee), ChatFormatting.GRAY);
                say(ctx, ModText.c("cmd.fakefriend.test.watcher.far.lifetime",
                        "  живёт до %s мин, раньше — если вы дальше %s бл. или чанк выгрузится",
                        5, abandon), ChatFormatting.GRAY);
                if (r.distance() <= WatcherEntity.FLEE_RADIUS) {
                    // The suggested distance is the flee radius rounded up plus 6 blocks: for a
                    // radius of 12.5 that gives 13 + 6 = 19. It only appears in the message and is
                    // not applied.
                    int standOff = (int) Math.ceil(WatcherEntity.FLEE_RADIUS) + 6;
                    say(ctx, ModText.c("cmd.fakefriend.test.watcher.far.too_close",
                            "  !! ближе %s бл.: в первый же тик повернётся спиной и уйдёт. Чтобы стоял и смотрел: /fakefriend test watcher far %s", flee, standOff), ChatFormatting.GOLD);
                }
            }
            // Printed for both kinds, after the kind-specific lines.
            say(ctx, ModText.c("cmd.fakefriend.test.watcher.untouched",
                    "  разбор населения его не трогает; убрать: /fakefriend test watcher clear"), ChatFormatting.GRAY);
            // The test figure is placed even when the watcher switch is off; this line only warns
            // about it.
            if (!WatcherManager.isEnabled()) {
                say(ctx, ModText.c("cmd.fakefriend.test.watcher.disabled",
                        "  выключатель /fakefriend watchers снят — тестовая фигура поставлена всё равно"), ChatFormatting.YELLOW);
            }
            return 1;
        }
        // Reached only when the player's level is not a ServerLevel; 0 signals the failure.
        say(ctx, ModText.c("cmd.fakefriend.test.watcher.no_server_level",
                "Смотритель (%s) не поставлен: мир игрока не серверный", tier), ChatFormatting.RED);
        return 0;
    }

    /** Команды лаборатории работают с ближайшим живым мимиком в мире игрока. */
    private static int withMimic(CommandContext<CommandSourceStack> ctx, MimicAction action) {
        // The same player requirement as the direct branches, so the action never runs without a
        // player.
        ServerPlayer p = requirePlayer(ctx);
        if (p == null) return 0;
        MimicEntity best = null;
        // Squared distances skip the square root. Comparing squares orders mimics the same way as
        // true distances do.
        double bestSq = Double.MAX_VALUE;
        for (MimicEntity m : MimicEntity.ACTIVE_MIMICS) {
            // Null, removed and other-level mimics are skipped, so a mimic in another dimension is
            // never picked, even when it is the only one.
            if (m == null || m.isRemoved() || m.level() != p.level()) continue;
            double d = m.distanceToSqr(p);
            // The strict less-than keeps the first mimic found when two are exactly equally far.
            if (d < bestSq) {
                bestSq = d;
                best = m;
            }
        }
        if (best == null) {
            say(ctx, ModText.c("cmd.fakefriend.test.no_mimic", "рядом нет мимика — сначала /fakefriend test spawn"), ChatFormatting.RED);
            return 0;
        }
        // Returns 1 once the action has run, whatever the action did. Actions report failure only
        // through their chat replies.
        action.run(p, best);
        return 1;
    }

    /** Игрок-источник команды; если его нет — сообщение об ошибке и null. */
    private static ServerPlayer requirePlayer(CommandContext<CommandSourceStack> ctx) {
        // CommandSourceStack.getPlayer gives null when the source is not a player, such as the
        // console. The error is sent here, so callers only need to return 0.
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) say(ctx, ModText.c("cmd.fakefriend.test.player_only", "команду должен выполнять игрок"), ChatFormatting.RED);
        return p;
    }

    private static int shot(CommandContext<CommandSourceStack> ctx, String name) {
        // Checks for a player directly instead of through requirePlayer, so it can give its own
        // message explaining that the client takes the screenshot.
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) {
            say(ctx, ModText.c("cmd.fakefriend.test.shot.player_only", "снимок делает клиент — команду выполняет игрок"), ChatFormatting.RED);
            return 0;
        }
        // The name goes to the client unchanged. The reply assumes the file ends up under
        // run/screenshots with a .png suffix.
        ServerPlayNetworking.send(p, new ShotPayload(name));
        say(ctx, ModText.c("cmd.fakefriend.test.shot.queued", "кадр заказан: run/screenshots/%s.png", name), ChatFormatting.AQUA);
        return 1;
    }

    /**
     * Used for plain strings returned by other classes; it wraps them as a literal in the given
     * colour.
     */
    private static void say(CommandContext<CommandSourceStack> ctx, String msg, ChatFormatting color) {
        // The false flag keeps this feedback from being broadcast to other operators.
        ctx.getSource().sendSuccess(() -> Component.literal(msg).withStyle(color), false);
    }

    /**
     * Java picks this overload for ModText.c results, which are MutableComponent, because it is
     * more specific than the Component overload.
     */
    private static void say(CommandContext<CommandSourceStack> ctx, MutableComponent msg, ChatFormatting color) {
        // withStyle on a MutableComponent changes that component itself and returns it. The styled
        // value is taken before the lambda, so the supplier hands back that same object.
        Component styled = msg.withStyle(color);
        ctx.getSource().sendSuccess(() -> styled, false);
    }

    /** Готовый компонент оборачивается в пустой с нужным цветом. */
    private static void say(CommandContext<CommandSourceStack> ctx, Component msg, ChatFormatting color) {
        // Wrapping in an empty parent passes the colour down to the child through style
        // inheritance without changing the given component. A colour the child sets itself still
        // takes precedence.
        Component styled = Component.empty().withStyle(color).append(msg);
        ctx.getSource().sendSuccess(() -> styled, false);
    }

    /**
     * The on message reads peacefulMinutes when the reply is built, so it shows whatever duration
     * the preceding setPeaceful call left in place.
     */
    private static void sayPeaceful(CommandContext<CommandSourceStack> ctx, boolean on) {
        say(ctx, on
                        ? ModText.c("cmd.fakefriend.test.peaceful.on",
                "МИРНЫЙ РЕЖИМ ВКЛЮЧЁН на %s мин — потом погаснет сам. Сорвавшиеся триггеры пойдут в чат",
                MimicEntity.peacefulMinutes())
                        : ModText.c("cmd.fakefriend.test.peaceful.off",
                "мирный режим выключен — мимик снова может стать агрессивным"),
                on ? ChatFormatting.AQUA : ChatFormatting.GREEN);
    }

    /** Пути всех звуков пространства имён {@code fakefriend} для подсказок {@code sound}. */
    private static List<String> modSoundPaths() {
        List<String> out = new ArrayList<>();
        // Scans the whole sound registry on each call and keeps only paths in the fakefriend
        // namespace. The paths are stored without the namespace, matching what the sound branch
        // expects as input.
        for (SoundEvent e : BuiltInRegistries.SOUND_EVENT) {
            if ("fakefriend".equals(e.location().getNamespace())) {
                out.add(e.location().getPath());
            }
        }
        return out;
    }

    /**
     * Callback for withMimic. It receives the calling player and the nearest live mimic, and
     * reports its outcome only through chat.
     */
    private interface MimicAction {
        void run(ServerPlayer player, MimicEntity mimic);
    }
}
