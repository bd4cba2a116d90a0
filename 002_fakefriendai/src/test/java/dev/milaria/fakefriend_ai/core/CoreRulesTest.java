/*
 * Pins the text rules the core package builds on: Adjacency classifies a cue and filters candidate
 * replies, SpeechAct tags short utterances, Transcript blanks doubtful words for the judge,
 * Accusation spots accusations, Names maps heard spellings to configured names and PhraseCuts
 * finds split points in audio. Names.configure sets a table that later static calls read, so the
 * names test resets it in finally to keep it from leaking into other tests.
 */
package dev.milaria.fakefriend_ai.core;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Правила разбора речи, на которых стоит выбор ответа. */
class CoreRulesTest {

    @Test
    void adjacencyKindsAndChoice() {
        assertEquals(Adjacency.Cue.YES_NO, Adjacency.cueOf("ты у дома?"));
        assertEquals(Adjacency.Cue.GREETING, Adjacency.cueOf("привет"));
        assertEquals(Adjacency.Cue.ACCUSATION, Adjacency.cueOf("ты мимик"));
        assertEquals(Adjacency.Cue.STATEMENT, Adjacency.cueOf("я копаю"));
        assertTrue(Adjacency.needsAnswer(Adjacency.Cue.YES_NO));
        assertFalse(Adjacency.needsAnswer(Adjacency.Cue.STATEMENT));
        assertEquals(Adjacency.Func.UNSURE, Adjacency.funcOf("не знаю"));
        // Starts with "да" yet counts as NO; isDenial accepts the same phrase below.
        assertEquals(Adjacency.Func.NO, Adjacency.funcOf("да нет"));
        assertEquals(Adjacency.Func.ASK, Adjacency.funcOf("а ты где?"));

        String[] texts = {"привет", "да", "Да!", "не знаю", "а ты где?", "нет"};
        // Tracing the six texts: index 0 is not picked, 2 ("Да!") is dropped as a repeat of 1
        // after normalisation, 4 is a counter question, and of the remaining 1, 3 and 5 only the
        // first two come back under the cap of 2, while core() still reports 3.
        Adjacency.Picked p = Adjacency.choose(Adjacency.Cue.YES_NO, texts, null, 2, 1);
        // ядро до max, повтор после нормализации и встречный вопрос отброшены
        assertArrayEquals(new int[]{1, 3}, p.indices());
        assertEquals(3, p.core());
        // Matches needsAnswer(STATEMENT) being false: the pick is empty even with a cap of 5.
        assertTrue(Adjacency.choose(Adjacency.Cue.STATEMENT, texts, null, 5, 1).empty());
        // повтор темы берётся, только когда больше нечего
        Adjacency.Picked repeat = Adjacency.choose(Adjacency.Cue.YES_NO, new String[]{"да", "привет"},
                new boolean[]{true, false}, 3, 1);
        // The boolean array runs parallel to the texts, so "да" is flagged as a topic repeat and
        // "привет" is not; "да" is still returned and topicDropped reports 1.
        assertArrayEquals(new int[]{0}, repeat.indices());
        assertEquals(1, repeat.topicDropped());
    }

    @Test
    void speechActs() {
        assertEquals(SpeechAct.Act.YES, SpeechAct.of("ага"));
        assertEquals(SpeechAct.Act.NO, SpeechAct.of("неа"));
        // A greeting followed by a question is still tagged GREETING.
        assertEquals(SpeechAct.Act.GREETING, SpeechAct.of("Привет, ты как?"));
        assertEquals(SpeechAct.Act.UNCERTAINTY, SpeechAct.of("не знаю"));
        // A long sentence that opens with "да" is OTHER, so the first word alone does not decide
        // the act.
        assertEquals(SpeechAct.Act.OTHER, SpeechAct.of("да я тут строю большой дом из камня"));
        assertTrue(SpeechAct.isDenial("да нет"));
        assertTrue(SpeechAct.isDenial("нет, это я"));
        // A bare "нет" asked as a question is not a denial, while "нет" followed by a comma and
        // more text is.
        assertFalse(SpeechAct.isDenial("нет?"));
        assertFalse(SpeechAct.isDenial("ты чего"));
        assertTrue(SpeechAct.isYesNoQuestion("ты у дома?"));
        // An English question does not count as a yes/no question.
        assertFalse(SpeechAct.isYesNoQuestion("where are you?"));
        assertTrue(SpeechAct.isBackchannel("угу"));
        // The same backchannel word followed by more words no longer counts.
        assertFalse(SpeechAct.isBackchannel("угу я иду туда"));
    }

    @Test
    void transcriptBlanksDoubtfulWordsAndJudgesConfidence() {
        List<Word> words = List.of(new Word("ну", 0.9), new Word("ты", 0.9), new Word("где", 0.2), new Word("?", 0.1));
        Transcript t = Transcript.of(words, -0.5);
        assertEquals("ну ты где?", t.raw());
        // "где" at 0.2 becomes "…" while the "?" at 0.1 stays, so punctuation is not blanked, and
        // raw() and forJudge() both join it to the previous word without a space.
        assertEquals("ну ты …?", t.forJudge());
        // The trailing "?" makes the transcript ask back.
        assertTrue(t.asksBack());
        // короткий клип терпит -0.5, длинный уже нет
        assertFalse(t.suspicious());
        assertTrue(t.withClipLength(3_000).suspicious());
        // больше 40% ненадёжных слов: текста для судьи нет
        Transcript bad = Transcript.of(List.of(new Word("а", 0.1), new Word("б", 0.1), new Word("в", 0.9)));
        // Two of three words at 0.1 is about 67%, above the 40% limit.
        assertNull(bad.forJudge());
        assertNull(Transcript.none().forJudge());
    }

    @Test
    void accusationAgainstNickAndSpokenName() {
        assertTrue(Accusation.isAccusation("ты мимик!", null));
        // Matching ignores case in both "Ты" and the name, and the name may be the nick passed in
        // or a Cyrillic spoken name.
        assertTrue(Accusation.isAccusation("Ты не Alice", "Alice"));
        assertTrue(Accusation.isAccusation("ты не Маша", "Маша"));
        assertFalse(Accusation.isAccusation("ты не Alice", "Bob"));
        assertFalse(Accusation.isAccusation("пошли в шахту", "Alice"));
        // matched returns the lower-cased fragment after "ты", not the whole phrase.
        assertEquals("не alice", Accusation.matched("ты не Alice", "Alice"));
        assertTrue(Accusation.isPainSound("ай"));
    }

    @Test
    void namesCorrectHeardSpelling() {
        // Keys are nicks and values are comma-separated spoken names; the lookup below with
        // "ALICE_07" shows the nick is matched regardless of case.
        Names.configure(Map.of("alice_07", "Алиса, Лиса"));
        try {
            assertEquals(List.of("Алиса", "Лиса"), Names.namesOf("ALICE_07"));
            // An alias maps to the first name listed for its nick.
            assertEquals("Алиса", Names.canonical("лиса"));
            // одна правка для длинных слов (первая буква та же), короткие только точно
            assertEquals("Алиса, ты где?", Names.correct("Ализа, ты где?"));
            // "лисы" is one edit from the four-letter "Лиса", but short names need an exact match.
            assertNull(Names.canonical("лисы"));
            // "Олиса" is one edit from "Алиса" but changes the first letter, so it is rejected.
            assertNull(Names.canonical("Олиса"));
            assertEquals("дом", Names.correct("дом"));
        } finally {
            Names.configure(Map.of());
        }
    }

    @Test
    void phraseCutsAtPausesOnly() {
        // 3 с: речь, тишина 1400..1600 мс, снова речь
        short[] pcm = new short[48 * 3000];
        for (int i = 0; i < pcm.length; i++) {
            int ms = i / 48;
            // 48 samples per millisecond makes this 48 kHz audio; outside 1400..1600 ms it is a
            // square wave of ±8000 with a period of 20 samples.
            pcm[i] = (short) (ms >= 1400 && ms < 1600 ? 0 : (i % 20 < 10 ? 8000 : -8000));
        }
        // Timings are in milliseconds; the period after "привет." marks a phrase end that falls
        // right before the silent gap.
        List<Word> words = List.of(
                new Word("привет.", 0.9, 100, 1400), new Word("как", 0.9, 1600, 2200),
                new Word("дела", 0.9, 2200, 2900));
        long[] cuts = PhraseCuts.plan(words, pcm);
        assertEquals(1, cuts.length);
        assertTrue(cuts[0] >= 1400 && cuts[0] <= 1600, "cut at " + cuts[0]);
        // без конца фразы и без таймингов клип не режется
        assertEquals(0, PhraseCuts.plan(List.of(new Word("привет", 0.9, 100, 1400),
                new Word("как", 0.9, 1600, 2900)), pcm).length);
        assertEquals(0, PhraseCuts.plan(List.of(new Word("привет.", 0.9), new Word("как", 0.9)), pcm).length);
    }
}
