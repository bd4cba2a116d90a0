package dev.milaria.fakefriend.voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Грубая проверка, есть ли в записи речь, и нарезка записи на фразы по паузам.
 */
public final class VoiceGate {

    private VoiceGate() {}

    /** Отсчётов в одном кадре. */
    public static final int FRAME_SAMPLES = 960;

    /** Если запись в целом тише этого, речи в ней нет. */
    public static final double RMS_FLOOR = 0.004;

    /** Кадр не тише этого считается звучащим. */
    public static final double FRAME_FLOOR = 0.006;

    /** Чтобы одиночный щелчок не выглядел речью, нужно столько звучащих кадров подряд. */
    public static final int MIN_VOICED_RUN = 8;

    /** Записи короче этого числа отсчётов речью не считаем. */
    public static final int MIN_SAMPLES = 9600;

    /** Столько тихих кадров подряд завершают фразу. */
    public static final int SPLIT_SILENCE_FRAMES = 20;

    /** Сколько кадров добавляем по краям фразы, чтобы не срезать её начало и конец. */
    public static final int PAD_FRAMES = 4;

    /** Порог начала фразы как доля от громкого уровня записи. */
    public static final double PEAK_SHARE = 0.08;

    /** Нижний предел порога; запись тише этого считается пустой. */
    public static final double MIN_FLOOR = 0.001;

    /** Продолжать отрезок стоит, пока уровень кадра не ниже этой доли порога начала. */
    public static final double CONTINUE_SHARE = 0.5;

    /** Наименьшее допустимое отношение громкого уровня записи к тихому. */
    public static final double MIN_RAZMAH = 4.0;

    /** Среднеквадратичный уровень всей записи. */
    public static double rms(short[] pcm) {
        if (pcm == null || pcm.length == 0) return 0;
        double sum = 0;
        for (short s : pcm) {
            // Scales samples to [-1, 1). -32768 maps to exactly -1.0.
            double v = s / 32768.0;
            sum += v * v;
        }
        return Math.sqrt(sum / pcm.length);
    }

    /** Доля звучащих кадров. */
    public static double voicedShare(short[] pcm) {
        if (pcm == null || pcm.length < FRAME_SAMPLES) return 0;
        // A trailing partial frame is ignored. Example: 2000 samples give 2 frames, and the last
        // 80 samples are dropped.
        int frames = pcm.length / FRAME_SAMPLES;
        int voiced = 0;
        for (int f = 0; f < frames; f++) {
            if (frameLevel(pcm, f) >= FRAME_FLOOR) voiced++;
        }
        return (double) voiced / frames;
    }

    /** Самая длинная непрерывная звучащая полоса в кадрах — против случайных щелчков. */
    public static int longestVoicedRun(short[] pcm) {
        if (pcm == null || pcm.length < FRAME_SAMPLES) return 0;
        int frames = pcm.length / FRAME_SAMPLES;
        int best = 0, run = 0;
        for (int f = 0; f < frames; f++) {
            run = frameLevel(pcm, f) >= FRAME_FLOOR ? run + 1 : 0;
            if (run > best) best = run;
        }
        return best;
    }

    private static double frameLevel(short[] pcm, int frame) {
        int from = frame * FRAME_SAMPLES;
        double sum = 0;
        for (int i = from; i < from + FRAME_SAMPLES; i++) {
            double v = pcm[i] / 32768.0;
            sum += v * v;
        }
        return Math.sqrt(sum / FRAME_SAMPLES);
    }

    /** Отрезок речи в кадрах: от {@code fromFrame} включительно до {@code toFrame} исключительно. */
    public record Run(int fromFrame, int toFrame) {
        public int frames() { return toFrame - fromFrame; }
    }

    /** Уровень каждого целого кадра записи. */
    public static double[] frameLevels(short[] pcm) {
        if (pcm == null || pcm.length < FRAME_SAMPLES) return new double[0];
        int frames = pcm.length / FRAME_SAMPLES;
        double[] level = new double[frames];
        for (int f = 0; f < frames; f++) level[f] = frameLevel(pcm, f);
        return level;
    }

    /** Порог начала фразы: доля от 95-го перцентиля уровней кадров, не ниже {@link #MIN_FLOOR}. */
    public static double splitFloor(double[] level) {
        if (level.length == 0) return MIN_FLOOR;
        double[] sorted = level.clone();
        java.util.Arrays.sort(sorted);
        // Example: with 20 frames the index is 19, the maximum. With 100 frames it is 95.
        double peak = sorted[Math.min(sorted.length - 1, (int) (sorted.length * 0.95))];
        return Math.max(MIN_FLOOR, peak * PEAK_SHARE);
    }

    /** Отношение громкого уровня (95-й перцентиль кадров) к тихому (10-й); 0 для коротких записей. */
    public static double razmah(short[] pcm) {
        double[] level = frameLevels(pcm);
        if (level.length < 5) return 0;
        double[] sorted = level.clone();
        java.util.Arrays.sort(sorted);
        // Example: with 50 frames, sorted[5] is taken.
        double tiho = sorted[(int) (sorted.length * 0.10)];   // 10-й перцентиль
        double gromko = sorted[Math.min(sorted.length - 1, (int) (sorted.length * 0.95))];
        // The lower bound 1e-5 avoids dividing by zero on a record whose quiet frames are all
        // digital silence.
        return gromko / Math.max(tiho, 1e-5);
    }

    /** Короткие записи пропускаем; у остальных размах должен быть не меньше {@link #MIN_RAZMAH}. */
    public static boolean razmahOk(short[] pcm) {
        // Records under 5 frames (fewer than 4800 samples) pass without a range check.
        return frameLevels(pcm).length < 5 || razmah(pcm) >= MIN_RAZMAH;
    }

    private static void addRun(List<Run> out, short[] pcm, double[] level, double keep, int from, int to, int total) {
        int best = 0, run = 0;
        // Within the candidate segment, at least MIN_VOICED_RUN consecutive frames must reach the
        // continue threshold.
        for (int f = from; f < to && f < level.length; f++) {
            run = level[f] >= keep ? run + 1 : 0;
            if (run > best) best = run;
        }
        if (best < MIN_VOICED_RUN) return;
        // Padding is clamped to the record. Example: frames 10 to 30 become 6 to 34 in a long
        // record, or 0 to 34 when from is 2.
        int a = Math.max(0, from - PAD_FRAMES), b = Math.min(total, to + PAD_FRAMES);
        if (b - a >= MIN_VOICED_RUN) out.add(new Run(a, b));
    }

    /** Нарезать запись на фразы по паузам; отрезки дополняются кадрами по краям. */
    public static List<Run> speechRuns(short[] pcm) {
        List<Run> out = new ArrayList<>();
        if (pcm == null || pcm.length < FRAME_SAMPLES) return out;
        // A record whose overall level is below MIN_FLOOR yields no segments, whatever its loudest
        // frame is.
        if (rms(pcm) < MIN_FLOOR) return out;
        double[] level = frameLevels(pcm);
        int frames = level.length;
        double open = splitFloor(level);   // порог начала фразы
        double keep = open * CONTINUE_SHARE; // порог продолжения фразы
        int start = -1, lastVoiced = -1, silence = 0;
        for (int f = 0; f < frames; f++) {
            if (start < 0) {
                // Opening a segment takes the full threshold, while continuing it needs only half.
                // Brief dips therefore do not cut a phrase.
                if (level[f] >= open) { start = f; lastVoiced = f; silence = 0; }
            } else if (level[f] >= keep) {
                lastVoiced = f; silence = 0;
            } else if (++silence >= SPLIT_SILENCE_FRAMES) {
                addRun(out, pcm, level, keep, start, lastVoiced + 1, frames);
                start = -1; silence = 0;
            }
        }
        // A segment still open at the end of the record is kept, even without SPLIT_SILENCE_FRAMES
        // of silence after it.
        if (start >= 0) addRun(out, pcm, level, keep, start, lastVoiced + 1, frames);
        return out;
    }

    /** Есть ли в записи речь: достаточно длинная, не тихая и с непрерывным звучанием. */
    public static boolean isSpeech(short[] pcm) {
        // MIN_SAMPLES 9600 equals 10 frames of 960 samples.
        if (pcm == null || pcm.length < MIN_SAMPLES) return false;
        if (rms(pcm) < RMS_FLOOR) return false;
        return longestVoicedRun(pcm) >= MIN_VOICED_RUN;
    }
}
