/*
 * Builds the chat messages and JSON response schema sent to a judge model, and parses its replies.
 * messagesJson and schemaFor together make one pick request over candidates numbered from 1, with
 * 0 meaning silence. pickFrom turns the reply into a zero-based index or a negative code.
 * verifyMessagesJson and okFrom make a separate yes/no check of a single answer. All JSON is built
 * through Gson, so quotes and control characters in cue or candidate text are escaped. Text is
 * flattened to one line before numbering.
 */
package dev.milaria.fakefriend_ai.judge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.List;

/**
 * Подсказка судье и разбор его ответа.
 *
 * <p>Кандидаты нумеруются с 1; ответ — {@code {"pick": N}}, где 0 значит «промолчать»
 * (только когда повод не требует ответа).
 */
final class JudgePrompt {

    private JudgePrompt() {}

    /**
     * The system prompt is SYSTEM + (MUST or SILENCE_OK) + FORMAT. Each tail starts with a space,
     * so the parts join into one paragraph.
     */
    private static final String SYSTEM =
            "Ты — игрок в разговоре с другом в игре. Тебе говорят реплику, и у тебя есть несколько"
            + " готовых ответов. Выбери тот, что по смыслу отвечает на реплику.";
    private static final String SILENCE_OK =
            " Если ни один не подходит, выбери 0 — промолчать.";
    private static final String MUST =
            " Реплика требует ответа: выбери лучший из вариантов, молчать нельзя.";
    private static final String FORMAT = " Ответь только JSON: {\"pick\": номер}.";

    /** Три примера-образца: реплика, варианты, номер верного. */
    private static final String[][] EXAMPLES = {
            {"ты где сейчас?", "я у шахты", "давай", "ха-ха", "1"},
            {"пошли в шахту", "не знаю", "давай, иду", "я у дома", "2"},
            {"красиво тут", "я у шахты", "ага", "иду", "2"},
    };

    /** Строка как JSON-литерал, в кавычках и с экранированием. */
    static String q(String s) {
        // null becomes an empty string; JsonPrimitive.toString gives the quoted, escaped literal,
        // so a"b comes out as "a\"b".
        return new JsonPrimitive(s == null ? "" : s).toString();
    }

    /** Сообщения чата: система, по желанию примеры, затем реплика с пронумерованными вариантами. */
    static String messagesJson(String cue, List<String> cands, boolean fewshot, boolean mustAnswer) {
        JsonArray out = new JsonArray();
        // Order: system first, then each example as a user turn followed by its assistant JSON,
        // then the real cue last.
        out.add(message("system", SYSTEM + (mustAnswer ? MUST : SILENCE_OK) + FORMAT));
        if (fewshot) {
            for (String[] ex : EXAMPLES) {
                // Examples use the same mustAnswer flag, so they show or hide the 0) option
                // exactly as the real question does.
                out.add(message("user", userText(ex[0], List.of(ex[1], ex[2], ex[3]), mustAnswer)));
                out.add(message("assistant", "{\"pick\":" + ex[4] + "}"));
            }
        }
        out.add(message("user", userText(cue, cands, mustAnswer)));
        return out.toString();
    }

    /** Строгая схема ответа: номер варианта, 0 — только если можно молчать. Влезает в 32 лексемы. */
    static String schemaFor(int n, boolean mustAnswer) {
        JsonArray allowed = new JsonArray();
        // Allowed values start at 1 when silence is forbidden, else at 0: n=3 gives [0,1,2,3], or
        // [1,2,3] with mustAnswer.
        for (int i = mustAnswer ? 1 : 0; i <= n; i++) allowed.add(i);
        JsonObject pick = new JsonObject();
        pick.addProperty("type", "integer");
        pick.add("enum", allowed);
        JsonObject props = new JsonObject();
        props.add("pick", pick);
        JsonArray required = new JsonArray();
        required.add("pick");
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        schema.add("properties", props);
        schema.add("required", required);
        // With pick required and no other properties, the only valid shape is one integer field.
        schema.addProperty("additionalProperties", false);
        return schema.toString();
    }

    /** Индекс в [0, n), -1 — молчать, -2 — ответ не разобрался. */
    static int pickFrom(String content, int n) {
        try {
            // Anything that is not a JSON object, or an object without pick, ends as -2 through
            // the null check or the catch.
            JsonElement pick = JsonParser.parseString(content.strip()).getAsJsonObject().get("pick");
            if (pick == null || !pick.isJsonPrimitive() || !pick.getAsJsonPrimitive().isNumber()) return -2;
            double v = pick.getAsDouble();
            // Read as a double, so 2.0 counts as 2 while 2.5 is rejected.
            if (v != Math.rint(v)) return -2;
            int k = (int) v;
            if (k == 0) return -1;
            // pickFrom does not know mustAnswer: 0 always maps to -1. Pick k maps to k-1, so with
            // n=3 pick 3 gives 2 and pick 4 gives -2.
            return k >= 1 && k <= n ? k - 1 : -2;
        } catch (Exception e) {
            return -2;
        }
    }

    /** Сообщения проверки: подходит ли этот ответ к реплике. Ответ — {@code {"ok": true|false}}. */
    static String verifyMessagesJson(String cue, String answer) {
        JsonArray out = new JsonArray();
        out.add(message("system", "Ты проверяешь ответ в разговоре двух друзей в игре: отвечает ли он"
                + " по смыслу на реплику. Ответь только JSON: {\"ok\": true} или {\"ok\": false}."));
        out.add(message("user", "Реплика: " + oneLine(cue) + "\nОтвет: " + oneLine(answer)));
        return out.toString();
    }

    /** Вердикт проверки; неразборчивый ответ пропускает. */
    static boolean okFrom(String content) {
        try {
            JsonElement ok = JsonParser.parseString(content.strip()).getAsJsonObject().get("ok");
            // Only an explicit false rejects. A missing, non-boolean or unparsable verdict counts
            // as ok, so a confused checker never blocks an answer.
            return ok == null || !ok.isJsonPrimitive() || !ok.getAsJsonPrimitive().isBoolean() || ok.getAsBoolean();
        } catch (Exception e) {
            return true;
        }
    }

    private static String userText(String cue, List<String> cands, boolean mustAnswer) {
        StringBuilder sb = new StringBuilder("Реплика: ").append(oneLine(cue)).append("\nВарианты:");
        // Numbering from 1 matches schemaFor; the 0) line is added only when silence is allowed.
        for (int i = 0; i < cands.size(); i++) sb.append('\n').append(i + 1).append(") ").append(oneLine(cands.get(i)));
        if (!mustAnswer) sb.append("\n0) промолчать");
        return sb.toString();
    }

    private static String oneLine(String s) {
        // Newlines become spaces, so one candidate can't spill onto another numbered line.
        return s == null ? "" : s.replace('\n', ' ').strip();
    }

    private static JsonObject message(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }
}
