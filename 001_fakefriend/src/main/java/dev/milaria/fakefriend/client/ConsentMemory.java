package dev.milaria.fakefriend.client;

import dev.milaria.fakefriend.FakeFriendMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Client memory: which worlds have already agreed to being recorded and
 * should not be asked about it again. One entry per line in the file
 * `config/fakefriend-soglasie.txt`; lines starting with "#" are comments.
 */
public final class ConsentMemory {

    private static final String FILE = "fakefriend-soglasie.txt";
    /**
     * Loaded lazily on the first call to load(); after that the in-memory set is the source of
     * truth and the file is only appended to.
     */
    private static Set<String> remembered;

    private ConsentMemory() {}

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE);
    }

    private static synchronized Set<String> load() {
        if (remembered != null) {
            return remembered;
        }
        // The set is assigned before reading, so a read failure still leaves an empty cache and
        // the file is not retried in this session.
        remembered = new HashSet<>();
        Path f = file();
        if (!Files.exists(f)) {
            return remembered;
        }
        try {
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                // Whitespace is stripped, so an entry edited by hand with spaces or CRLF endings
                // still matches.
                String s = line.strip();
                // empty lines and comments are ignored
                if (!s.isEmpty() && !s.startsWith("#")) {
                    remembered.add(s);
                }
            }
        } catch (IOException e) {
            // if memory is not readable - ask again, that is safer than not asking
            FakeFriendMod.LOGGER.warn("[Согласие] память не прочиталась ({}) — спрошу снова", e.toString());
        }
        return remembered;
    }

    /** ONE entry of memory: "world id@text version". The version is part of the entry, so that
     * after the text changes, the window appears again. */
    private static String key(String serverId, int version) {
        // For example, world "abc" with text version 3 gives "abc@3"; version 4 does not match it,
        // so the window appears again.
        return serverId + "@" + version;
    }

    /** whether the player already agreed to this text version in this world. */
    public static boolean alreadyAgreed(String serverId, int version) {
        // A null or empty world id never counts as agreed, so such worlds are always asked.
        return serverId != null && !serverId.isEmpty() && load().contains(key(serverId, version));
    }

    /** agreed with "remember" at this text version - store the entry for the future. */
    public static synchronized void remember(String serverId, int version) {
        if (serverId == null || serverId.isEmpty()) {
            return;
        }
        String k = key(serverId, version);
        // add() returning false means the entry is already in memory, so the file gets no
        // duplicate line.
        if (!load().add(k)) {
            return; // already remembered
        }
        try {
            Path f = file();
            if (!Files.exists(f)) {
                // header on first creation of the file
                Files.writeString(f,
                        "# Миры, где вы попросили больше не спрашивать о записи голоса.\n"
                        + "# Строка = номер мира + редакция текста. Сотрите строку —\n"
                        + "# и окно покажется снова.\n",
                        StandardCharsets.UTF_8);
            }
            // Appended only after the in-memory add; if writing fails, the agreement still holds
            // for this session but is lost on restart.
            Files.writeString(f, k + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            FakeFriendMod.LOGGER.warn("[Согласие] память не записалась: {}", e.toString());
        }
    }
}
