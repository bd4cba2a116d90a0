/*
 * Sorts a heard line into a Cue and a candidate reply into a Func, then uses fixed compatibility
 * tables to decide which candidate replies suit that line. cueOf runs once on the incoming text;
 * choose runs funcOf on each candidate, asks core and then spare whether it fits, and returns
 * indices, with safe naming a fallback Func when nothing is picked. Every member is static and
 * there is no shared mutable state, so calls need no particular order. Phrase lists are compared
 * against Accusation.normalize output through whole-word helpers.
 */
package dev.milaria.fakefriend_ai.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Связка «что сказали» → «какой ответ к этому подходит».
 *
 * <p>Реплика относится к роду ({@link Cue}), ответ — к функции ({@link Func}); таблицы {@link #core} и
 * {@link #spare} решают, подходит ли функция к роду. Тексты сравниваются после {@link Accusation#normalize}.
 */
public final class Adjacency {
    private Adjacency() { }

    /** Род входящей реплики. */
    public enum Cue {
        ACCUSATION, GREETING, FAREWELL, HOW_ARE_YOU, NAME_Q, PLAN_Q,
        YES_NO, OPEN_Q, PROPOSAL, REQUEST, ANSWER_TO_MINE, STATEMENT
    }

    /** Функция ответа. */
    public enum Func { YES, NO, UNSURE, GREETING, BYE, ASK, STATE, PLAN, PROPOSE, REQUEST, NAME, OTHER }

    // --- разбор реплик --------------------------------------------------------------------

    public static Cue cueOf(String text) {
        // Empty input becomes STATEMENT, which needsAnswer rejects and for which choose returns
        // nothing.
        if (text == null || text.isBlank()) return Cue.STATEMENT;
        String t = Accusation.normalize(text);
        if (t.isEmpty()) return Cue.STATEMENT;
        // Обвинение проверяется первым.
        if (Accusation.isAccusation(text, null)) return Cue.ACCUSATION;
        // Order matters: the greeting, accusation and question tests look at the raw text, while
        // the list tests below use the normalized t.
        if (SpeechAct.of(text) == SpeechAct.Act.GREETING) return Cue.GREETING;
        if (isFarewell(t)) return Cue.FAREWELL;
        // Checked before the question branch so that a question such as "как дела" becomes
        // HOW_ARE_YOU rather than OPEN_Q.
        if (has(t, HOW_ARE_YOU)) return Cue.HOW_ARE_YOU;
        if (has(t, NAME_Q)) return Cue.NAME_Q;
        if (SpeechAct.asksSomething(text)) {
            if (has(t, PLAN_Q)) return Cue.PLAN_Q;
            // Inside the question branch PLAN_Q wins over yes/no, so a question containing "куда"
            // is PLAN_Q even if it could be answered yes or no.
            if (SpeechAct.isYesNoQuestion(text)) return Cue.YES_NO;
            return Cue.OPEN_Q;
        }
        // Не вопрос: предложение или просьба по первому слову, иначе голое утверждение.
        String first = firstWord(t);
        // Only the first whole word counts: "давай поиграем" gives PROPOSAL, while "ну давай"
        // falls through to STATEMENT.
        if (in(first, PROPOSE_LEADS)) return Cue.PROPOSAL;
        if (in(first, REQUEST_LEADS)) return Cue.REQUEST;
        return Cue.STATEMENT;
    }

    /** Требует ли реплика такого рода ответа. */
    public static boolean needsAnswer(Cue cue) {
        // ACCUSATION, GREETING, FAREWELL, ANSWER_TO_MINE and STATEMENT fall to default and do not
        // demand an answer.
        return switch (cue) {
            case HOW_ARE_YOU, NAME_Q, PLAN_Q, YES_NO, OPEN_Q, PROPOSAL, REQUEST -> true;
            default -> false;
        };
    }

    public static Func funcOf(String text) {
        if (text == null || text.isBlank()) return Func.OTHER;
        // A reply that is itself a question is ASK before any list is tried; neither core nor
        // spare accepts ASK, so choose never picks a counter-question.
        if (SpeechAct.of(text) == SpeechAct.Act.QUESTION) return Func.ASK;
        String t = Accusation.normalize(text);
        if (t.isEmpty()) return Func.OTHER;
        String[] words = t.split(" ");
        String first = words[0];
        // A self-introduction anywhere in the text wins over every first-word rule below.
        if (has(t, NAME_SELF)) return Func.NAME;
        // A short lead such as "давай" or "давай го" (two words or fewer) reads as agreement; a
        // longer "давай пойдем копать" is a proposal of its own.
        if (in(first, PROPOSE_LEADS)) return words.length <= 2 ? Func.YES : Func.PROPOSE;
        if (in(first, REQUEST_LEADS)) return Func.REQUEST;
        // Runs before the NO check so that "не знаю" is UNSURE rather than NO through its first
        // word "не".
        if (startsAny(t, UNSURE_LEADS)) return Func.UNSURE;
        // Catches "да нет" and "ну не" as refusals; without this, the YES_LEADS test would take
        // "да нет" as YES.
        if (words.length > 1 && (first.equals("да") || first.equals("ну")) && isNegation(words[1])) return Func.NO;
        if (in(first, NO_LEADS)) return Func.NO;
        // Farewell only for one or two words: "пока я занят" has three words and continues to the
        // later checks.
        if (in(first, BYE_LEADS) && words.length <= 2) return Func.BYE;
        if (in(first, YES_LEADS)) return Func.YES;
        if (in(first, GREETING_LEADS)) return Func.GREETING;
        // Plan markers are tested before state markers, so "я хочу спать" is PLAN.
        if (has(t, PLAN_MARKS)) return Func.PLAN;
        if (has(t, STATE_MARKS)) return Func.STATE;
        // Doubt phrases found anywhere in the text, used only after every first-word rule has
        // failed.
        if (has(t, UNSURE_MARKS)) return Func.UNSURE;
        return Func.OTHER;
    }

    // --- таблица --------------------------------------------------------------------------

    public static boolean core(Cue cue, Func func) {
        // Main fit table; the switch covers every Cue, so adding a Cue requires a new case here.
        return switch (cue) {
            case ACCUSATION -> func == Func.NO;
            case GREETING -> func == Func.GREETING;
            // A greeting in reply to a farewell is also accepted as fitting.
            case FAREWELL -> func == Func.BYE || func == Func.GREETING;
            case HOW_ARE_YOU -> func == Func.STATE;
            case NAME_Q -> func == Func.NAME;
            case PLAN_Q -> func == Func.PLAN || func == Func.PROPOSE || func == Func.UNSURE;
            case YES_NO -> func == Func.YES || func == Func.NO || func == Func.UNSURE;
            // OPEN_Q accepts OTHER, so almost any non-question reply fits an open question.
            case OPEN_Q -> func == Func.STATE || func == Func.PLAN || func == Func.UNSURE
                    || func == Func.NAME || func == Func.OTHER;
            // На предложение и просьбу отвечают согласием, отказом или сомнением.
            case PROPOSAL, REQUEST -> func == Func.YES || func == Func.NO || func == Func.UNSURE;
            case ANSWER_TO_MINE -> func == Func.YES || func == Func.STATE || func == Func.OTHER;
            case STATEMENT -> false; // на утверждение ответ не подбирается
        };
    }

    /** Запасной ответ, когда функция не входит в ядро. Встречный вопрос ({@code Func.ASK}) запасом не бывает. */
    public static boolean spare(Cue cue, Func func) {
        // A Func that is already core is never spare, so choose counts each candidate in at most
        // one list.
        if (func == Func.ASK || core(cue, func)) return false;
        return switch (cue) {
            case ACCUSATION -> func == Func.UNSURE;
            case STATEMENT, GREETING -> false;
            case FAREWELL -> func == Func.YES;
            case HOW_ARE_YOU -> func == Func.UNSURE || func == Func.OTHER;
            case NAME_Q -> func == Func.UNSURE;
            case PLAN_Q -> func == Func.OTHER;
            case YES_NO -> func == Func.STATE || func == Func.PLAN;
            case OPEN_Q -> func == Func.PROPOSE || func == Func.NO;
            case PROPOSAL -> func == Func.PLAN || func == Func.PROPOSE;
            case REQUEST -> func == Func.STATE;
            case ANSWER_TO_MINE -> func == Func.UNSURE;
        };
    }

    // --- безопасный дефолт ----------------------------------------------------------------

    /** Чем отвечать, когда подходящего ответа нет. null значит молчать. */
    public static Func safe(Cue cue) {
        // Proposals and requests fall back to agreement, questions to doubt; every other Cue
        // yields null.
        return switch (cue) {
            case OPEN_Q, PLAN_Q, YES_NO -> Func.UNSURE;
            case HOW_ARE_YOU -> Func.STATE;
            case PROPOSAL, REQUEST -> Func.YES;
            default -> null;
        };
    }

    /**
     * Выбранные индексы и сколько кандидатов попало в ядро, в запас и отброшено как повтор темы.
     */
    public record Picked(int[] indices, int core, int spare, int topicDropped) {
        /**
         * Measures the picked indices only; the counts can be non-zero even when nothing was
         * picked.
         */
        public boolean empty() { return indices.length == 0; }
    }

    /**
     * Сначала ядро до {@code max} штук, затем запас, пока набрано меньше {@code min}. Если ничего не набралось,
     * берутся ответы ядра с повторяющейся темой, пока их меньше {@code min}.
     *
     * @param topicRepeats параллельно {@code texts}: отмечает ответы ядра, повторяющие тему. null или
     *     короткий массив значит «повторов нет».
     */
    public static Picked choose(Cue rod, String[] texts, boolean[] topicRepeats, int max, int min) {
        // STATEMENT has no fitting replies in either table, so it returns an empty result without
        // a scan.
        if (rod == Cue.STATEMENT || texts == null || texts.length == 0) {
            return new Picked(new int[0], 0, 0, 0);
        }
        List<Integer> yadro = new ArrayList<>();
        List<Integer> zapas = new ArrayList<>();
        List<Integer> tema = new ArrayList<>();
        // Normalized texts already seen; the first occurrence keeps its index and later duplicates
        // are skipped before classification.
        Set<String> videli = new HashSet<>();
        for (int i = 0; i < texts.length; i++) {
            String t = texts[i];
            if (t == null || !videli.add(Accusation.normalize(t))) continue; // одинаковые после нормализации пропускаются
            Func func = funcOf(t);
            boolean svoy = core(rod, func);
            if (svoy || spare(rod, func)) {
                // Only core replies can be set aside as topic repeats; a flagged spare reply still
                // goes to zapas.
                if (svoy && topicRepeats != null && i < topicRepeats.length && topicRepeats[i]) {
                    tema.add(i);
                } else {
                    (svoy ? yadro : zapas).add(i);
                }
            }
        }
        List<Integer> out = new ArrayList<>();
        // Core replies in input order, capped at max.
        for (int i : yadro) { if (out.size() >= max) break; out.add(i); }
        // Spare replies only top up to min; with max 3, min 2, one core and three spare, the
        // result is the core index plus one spare.
        for (int i : zapas) { if (out.size() >= min) break; out.add(i); }
        // Ничего не набралось: берём ответы с повторяющейся темой.
        if (out.isEmpty()) {
            // Topic repeats are used only when both lists gave nothing; if min is zero or less,
            // this loop adds nothing.
            for (int i : tema) { if (out.size() >= min) break; out.add(i); }
        }
        int[] arr = new int[out.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = out.get(i);
        // The counts are full list sizes, not the number taken from each list.
        return new Picked(arr, yadro.size(), zapas.size(), tema.size());
    }

    // --- закрытые списки ------------------------------------------------------------------

    private static final String[] HOW_ARE_YOU = "как дела|как ты|как сам|как сама|как жизнь|как оно|как настроение|че как|чо как|как у тебя дела|как вы|нормально у тебя|у тебя нормально|как там у тебя|how are you|hows it going|how s it going|you ok".split("\\|");
    private static final String[] NAME_Q = "как тебя зовут|как вас зовут|как твое имя|как ваше имя|твое имя|whats your name|what s your name".split("\\|");
    private static final String[] NAME_SELF = "меня зовут|зовут меня|мое имя|my name is|im called".split("\\|");
    private static final String[] PLAN_Q = "что делаешь|что ты делаешь|чем занимаешься|чем занят|что будешь делать|что будем делать|что будем сейчас делать|что сейчас будем делать|что ты хочешь делать|что хочешь делать|что делать будем|что делаем|что дальше|что потом|что теперь|куда|чем займемся|что планируешь|what are you doing|what do we do|where are we going".split("\\|");
    private static final String[] PROPOSE_LEADS = "давай|давайте|пошли|пойдем|идем|погнали|го|поехали|let s|lets".split("\\|");
    private static final String[] REQUEST_LEADS = "дай|дайте|кинь|скинь|принеси|подай|передай|помоги|give|pass".split("\\|");
    private static final String[] UNSURE_LEADS = "не знаю|незнаю|не уверен|не помню|не в курсе|хз|хрен знает|фиг знает|кто знает|наверное|наверно|может быть|может|возможно|вроде|кажется|похоже|посмотрим|поглядим|dunno|i dunno|maybe|probably|not sure|i guess".split("\\|");
    private static final String[] NO_LEADS = "нет|не|неа|нету|никак|ничего|нифига|нихрена|no|nope|nah".split("\\|");
    private static final String[] YES_LEADS = "да|ага|угу|конечно|естественно|точно|верно|именно|разумеется|ясно|окей|ок|хорошо|ладно|yes|yeah|yep|sure|ok|okay|alright|fine".split("\\|");
    private static final String[] GREETING_LEADS = "привет|здарова|здорова|здравствуй|здравствуйте|хай|прив|салам|алло|здоров|hi|hey|hello|yo".split("\\|");
    private static final String[] BYE_LEADS = "пока|бывай|прощай|bye|cya".split("\\|");
    private static final String[] PLAN_MARKS = "пойду|пойдем|пойдешь|иду|идем|буду|будем|собираюсь|схожу|сходим|сделаю|начну|хочу|планирую|копать|строить".split("\\|");
    private static final String[] STATE_MARKS = "нормально|отлично|хорошо|плохо|устал|норм|у меня все|все нормально|все хорошо|все отлично|im fine|i m fine|all good".split("\\|");
    private static final String[] UNSURE_MARKS = "не знаю|хз|посмотрим|поглядим|не уверен|dont know|don t know|not sure".split("\\|");

    private static boolean isFarewell(String normalized) {
        String[] words = normalized.split(" ");
        // More than three words is never a farewell, even when it starts with "пока".
        if (words.length > 3) return false;
        if (in(words[0], BYE_LEADS)) return true;
        return normalized.equals("до завтра") || normalized.equals("до встречи")
                || normalized.equals("see you") || normalized.equals("good night");
    }

    private static String firstWord(String normalized) {
        int sp = normalized.indexOf(' ');
        // Splits at the first space only; a text without spaces is returned whole.
        return sp < 0 ? normalized : normalized.substring(0, sp);
    }

    private static boolean isNegation(String w) {
        return w.equals("не") || w.equals("нет") || w.equals("неа") || w.equals("нету") || w.equals("ни");
    }

    // Сравнение по целому слову, не по подстроке.
    private static boolean in(String word, String[] dict) {
        // Exact equality, so "приветик" does not match "привет".
        for (String entry : dict) if (word.equals(entry)) return true;
        return false;
    }

    private static boolean startsAny(String normalized, String[] dict) {
        for (String entry : dict) {
            // The text must equal the entry or continue with a space after it: "может быть"
            // matches "может", while "можешь" does not.
            if (normalized.equals(entry) || normalized.startsWith(entry + " ")) return true;
        }
        return false;
    }

    private static boolean has(String normalized, String[] dict) {
        // Spaces added at both ends let an entry at the very start or end still match on word
        // boundaries; "как ты" matches "ну как ты" but not "как тыква".
        String padded = " " + normalized + " ";
        for (String entry : dict) {
            if (padded.contains(" " + entry + " ")) return true;
            if (padded.endsWith(" " + entry + " ")) return true;
        }
        return false;
    }
}
