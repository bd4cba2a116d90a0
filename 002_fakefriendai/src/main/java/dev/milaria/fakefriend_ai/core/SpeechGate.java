package dev.milaria.fakefriend_ai.core;

/**
 * Pre-transcription gate — pure, stateless. Audio that carries too little real speech (too short or
 * near-silent) is not worth transcribing.
 *
 * <p>Two cheap energy measures:
 * <ul>
 *   <li>{@link #rms} — overall loudness; rejects whole-buffer silence.</li>
 *   <li>{@link #speechMs} — sustained speech; counts 20ms frames whose energy clears
 *       {@link #FRAME_FLOOR}.</li>
 * </ul>
 */
public final class SpeechGate {

    /** Below this overall RMS the audio is treated as silence. */
    public static final double RMS_FLOOR = 0.004;

    /** Shortest buffer, in samples, worth transcribing. */
    public static final int MIN_SAMPLES = 9_600;

    /** The frame size, in samples, used by {@link #speechMs}; each frame counts as 20ms. */
    public static final int FRAME_SAMPLES = 960;

    /** A frame counts as "speech" at/above this RMS. */
    public static final double FRAME_FLOOR = 0.006;

    private SpeechGate() {}

    /** RMS loudness of 16-bit PCM in [0,1] — full scale is 32768. (0 for a null or empty buffer.) */
    public static double rms(short[] pcm) {
        if (pcm == null || pcm.length == 0) return 0.0;
        double sum = 0.0;
        for (short s : pcm) {
            // Dividing by 32768 maps the range -32768..32767 into [-1, 1), so the RMS stays in
            // [0,1].
            double v = s / 32768.0;
            sum += v * v;
        }
        return Math.sqrt(sum / pcm.length);
    }

    /** Approximate milliseconds of speech — 20ms frames whose RMS clears {@link #FRAME_FLOOR}.
     *  A trailing partial frame is ignored. */
    public static long speechMs(short[] pcm) {
        if (pcm == null || pcm.length < FRAME_SAMPLES) return 0;
        // Integer division drops the remainder: for example, 2000 samples give 2 frames (40ms),
        // and the last 80 samples are never measured.
        int frames = pcm.length / FRAME_SAMPLES;
        int voiced = 0;
        for (int f = 0; f < frames; f++) {
            int from = f * FRAME_SAMPLES;
            double sum = 0.0;
            for (int i = from; i < from + FRAME_SAMPLES; i++) {
                double v = pcm[i] / 32768.0;
                sum += v * v;
            }
            if (Math.sqrt(sum / FRAME_SAMPLES) >= FRAME_FLOOR) voiced++;
        }
        // Each frame is reported as 20ms whatever the actual sample rate; 960 samples equal 20ms
        // only at 48 kHz. The long multiply cannot overflow.
        return voiced * 20L;
    }

    /** The gate: enough length + enough loudness to plausibly hold speech. */
    public static boolean worthTranscribing(short[] pcm) {
        // With the same 48 kHz assumption as the frame size, 9600 samples is 200ms. The two floors
        // are checked separately: this gate uses only RMS_FLOOR, and speechMs is left to the
        // caller.
        if (pcm == null || pcm.length < MIN_SAMPLES) return false;
        return rms(pcm) >= RMS_FLOOR;
    }
}
