package dev.milaria.fakefriend.voice;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.ModText;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Сроки хранения образцов голоса игроков.
 *
 * <p>По умолчанию срок 14 дней; можно выбрать 30, 90 дней или навсегда.
 * Выбранные сроки лежат в файле {@link #FILE} строками {@code <uuid>=<дней>}.
 */
public final class VoiceKeep {

    /** Имя файла со сроками в папке образцов голоса. */
    public static final String FILE = "hranenie.txt";

    /** Срок «навсегда». */
    public static final int FOREVER = 0;

    /** Допустимые сроки в днях; первый из них — срок по умолчанию. */
    public static final int[] CHOICES = {14, 30, 90, FOREVER};

    /**
     * Only players whose period differs from the default get an entry, so an absent key means the
     * first value of CHOICES.
     */
    private static final Map<UUID, Integer> days = new ConcurrentHashMap<>();

    /** Файл на диске, {@code null}, пока папка не задана. */
    private static volatile Path file;

    /** Итог попытки назначить срок: игрок не назван. */
    private static final int SET_NO_PLAYER = 0;
    /** Срок вне {@link #CHOICES}, в файл не пишется. */
    private static final int SET_UNKNOWN = 1;
    /** Срок принят и сохранён. */
    private static final int SET_DONE = 2;

    private VoiceKeep() {
    }

    /** Читает сроки из файла в папке {@code dir}. */
    public static void init(Path dir) {
        // Clearing first means a second init with a different folder never keeps periods from the
        // previous world.
        days.clear();
        // A null folder leaves file null, which makes save a no-op: periods then live only in
        // memory.
        file = dir == null ? null : dir.resolve(FILE);
        if (file == null || !Files.exists(file)) {
            return;
        }
        try {
            int n = 0;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String s = line.strip();
                if (s.isEmpty() || s.startsWith("#")) {
                    continue;
                }
                int eq = s.indexOf('=');
                // A line with no '=' or with '=' first has no UUID part and is skipped silently,
                // without a warning.
                if (eq <= 0) {
                    continue;
                }
                try {
                    // A malformed UUID or a non-numeric period throws IllegalArgumentException,
                    // which is caught below, so one bad line never stops the rest from loading.
                    UUID id = UUID.fromString(s.substring(0, eq).strip());
                    int d = Integer.parseInt(s.substring(eq + 1).strip());
                    // Отрицательный срок пропускается.
                    if (d < 0) {
                        continue;
                    }
                    // A value read here is not checked against CHOICES, so a period such as 45
                    // typed by hand is kept and returned by daysFor. A later duplicate UUID
                    // overwrites the earlier line.
                    days.put(id, d);
                    n++;
                } catch (IllegalArgumentException bad) {
                    FakeFriendMod.LOGGER.warn("[Склад] в {} непонятная строка: {}", FILE, s);
                }
            }
            FakeFriendMod.LOGGER.info("[Склад] сроки хранения прочитаны: записей {}", n);
        } catch (IOException e) {
            // Файл не прочитался — у всех срок по умолчанию.
            FakeFriendMod.LOGGER.warn("[Склад] {} не прочитался ({}) — у всех срок по умолчанию", FILE, e.toString());
        }
    }

    /** Срок хранения голоса игрока в днях; без своего выбора — срок по умолчанию. */
    public static int daysFor(UUID player) {
        if (player == null) {
            return CHOICES[0];
        }
        Integer d = days.get(player);
        // Example: a player stored as 90 gets 90, an unknown player gets 14, and a stored 0 means
        // forever.
        return d == null ? CHOICES[0] : d;
    }

    /** Хранится ли голос игрока навсегда. */
    public static boolean forever(UUID player) {
        // Zero is forever, so a file line "uuid=0" keeps that voice for good.
        return daysFor(player) == FOREVER;
    }

    /** Назначает срок, если он из {@link #CHOICES}, и сохраняет файл.
     *  Срок по умолчанию не хранится отдельной записью. */
    private static int apply(UUID player, int d) {
        if (player == null) return SET_NO_PLAYER;
        boolean known = false;
        // The loop does not stop at the first match; CHOICES holds four values, so the extra
        // passes cost nothing.
        for (int c : CHOICES) {
            if (c == d) {
                known = true;
            }
        }
        if (!known) {
            return SET_UNKNOWN;
        }
        // Choosing the default removes the entry instead of storing 14, so the file lists only
        // real deviations and an empty file means defaults for everyone.
        if (d == CHOICES[0]) {
            days.remove(player);
        } else {
            days.put(player, d);
        }
        // Save runs even when the value did not change, so every accepted choice rewrites the
        // whole file.
        save();
        return SET_DONE;
    }

    /** Назначает срок и возвращает итог текстом. */
    public static String set(UUID player, int d) {
        // Both set and setText go through apply, so the text and the translatable variant always
        // report the same outcome.
        return switch (apply(player, d)) {
            case SET_NO_PLAYER -> "игрок не назван";
            case SET_UNKNOWN -> "такого срока нет: " + d;
            // The default branch also covers SET_DONE; it is reached only after the period was
            // accepted.
            default -> d == FOREVER ? "хранить навсегда" : "хранить " + d + " дней";
        };
    }

    /** Назначает срок и возвращает итог переводимым сообщением. */
    public static Component setText(UUID player, int d) {
        return switch (apply(player, d)) {
            case SET_NO_PLAYER -> ModText.c("keep.fakefriend.set.no_player", "игрок не назван");
            case SET_UNKNOWN -> ModText.c("keep.fakefriend.set.unknown", "такого срока нет: %s", d);
            default -> d == FOREVER
                    ? ModText.c("keep.fakefriend.set.forever", "хранить навсегда")
                    : ModText.c("keep.fakefriend.set.days", "хранить %s дней", d);
        };
    }

    /** Забывает выбранный игроком срок. */
    public static void forget(UUID player) {
        // The file is rewritten only if an entry really existed, so forgetting a default player
        // does no disk write.
        if (player != null && days.remove(player) != null) {
            save();
        }
    }

    /** Срок словами. */
    public static String name(int d) {
        return d == FOREVER ? "навсегда" : d + " дн.";
    }

    /** Срок словами как переводимое сообщение. */
    public static Component nameText(int d) {
        return d == FOREVER
                ? ModText.c("keep.fakefriend.name.forever", "навсегда")
                : ModText.c("keep.fakefriend.name.days", "%s дн.", d);
    }

    private static void save() {
        // The path is copied once so a concurrent init cannot swap it between the null check and
        // the write.
        Path f = file;
        if (f == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // The header lines start with '#', which init skips when the file is read back.
        sb.append("# сроки хранения голоса, <uuid>=<дней>, 0 — навсегда\n");
        sb.append("# ставится из игры хозяином мира, см. VoiceKeep\n");
        for (Map.Entry<UUID, Integer> e : days.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        try {
            // The list is written to a sibling .tmp file and then moved over the real one, so a
            // half-written file never replaces the old list.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, sb.toString(), StandardCharsets.UTF_8);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            FakeFriendMod.LOGGER.warn("[Склад] сроки хранения не записались: {}", e.toString());
        }
    }

    /** Игроки, выбравшие свой срок вместо срока по умолчанию. */
    public static List<UUID> customised() {
        // Returns a copy, so callers may change it without touching the live map.
        return new ArrayList<>(days.keySet());
    }
}
