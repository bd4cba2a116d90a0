package dev.milaria.fakefriend.voice;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.ModText;
import dev.milaria.fakefriend.compat.MindCompat;
import dev.milaria.fakefriend.util.LegacyFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;

/**
 * VOICE STORE: keeps what the bot heard, voices and transcripts, in the
 * server folder instead of memory only, so a restart does not wipe it.
 *
 * <p>Layout (under the server run directory):
 * <pre>
 *   fakefriend-voices/
 *     next-id                ← the segment id counter (must only grow)
 *     &lt;uuid&gt;.voices       ← voice blob (see {@link VoiceVaultFormat})
 *     &lt;uuid&gt;.mind         ← transcripts: a header line, then one
 *                              line per clip starting with {@code id<TAB>}
 * </pre>
 *
 * <p>Switch: the {@code voices.persist} entry in
 * config/fakefriend-voices.properties. Turning persistence off leaves
 * the files where they are; deleting them is {@link #clear}.
 *
 * <p>Saves run on a background thread (the clips are snapshotted
 * first); {@link #saveBlocking} writes on the calling thread. Files age
 * out after {@value #MAX_AGE_DAYS} days unless the player set their own
 * term ({@link VoiceKeep}).
 *
 * <p>Entry points are guarded: any fault is logged and the mod keeps
 * working without the vault.
 */
public final class VoiceVault {
    /** Current store folder name. */
    public static final String DIR = "fakefriend-voices";
    /** Store folder name used by older versions. */
    public static final String LEGACY_DIR = "mimic-voices";
    public static final String CONFIG_FILE = "fakefriend-voices.properties";
    /** Config file name used by older versions. */
    public static final String LEGACY_CONFIG_FILE = "mimic-voices.properties";

    private VoiceVault() {}

    private static final LegacyFiles.Log LOG = new LegacyFiles.Log() {
        @Override public void info(String msg) { FakeFriendMod.LOGGER.info("[Склад] {}", msg); }
        @Override public void warn(String msg) { FakeFriendMod.LOGGER.warn("[Склад] {}", msg); }
    };

    private static final String SND = ".voices";
    private static final String TXT = ".mind";

    /** Default number of days a player's files are kept. */
    public static final long MAX_AGE_DAYS = 14L;

    /**
     * volatile, because init writes these fields and the save threads and command handlers read
     * them.
     */
    private static volatile boolean enabled = true;
    private static volatile Path root;
    private static volatile Path legacyRoot;

    /** Startup entry: open the vault for the server's run folder. */
    public static void init(Path serverRunDir) {
        guarded("открытие", () -> open(serverRunDir));
    }

    /** The store root the .voices/.mind files live under, or
     *  {@code null} before {@link #init}. */
    public static Path dir() { return root; }

    private static void open(Path serverRunDir) {
        // The switch is read before the folder is adopted, and root and legacyRoot are set even
        // when the vault is off. That way clear can still delete files that were left behind.
        enabled = readSwitch(serverRunDir);
        root = adoptDir(serverRunDir);
        // Old-name folder still lying next to the current one, if any.
        legacyRoot = LegacyFiles.leftover(serverRunDir, LEGACY_DIR, root);
        if (!enabled) { FakeFriendMod.LOGGER.info("[Склад] выключен настройкой — голос на диск не пишется"); return; }
        try {
            Files.createDirectories(root);
            // Segment ids must keep growing across restarts, so the
            // counter is restored from the store.
            if (voiceChatHere()) {
                long stored = VoiceVaultFormat.readNextId(root);
                if (stored > 0) {
                    // getAndUpdate with max only ever raises the counter. If ids were handed out
                    // in memory before init, a stored value below them is ignored. Example:
                    // counter 120, stored 80, so it stays 120.
                    long was = MimicVoicechatPlugin.SEGMENT_IDS.getAndUpdate(cur -> Math.max(cur, stored));
                    FakeFriendMod.LOGGER.info("[Склад] счётчик номеров: был {}, стал {}", was, Math.max(was, stored));
                }
            }
            // Keep terms must be loaded before dropStale, or every owner would be aged by whatever
            // daysFor returns before init.
            VoiceKeep.init(root);   // the age-out below needs the players' keep terms
            int dropped = dropStale();
            FakeFriendMod.LOGGER.info("[Склад] {}{}", root,
                    dropped > 0 ? " · просрочено и удалено: " + dropped : "");
        } catch (IOException e) {
            // Any IO fault while opening turns the vault off for this run; isEnabled then stays
            // false.
            enabled = false;
            FakeFriendMod.LOGGER.warn("[Склад] не открылся ({}) — работаем без него", e.toString());
        }
    }

    /** fakefriend-voices.properties under the run directory's {@code config/};
     *  the old mimic-voices.properties is taken over via {@link LegacyFiles}. */
    public static Path configFile(Path runDir) {
        return LegacyFiles.adoptFile(runDir.resolve("config"), CONFIG_FILE,
                LEGACY_CONFIG_FILE, LOG);
    }

    /** Reads the switch, creating the annotated file on first run.
     *  Also reads {@code voices.split}, {@code voices.splitByPhrases}
     *  and {@code voices.admin}. */
    private static boolean readSwitch(Path runDir) {
        Path cfg = configFile(runDir);
        try {
            if (!Files.exists(cfg)) {
                Files.createDirectories(cfg.getParent());
                Files.writeString(cfg,
                        "# СКЛАД ГОЛОСА: переживает ли библиотека перезапуск сервера.\n#\n"
                        + "# true  — клипы игрока сохраняются в <сервер>/fakefriend-voices/\n"
                        + "#         при выходе и при остановке сервера, и поднимаются\n"
                        + "#         обратно при заходе.\n"
                        + "# false — как было до 18 августа: голос живёт только в\n"
                        + "#         памяти и исчезает вместе с процессом.\n#\n"
                        + "# ЭТО ЗАПИСЬ ГОЛОСА НА ДИСК. Файлы не покидают эту машину,\n"
                        + "# стираются командой /fakefriend voices clear, а что лежит —\n"
                        + "# показывает /fakefriend voices. Хранятся 14 дней.\n#\n"
                        + "# Каждый игрок при заходе получает уведомление о записи и\n"
                        + "# может отказаться сам: /fakefriendvoice optout. Список отказов —\n"
                        + "# fakefriend-voices/opt-out.txt; он действует при любом значении ниже.\n#\n"
                        + "# До 17.09.2026 мод звался Mimic, и этот файл —\n"
                        + "# mimic-voices.properties (он переносится сюда сам).\n"
                        + "voices.persist=true\n\n"
                        + "# \u2500\u2500\u2500 НАРЕЗКА ГОЛОСА \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n#\n"
                        + "# voices.split — обрезать тишину по краям клипа и делить\n"
                        + "# его по ПАУЗАМ. Выключать почти никогда не нужно: без\n"
                        + "# этого в библиотеку ложатся клипы вида «девять секунд,\n"
                        + "# из которых семь — тишина», и мимик проигрывает их\n"
                        + "# целиком, с паузой посреди фразы. Замер 18.09 на живых\n"
                        + "# записях: удерживает 99.98 % энергии звука.\n"
                        + "voices.split=true\n\n"
                        + "# voices.splitByPhrases — делить длинные куски ещё и по\n"
                        + "# ЗНАКАМ ПРЕПИНАНИЯ, спрашивая расшифровку у рассудка.\n"
                        + "# С 18.09.2026 выключено: на коротких кусках текст врёт\n"
                        + "# чаще, чем помогает, а платить за обращение приходится\n"
                        + "# на каждом клипе. Включать — только чтобы сравнить.\n"
                        + "voices.splitByPhrases=false\n",
                        StandardCharsets.UTF_8);
                FakeFriendMod.LOGGER.info("[Склад] создан {} — выключатель там", cfg);
                // On first run the method returns here. The split fields keep their initial
                // values, and VoiceAdmin.init and the admin-block append are not reached.
                return true;                                    // default: on
            }
            Properties props = new Properties();
            try (Reader in = Files.newBufferedReader(cfg, StandardCharsets.UTF_8)) {
                props.load(in);
            }
            // Boolean.parseBoolean is true only for "true" in any letter case. Any other value,
            // typos included, reads as false.
            splitEnabled = Boolean.parseBoolean(props.getProperty("voices.split", "true"));
            phraseSplitEnabled = Boolean.parseBoolean(props.getProperty("voices.splitByPhrases", "false"));
            VoiceAdmin.init(props.getProperty("voices.admin", ""));
            // Older files lack the admin block: append it with its comments.
            appendIfMissing(cfg, "voices.admin", VoiceAdmin.CONFIG_BLOCK);
            return Boolean.parseBoolean(props.getProperty("voices.persist", "true"));
        } catch (IOException e) {
            // A config that cannot be read leaves the vault on. The split settings keep their
            // previous values.
            FakeFriendMod.LOGGER.warn("[Склад] выключатель не прочитался ({}) — считаю включённым", e.toString());
            return true;
        }
    }

    /** Appends {@code block} to an existing config file if the file does
     *  not mention {@code key} yet - a tail append, never a full rewrite.
     *  A missing file is skipped silently. */
    private static void appendIfMissing(Path cfg, String key, String block) {
        try {
            if (cfg == null || !Files.exists(cfg)) return;
            String text = Files.readString(cfg, StandardCharsets.UTF_8);
            // A plain substring test: the key appearing anywhere, even inside a comment, counts as
            // present.
            if (text.contains(key)) return;
            // The leading newline keeps the block from joining a last line that has no line break.
            Files.writeString(cfg, "\n" + block, StandardCharsets.UTF_8,
                    StandardOpenOption.APPEND);
            FakeFriendMod.LOGGER.info("[Склад] в {} дописана настройка {}", cfg.getFileName(), key);
        } catch (IOException e) {
            FakeFriendMod.LOGGER.warn("[Склад] настройку {} дописать не вышло: {}",
                    key, e.toString());
        }
    }

    /** Setting {@code voices.split}: trim silence at the clip edges and
     *  cut clips at pauses. */
    private static volatile boolean splitEnabled = true;
    /** Setting {@code voices.splitByPhrases}: also cut long pieces at
     *  punctuation, using transcripts. Off by default. */
    private static volatile boolean phraseSplitEnabled = false;
    /** Setting {@code voices.split}. */
    public static boolean splitEnabled() { return splitEnabled; }
    /** Setting {@code voices.splitByPhrases}. */
    public static boolean phraseSplitEnabled() { return phraseSplitEnabled; }

    /** Whether the vault is switched on and its folder is known. */
    public static boolean isEnabled() { return enabled && root != null; }

    /** Whether the voicechat mod is loaded; without it there is nothing
     *  to save or restore. */
    private static boolean voiceChatHere() {
        return FabricLoader.getInstance().isModLoaded("voicechat");
    }

    // ────────────────────────────────────────────────────────────────
    //  Save - the recorder snapshot goes to disk.
    // ────────────────────────────────────────────────────────────────

    /** Asynchronous snapshot save. The segment list is copied under the
     *  recorder lock before the thread starts, and any failure is
     *  logged without touching the bot. */
    public static void save(UUID player) {
        // Opt-out / off / plugin-gone: never write a snapshot - bail
        // before the async thread is even spawned.
        if (!voiceChatHere() || !isEnabled() || player == null) {
            return;
        }
        if (VoiceOptOut.isOptedOut(player)) {
            return;
        }
        MimicVoicechatPlugin.Recorder r = MimicVoicechatPlugin.recorders.get(player);
        if (r == null) return;

        // Copied under the recorder lock so the writer works on a fixed list while recording goes
        // on.
        List<MimicVoicechatPlugin.Segment> snapshot = new ArrayList<>();
        synchronized (r) {
            snapshot.addAll(r.dialogs);
            snapshot.addAll(r.sounds);
        }
        if (snapshot.isEmpty()) return;

        // The Mind-mod library is exported on this thread, before the
        // writer thread starts.
        final String[] mind = MindCompat.exportLibrary(player);

        Thread t = new Thread(() -> guarded("сохранение " + shortId(player), () -> writeOut(player, snapshot, mind)),
                "fakefriend-vault-save");
        // A daemon thread does not hold the JVM open, so an unfinished write can be cut off at
        // exit. saveBlocking is the variant that finishes before it returns.
        t.setDaemon(true);
        t.start();
    }

    /** Blocking variant of {@link #save}: writes on the calling thread. */
    public static void saveBlocking(UUID player) {
        if (!voiceChatHere() || !isEnabled() || player == null) return;
        if (VoiceOptOut.isOptedOut(player)) return;
        MimicVoicechatPlugin.Recorder r = MimicVoicechatPlugin.recorders.get(player);
        if (r == null) return;
        List<MimicVoicechatPlugin.Segment> snapshot = new ArrayList<>();
        synchronized (r) {
            snapshot.addAll(r.dialogs);
            snapshot.addAll(r.sounds);
        }
        if (snapshot.isEmpty()) return;
        writeOut(player, snapshot, MindCompat.exportLibrary(player));
    }

    private static void writeOut(UUID player, List<MimicVoicechatPlugin.Segment> segs,
                                         String[] mindLines) {
        long t0 = System.currentTimeMillis();
        Path snd = root.resolve(player + SND);
        Path txt = root.resolve(player + TXT);
        List<VoiceVaultFormat.Clip> clips = new ArrayList<>();
        long bytes = 0;
        for (MimicVoicechatPlugin.Segment s : segs) {
            // Only segments that passed the speech gate are stored.
            if (!s.passedSpeechGate()) continue;
            VoiceVaultFormat.Clip c = new VoiceVaultFormat.Clip(
                    s.id, s.isDialog, s.loudness, s.origin.name(), s.packets);
            clips.add(c);
            bytes += c.bytes();
        }
        // No clip passed the gate: nothing is written and the existing files stay as they are.
        if (clips.isEmpty()) return;

        try {
            int written = VoiceVaultFormat.write(snd, clips);
            // When the blob write stores nothing, the transcripts and next-id are left untouched
            // as well.
            if (written == 0) return;

            // Transcripts are written only when the Mind mod exported
            // more than the header line.
            if (mindLines != null && mindLines.length > 1) {
                // Atomic write (tmp + ATOMIC_MOVE), so a crash mid-write
                // never leaves a half-written transcript file.
                Path txtTmp = root.resolve(player + TXT + ".tmp");
                Files.write(txtTmp, String.join("\n", mindLines).getBytes(StandardCharsets.UTF_8));
                // ATOMIC_MOVE throws an IOException where the file system cannot move atomically.
                // That lands in the catch below, and the clip blob is already written.
                Files.move(txtTmp, txt, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            // Written after the clips, so the stored counter covers every id just saved.
            VoiceVaultFormat.writeNextId(root, MimicVoicechatPlugin.SEGMENT_IDS.get());

            FakeFriendMod.LOGGER.info("[Склад] {} сохранён: клипов {} · {} КБ · за {} мс",
                    shortId(player), written, bytes / 1024, System.currentTimeMillis() - t0);
        } catch (IOException e) {
            FakeFriendMod.LOGGER.warn("[Склад] {} не сохранился: {}", shortId(player), e.toString());
        }
    }

    // ────────────────────────────────────────────────────────────────
    //  Load - back into the live recorder.
    // ────────────────────────────────────────────────────────────────

    /**
     * Restore a player's clips from disk into the live recorder.
     * Idempotent by segment id (running it twice never duplicates a
     * clip), and the install runs under the recorder lock.
     * @return how many NEW clips were restored
     */
    public static int load(UUID player) {
        if (!voiceChatHere() || !isEnabled() || player == null) return 0;
        // Expired files are removed first, so a stale blob is never restored.
        dropStale();
        // Opt-out: never restore audio; a player who chose to opt out
        // also gets their files cleared.
        if (VoiceOptOut.isOptedOut(player)) {
            // Only a player who chose to opt out loses their files. Other opt-out states just skip
            // the restore.
            if (VoiceOptOut.hasChosenOut(player)) clear(player);
            return 0;
        }
        Path snd = root.resolve(player + SND);
        // Returning before computeIfAbsent means a player without a file gets no recorder.
        if (!Files.exists(snd)) return 0;   // keep the recorder uninstantiated

        long t0 = System.currentTimeMillis();
        MimicVoicechatPlugin.Recorder r = MimicVoicechatPlugin.recorders.computeIfAbsent(player,
                MimicVoicechatPlugin.Recorder::new);
        // Parse the file outside the recorder lock; only the id set and
        // the final install run under it.
        List<MimicVoicechatPlugin.Segment> restored = new ArrayList<>();
        try {
            for (VoiceVaultFormat.Clip c : VoiceVaultFormat.read(snd)) {
                restored.add(new MimicVoicechatPlugin.Segment(c.id(), c.packets(), c.dialog(), true, c.loudness(), originOf(c.origin())));
            }
        } catch (IOException e) {
            FakeFriendMod.LOGGER.warn("[Склад] {}: файл не прочитался ({})", shortId(player), e.toString());
            return 0;
        }
        // An empty blob changes neither the counter nor the recorder.
        if (restored.isEmpty()) return 0;
        // Keep SEGMENT_IDS strictly above every restored id so a fresh
        // clip can never collide with a stored one.
        MimicVoicechatPlugin.SEGMENT_IDS.updateAndGet(cur -> Math.max(cur, maxIdOf(restored) + 1));
        long added = 0;
        int fresh = 0;
        synchronized (r) {
            // Ids already in memory are skipped, so a repeated restore
            // neither duplicates clips nor counts their bytes twice.
            Set<Long> have = new HashSet<>();
            for (MimicVoicechatPlugin.Segment s : r.dialogs) have.add(s.id);
            for (MimicVoicechatPlugin.Segment s : r.sounds) have.add(s.id);
            for (MimicVoicechatPlugin.Segment s : restored) {
                // Set.add returns false for an id already present, so a repeated load neither
                // re-adds the clip nor counts its bytes again.
                if (!have.add(s.id)) continue;   // already in memory - do not count it again
                fresh++;
                (s.isDialog ? r.dialogs : r.sounds).addLast(s);
                r.totalBytes += s.bytes;
                added += s.bytes;
            }
            // Respect the cap: if banked + restored exceeds it, the
            // oldest clips are dropped.
            evict(r);
        }

        // The player may have opted out while the file was read without
        // the lock: drop the restored clips and skip the transcripts.
        if (VoiceOptOut.isOptedOut(player)) {
            MimicVoicechatPlugin.recorders.remove(player, r);
            return 0;
        }

        // Transcripts - only once the clips are back, and only when the
        // Mind mod is present. Only lines whose id belongs to a clip
        // still in memory are passed on.
        int withText = 0;
        Path txt = root.resolve(player + TXT);
        if (Files.exists(txt)
                && MindCompat.isPresent()) {
            try {
                List<String> lines = Files.readAllLines(txt, StandardCharsets.UTF_8);
                Set<Long> alive = new HashSet<>();
                // The id set is rebuilt after eviction, so transcript lines for clips evicted just
                // now are dropped too.
                synchronized (r) {
                    for (MimicVoicechatPlugin.Segment s : r.dialogs) alive.add(s.id);
                    for (MimicVoicechatPlugin.Segment s : r.sounds) alive.add(s.id);
                }
                List<String> keep = new ArrayList<>();
                for (int i = 0; i < lines.size(); i++) {
                    // The first line is the file header and is kept as is.
                    if (i == 0) { keep.add(lines.get(i)); continue; }
                    int at = lines.get(i).indexOf('\t');
                    if (at < 0) continue;                    // not a transcript line
                    try {
                        // The id is the text before the first tab. A line without a tab, or with a
                        // non-numeric id, never reaches the Mind mod.
                        if (alive.contains(Long.parseLong(lines.get(i).substring(0, at)))) {
                            keep.add(lines.get(i));
                        }
                    } catch (NumberFormatException ignored) { /* malformed id - skipped */ }
                }
                withText = MindCompat.importLibrary(player, keep.toArray(new String[0]));
            } catch (IOException e) {
                FakeFriendMod.LOGGER.warn("[Склад] {}: расшифровки не прочитались: {}",
                        shortId(player), e.toString());
            }
        }

        FakeFriendMod.LOGGER.info("[Склад] {} поднят: клипов {} (уже были в памяти {}) · {} КБ · с текстом {} · за {} мс",
                shortId(player), fresh, restored.size() - fresh, added / 1024, withText,
                System.currentTimeMillis() - t0);
        return fresh;
    }

    /** Stored origin name back to the enum: a missing one is LEGACY,
     *  an unknown one is treated as SYNTH. */
    private static MimicVoicechatPlugin.Origin originOf(String raw) {
        if (raw == null) return MimicVoicechatPlugin.Origin.LEGACY;
        try {
            return MimicVoicechatPlugin.Origin.valueOf(raw);
        } catch (IllegalArgumentException unknown) {
            // A name this version does not know: SYNTH, so the clip is
            // never broadcast.
            FakeFriendMod.LOGGER.warn("[Склад] неизвестное происхождение клипа «{}» — считаю синтезом, в эфир не пойдёт", raw);
            // Unknown names fall back to SYNTH rather than LEGACY, so clips from a newer format
            // are never broadcast.
            return MimicVoicechatPlugin.Origin.SYNTH;
        }
    }

    /**
     * Returns 0 for an empty list. load calls it only after checking that the list is not empty.
     */
    private static long maxIdOf(List<MimicVoicechatPlugin.Segment> segs) {
        long m = 0;
        for (MimicVoicechatPlugin.Segment s : segs) m = Math.max(m, s.id);
        return m;
    }

    /** Drops the oldest clips, dialogs first, while the recorder holds
     *  more than 110 MiB. */
    private static void evict(MimicVoicechatPlugin.Recorder r) {
        // Oldest first: pollFirst takes the head of the deque, and restored clips were added at
        // the tail. Dialogs are emptied before any sound is touched. The loop stops when both
        // deques are empty, even if totalBytes is still above the cap.
        while (r.totalBytes > MimicVoicechatPlugin.MAX_TOTAL_BYTES) {
            ArrayDeque<MimicVoicechatPlugin.Segment> from =
                    !r.dialogs.isEmpty() ? r.dialogs : r.sounds;
            if (from.isEmpty()) break;
            MimicVoicechatPlugin.Segment gone = from.pollFirst();
            r.totalBytes -= gone.bytes;
            // The Mind mod forgets the evicted id, so no transcript points at a clip that is gone.
            MindCompat.forgetSegment(gone.id);
        }
    }

    // ────────────────────────────────────────────────────────────────
    //  Clear + overview - /fakefriend voices.
    // ────────────────────────────────────────────────────────────────

    /** Delete one player's files, or (null) the whole store - in the
     *  current folder and in a leftover legacy folder.
     *  @return number of files removed */
    public static int clear(UUID player) {
        // The decision journal goes together with the clips.
        if (player == null) MindJournal.clearAll();
        else MindJournal.forget(player);
        VoiceKeep.forget(player);   // their storage agreement goes with their clips
        // Both folders are cleared, since the legacy folder is still aged and wiped alongside the
        // current one.
        return clearIn(root, player) + clearIn(legacyRoot, player);
    }

    private static int clearIn(Path dir, UUID player) {
        if (dir == null) return 0;
        if (!Files.isDirectory(dir)) return 0;
        int n = 0;
        try (var files = Files.list(dir)) {
            for (Path p : files.toList()) {
                if (!clearable(p.getFileName().toString(), player)) continue;
                Files.deleteIfExists(p);
                n++;
            }
        } catch (IOException e) {
            FakeFriendMod.LOGGER.warn("[Склад] уборка не удалась: {}", e.toString());
        }
        return n;
    }

    /** Whether clear(player) may delete this file: the player's own
     *  files, or with a null player every .voices/.mind file - but
     *  never the fixed bookkeeping files. */
    public static boolean clearable(String fileName, UUID player) {
        if (fileName == null) return false;
        if (neverExpires(fileName)) return false;
        // With no player only .voices and .mind files go; any other name in the folder is kept.
        if (player == null) return fileName.endsWith(SND) || fileName.endsWith(TXT);
        // Matches every file whose name starts with the uuid (.voices, .mind and a leftover
        // .mind.tmp).
        return fileName.startsWith(player.toString());
    }

    /** Bookkeeping files that are never cleared or aged out. */
    public static boolean neverExpires(String fileName) {
        return "next-id".equals(fileName)
                || "opt-out.txt".equals(fileName)
                || "hranenie.txt".equals(fileName)
                || "consent-server-id.txt".equals(fileName)
                || "soglasiya.log".equals(fileName);
    }

    /** Who owns this store file: the uuid its name starts with (both
     *  .voices and .mind share the prefix). Null for files that do not
     *  start with a uuid. */
    static UUID ownerOfFile(String fileName) {
        // A uuid in canonical text form is 36 characters. Names shorter than that cannot carry
        // one.
        if (fileName == null || fileName.length() < 36) return null;
        try {
            return UUID.fromString(fileName.substring(0, 36));
        } catch (IllegalArgumentException notUuid) {
            return null;
        }
    }

    /** Deletes files older than their owner's keep term
     *  ({@link VoiceKeep}), in the current and the legacy folder; a term
     *  of 0 means keep forever. */
    private static int dropStale() { return dropStaleIn(root) + dropStaleIn(legacyRoot); }

    private static int dropStaleIn(Path dir) {
        if (dir == null) return 0;
        if (!Files.isDirectory(dir)) return 0;
        long now = System.currentTimeMillis();
        int n = 0;
        try (var files = Files.list(dir)) {
            for (Path p : files.toList()) {
                String name = p.getFileName().toString();
                if (neverExpires(name)) continue;
                // Every file not listed in neverExpires is aged, including names without a uuid
                // prefix (owner null) and leftover .tmp files.
                UUID owner = ownerOfFile(name);
                int days = VoiceKeep.daysFor(owner);
                if (days == VoiceKeep.FOREVER) continue;             // kept forever
                // days is widened to long by the long literal, so large terms do not overflow int.
                // Example: 14 days gives 14 × 86,400,000 = 1,209,600,000 ms.
                long edge = now - days * 86_400_000L;
                // A file modified exactly at the edge is kept. Only strictly older files are
                // deleted.
                if (Files.getLastModifiedTime(p).toMillis() >= edge) continue;
                Files.deleteIfExists(p);
                n++;
            }
        } catch (IOException e) {
            FakeFriendMod.LOGGER.warn("[Склад] просроченное не убралось: {}", e.toString());
        }
        return n;
    }

    /** /fakefriend voices report rows, one line per stored player. */
    public static List<String> report() {
        List<String> out = new ArrayList<>();

        // Opt-out lines come first; the summary line is inserted after them.
        out.addAll(VoiceOptOut.reportLines());
        int head = out.size();

        if (!isEnabled()) {
            out.add("Склад ВЫКЛЮЧЕН — голос на диск не пишется");
            return out;
        }
        long total = 0;
        List<Path> snd = new ArrayList<>();
        try (var files = Files.list(root)) {
            for (Path p : files.toList()) {
                if (p.getFileName().toString().endsWith(SND)) snd.add(p);
            }
        } catch (IOException e) {
            out.add("Склад не читается: " + e);
            return out;
        }
        // Sorted by file name so the report lists players in a stable order.
        snd.sort(Comparator.comparing(p -> p.getFileName().toString()));
        if (legacyRoot != null) {
            out.add("!! рядом осталась прежняя папка склада " + legacyRoot
                    + " — её клипы не поднимаются, но стираются и стареют вместе с новыми");
        }
        for (Path p : snd) {
            try {
                long size = Files.size(p);
                total += size;
                // Removing the extension leaves the uuid, and the row shows only its first 8
                // characters.
                String name = p.getFileName().toString().replace(SND, "");
                boolean text = Files.exists(root.resolve(name + TXT));
                out.add(String.format("  %s · %d КБ · расшифровки %s · хранить %s · сохранён %s",
                        name.substring(0, 8), size / 1024, text ? "есть" : "НЕТ",
                        VoiceKeep.name(VoiceKeep.daysFor(ownerOfFile(name + SND))),
                        Files.getLastModifiedTime(p)));
            } catch (IOException ignored) { /* file vanished meanwhile - skipped */ }
        }
        // The summary goes in after the opt-out lines but is built last, because the totals come
        // from the loop above.
        out.add(head, String.format(
                "Склад: игроков %d · всего %d КБ · срок по умолчанию %d дней (у %d задан свой)",
                snd.size(), total / 1024, MAX_AGE_DAYS, VoiceKeep.customised().size()));
        if (MindJournal.isEnabled()) {
            out.add("Тетрадь решений ВКЛЮЧЕНА: " + MindJournal.file()
                    + " (подробнее: /fakefriend ai marks)");
        }
        return out;
    }

    /** {@link #report()} as ModText lines. */
    public static List<Component> reportText() {
        List<Component> out = new ArrayList<>();

        // Opt-out lines come first; the summary line is inserted after them.
        out.addAll(VoiceOptOut.reportText());
        int head = out.size();

        if (!isEnabled()) {
            out.add(ModText.c("voice.fakefriend.vault.off",
                    "Склад ВЫКЛЮЧЕН — голос на диск не пишется"));
            return out;
        }
        long total = 0;
        List<Path> snd = new ArrayList<>();
        try (var files = Files.list(root)) {
            for (Path p : files.toList()) {
                if (p.getFileName().toString().endsWith(SND)) snd.add(p);
            }
        } catch (IOException e) {
            out.add(ModText.c("voice.fakefriend.vault.unreadable",
                    "Склад не читается: %s", e.toString()));
            return out;
        }
        snd.sort(Comparator.comparing(p -> p.getFileName().toString()));
        if (legacyRoot != null) {
            out.add(ModText.c("voice.fakefriend.vault.legacy_dir",
                    "!! рядом осталась прежняя папка склада %s — её клипы не поднимаются, но стираются и стареют вместе с новыми",
                    legacyRoot.toString()));
        }
        for (Path p : snd) {
            try {
                long size = Files.size(p);
                total += size;
                String name = p.getFileName().toString().replace(SND, "");
                boolean text = Files.exists(root.resolve(name + TXT));
                out.add(ModText.c("voice.fakefriend.vault.player",
                        "  %s · %s КБ · расшифровки %s · хранить %s · сохранён %s",
                        name.substring(0, 8), Long.valueOf(size / 1024),
                        text
                                ? ModText.c("voice.fakefriend.vault.transcripts_yes", "есть")
                                : ModText.c("voice.fakefriend.vault.transcripts_no", "НЕТ"),
                        keepName(VoiceKeep.daysFor(ownerOfFile(name + SND))),
                        Files.getLastModifiedTime(p).toString()));
            } catch (IOException ignored) { /* file vanished meanwhile - skipped */ }
        }
        // Same order as in report(): the summary is placed at index head after the totals are
        // known.
        out.add(head, ModText.c("voice.fakefriend.vault.total",
                "Склад: игроков %s · всего %s КБ · срок по умолчанию %s дней (у %s задан свой)",
                Integer.valueOf(snd.size()), Long.valueOf(total / 1024), Long.valueOf(MAX_AGE_DAYS),
                Integer.valueOf(VoiceKeep.customised().size())));
        if (MindJournal.isEnabled()) {
            out.add(ModText.c("voice.fakefriend.vault.journal_on",
                    "Тетрадь решений ВКЛЮЧЕНА: %s (подробнее: /fakefriend ai marks)",
                    String.valueOf(MindJournal.file())));
        }
        return out;
    }

    /** Compact lifetime label: "forever" for 0, else "<N> d.". */
    private static Component keepName(int days) {
        // FOREVER is the term that dropStaleIn never deletes.
        return days == VoiceKeep.FOREVER
                ? ModText.c("voice.fakefriend.vault.keep_forever", "навсегда")
                : ModText.c("voice.fakefriend.vault.keep_days", "%s дн.", Integer.valueOf(days));
    }

    // ── migration ──────────────────────────────────────────────────

    /**
     * The store folder migration from the old folder name, using
     * {@link LegacyFiles}; files present under both names are handed to
     * {@link #mergeSameName}.
     *
     * @return the store folder the .voices/.mind files live under
     */
    public static Path adoptDir(Path serverRunDir) {
        return LegacyFiles.adoptDir(serverRunDir, DIR, LEGACY_DIR,
                VoiceVault::mergeSameName, LOG);
    }

    /**
     * Same-named files that can be merged without losing data:
     *  - {@code opt-out.txt}: union of both lists
     *    ({@link VoiceOptOut#mergeFiles});
     *  - {@code next-id}: the larger counter survives.
     * Anything else is not merged.
     * @return whether the file was merged
     */
    public static boolean mergeSameName(Path legacy, Path current) throws IOException {
        String name = current.getFileName().toString();
        if ("opt-out.txt".equals(name)) {
            VoiceOptOut.mergeFiles(legacy, current);
            return true;
        }
        if ("next-id".equals(name)) {
            // readNextId takes the folder, not the file, so each file's parent is passed.
            long legacyNext = VoiceVaultFormat.readNextId(legacy.getParent());
            long currentNext = VoiceVaultFormat.readNextId(current.getParent());
            // The larger counter wins; when the values are equal or smaller, the current file
            // stays as it is.
            if (legacyNext > currentNext) {
                Files.writeString(current, Long.toString(legacyNext));
            }
            return true;
        }
        return false;
    }

    // ── internals ──────────────────────────────────────────────────

    private static void guarded(String what, Runnable job) {
        // Catches Throwable, errors included, so the vault can never break the server thread or
        // the save thread.
        try { job.run(); }
        catch (Throwable t) {  // never let a vault fault break the caller
            FakeFriendMod.LOGGER.warn("[Склад] {} — отказ ({}). Мод продолжает работать без склада.",
                    what, t.toString());
        }
    }

    private static String shortId(UUID u) {
        // The first 8 characters of the uuid text, used only to shorten log and report lines.
        return u.toString().substring(0, 8);
    }
}
