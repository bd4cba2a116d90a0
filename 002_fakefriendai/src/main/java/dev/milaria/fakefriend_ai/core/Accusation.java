/*
 * Classifies a chat line by first normalizing it: lowercase, ё folded to е, and every run of
 * non-letter, non-digit characters collapsed to one space. isAccusation and matched run the same
 * checks in the same order: fixed phrases first, then a negation beside the normalized
 * impersonated name. So matched returns the phrase behind a true verdict, or an empty string.
 * isPainSound compares the whole normalized line and its words against two cry lists, whose words
 * are gathered into a token set once at class initialization.
 */
package dev.milaria.fakefriend_ai.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Определяет: обвинил ли игрок фейка ("ты мимик", "ты не Имя"), и распознаёт
 * короткие крики боли.
 *
 * Функции обвинения принимают имя игрока, за которого выдаёт себя фейк.
 */
public final class Accusation {

    private Accusation() {
    }

    /** Явные фразы обвинения (подстрочный поиск по нормализованному тексту). */
    private static final String[] PHRASES = {
            "мимик", "самозванец", "самозванка", "двойник", "подделка", "подделка какая то",
            "фейк", "фейковый", "фальшивый",
            "не настоящий", "ненастоящий", "не настоящая", "ненастоящая",
            "не человек", "нечеловек", "не игрок",
            "ты бот", "он бот", "это бот",
            "ты не ты", "это не ты", "он не он", "не тот", "не он", "он другой", "ты другой",
            "кто ты", "ты кто", "ты кто такой", "кто это", "кто он",
            "это не человек", "это не игрок", "он не настоящий", "она не настоящая",
            "тут кто то другой",

            // латиница
            "mimic", "imposter", "impostor", "fake", "faker",
            "not real", "you re not", "you are not", "this is not", "that is not",
            "not human", "not a player", "you re a bot", "you are a bot",
            "who are you", "what are you", "who is this",
            "you re fake", "you are fake",

            // сленг
            "it s not him", "its not him", "sus", "sussy",
    };

    /**
     * Phrase checks come first because they need no name. Matching is plain substring search, so
     * "это не тот" hits "не тот" anywhere in the line.
     */
    public static boolean isAccusation(String text, String impersonatedName) {
        String t = normalize(text);
        if (t.isEmpty()) {
            return false;
        }
        for (String p : PHRASES) {
            if (t.contains(p)) {
                return true;
            }
        }

        // Отрицание рядом с именем того, за кого выдаёт себя фейк.
        if (impersonatedName == null || impersonatedName.isBlank()) {
            return false;
        }
        // The name is normalized like the text so both sides agree: "Steve_2" becomes "steve 2",
        // and "ты не Steve_2!" becomes "ты не steve 2", which contains "не steve 2".
        String name = normalize(impersonatedName);
        if (name.isEmpty()) {
            return false;
        }
        if (t.contains("не " + name)) {
            return true;
        }
        if (t.contains("not " + name)) {
            return true;
        }
        // "имярек это не ..."
        if (t.contains(name + " это не")) {
            return true;
        }
        return false;
    }

    /** Какая именно фраза сработала -- для лога. */
    public static String matched(String text, String impersonatedName) {
        // Mirrors isAccusation step for step. Changing the phrase order or the name checks in only
        // one of the two makes the logged phrase disagree with the verdict.
        String t = normalize(text);
        if (t.isEmpty()) {
            return "";
        }
        for (String p : PHRASES) {
            if (t.contains(p)) {
                return p;
            }
        }
        if (impersonatedName != null && !impersonatedName.isBlank()) {
            String name = normalize(impersonatedName);
            if (!name.isEmpty()) {
                if (t.contains("не " + name)) {
                    return "не " + name;
                }
                if (t.contains("not " + name)) {
                    return "not " + name;
                }
                if (t.contains(name + " это не")) {
                    return name + " это не";
                }
            }
        }
        return "";
    }

    /**
     * A null input yields an empty string, which every caller treats as no match. Example: "  Ты —
     * МИМИК!!! " lowercases to "  ты — мимик!!! ". Then the dash and spaces become one space and
     * "!!!" one trailing space, and strip leaves "ты мимик".
     */
    static String normalize(String s) {
        if (s == null) {
            return "";
        }
        String lower = s.toLowerCase(Locale.ROOT).replace('ё', 'е');
        StringBuilder sb = new StringBuilder(lower.length());
        // Starts true so leading separators are dropped and no line begins with a space.
        boolean space = true;
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
                space = false;
            } else if (!space) {
                sb.append(' ');
                space = true;
            }
        }
        return sb.toString().strip();
    }

    /** Одиночные звуки боли и испуга: "ааа", "эй", "стой" -- сверяются дословно. */
    private static final String[] PAIN_ALONE = {
            "а", "аа", "ааа", "ааааа",
            "э", "эй",
            "чего", "че", "чо", "что",
            "стой", "стоп", "хватит",
    };

    /**
     * These entries count when they are the whole line. When they are single words, they also
     * count as the first of two words.
     */
    private static final String[] PAIN_LEAD = {
            "ай", "ой", "ай ай", "ой ой", "ох", "уй", "уй бля", "бля", "блин", "блять", "сука", "черт",
            "больно", "ты чего", "ты че", "ты чо",
            "хорош", "прекрати", "не надо", "за что",
    };

    /** Отдельные слова обоих списков: из них складывается реплика из одних криков. */
    private static final Set<String> INTERJECTION_TOKENS = buildTokens();

    /**
     * Multi-word entries are split, so "ты чего" adds both "ты" and "чего", and "ты" alone then
     * counts as a cry token.
     */
    private static Set<String> buildTokens() {
        Set<String> out = new HashSet<>();
        for (String[] list : new String[][]{PAIN_ALONE, PAIN_LEAD}) {
            for (String phrase : list) {
                for (String w : phrase.split(" ")) {
                    if (!w.isEmpty()) {
                        out.add(w);
                    }
                }
            }
        }
        return Collections.unmodifiableSet(out);
    }

    public static boolean isPainSound(String text) {
        String t = normalize(text);
        if (t.isEmpty()) {
            return false;
        }
        String[] words = t.split(" ");
        // Lines of more than five words are never treated as pain sounds, whatever they contain.
        if (words.length > 5) {
            return false;
        }
        // Три слова и знак вопроса -- это уже не крик, а вопрос.
        if (words.length >= 3 && text != null && text.strip().endsWith("?")) {
            return false;
        }

        for (String w : PAIN_ALONE) {
            if (t.equals(w)) {
                return true;
            }
        }
        for (String w : PAIN_LEAD) {
            if (t.equals(w)) {
                return true;
            }
        }
        // Реплика только из слов-криков: "ай ой бля".
        boolean allInterjections = true;
        for (String w : words) {
            if (!INTERJECTION_TOKENS.contains(w)) {
                allInterjections = false;
                break;
            }
        }
        if (allInterjections) {
            return true;
        }
        // Два слова, первое -- однословный крик: "ой мама".
        if (words.length == 2) {
            for (String w : PAIN_LEAD) {
                if (w.indexOf(' ') < 0 && words[0].equals(w)) {
                    return true;
                }
            }
        }
        return false;
    }
}
