package dev.milaria.fakefriend_ai.core;

import java.util.Locale;

/**
 * Распознаёт подсказки вида «скажи ...» или «повтори ...», где собеседнику диктуют, что ответить.
 */
public final class Coached {
    private Coached() {}

    /** Начала подсказок. */
    private static final String[] NACHALA = {
            "скажи", "говори", "повтори", "произнеси", "say ", "repeat ", "tell me "
    };

    /** Начинается ли текст (или его часть после короткого обращения) с подсказки. */
    public static boolean isCoaching(String text) {
        if (text == null) return false;
        // Matching is case-insensitive. Russian prefixes have no trailing space, so "сказка" also
        // matches "скажи"-free words starting with "скажи" such as "скажите".
        String s = text.strip().toLowerCase(Locale.ROOT);
        // короткое обращение перед запятой: «эй, скажи ...»
        int comma = s.indexOf(',');
        // The comma must sit within the first 19 characters so that only a short address like
        // "эй," is skipped; a comma at position 0 is ignored.
        if (comma > 0 && comma < 20 && startsWithAny(s.substring(comma + 1).strip())) return true;
        return startsWithAny(s);
    }

    private static boolean startsWithAny(String s) {
        for (String prefix : NACHALA) {
            if (s.startsWith(prefix)) return true;
        }
        return false;
    }
}
