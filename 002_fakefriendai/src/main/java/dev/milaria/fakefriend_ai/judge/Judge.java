package dev.milaria.fakefriend_ai.judge;

import java.util.List;

/**
 * Судья: выбирает подходящую реплику из кандидатов.
 */
public interface Judge {

    /** Ни один кандидат не подошёл. */
    int SILENCE = -1;

    /** Судья недоступен. */
    int UNREACHABLE = -2;

    boolean alive();

    boolean warmUp();

    /**
     * @return номер выбранного кандидата, {@link #SILENCE} или {@link #UNREACHABLE}
     */
    int choose(String cue, List<String> candidates);

    /**
     * By default mustAnswer is ignored, and the two-argument choose is called.
     */
    default int choose(String cue, List<String> candidates, boolean mustAnswer) {
        return choose(cue, candidates);
    }

    /** Подходит ли единственный ответ. */
    default boolean verify(String cue, String answer) {
        // Passes only when the single candidate is chosen; SILENCE and UNREACHABLE both give
        // false.
        return choose(cue, List.of(answer)) == 0;
    }

    default void close() {}

    default void tickIdle() {}

    /** Причина последнего сбоя. */
    String lastFailure();

    /** Короткое описание судьи. */
    String describe();
}
