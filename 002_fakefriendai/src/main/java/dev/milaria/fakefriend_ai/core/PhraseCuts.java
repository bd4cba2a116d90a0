package dev.milaria.fakefriend_ai.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Points where a clip may be split into separately translated pieces.
 * <p>
 * A cut needs two facts at once: the text says where a phrase ends (a word ending in punctuation),
 * and the audio says where the cut may land (a quiet frame near the word boundary).
 * <p>
 * Everything rests on word timings, so without any the whole clip stays one piece.
 */
public final class PhraseCuts {

    private PhraseCuts() {}

    /** Clips shorter than this are not split. */
    public static final long MIN_SPLIT_MS = 2000;
    /** The narrowest piece a sentence break may produce. */
    public static final long MIN_PIECE_MS = 700;

    /** The narrowest piece a weak (comma) break may produce. */
    public static final long MIN_WEAK_PIECE_MS = 1400;

    /** A weak break is admissible only when the words on each side number at least this many. */
    public static final int MIN_WEAK_WORDS = 2;

    /** How far from the word boundary a break may slide to find a quiet instant. */
    public static final long QUIET_SEARCH_MS = 200;

    /** 20 ms frame at 48 kHz mono for the level profile. */
    public static final int FRAME_SAMPLES = 960;

    /**
     * The cut instants in ms from the clip start for {@code pcm}, in order; empty when the clip
     * is not split.
     *
     * @param words recognized words with timings; punctuation-only entries are not counted as
     *              words, words without timing are never cut after, and splitting is disabled when
     *              no word is timed
     */
    public static long[] plan(List<Word> words, short[] pcm) {
        if (words == null || words.isEmpty() || pcm == null) return new long[0];
        // Integer division drops the sub-millisecond remainder; 96,100 samples give 2002 ms.
        long clipMs = pcm.length / 48L; // 48 kHz mono: 48 samples per ms
        if (clipMs < MIN_SPLIT_MS) return new long[0];
        boolean timed = false;
        for (Word w : words) {
            if (w.timed()) {
                timed = true;
                break;
            }
        }
        if (!timed) return new long[0];

        double[] level = levels(pcm);
        double quiet = quietFloor(level);
        List<Long> cuts = new ArrayList<>();
        long lastCut = 0;
        int wordsSinceCut = 0;
        // Stops before the last word, so no cut is ever placed after the final word and i + 1 is
        // always valid.
        for (int i = 0; i < words.size() - 1; i++) {
            Word w = words.get(i);
            // Counted before the phrase-end test so words skipped as break points still count
            // toward the current piece.
            if (!w.isPunctuation()) wordsSinceCut++;
            if (!w.timed() || !endsPhrase(w.text())) continue;
            boolean weak = isWeakBreak(w.text());
            long minPiece = weak ? MIN_WEAK_PIECE_MS : MIN_PIECE_MS;
            if (weak) {
                // Weak-splitting rule: the piece before needs enough words of its own ...
                if (wordsSinceCut < MIN_WEAK_WORDS) continue;
                // ... and the rest of the clip needs them too.
                int wordsAfter = 0;
                // Counts every remaining word, not just those up to the next cut, so it only
                // guarantees the rest of the clip has enough.
                for (int j = i + 1; j < words.size(); j++) {
                    if (!words.get(j).isPunctuation()) wordsAfter++;
                }
                if (wordsAfter < MIN_WEAK_WORDS) continue;
            }
            // Anchor: the middle of the gap between the two words, then moved to the nearest
            // quiet frame.
            Word next = words.get(i + 1);
            // Example: word ends at 1200 ms and next starts at 1300 ms gives 1250 ms; an untimed
            // next word falls back to the word's own end.
            long want = next.timed() ? (w.endMs() + next.startMs()) / 2 : w.endMs();
            long at = nudgeToQuiet(level, quiet, want);
            if (at < 0) continue;
            // Both the piece since the last cut and the remainder to the clip end must meet the
            // minimum; the first piece measures from 0.
            if (at - lastCut < minPiece || clipMs - at < minPiece) continue;
            cuts.add(at);
            lastCut = at;
            // Reset only on an accepted cut, so words before a rejected break still count toward
            // the next piece.
            wordsSinceCut = 0;
        }
        long[] out = new long[cuts.size()];
        for (int i = 0; i < out.length; i++) out[i] = cuts.get(i);
        return out;
    }

    /** True when {@code word} ends with a comma, which makes a weak break point. */
    static boolean isWeakBreak(String word) {
        if (word == null) return false;
        String t = word.strip();
        return !t.isEmpty() && t.charAt(t.length() - 1) == ',';
    }

    /** True when {@code word} ends with phrase-ending punctuation. */
    static boolean endsPhrase(String word) {
        if (word == null) return false;
        String t = word.strip();
        if (t.isEmpty()) return false;
        char last = t.charAt(t.length() - 1);
        return last == '.' || last == ',' || last == '!' || last == '?'
                || last == ';' || last == ':' || last == '—' || last == '…';
    }

    /**
     * The nearest quiet 20 ms frame within ±{@value #QUIET_SEARCH_MS} ms of {@code wantMs},
     * preferring later frames at equal distance, or {@code -1} when nothing that close is quiet.
     */
    static long nudgeToQuiet(double[] level, double quiet, long wantMs) {
        // Example: 1250 ms falls in frame 62, whose start is 1240 ms; returned instants are always
        // frame starts.
        int centre = (int) (wantMs / 20);
        if (centre < 0 || centre >= level.length) return -1;
        // 200 ms spans 10 frames on each side, 21 frames in all.
        int span = (int) (QUIET_SEARCH_MS / 20);
        for (int d = 0; d <= span; d++) {
            int after = centre + d; // d == 0 checks the centre frame itself
            if (after < level.length && level[after] <= quiet) return after * 20L;
            int before = centre - d;
            if (before >= 0 && level[before] <= quiet) return before * 20L;
        }
        return -1;
    }

    /** The level at or below which a frame counts as quiet: 15% of the 95th-percentile level. */
    static double quietFloor(double[] level) {
        if (level.length == 0) return 0;
        double[] sorted = level.clone();
        Arrays.sort(sorted);
        // For 100 frames this picks sorted[95]; the min keeps the index in range for a single
        // frame.
        double peak = sorted[Math.min(sorted.length - 1, (int) (sorted.length * 0.95))];
        // An all-silent clip gives a floor of 0, so only exactly-zero frames count as quiet.
        return peak * 0.15;
    }

    /** Per-frame RMS levels on the -1..1 scale (not dBFS). */
    static double[] levels(short[] pcm) {
        // A trailing partial frame is ignored, so a clip shorter than 960 samples has no levels
        // and nudgeToQuiet finds nothing.
        int frames = pcm.length / FRAME_SAMPLES;
        double[] out = new double[Math.max(0, frames)];
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            int from = f * FRAME_SAMPLES;
            for (int i = from; i < from + FRAME_SAMPLES; i++) {
                double v = pcm[i] / 32768.0;
                sum += v * v;
            }
            out[f] = Math.sqrt(sum / FRAME_SAMPLES);
        }
        return out;
    }
}
