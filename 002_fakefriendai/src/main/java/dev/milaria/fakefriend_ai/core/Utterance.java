package dev.milaria.fakefriend_ai.core;

import java.util.UUID;

/**
 * Реплика игрока — значение.
 */
public record Utterance(
        long segmentId,
        UUID speaker,
        long recordedAtMs,
        int frames,
        // 0 — длина речи неизвестна, берётся длина окна.
        long speechMs,
        Turn turn,
        Transcript transcript) {

    /**
     * Each frame counts as 20 ms, so 75 frames give 1500 ms.
     */
    public static final int MS_PER_FRAME = 20;

    /** Больше — реплика не годится в дежурные. */
    public static final long DUTY_MAX_MS = 1_500L;

    public Utterance {
        if (speaker == null) throw new IllegalArgumentException("speaker");
        if (turn == null) throw new IllegalArgumentException("turn");
        if (transcript == null) throw new IllegalArgumentException("transcript");
        // The frame check keeps durationMs above zero, so voicedMs is never 0.
        if (frames <= 0) throw new IllegalArgumentException("кадров должно быть больше нуля");
    }

    /** Длина окна по кадрам. */
    public long durationMs() {
        // Widened to long before multiplying so a large frame count cannot overflow int.
        return (long) frames * MS_PER_FRAME;
    }

    /** Длина речи, а если она неизвестна — длина окна. */
    public long voicedMs() {
        return speechMs > 0 ? speechMs : durationMs();
    }

    /** Есть ли годный текст. */
    public boolean hasText() {
        return transcript.hasUsableText();
    }

    /** Годный текст кончается вопросом. */
    public boolean asksBack() {
        return hasText() && transcript.asksBack();
    }

    /** Короткая реплика без вопроса годится в дежурные. */
    public boolean fitsDutyRoster() {
        // The limit is inclusive: 1500 ms of speech still fits, 1520 does not. A question never
        // fits, but a reply without usable text is not treated as a question.
        return voicedMs() <= DUTY_MAX_MS && !asksBack();
    }
}
