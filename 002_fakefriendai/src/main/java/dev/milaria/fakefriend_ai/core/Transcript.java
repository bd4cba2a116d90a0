package dev.milaria.fakefriend_ai.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Распознанный текст реплики — значение: слова с уверенностью и средний логарифм
 * вероятности всей фразы.
 */
public final class Transcript {

    /** Ниже — слово ненадёжно и в {@link #forJudge()} заменяется на {@link #BLANK}. */
    public static final double WORD_FLOOR = 0.45d;

    /** Доля ненадёжных слов, дальше которой связная фраза уже не собирается. */
    public static final double UNRELIABLE_SHARE = 0.40d;

    /** Порог {@link #avgLogProb()} для клипов не короче {@link #SHORT_CLIP_MS}. */
    public static final double LOGPROB_FLOOR = -0.3d;

    /** Порог {@link #avgLogProb()} для коротких клипов и клипов неизвестной длины. */
    public static final double LOGPROB_FLOOR_SHORT = -0.6d;

    /** Клипы короче этого считаются короткими, см. {@link #logProbFloor()}. */
    public static final long SHORT_CLIP_MS = 2_500L;

    /** Чем заменяется ненадёжное слово в тексте для судьи. */
    public static final String BLANK = "…";

    /** Средний логарифм вероятности, когда он не известен. */
    public static final double LOGPROB_UNKNOWN = 0.0d;

    private final List<Word> words;
    private final double avgLogProb;
    private final int contentCount;
    private final int blanked;

    /**
     * Counts are taken once here from the copied list, so they stay in step with words; a null
     * list or null element fails here.
     */
    private Transcript(List<Word> words, double avgLogProb) {
        this.words = List.copyOf(words);
        this.avgLogProb = avgLogProb;
        // Punctuation and empty words are not counted at all, so "?" never counts as unreliable
        // and never lowers the share.
        int content = 0, bad = 0;
        for (Word w : words) {
            if (w.isPunctuation()) continue;
            content++;
            if (w.confidence() < WORD_FLOOR) bad++;
        }
        this.contentCount = content;
        this.blanked = bad;
    }

    /** Транскрипт без средней уверенности фразы. */
    public static Transcript of(List<Word> words) {
        // LOGPROB_UNKNOWN is 0.0, which is above both floors, so a transcript built without a log
        // probability is never suspicious.
        return new Transcript(words, LOGPROB_UNKNOWN);
    }

    /** Транскрипт со средним логарифмом вероятности — {@code suspicious()} судит по нему. */
    public static Transcript of(List<Word> words, double avgLogProb) {
        return new Transcript(words, avgLogProb);
    }

    /** Пустой транскрипт. */
    public static Transcript none() {
        return new Transcript(List.of(), LOGPROB_UNKNOWN);
    }

    public double avgLogProb() {
        return avgLogProb;
    }

    /** Все слова как есть, без замены ненадёжных. */
    public String raw() {
        StringBuilder sb = new StringBuilder();
        for (Word w : words) {
            // A space goes only before non-punctuation words, so a comma or "?" sticks to the word
            // before it.
            if (sb.length() > 0 && !w.isPunctuation()) sb.append(' ');
            sb.append(w.text().strip());
        }
        return sb.toString();
    }

    /** Текст для судьи: ненадёжные слова заменены на {@link #BLANK}; {@code null}, если текста нет. */
    public String forJudge() {
        // Returns null rather than a string of blanks when too many words are unreliable or there
        // are none.
        if (!hasUsableText()) return null;
        StringBuilder sb = new StringBuilder();
        for (Word w : words) {
            // Punctuation is kept as is whatever its confidence; only content words can become
            // BLANK.
            String piece = w.isPunctuation() || w.confidence() >= WORD_FLOOR
                    ? w.text().strip()
                    : BLANK;
            if (sb.length() > 0 && !w.isPunctuation()) sb.append(' ');
            sb.append(piece);
        }
        return sb.toString();
    }

    /** Есть ли слова и не больше ли {@link #UNRELIABLE_SHARE} из них ненадёжны. */
    public boolean hasUsableText() {
        if (contentCount == 0) return false;
        // The share is inclusive: 2 bad of 5 words is 0.40 and still usable, 3 of 7 is about 0.43
        // and is not.
        return (double) blanked / contentCount <= UNRELIABLE_SHARE;
    }

    /** Длина клипа в мс; {@code 0} — неизвестна. */
    private long clipMs = 0L;

    /** Копия транскрипта с заданной длиной клипа. */
    public Transcript withClipLength(long ms) {
        // Rebuilds from the same words, so contentCount and blanked are recomputed and the
        // original keeps its own clip length.
        Transcript t = new Transcript(words, avgLogProb);
        t.clipMs = ms;
        return t;
    }

    /** {@link #LOGPROB_FLOOR} для клипов от {@link #SHORT_CLIP_MS}, иначе {@link #LOGPROB_FLOOR_SHORT}. */
    public double logProbFloor() {
        // A clip of 0 or negative length is treated as short. Example: 2500 ms gets -0.3, 2499 ms
        // gets -0.6.
        return clipMs > 0 && clipMs >= SHORT_CLIP_MS ? LOGPROB_FLOOR : LOGPROB_FLOOR_SHORT;
    }

    /** Есть слова, а средний логарифм вероятности ниже {@link #logProbFloor()}. */
    public boolean suspicious() {
        return contentCount > 0 && avgLogProb < logProbFloor();
    }

    /** Кончается ли последнее непустое слово вопросительным знаком. */
    public boolean asksBack() {
        // Walks back past empty words only; a trailing "." or "!" word ends the search with false.
        for (int i = words.size() - 1; i >= 0; i--) {
            String t = words.get(i).text().strip();
            if (t.isEmpty()) continue;
            return t.endsWith("?");
        }
        return false;
    }

    public int contentWordCount() {
        return contentCount;
    }

    public int blankedWordCount() {
        return blanked;
    }

    public List<Word> words() {
        return words;
    }

    /** Какие слова ниже {@link #WORD_FLOOR}. */
    public List<Word> doubtful() {
        List<Word> out = new ArrayList<>();
        for (Word w : words) {
            if (!w.isPunctuation() && w.confidence() < WORD_FLOOR) out.add(w);
        }
        return out;
    }

    @Override
    public String toString() {
        // Calls forJudge only when it will not return null.
        return hasUsableText()
                ? "Transcript[" + forJudge() + "]"
                : "Transcript[без текста, " + blanked + "/" + contentCount + " негодных]";
    }
}
