package dev.milaria.fakefriend_ai.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Библиотека реплик одного игрока.
 */
public final class VoiceLibrary {

    /** Сколько дежурных реплик нужно, чтобы библиотека была готова. */
    public static final int DUTY_READY = 6;

    /** Со скольких реплик с текстом можно задавать вопросы. */
    public static final int QUESTIONS_ALLOWED_FROM = 12;

    private final UUID speaker;

    /** Реплики по номеру сегмента, в порядке добавления. */
    private final Map<Long, Utterance> all = new LinkedHashMap<>();

    public VoiceLibrary(UUID speaker) {
        if (speaker == null) throw new IllegalArgumentException("speaker");
        this.speaker = speaker;
    }

    public UUID speaker() {
        return speaker;
    }

    /** Добавляет реплику этого игрока; реплика с тем же номером сегмента заменяется. */
    public void add(Utterance u) {
        // Throws before the map changes, so a mismatched clip leaves the library as it was.
        if (!speaker.equals(u.speaker())) {
            throw new IllegalArgumentException("клип чужого игрока: " + u.speaker());
        }
        // Putting an existing key into a LinkedHashMap keeps its first position, so a replaced
        // clip keeps its old order.
        all.put(u.segmentId(), u);
    }

    public void forget(long segmentId) {
        all.remove(segmentId);
    }

    public void clear() {
        all.clear();
    }

    public int size() {
        return all.size();
    }

    public Utterance get(long segmentId) {
        return all.get(segmentId);
    }

    public List<Utterance> all() {
        // A fresh list each call; changing it does not change the library.
        return new ArrayList<>(all.values());
    }

    /** Реплики, годные в дежурные. */
    public List<Utterance> duty() {
        // All filtered lists are rebuilt on every call, in insertion order, and cannot be
        // modified.
        return where(u -> u.fitsDutyRoster());
    }

    /** Дежурные реплики с текстом. */
    public List<Utterance> shortAnswers() {
        return where(u -> u.fitsDutyRoster() && u.hasText());
    }

    /** Реплики, не годные в дежурные. */
    public List<Utterance> battle() {
        return where(u -> !u.fitsDutyRoster());
    }

    /** Реплики с годным текстом. */
    public List<Utterance> answerable() {
        return where(Utterance::hasText);
    }

    /** Ответы на чужую реплику, с текстом. */
    public List<Utterance> replies() {
        // Needs usable text as well as REPLY turn, while openings() does not check text.
        return where(u -> u.hasText() && u.turn() == Turn.REPLY);
    }

    /** Реплики, сказанные не в ответ. */
    public List<Utterance> openings() {
        return where(u -> u.turn() == Turn.OPENING);
    }

    /** Хватает ли дежурных реплик. */
    public boolean isReady() {
        return duty().size() >= DUTY_READY;
    }

    /** Хватает ли реплик с текстом для вопросов. */
    public boolean mayAskQuestions() {
        return answerable().size() >= QUESTIONS_ALLOWED_FROM;
    }

    /** Короткий статус библиотеки. */
    public String status() {
        int duty = duty().size();
        answerable().size();
        // Clips with text are counted as total minus clips without text.
        int blank = where(u -> !u.hasText()).size();
        return String.format(
                "%s: всего %d · дежурных %d/%d%s · с текстом %d · без текста %d · вопросы %s",
                shortId(speaker), all.size(), duty, DUTY_READY,
                isReady() ? "" : " (МИМИК НЕ ВЫЙДЕТ)",
                all.size() - blank, blank,
                mayAskQuestions() ? "можно" : "нельзя");
    }

    private List<Utterance> where(Predicate<Utterance> p) {
        List<Utterance> out = new ArrayList<>();
        for (Utterance u : all.values()) {
            if (p.test(u)) out.add(u);
        }
        return Collections.unmodifiableList(out);
    }

    private static String shortId(UUID id) {
        // The first 8 characters of the standard UUID form are the first hex group, before the
        // first hyphen.
        return id.toString().substring(0, 8);
    }
}
