package dev.milaria.fakefriend_ai.core;

/**
 * Shared topic-marker vocabulary: maps a message to a named topic by substring markers.
 */
public final class Topic {

    private Topic() {}

    /**
     * The Russian topic name for a message, or {@code null} when no marker matches. Families are
     * checked in order; the first family with a marker contained in the normalized text wins.
     */
    public static String of(String text) {
        if (text == null || text.isBlank()) return null;
        String t = Accusation.normalize(text);
        if (t.isEmpty()) return null;
        // The order of the families is the tie-break: a text that matches markers from several
        // families gets the earliest one, so "шахта" outranks "игра".
        for (int i = 0; i < TEMY.length; i++) {
            // The markers are raw substrings, so short stems like "дом", "моб" or "руд" also fire
            // inside unrelated longer words; the trailing spaces in "сон " and "мод " restrict
            // those two to word endings other than end of text.
            for (String mark : TEMY[i]) if (t.contains(mark)) return IMENA[i];
        }
        return null;
    }

    /** Russian topic names — one per {@link #TEMY} family. */
    private static final String[] IMENA = {
        "шахта", "сон", "еда", "дом", "деревня", "мобы", "учёба", "игра"
    };
    /**
     * TEMY and IMENA are matched by index, so the two arrays must stay the same length and in the
     * same order.
     */
    private static final String[][] TEMY = {
        {"шахт", "пещер", "копа", "копат", "руд", "алмаз", "железо", "уголь", "кирк", "глубин", "туннел", "mine", "cave", "diamond"},
        {"спать", "сон ", "поспа", "кроват", "ночь", "ноч ", "засып", "sleep", "bed"},
        {"еда", "есть хочу", "кушат", "голод", "мясо", "хлеб", "яблок", "еды", "food", "hungry"},
        {"дом", "база", "постро", "строит", "стройк", "house", "base", "build"},
        {"деревн", "житель", "village"},
        {"зомби", "скелет", "криппер", "крипер", "паук", "гаст", "эндер", "дракон", "моб", "creeper", "zombie", "mob"},
        {"универ", "пары", "парах", "физик", "экзамен", "школ", "учеб", "лекци", "сесси"},
        {"играть", "играюс", "игра", "мод ", "сервер", "майн", "minecraft"}
    };
}
