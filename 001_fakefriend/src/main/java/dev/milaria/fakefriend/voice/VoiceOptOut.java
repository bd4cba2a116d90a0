package dev.milaria.fakefriend.voice;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.ModText;
import dev.milaria.fakefriend.server.VoiceConsent;
import dev.milaria.fakefriend.util.LegacyFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

/**
 * Список игроков, отказавшихся от записи голоса.
 *
 * <p>Файл {@link #FILE} — по одному UUID в строке. {@code /fakefriendvoice optout}
 * вписывает игрока, {@code /fakefriendvoice optin} убирает.
 */
public final class VoiceOptOut {

    /** Имя файла отказов в папке голосов. */
    public static final String FILE = "opt-out.txt";

    private VoiceOptOut() {
    }

    /** Отказавшиеся от записи голоса. */
    private static final Set<UUID> optedOut = ConcurrentHashMap.newKeySet();

    /** Путь к файлу отказов, задаётся в {@link #init}. */
    private static volatile Path file;

    /** Файл отказов в оставшейся прежней папке или {@code null}. */
    private static volatile Path legacyFile;

    /** Файл отказов есть, но не прочитался: тогда запись голоса приостановлена для всех
     *  (см. {@link #isOptedOut}), а файл не перезаписывается. */
    private static volatile boolean unreadable = false;

    /** Читает отказы из нынешнего и, если он остался, прежнего файла.
     *
     * @param serverRunDir корень запуска сервера
     */
    public static synchronized void init(Path serverRunDir) {
        // State is reset on every init, so a restart with a readable file lifts an earlier pause.
        optedOut.clear();
        unreadable = false;
        legacyFile = null;
        Path dir;
        try {
            dir = VoiceVault.adoptDir(serverRunDir);
        } catch (RuntimeException e) {
            // Переезд папки не удался — список берётся из прежней папки, если она есть.
            Path legacyDir = serverRunDir.resolve("mimic-voices");
            // If the move fails, the old folder is used when it still exists; otherwise the new
            // folder name is used, even if that folder is missing.
            dir = Files.isDirectory(legacyDir) ? legacyDir : serverRunDir.resolve("fakefriend-voices");
            FakeFriendMod.LOGGER.warn("[Отказ] переезд папки не удался ({}) — список из {}", e.toString(), dir);
        }
        file = dir.resolve(FILE);
        // Файл отказов в оставшейся прежней папке тоже читается и пишется.
        Path leftDir = LegacyFiles.leftover(serverRunDir, "mimic-voices", dir);
        // The old file is joined in only if it exists, so legacyFile stays null and choose writes
        // a single file otherwise.
        if (leftDir != null && Files.exists(leftDir.resolve(FILE))) {
            legacyFile = leftDir.resolve(FILE);
        }
        // Отказы из обоих файлов объединяются.
        boolean any = false;
        // Opt-outs are a union, so a player listed in either file stays opted out. A failure in
        // one file still lets the other be read.
        for (Path f : legacyFile == null ? List.of(file) : List.of(file, legacyFile)) {
            try {
                if (!Files.exists(f)) {
                    continue;
                }
                any = true;
                List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
                Set<UUID> read = parse(lines);
                optedOut.addAll(read);
                int junk = countJunk(lines);
                FakeFriendMod.LOGGER.info("[Отказ] отказались от записи голоса: {}{}",
                        read.size(), f.equals(legacyFile) ? " (из прежнего " + f + ")" : "");
                if (junk > 0) {
                    // Нераспознанные строки как отказы не действуют.
                    FakeFriendMod.LOGGER.warn(
                            "[Отказ] в {} строк не разобрано: {} — эти отказы НЕ действуют", f, junk);
                }
            } catch (IOException | RuntimeException e) {
                // Any read error pauses recording for everyone. Silently losing opt-outs could
                // record players who refused.
                unreadable = true;
                FakeFriendMod.LOGGER.error(
                        "[Отказ] {} не читается ({}) — ЗАПИСЬ ГОЛОСА ПРИОСТАНОВЛЕНА ДЛЯ ВСЕХ, "
                                + "пока файл не починят и сервер не перезапустят", f, e.toString());
            }
        }
        if (!any) {
            FakeFriendMod.LOGGER.info("[Отказ] списка отказов от записи голоса нет — никто не отказывался");
        }
    }

    /** Объединяет отказы из прежнего и нынешнего файла и записывает их в нынешний.
     *
     * @param legacy прежний путь opt-out.txt
     * @param current нынешний путь
     */
    public static void mergeFiles(Path legacy, Path current) throws IOException {
        // TreeSet gives sorted, duplicate-free output. The current file is read first, but the
        // order does not change the union.
        Set<UUID> all = new TreeSet<>(readStrict(current));
        all.addAll(readStrict(legacy));
        write(current, all);
        FakeFriendMod.LOGGER.info("[Отказ] списки отказов из {} и {} объединены: {}",
                legacy, current, all.size());
    }

    /** Как {@link #read}, но существующий путь, который не файл, — ошибка.
     *
     * @throws IOException если путь не файл или не читается
     */
    private static Set<UUID> readStrict(Path target) throws IOException {
        // A directory under the file's name must raise an error here; read would otherwise fail
        // less clearly or treat it as missing.
        if (Files.exists(target) && !Files.isRegularFile(target)) {
            throw new IOException(target + " — не файл");
        }
        return read(target);
    }

    /** Не записывать ли голос игрока: нет согласия, игрок отказался
     *  или файл отказов не прочитался. */
    public static boolean isOptedOut(UUID player) {
        if (player == null) {
            return false;
        }
        // Missing consent outranks the list: a player is blocked even if never opted out.
        if (!VoiceConsent.allowed(player)) {
            return true;
        }
        // Непрочитанный файл отказов останавливает запись для всех.
        return unreadable || optedOut.contains(player);
    }

    /** Отказался ли игрок сам, по списку в памяти. */
    public static boolean hasChosenOut(UUID player) {
        // Unlike isOptedOut, this ignores consent and the pause, so it shows only the player's own
        // choice.
        return player != null && optedOut.contains(player);
    }

    /** Приостановлена ли запись голоса для всех из-за непрочитанного файла. */
    public static boolean recordingPaused() {
        return unreadable;
    }

    /** Сколько игроков отказалось. */
    public static int count() {
        return optedOut.size();
    }

    /** Читает отказы из файла; нет файла — пустой набор.
     *
     * @param target путь к файлу отказов
     */
    public static Set<UUID> read(Path target) throws IOException {
        if (!Files.exists(target)) {
            return new TreeSet<>();
        }
        return parse(Files.readAllLines(target, StandardCharsets.UTF_8));
    }

    /** Запоминает выбор игрока и записывает список во все файлы отказов.
     *
     * @return {@code false}, если игрок не назван, файл не прочитался при запуске
     * или запись хотя бы в один файл не удалась
     */
    public static synchronized boolean choose(UUID player, boolean out) {
        if (player == null) {
            return false;
        }
        // Выбор действует в памяти, даже если записать его не выйдет.
        remember(player, out);
        // An unreadable file is never overwritten: writing the in-memory set would drop the
        // entries that could not be read.
        if (unreadable || file == null) {
            // Непрочитанный файл не перезаписывается.
            return false;
        }
        boolean saved = true;
        // Both files get the same full list, so whichever one survives a later merge still holds
        // every opt-out.
        for (Path f : legacyFile == null ? List.of(file) : List.of(file, legacyFile)) {
            try {
                write(f, optedOut);
            } catch (IOException e) {
                saved = false;
                FakeFriendMod.LOGGER.warn("[Отказ] выбор {} не записался в {}: {}",
                        player.toString().substring(0, 8), f, e.toString());
            }
        }
        return saved;
    }

    /** Меняет выбор игрока только в памяти, без записи на диск. */
    public static void remember(UUID player, boolean out) {
        if (player == null) {
            return;
        }
        if (out) {
            optedOut.add(player);
        } else {
            optedOut.remove(player);
        }
    }

    /** Записывает список отказов в файл.
     *
     * @throws IOException если записать не удалось
     */
    public static void write(Path target, Collection<UUID> players) throws IOException {
        // Parent folders are created so the first opt-out works before the folder exists.
        Files.createDirectories(target.getParent());
        StringBuilder sb = new StringBuilder();
        sb.append("# Игроки, отказавшиеся от записи голоса модом FakeFriend (/fakefriendvoice optout).\n");
        sb.append("# По одному UUID в строке. Вернуть запись игрок может сам: /fakefriendvoice optin.\n");
        // Copied into a TreeSet so the output is sorted and stable while other threads change the
        // live set.
        for (UUID u : new TreeSet<>(players)) {
            sb.append(u).append('\n');
        }
        // Через временный файл, чтобы обрыв записи не оставил обрезанный список.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.writeString(tmp, sb.toString(), StandardCharsets.UTF_8);
            // ATOMIC_MOVE makes the replacement all-or-nothing; if the filesystem cannot do that,
            // the move throws and the old file stays intact.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // The temp file is removed on failure so no stray .tmp is left next to the list.
            Files.deleteIfExists(tmp);
            throw e;
        }
    }

    /**
     * Разбирает строки файла; пустые строки, комментарии и нераспознанные строки пропускаются.
     *
     * @param lines содержимое файла построчно
     * @return все разобранные UUID
     */
    public static Set<UUID> parse(List<String> lines) {
        Set<UUID> out = new TreeSet<>();
        for (String raw : lines) {
            UUID u = uuidOf(raw);
            if (u != null) {
                out.add(u);
            }
        }
        return out;
    }

    /** Считает непустые строки без комментария, в которых не UUID. */
    private static int countJunk(List<String> lines) {
        int n = 0;
        for (String raw : lines) {
            String s = raw.strip();
            // This uses the same rules as uuidOf, so the count matches exactly the lines that
            // parse dropped. Example: a file with two UUIDs, one comment and the line "abc" gives
            // 1.
            if (!s.isEmpty() && !s.startsWith("#") && uuidOf(s) == null) {
                n++;
            }
        }
        return n;
    }

    /** UUID из строки или {@code null} для пустых строк, комментариев и мусора. */
    private static UUID uuidOf(String raw) {
        // parse may receive null elements, which count as junk-free blanks here.
        if (raw == null) {
            return null;
        }
        String s = raw.strip();
        if (s.isEmpty() || s.startsWith("#")) {
            return null;
        }
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Строки отчёта об отказах. */
    public static List<String> reportLines() {
        List<String> out = new ArrayList<>();
        // The warning comes first so it is seen before the count, which may look reassuringly low.
        if (unreadable) {
            // Предупреждение идёт первой строкой, перед числом отказов.
            out.add("!! СПИСОК ОТКАЗОВ НЕ ЧИТАЕТСЯ (" + file
                    + ") — запись голоса приостановлена для всех");
        }
        out.add("Отказались от записи голоса (/fakefriendvoice optout): " + optedOut.size());
        return out;
    }

    /** Тот же отчёт переводимыми сообщениями. */
    public static List<Component> reportText() {
        List<Component> out = new ArrayList<>();
        if (unreadable) {
            out.add(ModText.c("voice.fakefriend.optout.unreadable",
                    "!! СПИСОК ОТКАЗОВ НЕ ЧИТАЕТСЯ (%s) — запись голоса приостановлена для всех",
                    String.valueOf(file)));
        }
        out.add(ModText.c("voice.fakefriend.optout.count",
                "Отказались от записи голоса (/fakefriendvoice optout): %s", optedOut.size()));
        return out;
    }
}
