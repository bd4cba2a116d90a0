/*
 * Stores the day of the last blood-moon night as plain text in one file under the server run
 * directory. init adopts the legacy directory through LegacyFiles.adoptDir, merging the ledger
 * file by keeping the later day, then creates the directory and stores it in root. If any step
 * fails, root stays null, so read returns -1 and write does nothing. Each write goes through a
 * temporary file and a replacing move.
 */
package dev.milaria.fakefriend.event;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.util.LegacyFiles;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class BloodMoonLedger {
    private BloodMoonLedger() {}

    static final String DIR = "fakefriend-bloodmoon";
    static final String LEGACY_DIR = "mimic-bloodmoon";

    private static final LegacyFiles.Log LOG = new LegacyFiles.Log() {
        public void info(String msg) { FakeFriendMod.LOGGER.info("[BloodMoon] {}", msg); }
        public void warn(String msg) { FakeFriendMod.LOGGER.warn("[BloodMoon] {}", msg); }
    };

    public static final String FILE = "last-run-day";

    /**
     * Null before init, after a failed init and after close.
     */
    private static volatile Path root;

    public static void init(Path serverRunDir) {
        try {
            Path dir = LegacyFiles.adoptDir(serverRunDir, DIR, LEGACY_DIR,
                    BloodMoonLedger::mergeSameName, LOG);
            Files.createDirectories(dir);
            root = dir;
        } catch (java.io.IOException | RuntimeException e) {
            root = null;
        }
    }

    /**
     * Handles only the ledger file and keeps the larger of the two days. For example, legacy 42
     * and current 30 rewrite current to 42. A missing or unreadable file reads as -1, so the other
     * file's day wins.
     */
    public static boolean mergeSameName(Path legacy, Path current) throws java.io.IOException {
        if (!FILE.equals(current.getFileName().toString())) return false;
        long legacyDay = read(legacy.getParent());
        long currentDay = read(current.getParent());
        if (legacyDay > currentDay) write(current.getParent(), legacyDay);
        return true;
    }

    public static void close() { root = null; }

    /**
     * Returns -1 for a missing, empty, non-numeric or negative value and for any read error, so
     * callers see one "no record" value.
     */
    public static long read(Path dir) {
        Path f = dir.resolve(FILE);
        try {
            if (!Files.exists(f)) return -1L;
            String raw = Files.readString(f, StandardCharsets.UTF_8).trim();
            if (raw.isEmpty()) return -1L;
            long day = Long.parseLong(raw);
            return day < 0 ? -1L : day;
        } catch (java.io.IOException | NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Writes a temporary sibling first, then moves it over the ledger file. I/O failures are
     * passed to the caller.
     */
    public static void write(Path dir, long day) throws java.io.IOException {
        Path tmp = dir.resolve(FILE + ".tmp");
        Files.writeString(tmp, Long.toString(day), StandardCharsets.UTF_8);
        Files.move(tmp, dir.resolve(FILE), StandardCopyOption.REPLACE_EXISTING);
    }

    public static long read() {
        Path dir = root;
        return dir == null ? -1L : read(dir);
    }

    /**
     * Does nothing before init; write errors are only logged as a warning.
     */
    public static void write(long day) {
        Path dir = root;
        if (dir == null) return;
        try {
            write(dir, day);
        } catch (java.io.IOException e) {
            FakeFriendMod.LOGGER.warn("[BloodMoon] день последней ночи не записался ({}) "
                    + "— перенос может ошибиться после перезапуска", e.toString());
        }
    }

    /**
     * Latest event day strictly before day, or -1 if none. With event days 12 and 25, day 25 gives
     * 12 and day 26 gives 25.
     */
    public static long seedFor(long seed, long day) {
        return BloodMoonSchedule.latestEventDayUpTo(seed, day - 1);
    }
}
