package dev.milaria.fakefriend_ai.core;

/**
 * A spoken message classified into a speech act: is the speaker AGREEING (да/угу/ага/"конечно"),
 * DENYING (нет/неа/"да нет"), GREETING (привет/здорова), expressing UNCERTAINTY (не знаю/хз/наверное/может),
 * or just talking? And is it a QUESTION?
 *
 * <p>Pure static; Russian and English word lists, conservative (only a short message matching a known
 * phrase or opening with a known word counts, so a long message that merely CONTAINS "да" does not).
 */
public final class SpeechAct {

    private SpeechAct() {}

    public enum Act { YES, NO, GREETING, UNCERTAINTY, QUESTION, OTHER }

    private static final String[] YES_WORDS = {
        "да", "ага", "угу", "конечно", "естественно", "точно", "верно", "именно", "ну да", "да да",
        "да конечно", "ага да", "разумеется", "яс", "ясно", "окей", "ок", "хорошо", "ладно", "давай",
        "yes", "yeah", "yep", "yup", "sure", "of course", "exactly", "right", "true", "ok", "okay", "alright", "fine"
    };
    private static final String[] NO_WORDS = {
        "нет", "не", "неа", "нету", "да нет", "да не", "ну нет", "нет же", "нет конечно",
        "не не", "не а", "никак", "ничего", "нифига", "нихрена", "вообще нет", "нет нет", "не я",
        "не не не", "какой мимик", "ты чего", "ты дурак", "no", "nope", "nah", "no way",
        "not me", "im not", "i m not", "what mimic", "are you crazy", "what no", "no no"
    };
    private static final String[] BACKCHANNEL_WORDS = {
        "ага", "угу", "мгм", "м", "мм", "хм", "хмм", "ну", "э", "эм", "так", "ясно", "понял", "поняла",
        "окей", "ок", "ага ага", "uh", "uhh", "um", "umm", "hm", "hmm", "mhm", "huh", "oh", "eh"
    };

    /**
     * True if the message is ONLY a filler/acknowledgment ("ага", "хм", "ясно") of at most two words,
     * matched as a whole phrase.
     */
    public static boolean isBackchannel(String text) {
        String t = Accusation.normalize(text);
        if (t.isEmpty()) return false;
        String[] w = t.split(" ");
        // The length test is redundant with the exact match, since every entry has at most two
        // words, but it returns early for long messages.
        if (w.length > 2) return false;   // a substantive message is never a bare backchannel
        for (String b : BACKCHANNEL_WORDS) if (t.equals(b)) return true;
        return false;
    }

    // Bare neutral filler with no yes/no meaning: "хм"/"э"/"сейчас".
    private static final String[] NEUTRAL_WORDS = {
        "хм", "хмм", "хмммм", "м", "мм", "ммм", "э", "ээ", "эээ", "эм", "эмм", "ну", "ну ну",
        "щас", "сейчас", "секунду", "секунда", "погоди", "подожди", "слушай", "это", "ммда", "мда",
        "uh", "uhh", "um", "umm", "hm", "hmm", "eh", "er", "erm", "oh",
        "wait", "hold on", "one sec"
    };

    /**
     * True if the message is ONLY a bare neutral filler ("хм", "э", "сейчас") of at most two words,
     * matched as a whole phrase — it neither confirms nor denies.
     */
    public static boolean isNeutralBackchannel(String text) {
        String t = Accusation.normalize(text);
        if (t.isEmpty()) return false;
        String[] w = t.split(" ");
        if (w.length > 2) return false;   // a substantive message is never a bare filler
        for (String n : NEUTRAL_WORDS) if (t.equals(n)) return true;
        return false;
    }

    /**
     * True if the message is an outright DENIAL statement: classified as {@link Act#NO} by {@link #of},
     * contains no question mark, and opens either with "да"/"ну" followed by a negation word ("да нет",
     * "ну нет") or with a strong denial word ("нет", "неа", "no").
     */
    public static boolean isDenial(String text) {
        if (text == null) return false;
        // only a NO act can be a denial, and a message with a question mark is not a denial statement
        if (of(text) != Act.NO) return false;
        // The '?' test runs on the whole raw text, so a question in any later sentence stops the
        // denial even when the first sentence is "нет.".
        if (text.indexOf('?') >= 0) return false;
        String t = Accusation.normalize(text);
        if (t.isEmpty()) return false;
        String[] w = t.split(" ");
        // 2-word denial opener: "да нет"/"ну нет"
        if (w.length > 1 && (w[0].equals("да") || w[0].equals("ну")) && isNegation(w[1])) return true;
        for (String d : STRONG_NO) {
            // Only the first word is tested, so "не я" and "нет конечно" are denials, while
            // NO_WORDS phrases such as "ты чего" or "никак" are NO acts but not denials.
            if (w[0].equals(d)) return true;   // a strong denial opens it ("нет", "нет конечно", "неа …")
        }
        return false;
    }

    // Words that open a strong denial statement.
    private static final String[] STRONG_NO = {"нет", "не", "неа", "нету", "нетушки", "no", "nope", "nah", "not"};

    /** Does the message contain a question mark? */
    public static boolean asksSomething(String text) {
        return text != null && text.indexOf('?') >= 0;
    }

    private static final String[] GREETING_WORDS = {
        "привет", "здарова", "здорова", "здравствуй", "здравствуйте", "хай", "прив", "о привет",
        "ну привет", "салам", "алло", "hi", "hey", "hello", "yo", "sup", "whats up", "what s up",
        "hiya", "heya", "good evening", "morning"
    };
    private static final String[] UNCERTAIN_WORDS = {
        "не знаю", "незнаю", "хз", "хрен знает", "фиг знает", "кто знает", "наверное", "наверно",
        "может быть", "может", "возможно", "вроде", "вроде бы", "кажется", "похоже",
        "не уверен", "не уверена", "посмотрим", "поглядим", "как то так", "ну как сказать",
        "dunno", "i dunno", "i don t know", "not sure", "maybe", "probably", "i guess", "who knows", "we ll see"
    };

    // An act phrase is a SHORT reply. A longer statement that merely OPENS with "да"/"угу" is not pure
    // agreement, so it stays OTHER.
    private static final int MAX_ACT_WORDS = 4;

    /** Classify one spoken message into a {@link Act}. */
    public static Act of(String text) {
        // a single-word greeting before a comma ("Привет, ты как?") is a GREETING whatever follows
        if (greetingThenComma(text)) return Act.GREETING;
        // classify the first sentence of the message, not the whole turn
        return ofSentence(firstSentence(text));
    }

    /** Greeting opener detection for {@link #of}: the text before the first comma is a single-word
     * greeting ("Привет, ты как?"). */
    private static boolean greetingThenComma(String text) {
        if (text == null) return false;
        String s = text.strip();
        int comma = s.indexOf(',');
        // A comma at index 0 has no head, and -1 means there is no comma at all.
        if (comma <= 0) return false;
        String head = Accusation.normalize(s.substring(0, comma));
        if (head.isEmpty() || head.indexOf(' ') >= 0) return false;
        for (String g : GREETING_WORDS) {
            // Multi-word greetings are skipped because the head has already been checked to be a
            // single word.
            if (g.indexOf(' ') < 0 && head.equals(g)) return true;
        }
        return false;
    }

    /** The first sentence of a turn, cut after a run of terminators ('.', '!', '?'). A run of dots only
     * ("...") is not a boundary; a terminator run at the very end returns the whole text; a first
     * "sentence" made only of punctuation is skipped. */
    static String firstSentence(String text) {
        if (text == null) return "";
        String s = text.strip();
        for (int i = 0; i < s.length(); i++) {
            // Only '.', '!' and '?' end a sentence; a comma or a newline never does, so "да,
            // конечно" stays one sentence.
            char c = s.charAt(i);
            if (c != '.' && c != '!' && c != '?') continue;
            int end = i;
            boolean onlyDots = c == '.';
            while (end + 1 < s.length()) {
                char n = s.charAt(end + 1);
                if (n != '.' && n != '!' && n != '?') break;
                if (n != '.') onlyDots = false;
                end++;
            }
            // A lone '.' is a boundary, but a run of two or more dots with no '!' or '?' is an
            // ellipsis; a run like ".?" counts as a boundary because onlyDots is cleared.
            if (onlyDots && end > i) {
                i = end;    // "..." interior: the text continues, not a sentence boundary
                continue;
            }
            // A message with one sentence, or one that ends in a terminator run, is returned whole
            // with its punctuation, so ofSentence can still see a closing '?'.
            if (s.substring(end + 1).isBlank()) return s;    // trailing terminator: no next sentence
            String head = s.substring(0, end + 1);
            // Continuing from end skips the punctuation run, yet the next boundary still returns
            // text from index 0, so the leading "!!!" stays in the returned head.
            if (Accusation.normalize(head).isEmpty()) {
                // pure-punctuation first "sentence" ("!!! привет"): look at what follows instead
                i = end;
                continue;
            }
            return head;
        }
        return s;
    }

    private static Act ofSentence(String text) {
        String t = Accusation.normalize(text);
        if (t.isEmpty()) return Act.OTHER;
        // a question is a question, even when phrased like a yes/no
        if (text != null && text.strip().endsWith("?")) return Act.QUESTION;
        String[] w = t.split(" ");
        // The limit is inclusive: four words can still be an act, and five or more are always
        // OTHER.
        if (w.length > MAX_ACT_WORDS) return Act.OTHER;   // a long message is not a bare act
        // a compound denial opener — "да нет"/"ну нет" — checked before the YES scan so the leading
        // "да" is not read as agreement
        if (w.length > 1 && (w[0].equals("да") || w[0].equals("ну")) && isNegation(w[1])) return Act.NO;
        // UNCERTAIN before NO: "не знаю" must not fall to NO via the bare "не" opener
        if (matches(t, w, UNCERTAIN_WORDS)) return Act.UNCERTAINTY;
        // NO before YES: "да нет" / "нет" must not be mistaken for agreement via the leading "да"
        if (matches(t, w, NO_WORDS)) return Act.NO;
        if (matches(t, w, YES_WORDS)) return Act.YES;
        if (matches(t, w, GREETING_WORDS)) return Act.GREETING;
        return Act.OTHER;
    }

    /** A negation word — the second slot of a compound denial opener ("ну нет", "да ни"). */
    private static boolean isNegation(String word) {
        return word.equals("не") || word.equals("нет") || word.equals("неа")
                || word.equals("нету") || word.equals("ни");
    }

    // A message matches a dictionary if it equals an entry, opens with a one-word entry, or opens with a
    // multi-word entry followed by more words.
    private static boolean matches(String whole, String[] words, String[] dict) {
        for (String d : dict) {   // whole message equals the phrase
            if (whole.equals(d)) return true;
        }
        for (String d : dict) {   // 1-word entry as the leading token ("да, вроде ок")
            // words[0] always exists because callers pass a non-empty normalized string, and split
            // on a non-empty string yields at least one token.
            if (d.indexOf(' ') < 0 && words[0].equals(d)) return true;
        }
        for (String d : dict) {   // a leading multi-word entry opens the message ("да конечно, я
            // The trailing space makes the match word-bounded, so "да нетушки" does not match "да
            // нет"; an exact match was already handled by the first loop.
            if (d.indexOf(' ') >= 0 && whole.startsWith(d + " ")) return true;   // согласен с тобой")
        }
        return false;
    }

    /** Does this question accept a yes/no answer? It must end with '?'. A known yes/no lead
     *  ("ты знаешь", "do you know") makes it yes/no; otherwise, after opinion prompts ("как ты думаешь")
     *  are removed, any remaining question word ("что", "где", "как") makes it open-ended. */
    public static boolean isYesNoQuestion(String cue) {
        if (cue == null || !cue.strip().endsWith("?")) return false;
        String t = Accusation.normalize(cue);
        if (t.isEmpty()) return false;
        // obvious yes/no leads, matched word-bounded at the start
        for (String lead : YES_NO_LEADS) {
            if (t.equals(lead) || t.startsWith(lead + " ")) return true;
        }
        // opinion prompts contain a question word ("как") but do not make the question open-ended
        for (String lead : OPINION_LEADS) t = t.replace(lead, " ");
        // After replacement there can be empty tokens from doubled spaces; they never equal a
        // wh-word, so they do no harm.
        for (String word : t.split(" ")) {              // any remaining question word → open-ended
            for (String w : WH_WORDS) if (word.equals(w)) return false;
        }
        // A '?' question with no wh-word, such as "ты дома?", counts as yes/no by default.
        return true;
    }

    private static final String[] OPINION_LEADS = {
        "как ты думаешь", "как думаешь", "как ты считаешь", "как считаешь",
        "как тебе кажется", "как по твоему", "как вы думаете", "как вам кажется",
        "что думаешь", "что скажешь", "what do you think", "do you think", "what do you reckon"
    };
    private static final String[] YES_NO_LEADS = {
        "ты знаешь", "знаешь", "не знаешь", "а ты знаешь", "ты не знаешь",
        "ты в курсе", "в курсе", "ты помнишь", "помнишь", "ты видел", "ты слышал",
        "ты понял", "ты понимаешь", "ты видела", "ты слышала",
        "do you know", "you know", "do you remember"
    };
    private static final String[] WH_WORDS = {
        "что", "чего", "чё", "чо", "где", "кто", "кого", "куда", "откуда", "когда",
        "почему", "зачем", "как", "какой", "какая", "какое", "какие", "сколько", "чей", "чья", "чьё",
        "который", "кому", "кем", "чем",
        "what", "where", "who", "whom", "whose", "when", "why", "how", "which"
    };
}
