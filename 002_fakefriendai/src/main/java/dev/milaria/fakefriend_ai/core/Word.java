/*
 * A recognised word with a confidence in 0..1 and optional timings; isPunctuation decides whether
 * a token counts as a content word.
 */
package dev.milaria.fakefriend_ai.core;

public record Word(String text, double confidence, long startMs, long endMs) {

    public Word {
        if (text == null) throw new IllegalArgumentException("text");
        if (confidence < 0.0 || confidence > 1.0) {
            throw new IllegalArgumentException("уверенность вне 0..1: " + confidence);
        }
    }

    /** Голое слово, без таймингов. */
    public Word(String text, double confidence) {
        // -1 timings make timed() return false.
        this(text, confidence, -1, -1);
    }

    /** Известно ли место в окне. */
    public boolean timed() {
        // End before start also counts as untimed.
        return startMs >= 0 && endMs >= startMs;
    }

    /** Пустое слово или слово только из знаков пунктуации. */
    public boolean isPunctuation() {
        String t = text.strip();
        // Blank tokens count as punctuation, never as content.
        if (t.isEmpty()) return true;
        for (int i = 0; i < t.length(); i++) {
            int type = Character.getType(t.charAt(i));
            boolean punct = type == Character.CONNECTOR_PUNCTUATION
                    || type == Character.DASH_PUNCTUATION
                    || type == Character.START_PUNCTUATION
                    || type == Character.END_PUNCTUATION
                    || type == Character.INITIAL_QUOTE_PUNCTUATION
                    || type == Character.FINAL_QUOTE_PUNCTUATION
                    || type == Character.OTHER_PUNCTUATION;
            // Any letter, digit or symbol decides it: "ok?" fails at 'o', while "?!" passes every
            // character and returns true.
            if (!punct) return false;
        }
        return true;
    }
}
