/*
 * Wraps another Judge and double-checks its pick: the inner judge chooses a candidate, the same
 * inner judge verifies it, and a rejected pick triggers one retry over the remaining candidates. A
 * retry runs only if the first choice plus its verification took at most 1500 ms; otherwise the
 * judge falls silent, or, when mustAnswer is set, keeps the rejected pick. All other interface
 * methods delegate straight to the wrapped judge, so its state and lifecycle stay with it.
 */
package dev.milaria.fakefriend_ai.judge;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Судья с проверкой — ступень «точно».
 *
 * Выбранную внутренним судьёй реплику он же проверяет; если проверка её отвергла,
 * а первый круг был быстрым, выбор повторяется среди остальных кандидатов.
 */
public final class VerifyingJudge implements Judge {

    /** Второй круг запускается, только если первый уложился в это время. */
    private static final long VTOROY_KRUG_ESLI_BYSTREE_MS = 1500;

    private static final Logger LOG = LoggerFactory.getLogger("MimicMind");

    /**
     * The wrapped judge; it does both the choosing and the verifying, on both rounds.
     */
    private final Judge inner;

    public VerifyingJudge(Judge inner) {
        this.inner = inner;
    }

    /** Внутренний судья. */
    public Judge inner() {
        return inner;
    }

    @Override
    public int choose(String cue, List<String> candidates) {
        return choose(cue, candidates, false);
    }

    @Override
    public int choose(String cue, List<String> candidates, boolean mustAnswer) {
        // Время первого круга решает, успеем ли второй.
        var t0 = System.currentTimeMillis();
        int first = inner.choose(cue, candidates, mustAnswer);
        // Any index outside the candidate list, including a silence result, is returned unchanged
        // and never verified.
        if (first < 0 || first >= candidates.size()) return first;

        // Внутренний сам проверяет — второй раз не проверяем.
        if (inner instanceof VerifyingJudge) return first;

        // «Молчать» (-1) не проверяем: нет ответа — нечего ловить за руку.
        if (inner.verify(cue, candidates.get(first))) return first;

        // Сколько заняли первый выбор и его проверка.
        long firstRoundMs = System.currentTimeMillis() - t0;
        String otvergnut = candidates.get(first);
        // The elapsed time covers both the inner choose and its verify, so a slow verification
        // alone can rule out the retry; for example, 1600 ms exceeds the limit and ends here.
        if (firstRoundMs > VTOROY_KRUG_ESLI_BYSTREE_MS) {
            if (mustAnswer) {
                LOG.info("[MimicMind] проверка отменила «{}» на «{}», но повод требует ответа — беру отвергнутое (второй круг не успеть: {} мс)",
                        otvergnut, cue, firstRoundMs);
                return first;
            }
            LOG.info("[MimicMind] проверка отменила «{}» на «{}» — мимик промолчит (второй круг не успеть: первый занял {} мс)",
                    otvergnut, cue, firstRoundMs);
            return SILENCE;
        }

        // Второй круг — среди остальных кандидатов, без отвергнутого.
        var rest = new ArrayList<String>(candidates.size() - 1);
        // Maps a position in rest back to the caller's index: with candidates [a, b, c] and first
        // = 1, rest is [a, c] and back starts [0, 2, …], so a second pick of 1 returns 2.
        int[] back = new int[candidates.size()];
        for (int i = 0; i < candidates.size(); i++) {
            if (i == first) continue;
            back[rest.size()] = i;
            rest.add(candidates.get(i));
        }
        // Reached only when the original list held a single candidate.
        if (rest.isEmpty()) {
            if (mustAnswer) {
                LOG.info("[MimicMind] проверка отменила «{}» на «{}», предложить больше нечего, а повод требует ответа — беру отвергнутое",
                        otvergnut, cue);
                return first;
            }
            LOG.info("[MimicMind] проверка отменила «{}» на «{}» — больше нечего предложить",
                    otvergnut, cue);
            return SILENCE;
        }
        // The second index refers to rest, not to candidates, which is why every later return goes
        // through back.
        int second = inner.choose(cue, rest, mustAnswer);
        if (second < 0 || second >= rest.size()) {
            // Если повод требует ответа — берём отвергнутое.
            if (mustAnswer) {
                LOG.info("[MimicMind] на втором круге судья не выбрал ничего из {}, а повод требует ответа — беру отвергнутое «{}»",
                        rest.size(), otvergnut);
                return first;
            }
            LOG.info("[MimicMind] проверка отменила «{}» на «{}», на втором круге судья не выбрал ничего из {}",
                    otvergnut, cue, rest.size());
            return SILENCE;
        }
        // Второй выбор тоже проверяем.
        if (!inner.verify(cue, rest.get(second))) {
            if (mustAnswer) {
                LOG.info("[MimicMind] проверка отменила и «{}», и «{}», а повод требует ответа — беру второе",
                        otvergnut, rest.get(second));
                // When both picks fail verification and an answer is required, the second rejected
                // pick wins over the first.
                return back[second];
            }
            LOG.info("[MimicMind] проверка отменила и «{}», и «{}» на «{}» — молчит",
                    otvergnut, rest.get(second), cue);
            return SILENCE;
        }
        LOG.info("[MimicMind] проверка отменила «{}», со второго круга взял «{}» на «{}»",
                otvergnut, rest.get(second), cue);
        return back[second];
    }

    @Override
    public boolean verify(String cue, String answer) {
        // Verification is not wrapped again, so callers get exactly the inner judge's verdict.
        return inner.verify(cue, answer);
    }

    @Override
    public boolean alive() {
        return inner.alive();
    }

    @Override
    public boolean warmUp() {
        return inner.warmUp();
    }

    @Override
    public String lastFailure() {
        return inner.lastFailure();
    }

    @Override
    public void close() {
        inner.close();
    }

    @Override
    public void tickIdle() {
        inner.tickIdle();
    }

    @Override
    public String describe() {
        // Appends a suffix to the inner description, so nested wrappers would repeat it.
        return inner.describe() + " + проверка (ступень «точно»)";
    }
}
