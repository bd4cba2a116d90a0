/*
 * Records a judge's reply decisions to a JSONL file under fakefriend-voices and lets game masters
 * mark them from chat buttons or commands, while keeping running counts for summaries. init reads
 * the switch from the voice config and calls open, which resets in-memory state and, when
 * recording is on, queues a trim-and-scan job that sets the next decision number. tick drains
 * decision lines from MindCompat every tenth qualifying call, broadcasts a debug line when
 * MimicEntity.peaceful() is true, and queues appends when recording is on. Counters and the
 * recent-decision queue change at once on the calling thread, while all file work runs in
 * submission order on one daemon writer thread.
 */
package dev.milaria.fakefriend.voice;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.ModText;
import dev.milaria.fakefriend.compat.MindCompat;
import dev.milaria.fakefriend.entity.MimicEntity;
import dev.milaria.fakefriend.voice.MindJournalFormat.Counts;
import dev.milaria.fakefriend.voice.MindJournalFormat.Decision;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/**
 * Тетрадь решений судьи: решения рассудка, снятые с ленты утилиты, копятся в
 * resheniya.jsonl, а гейм-мастер отмечает их прямо в чате.
 *
 * Всё, что трогает файл, уходит в одну нитку записи.
 */
public final class MindJournal {

    /** Ключ выключателя в конфиге голосов. */
    public static final String SWITCH_KEY = "decisions.persist";

    /** Потолок размера файла тетради. */
    public static final long MAX_BYTES = 2L * 1024 * 1024;
    /** Сколько последних решений держим в памяти для отметок. */
    public static final int RECENT = 64;

    /** Лента решений снимается раз в столько тиков. */
    private static final int TICK_PERIOD = 10;

    /**
     * Runtime recording flag; isEnabled also requires file to be set, so it reads false before
     * open.
     */
    private static volatile boolean enabled;
    /**
     * Path of resheniya.jsonl; null until open runs, which summaries and forget treat as not
     * opened yet.
     */
    private static volatile Path file;
    /**
     * Single-thread executor created once by open and reused by later opens; close sets it to
     * null, after which submit drops every job.
     */
    private static volatile ExecutorService writer;
    /**
     * Becomes true only on the writer thread, after nextId has been set from the file. Because it
     * is volatile and written last, a reader that sees true also sees the new nextId.
     */
    private static volatile boolean scanned;
    /**
     * Each update builds a whole new Counts rather than changing one in place, so summaries that
     * copy it to a local see one consistent set of numbers.
     */
    private static volatile MindJournalFormat.Counts counts =
            new MindJournalFormat.Counts(0, 0, 0, 0, 0, 0, 0);
    /** Нумерация продолжается с наибольшего номера, найденного в файле. */
    private static final AtomicLong nextId = new AtomicLong(1);
    /**
     * Newest decisions for marking by number, capped at RECENT. Every access synchronizes on the
     * deque itself, because tick, markApply and clearAll can run on different threads.
     */
    private static final Deque<Decision> recent = new ArrayDeque<>();
    /** Гейм-мастера, скрывшие у себя кнопки отметок. */
    private static final Set<UUID> mutedButtons = ConcurrentHashMap.newKeySet();

    /**
     * Last value sent to MindCompat.setJournalArmed. null means nothing has been sent yet, so the
     * next arm call always goes through.
     */
    private static volatile Boolean armedSent;
    /**
     * Counts only the tick calls that pass the enabled and scanned gates, so the ten-call period
     * starts over from wherever those gates open.
     */
    private static int tickCounter;

    /** Блок с пояснением выключателя, который пишется в конфиг. */
    private static final String SWITCH_BLOCK = """
            # ТЕТРАДЬ РЕШЕНИЙ СУДЬИ: копятся ли живые случаи для обучения модели.
            #
            # true  — каждое решение рассудка (что услышано, какие пять ответов
            #         рассматривались, что выбрано) пишется в
            #         <сервер>/fakefriend-voices/resheniya.jsonl, а оператор
            #         может отмечать их прямо в чате: [в тему] [мимо] [молчать].
            # false — не пишется ничего (ЗНАЧЕНИЕ ПО УМОЛЧАНИЮ).
            #
            # ЭТО РАСШИФРОВКИ РЕЧИ ИГРОКОВ. Включив, вы записываете на диск то,
            # что люди говорят в голосовой чат, — словами. Файл не покидает эту
            # машину, стирается вместе с голосом (/fakefriend voices clear и
            # /fakefriendvoice optout), хранится столько же дней и не растёт
            # больше 2 МБ. Пока тетрадь включена, каждый зашедший видит об этом
            # отдельную строку в уведомлении о записи голоса.
            decisions.persist=false
            """;

    /**
     * Static-only holder; never instantiated.
     */
    private MindJournal() {
    }

    /** Читает выключатель из конфига и открывает тетрадь в папке fakefriend-voices. */
    public static void init(Path serverRunDir) {
        // Catches Throwable so any failure, whether reading the switch or creating the writer, is
        // only logged and server startup goes on without the journal.
        try {
            // The switch is read first, so open receives a settled on or off value.
            open(serverRunDir.resolve("fakefriend-voices"), readSwitch(serverRunDir));
        } catch (Throwable t) {
            FakeFriendMod.LOGGER.warn("[Тетрадь] не открылась ({}) — решения не копятся", t.toString());
        }
    }

    /** Открывает тетрадь в каталоге dir; у включённой подсчёт строк уходит в нитку записи. */
    public static void open(Path dir, boolean on) {
        // Resets all in-memory state before anything else, so a reopen on another directory
        // carries over no numbers, counts or recent decisions from the old file.
        file = dir.resolve("resheniya.jsonl");
        enabled = on;
        recent.clear();
        scanned = false;
        counts = new MindJournalFormat.Counts(0, 0, 0, 0, 0, 0, 0);
        // Numbering starts at 1 until the scan job replaces it with the file's highest number plus
        // one.
        nextId.set(1);
        // Only the first open creates the thread. Jobs still queued against an earlier file run
        // before this open's scan, in order.
        if (writer == null) {
            writer = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "fakefriend-journal");
                t.setDaemon(true);
                return t;
            });
        }
        // Clearing the remembered state forces the next arm call to reach MindCompat even if the
        // value matches what was last sent.
        armedSent = null;
        // The utility is armed when either the disk or the chat debug line needs decisions.
        arm(on || MimicEntity.peaceful());
        if (!on) {
            FakeFriendMod.LOGGER.info("[Тетрадь] выключена ({}=false) — решения судьи не записываются", SWITCH_KEY);
            return;
        }
        // Trims before scanning, so the counts and the highest number describe only the entries
        // that survive the size cap and the age cutoff.
        submit("подсчёт", () -> {
            MindJournalFormat.trim(file, MAX_BYTES, oldestAllowedMs());
            counts = MindJournalFormat.scan(file);
            nextId.set(counts.maxId() + 1);
            scanned = true;
            FakeFriendMod.LOGGER.info("[Тетрадь] {} · решений {} · отмечено {}", file, counts.total(), counts.marked());
        });
    }

    /**
     * Читает выключатель из конфига голосов. Нет файла или ключа — дописывает
     * блок с пояснением и считает тетрадь выключенной.
     */
    static boolean readSwitch(Path serverRunDir) {
        // The switch lives in the voice config file that VoiceVault names for this run directory.
        Path cfg = VoiceVault.configFile(serverRunDir);
        try {
            if (Files.exists(cfg)) {
                String text = Files.readString(cfg, StandardCharsets.UTF_8);
                // Plain substring test: the key appearing anywhere, even inside a comment line,
                // counts as present and leads to Properties parsing below.
                if (!text.contains(SWITCH_KEY)) {
                    // The leading newline keeps the appended block off the end of a last line that
                    // has no line break.
                    Files.writeString(cfg, "\n" + SWITCH_BLOCK, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
                    FakeFriendMod.LOGGER.info("[Тетрадь] в {} дописан выключатель {} (по умолчанию выключено)",
                            cfg.getFileName(), SWITCH_KEY);
                    // A freshly appended block always reads as off, without parsing.
                    return false;
                }
                Properties props = new Properties();
                try (Reader in = Files.newBufferedReader(cfg, StandardCharsets.UTF_8)) {
                    props.load(in);
                }
                // Only a value that parseBoolean accepts as true, in any case, turns recording on;
                // a key present only in a comment yields the default false.
                return Boolean.parseBoolean(props.getProperty(SWITCH_KEY, "false"));
            }
            // No config file yet: creates its directories and writes the explained block alone,
            // with recording off.
            Files.createDirectories(cfg.getParent());
            Files.writeString(cfg, SWITCH_BLOCK, StandardCharsets.UTF_8);
            return false;
        } catch (IOException e) {
            FakeFriendMod.LOGGER.warn("[Тетрадь] выключатель не прочитался ({}) — считаю выключенной", e.toString());
            return false;
        }
    }

    /**
     * Both conditions are needed, because enabled can be set by setEnabled before open has given a
     * path.
     */
    public static boolean isEnabled() {
        return enabled && file != null;
    }

    public static Path file() {
        return file;
    }

    /** Включает или выключает запись до перезапуска; false — если состояние не изменилось. */
    public static boolean setEnabled(boolean on) {
        // Returns false without touching the arm state when the flag already has the requested
        // value; the change is not written to the config, so it lasts until restart.
        if (enabled == on) return false;
        enabled = on;
        arm(on || MimicEntity.peaceful());
        // Scans only on the first switch-on after opening disabled. Unlike open, this job does not
        // trim first, and tick waits until scanned is true.
        if (on && !scanned) {
            submit("подсчёт", () -> {
                counts = MindJournalFormat.scan(file);
                nextId.set(counts.maxId() + 1);
                scanned = true;
            });
        }
        FakeFriendMod.LOGGER.warn("[Тетрадь] решения судьи {} руками", on ? "ЗАПИСЫВАЮТСЯ" : "больше не записываются");
        return true;
    }

    /** Останавливает нитку записи, давая ей до 5 с дописать очередь. */
    public static void close() {
        // Reads the field once so the null check and the shutdown act on the same executor.
        ExecutorService w = writer;
        if (w == null) return;
        // Cleared before shutdown, so any submit from here on finds null and drops its job.
        writer = null;
        w.shutdown();
        try {
            // Queued jobs still run after shutdown. If they take longer than 5 s, this returns
            // anyway, leaving the daemon thread to finish or die with the process.
            if (!w.awaitTermination(5, TimeUnit.SECONDS)) {
                FakeFriendMod.LOGGER.warn("[Тетрадь] запись не успела закончиться за 5 с");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Dedupes the signal: MindCompat is called only when the wanted state differs from the last
     * one sent, or after open has reset it to null.
     */
    private static void arm(boolean want) {
        if (armedSent != null && armedSent == want) return;
        armedSent = want;
        MindCompat.setJournalArmed(want);
    }

    /**
     * Раз в TICK_PERIOD тиков снимает ленту решений с утилиты: в чат — строкой
     * отладки, на диск — в тетрадь.
     */
    public static void tick(MinecraftServer server) {
        // Reads both flags once per call, so one batch is handled under a single decision about
        // chat and disk.
        boolean vChat = MimicEntity.peaceful();
        boolean naDisk = isEnabled();
        // Called before the early returns, so a change in peaceful mode re-arms or disarms the
        // utility on the very next call.
        arm(naDisk || vChat);
        if (!naDisk && !vChat) return;
        // While the file is still being counted, this returns before the period counter moves, so
        // no decision is numbered from a stale nextId.
        if (naDisk && !scanned) return; // пока файл не подсчитан, номера решений неизвестны

        // For example, qualifying calls 1 to 9 return here and call 10 proceeds; each period
        // restarts only after another ten qualifying calls.
        if (++tickCounter % TICK_PERIOD != 0) return;
        String[] tape;
        try {
            // Catches Throwable so a missing or failing utility just skips this period; the next
            // attempt comes ten qualifying calls later.
            tape = MindCompat.drainJournal();
        } catch (Throwable t) {
            return; // утилита недоступна — попробуем на следующем шаге
        }
        if (tape.length == 0) return;

        List<String> lines = new ArrayList<>(tape.length);
        for (String raw : tape) {
            // Malformed tape lines are logged and skipped, and they take no number.
            MindJournalFormat.Tape t = MindJournalFormat.fromTape(raw);
            if (t == null) {
                FakeFriendMod.LOGGER.warn("[Тетрадь] строка ленты не той формы — утилита и мод разъехались по контракту?");
                continue;
            }
            // Numbers are used only when writing to disk. Chat-only decisions get 0, which
            // debugLine leaves out of its tag.
            Decision d = new Decision(
                    naDisk ? nextId.getAndIncrement() : 0,
                    System.currentTimeMillis(),
                    nameOf(server, t.speakerUuid()),
                    t.speakerUuid(),
                    nameOf(server, t.copiedUuid()),
                    t.stage(),
                    t.judge(),
                    t.judgedMs(),
                    t.cue(),
                    t.candidates(),
                    t.pick());
            // The debug line goes out through MimicEntity.broadcast, separate from the
            // game-master-only button prompt.
            if (vChat) {
                MimicEntity.broadcast(server, debugLine(d));
            }
            if (naDisk) {
                lines.add(MindJournalFormat.toJson(d, null));
                remember(d);
                // Buttons appear only when the decision is both stored and numbered and chat
                // output is on, since a mark needs a stored number.
                if (vChat) show(server, d);
            }
        }
        // Empty when recording is off or every tape line was malformed, so no counts change and no
        // job is queued.
        if (lines.isEmpty()) return;

        // Счётчики двигаем сразу, не дожидаясь записи на диск.
        counts = new MindJournalFormat.Counts(
                counts.total() + lines.size(), nextId.get() - 1, counts.marked(),
                counts.good(), counts.miss(), counts.silence(), counts.should());
        // Append and trim run in one job, so the file is brought back under the cap right after
        // each write. The lines list is not touched again on this thread.
        submit("запись", () -> {
            MindJournalFormat.append(file, lines);
            MindJournalFormat.trim(file, MAX_BYTES, oldestAllowedMs());
        });
    }

    /**
     * Appends the newest decision and drops the oldest past RECENT; the 65th add evicts the first.
     */
    private static void remember(Decision d) {
        synchronized (recent) {
            recent.addLast(d);
            while (recent.size() > RECENT) recent.pollFirst();
        }
    }

    /** id < 0 — последнее решение; иначе — решение с этим номером. */
    private static Decision recall(long id) {
        // Returns null when nothing is held or the number has been evicted. A negative id means
        // the latest; otherwise it searches from newest to oldest.
        synchronized (recent) {
            if (recent.isEmpty()) return null;
            if (id < 0) return recent.peekLast();
            for (var it = recent.descendingIterator(); it.hasNext(); ) {
                Decision d = it.next();
                if (d.id() == id) return d;
            }
            return null;
        }
    }

    /**
     * Returns null for null or blank input. An online player gives their name; otherwise it gives
     * the first 8 characters, so "1234abcd-…" becomes "1234abcd". A malformed UUID string falls
     * through to the same prefix.
     */
    private static String nameOf(MinecraftServer server, String uuid) {
        if (uuid == null || uuid.isBlank()) return null;
        try {
            ServerPlayer p = server.getPlayerList().getPlayer(java.util.UUID.fromString(uuid));
            if (p != null) return p.getName().getString();
        } catch (IllegalArgumentException ignored) {
        }
        return uuid.length() >= 8 ? uuid.substring(0, 8) : uuid;
    }

    /** Подсказка с кнопками — только гейм-мастерам ({@link #canMark}), не скрывшим их. */
    private static void show(MinecraftServer server, Decision d) {
        // Built once and sent to every player who can mark and has not hidden buttons.
        Component line = promptFor(d);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!canMark(p) || mutedButtons.contains(p.getUUID())) continue;
            p.sendSystemMessage(line, false);
        }
    }

    /**
     * Shown only when MimicEntity.peaceful() is true and regardless of the recording flag, to the
     * same audience as the button prompt. It ends with the segment number.
     */
    public static void notePlayed(MinecraftServer server, String road, String said, long segmentId) {
        if (server == null) return;
        if (!MimicEntity.peaceful()) return;
        MutableComponent line = ModText.c("journal.fakefriend.played.tag", "[сказал] ")
                .withStyle(ChatFormatting.DARK_GRAY);
        line.append(MimicEntity.roadName(road).withStyle(ChatFormatting.GRAY));
        line.append(Component.literal(" ").withStyle(ChatFormatting.GRAY));
        line.append(ModText.c("journal.fakefriend.said_quoted", "«%s»", cut(said)).withStyle(ChatFormatting.AQUA));
        line.append(Component.literal(" #" + segmentId).withStyle(ChatFormatting.DARK_GRAY));
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!canMark(p) || mutedButtons.contains(p.getUUID())) continue;
            p.sendSystemMessage(line, false);
        }
    }

    /** Отмечать решения может только игрок с правами гейм-мастера. */
    public static boolean canMark(ServerPlayer p) {
        // A null player can never mark.
        return p != null && p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Показывает или скрывает игроку кнопки отметок; true — если набор изменился. */
    public static boolean buttonsFor(java.util.UUID who, boolean on) {
        // on removes the player from the hidden set, off adds them. The result is true only when
        // membership changed, so showing an already-shown player returns false.
        return on ? mutedButtons.remove(who) : mutedButtons.add(who);
    }

    public static boolean buttonsShown(java.util.UUID who) {
        // Players never added to the hidden set see buttons by default.
        return !mutedButtons.contains(who);
    }

    /** Строка-подсказка с кнопками отметок. */
    public static Component promptFor(Decision d) {
        // Shows the number, the shortened cue and the reply, or a silence word when said is null.
        MutableComponent line = ModText.c("journal.fakefriend.prompt.tag", "[судья #%s] ", d.id())
                .withStyle(ChatFormatting.DARK_GRAY);
        line.append(ModText.c("journal.fakefriend.prompt.cue", "«%s» → ", cut(d.cue()))
                .withStyle(ChatFormatting.GRAY));
        line.append(d.said() == null
                ? ModText.c("journal.fakefriend.prompt.silent", "молчит").withStyle(ChatFormatting.DARK_AQUA)
                : ModText.c("journal.fakefriend.said_quoted", "«%s»", cut(d.said())).withStyle(ChatFormatting.AQUA));
        line.append(Component.literal("  "));
        // Both labels send the same "ok" verdict. A silent decision shows "[верно]" and gets no
        // "[молчать]" button, since silence was already the choice.
        line.append(button(d.said() == null
                        ? ModText.c("journal.fakefriend.button.right", "[верно]")
                        : ModText.c("journal.fakefriend.button.ok", "[в тему]"), "ok", d.id(), ChatFormatting.GREEN,
                ModText.c("journal.fakefriend.hover.right", "решение верное — так и надо было")));
        line.append(Component.literal(" "));
        line.append(button(ModText.c("journal.fakefriend.button.miss", "[мимо]"), "miss", d.id(), ChatFormatting.RED,
                ModText.c("journal.fakefriend.hover.miss", "ответ не в тему")));
        if (d.said() != null) {
            line.append(Component.literal(" "));
            line.append(button(ModText.c("journal.fakefriend.button.silence", "[молчать]"), "silence", d.id(),
                    ChatFormatting.GOLD,
                    ModText.c("journal.fakefriend.hover.silence", "надо было промолчать")));
        }
        line.append(ModText.c("journal.fakefriend.prompt.should", " надо: ").withStyle(ChatFormatting.DARK_GRAY));
        // Candidate buttons are numbered from 1 and send "pick n". The hover shows the full
        // candidate text, not the shortened form.
        for (int i = 0; i < d.candidates().size(); i++) {
            line.append(button(Component.literal("[" + (i + 1) + "]"), "pick " + (i + 1), d.id(), ChatFormatting.YELLOW,
                    ModText.c("journal.fakefriend.hover.should", "надо было: «%s»", d.candidates().get(i))));
            if (i < d.candidates().size() - 1) line.append(Component.literal(" "));
        }
        return line;
    }

    /** Строка отладки решения: реплика, все кандидаты и выбор судьи, без кнопок. */
    public static String debugLine(Decision d) {
        // Uses § color codes for plain text output. The number appears only when it is above 0, so
        // chat-only decisions show just "[судья]".
        StringBuilder sb = new StringBuilder("§8[судья");
        if (d.id() > 0) sb.append(" #").append(d.id());
        sb.append("] §7«").append(cut(d.cue())).append("» §f→ ");
        for (int i = 0; i < d.candidates().size(); i++) {
            if (i > 0) sb.append(" §8· ");
            // pick is a 0-based index: with pick 1 among three candidates, the second is shown as
            // "▶2." and the tail reads "ВЫБРАЛ 2". A negative pick ends with "молчит".
            boolean vzyal = i == d.pick();
            sb.append(vzyal ? "§e▶" : "§7").append(i + 1).append(". «")
                    .append(cut(d.candidates().get(i))).append('»');
        }
        sb.append(" §f→ ")
                .append(d.pick() >= 0 ? "§aВЫБРАЛ " + (d.pick() + 1) : "§6молчит")
                .append(" §8(").append(d.judgedMs()).append(" мс)");
        return sb.toString();
    }

    private static Component button(Component label, String verdict, long id, ChatFormatting color, Component hover) {
        // Clicking runs the command text "/fakefriend ai mark <verdict> #<id>", and the hover
        // repeats that command on its own line.
        String command = "/fakefriend ai mark " + verdict + " #" + id;
        // The label and hover are copied before styling, so the components passed in are not
        // restyled.
        return label.copy().withStyle(st -> st.withColor(color)
                .withClickEvent(new ClickEvent.RunCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(hover.copy()
                        .append(Component.literal("\n" + command)).withStyle(ChatFormatting.GRAY))));
    }

    /**
     * Caps text at 40 characters, counted in UTF-16 units. A 50-character string becomes its first
     * 39 plus "…"; null becomes an empty string.
     */
    private static String cut(String s) {
        if (s == null) return "";
        return s.length() <= 40 ? s : s.substring(0, 39) + "…";
    }

    /**
     * Ставит отметку по словам "в тему" | "мимо" | "молчать" | "надо <n>".
     * Счётчики двигаются сразу, запись в файл догоняет в нитке.
     */
    public static List<String> mark(String raw, String who) {
        // Applies the mark first and only then formats the result; each call counts and queues the
        // mark once.
        Marked m = markApply(raw, who);
        List<String> out = new ArrayList<>();
        switch (m.kind()) {
            case OFF -> {
                out.add("Тетрадь решений выключена — отмечать нечего.");
                out.add("  включить: /fakefriend ai marks on (насовсем — " + SWITCH_KEY + " в config/fakefriend-voices.properties)");
            }
            case UNPARSED -> {
                out.add("Не понял отметку «" + raw + "».");
                out.add("  бывает: в тему · мимо · молчать · надо <номер>");
            }
            case NOTHING -> out.add("Отмечать нечего: с подъёма сервера судья ещё не решал.");
            // wanted is the 1-based number that was asked for; the candidate count is omitted when
            // the decision is no longer in memory.
            case NO_CANDIDATE -> out.add("У решения #" + m.id()
                    + " нет кандидата номер " + m.wanted()
                    + (m.have() < 0 ? "" : " (их " + m.have() + ")"));
            // The cue and reply context is added only when the decision could be recalled from
            // memory.
            case DONE -> out.add("Решение #" + m.id() + ": " + word(m.verdict(), m.pick())
                    + (m.decision() == null ? ""
                    : "  («" + cut(m.decision().cue()) + "» → "
                    + (m.decision().said() == null ? "молчание" : "«" + cut(m.decision().said()) + "»") + ")"));
        }
        return out;
    }

    /** То же, что {@link #mark}, но переводимыми строками. */
    public static List<Component> markText(String raw, String who) {
        // Runs markApply again, so calling both this and mark for one input would count and write
        // the mark twice.
        Marked m = markApply(raw, who);
        List<Component> out = new ArrayList<>();
        switch (m.kind()) {
            case OFF -> {
                out.add(ModText.c("journal.fakefriend.mark.off", "Тетрадь решений выключена — отмечать нечего."));
                out.add(ModText.c("journal.fakefriend.mark.off_how",
                        "  включить: /fakefriend ai marks on (насовсем — %s в config/%s)",
                        "decisions.persist", "fakefriend-voices.properties"));
            }
            case UNPARSED -> {
                out.add(ModText.c("journal.fakefriend.mark.unparsed", "Не понял отметку «%s».", raw));
                out.add(ModText.c("journal.fakefriend.mark.words", "  бывает: в тему · мимо · молчать · надо <номер>"));
            }
            case NOTHING -> out.add(ModText.c("journal.fakefriend.mark.nothing",
                    "Отмечать нечего: с подъёма сервера судья ещё не решал."));
            // Picks a message with or without the candidate count, following the same rule as
            // mark.
            case NO_CANDIDATE -> out.add(m.have() < 0
                    ? ModText.c("journal.fakefriend.mark.no_candidate",
                    "У решения #%s нет кандидата номер %s", m.id(), m.wanted())
                    : ModText.c("journal.fakefriend.mark.no_candidate_of",
                    "У решения #%s нет кандидата номер %s (их %s)", m.id(), m.wanted(), m.have()));
            case DONE -> {
                MutableComponent line = ModText.c("journal.fakefriend.mark.done", "Решение #%s: %s",
                        m.id(), wordText(m.verdict(), m.pick()));
                if (m.decision() != null) {
                    line.append(ModText.c("journal.fakefriend.mark.done_ctx", "  («%s» → %s)",
                            cut(m.decision().cue()),
                            m.decision().said() == null
                                    ? ModText.c("journal.fakefriend.mark.silence_word", "молчание")
                                    : ModText.c("journal.fakefriend.said_quoted", "«%s»", cut(m.decision().said()))));
                }
                out.add(line);
            }
        }
        return out;
    }

    /**
     * Possible outcomes of one mark attempt, checked in this order in markApply.
     */
    private enum Kind { OFF, UNPARSED, NOTHING, NO_CANDIDATE, DONE }

    /**
     * wanted is 1-based, pick is 0-based, and have is -1 when the candidate count is unknown.
     * decision is null when the number is not among the recent ones.
     */
    private record Marked(Kind kind, long id, int wanted, int have,
                          MindJournalFormat.Verdict verdict, int pick, Decision decision) {
    }

    private static Marked markApply(String raw, String who) {
        // Marking is refused while recording is off, before the text is even parsed.
        if (!isEnabled()) return new Marked(Kind.OFF, -1, 0, -1, null, -1, null);
        MindJournalFormat.Request req = MindJournalFormat.parseVerdict(raw);
        if (req == null) return new Marked(Kind.UNPARSED, -1, 0, -1, null, -1, null);
        // A negative request id asks for the latest decision.
        Decision d = recall(req.id());
        // An explicit number is kept even when it is no longer in memory; whether it exists is
        // then decided only when the writer applies the mark to the file.
        long id = req.id() >= 0 ? req.id() : (d == null ? -1 : d.id());
        // Reached only for a request for the latest decision while memory is empty.
        if (id < 0) return new Marked(Kind.NOTHING, -1, 0, -1, null, -1, null);
        if (req.verdict() == MindJournalFormat.Verdict.SHOULD) {
            int n = req.shouldPick();
            // The upper bound is checked only when the decision is in memory. For example, with
            // three candidates "надо 4" gives n=3, which fails here with wanted 4 and have 3.
            if (n < 0 || (d != null && n >= d.candidates().size())) {
                return new Marked(Kind.NO_CANDIDATE, id, n + 1, d == null ? -1 : d.candidates().size(),
                        req.verdict(), n, d);
            }
        }
        MindJournalFormat.Mark m = new MindJournalFormat.Mark(
                req.verdict(), req.shouldPick(), who, System.currentTimeMillis());
        // Tallies go up now, before the writer thread applies the mark. If applying fails later,
        // that is only logged.
        counts = new MindJournalFormat.Counts(counts.total(), counts.maxId(), counts.marked() + 1,
                counts.good() + (req.verdict() == MindJournalFormat.Verdict.GOOD ? 1 : 0),
                counts.miss() + (req.verdict() == MindJournalFormat.Verdict.MISS ? 1 : 0),
                counts.silence() + (req.verdict() == MindJournalFormat.Verdict.SILENCE ? 1 : 0),
                counts.should() + (req.verdict() == MindJournalFormat.Verdict.SHOULD ? 1 : 0));
        // The job captures the resolved id and the built Mark, so later calls do not change what
        // gets written.
        submit("отметка", () -> {
            if (!MindJournalFormat.applyMark(file, id, m)) {
                FakeFriendMod.LOGGER.warn("[Тетрадь] решения #{} нет в файле — отметка не легла", id);
            }
        });
        return new Marked(Kind.DONE, id, 0, -1, req.verdict(), req.shouldPick(), d);
    }

    /**
     * Shows pick as 1-based: pick 2 reads "№3".
     */
    private static String word(MindJournalFormat.Verdict v, int pick) {
        return switch (v) {
            case GOOD -> "в тему";
            case MISS -> "мимо";
            case SILENCE -> "надо было промолчать";
            case SHOULD -> "надо было №" + (pick + 1);
        };
    }

    /**
     * Translatable counterpart of word, with the same 1-based pick.
     */
    private static Component wordText(MindJournalFormat.Verdict v, int pick) {
        return switch (v) {
            case GOOD -> ModText.c("journal.fakefriend.word.ok", "в тему");
            case MISS -> ModText.c("journal.fakefriend.word.miss", "мимо");
            case SILENCE -> ModText.c("journal.fakefriend.word.silence", "надо было промолчать");
            case SHOULD -> ModText.c("journal.fakefriend.word.should", "надо было №%s", pick + 1);
        };
    }

    /** Сводка тетради строками. */
    public static List<String> summaryLines() {
        List<String> out = new java.util.ArrayList<>();
        // Checks run in order: not opened, then off, then the full statistics.
        if (file == null) { out.add("Тетрадь решений не открыта (сервер ещё поднимается?)"); return out; }
        if (!enabled) {
            out.add("Тетрадь решений ВЫКЛЮЧЕНА — решения судьи не записываются");
            out.add("  включить до перезапуска: /fakefriend ai marks on");
            out.add("  насовсем: "+SWITCH_KEY+"=true в config/fakefriend-voices.properties");
            return out;
        }
        // Copied once, so every number in the report comes from the same record.
        Counts c = counts;
        out.add("Тетрадь решений: " + file);
        // Until the count job finishes, the figures show only decisions and marks made since the
        // last open.
        if (!scanned) out.add("  (файл ещё считается — числа ниже неполные)");
        out.add(String.format("  решений %d · отмечено %d", c.total(), c.marked()));
        out.add(String.format("  из них: в тему %d · мимо %d · надо было молчать %d · надо было другое %d",
                c.good(), c.miss(), c.silence(), c.should()));
        if (!MindCompat.isPresent()) {
            out.add("  !! утилиты FakeFriend AI нет — новых решений не будет");
        } else if (!MindCompat.isOn()) {
            out.add("  !! рассудок выключен — новых решений не будет");
        }
        // MAX_BYTES divided by 1024*1024 prints 2.
        out.add(String.format("  потолок %d МБ · срок хранения %d дней (как у голоса) — забирайте файл до срока",
                MAX_BYTES / (1024 * 1024), VoiceVault.MAX_AGE_DAYS));
        out.add("  формат: jsonl, поля cue/candidates/pick как в тетради стенда,");
        out.add("  плюс mark (ok|miss|silence|should) и mark_pick — обучение читает как есть");
        out.add("  отметить последнее: /fakefriend ai mark в тему | мимо | молчать | надо <номер>");
        return out;
    }

    /** То же, что {@link #summaryLines}, но переводимыми строками. */
    public static List<Component> summaryText() {
        List<Component> out = new ArrayList<>();
        if (file == null) {
            out.add(ModText.c("journal.fakefriend.summary.not_open",
                    "Тетрадь решений не открыта (сервер ещё поднимается?)"));
            return out;
        }
        if (!enabled) {
            out.add(ModText.c("journal.fakefriend.summary.off",
                    "Тетрадь решений ВЫКЛЮЧЕНА — решения судьи не записываются"));
            out.add(ModText.c("journal.fakefriend.summary.off_now",
                    "  включить до перезапуска: /fakefriend ai marks on"));
            out.add(ModText.c("journal.fakefriend.summary.off_forever",
                    "  насовсем: %s=true в config/%s", SWITCH_KEY, "fakefriend-voices.properties"));
            return out;
        }
        // Copied once, as in summaryLines, so all figures match each other.
        Counts c = counts;
        out.add(ModText.c("journal.fakefriend.summary.file", "Тетрадь решений: %s", file.toString()));
        if (!scanned) out.add(ModText.c("journal.fakefriend.summary.counting",
                "  (файл ещё считается — числа ниже неполные)"));
        out.add(ModText.c("journal.fakefriend.summary.counts", "  решений %s · отмечено %s", c.total(), c.marked()));
        out.add(ModText.c("journal.fakefriend.summary.breakdown",
                "  из них: в тему %s · мимо %s · надо было молчать %s · надо было другое %s",
                c.good(), c.miss(), c.silence(), c.should()));
        if (!MindCompat.isPresent()) {
            out.add(ModText.c("journal.fakefriend.summary.no_utility",
                    "  !! утилиты FakeFriend AI нет — новых решений не будет"));
        } else if (!MindCompat.isOn()) {
            out.add(ModText.c("journal.fakefriend.summary.mind_off",
                    "  !! рассудок выключен — новых решений не будет"));
        }
        out.add(ModText.c("journal.fakefriend.summary.limits",
                "  потолок %s МБ · срок хранения %s дней (как у голоса) — забирайте файл до срока",
                MAX_BYTES / (1024 * 1024), VoiceVault.MAX_AGE_DAYS));
        out.add(ModText.c("journal.fakefriend.summary.format_1",
                "  формат: jsonl, поля cue/candidates/pick как в тетради стенда,"));
        out.add(ModText.c("journal.fakefriend.summary.format_2",
                "  плюс mark (ok|miss|silence|should) и mark_pick — обучение читает как есть"));
        out.add(ModText.c("journal.fakefriend.summary.how",
                "  отметить последнее: /fakefriend ai mark в тему | мимо | молчать | надо <номер>"));
        return out;
    }

    /** Стирает из тетради решения игрока; работа идёт в нитке записи. */
    public static void forget(UUID player) {
        // Does not depend on the recording flag, so a player's entries can be erased while
        // recording is off; it does nothing before open.
        if (file == null || player == null) return;
        String uuid = player.toString();
        // Runs on the writer thread after any queued appends, so lines written just before are
        // also searched.
        submit("стирание", () -> {
            int gone = MindJournalFormat.forget(file, uuid);
            // Counts are rebuilt from the file only when something was removed.
            if (gone > 0) {
                counts = MindJournalFormat.scan(file);
                FakeFriendMod.LOGGER.info("[Тетрадь] {}: решений стёрто {}", uuid.substring(0, 8), gone);
            }
        });
    }

    /** Стирает тетрадь целиком; true — если файл был. */
    public static boolean clearAll() {
        // Does nothing and returns false before open.
        if (file == null) return false;
        // Existence is checked on the calling thread before the delete is queued, so the result
        // describes the file at call time.
        boolean existed = Files.exists(file);
        // maxId is kept while the tallies go to zero, and nextId is not reset, so new decisions
        // keep counting up after a clear.
        counts = new MindJournalFormat.Counts(0, counts.maxId(), 0, 0, 0, 0, 0);
        // Emptying memory too means no cleared decision can still be marked by number.
        synchronized (recent) {
            recent.clear();
        }
        // Queued behind any pending appends, so lines still waiting to be written are deleted with
        // the file.
        submit("стирание", () -> {
            Files.deleteIfExists(file);
            FakeFriendMod.LOGGER.info("[Тетрадь] стёрта целиком");
        });
        return existed;
    }

    /** Решения старше 14 дней срезаются. */
    private static long oldestAllowedMs() {
        // 14 days × 86 400 000 ms gives 1 209 600 000 ms. Entries older than now minus that are
        // trimmed.
        return System.currentTimeMillis() - 1209600000L;
    }

    /**
     * A Runnable-like task that may throw IOException, so file jobs can be written as plain
     * lambdas.
     */
    @FunctionalInterface
    private interface Job {
        void run() throws IOException;
    }

    /** Ставит работу в нитку записи; её ошибки уходят только в лог. */
    private static void submit(String what, Job job) {
        // Reads the field once, then drops the job without a log line when the writer is gone or
        // shut down.
        ExecutorService w = writer;
        if (w == null || w.isShutdown()) return;
        try {
            // A failing job is logged with its label and does not stop later jobs. The single
            // thread keeps jobs in submission order.
            w.execute(() -> {
                try {
                    job.run();
                } catch (Throwable t) {
                    FakeFriendMod.LOGGER.warn("[Тетрадь] {} — отказ ({})", what, t.toString());
                }
            });
        } catch (Throwable t) {
            // Also logs a job the executor refuses to accept.
            FakeFriendMod.LOGGER.warn("[Тетрадь] {} не встало в очередь ({})", what, t.toString());
        }
    }

    /** Тестам: дождаться, пока нитка допишет начатое. */
    public static void awaitQuietForTest() {
        // Queues a marker and waits for it. Because the one thread runs jobs in order, the marker
        // firing means every earlier job has finished, within up to 5 s.
        ExecutorService w = writer;
        if (w == null) return;
        CountDownLatch done = new CountDownLatch(1);
        w.execute(done::countDown);
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                FakeFriendMod.LOGGER.warn("[Тетрадь] полоса записи не ответила за 5 с");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
