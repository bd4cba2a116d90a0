package dev.milaria.fakefriend_ai.judge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Запросы chat/completions к llama-server для судьи.
 * Параметры семплинга и constrained-decoding зафиксированы здесь.
 */
public final class LlamaHttp {

    /** Состояние нашей LoRA-надстройки при построении запроса. */
    public enum Lora {
        /** Надстройки нет: ключ {@code lora} в запрос не кладётся. */
        ABSENT,
        /** Даём нашу надстройку с весом 1.0. */
        ON,
        /** Надстройка загружена, но выключена: id 0 со scale 0.0. */
        OFF
    }

    /** Итог запроса: текст модели или причина неудачи, плюс сводка по времени. */
    public record Answer(String content, String error, String timings) {
        public boolean ok() {
            return error == null;
        }

        static Answer of(String content, String timings) {
            return new Answer(content, null, timings);
        }

        static Answer fail(String why) {
            return new Answer(null, why, "");
        }
    }

    private final URI health;
    private final URI chat;
    private final HttpClient http;
    /** Для ollama и сетевого судьи: имя модели в запросе и ключ; у llama-server оба null. */
    private final String model, apiKey;

    public LlamaHttp(URI base) {
        this(base, null, null);
    }

    public LlamaHttp(URI base, String model, String apiKey) {
        String s = base.toString().replaceAll("/+$", "");
        this.model = model;
        this.apiKey = apiKey;
        this.health = URI.create(s + "/health");
        // Адрес, уже кончающийся на /v1 (сетевой судья), второй /v1 не получает.
        this.chat = URI.create(s + (s.endsWith("/v1") ? "" : "/v1") + "/chat/completions");
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(2))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /**
     * Returns the chat/completions endpoint, not the bare base that was passed in.
     */
    public URI base() {
        return chat;
    }

    public boolean healthy(Duration wait) {
        try {
            var req = HttpRequest.newBuilder(health).timeout(wait).GET().build();
            return http.send(req, HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /** Отвечает ли сервер вообще, любым кодом (у ollama и облака нет /health). */
    public boolean reachable(Duration wait) {
        try {
            http.send(HttpRequest.newBuilder(health).timeout(wait).GET().build(), HttpResponse.BodyHandlers.discarding());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Один chat/completions; любое исключение превращается в неудачный Answer, наружу не выходит. */
    public Answer chat(String messagesJson, String schema, String schemaName, Lora lora, Duration timeout) {
        try {
            String json = body(messagesJson, schema, schemaName, lora);
            if (model != null) json = "{\"model\":" + JudgePrompt.q(model) + "," + json.substring(1);
            var b = HttpRequest.newBuilder(chat)
                    .timeout(timeout)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
            if (apiKey != null && !apiKey.isEmpty()) b.header("Authorization", "Bearer " + apiKey);
            var req = b.build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Any 2xx counts as success; the body of a non-2xx reply is cut to 150 characters so a
            // large error page stays readable in the message.
            if (res.statusCode() / 100 != 2)
                return Answer.fail("ответ " + res.statusCode() + ": " + shorten(res.body()));
            return content(res.body());
        } catch (Exception e) {
            return Answer.fail(shorten(e.toString()));
        }
    }

    /** Достаёт из тела ответа сам текст модели и время из {@code timings}. */
    public static Answer content(String responseBody) {
        try {
            JsonObject root = JsonParser.parseString(responseBody).getAsJsonObject();
            // An "error" object wins over "choices"; a JSON null "error" is treated as absent.
            if (root.has("error") && !root.get("error").isJsonNull()) {
                JsonObject err = root.getAsJsonObject("error");
                return Answer.fail(shorten(err.has("message") ? err.get("message").getAsString() : responseBody));
            }
            JsonArray choices = root.getAsJsonArray("choices");
            if (choices == null || choices.isEmpty())
                return Answer.fail("в ответе нет ни одного варианта: " + shorten(responseBody));
            // Only the first choice is read; any others are ignored.
            JsonObject message = choices.get(0).getAsJsonObject().getAsJsonObject("message");
            if (message == null || !message.has("content") || message.get("content").isJsonNull())
                return Answer.fail("в ответе нет содержания: " + shorten(responseBody));
            return Answer.of(message.get("content").getAsString(), timingsOf(root));
        } catch (Exception e) {
            // Any parse surprise (non-JSON body, "choices" not an array, wrong types) lands here,
            // so this method never throws.
            return Answer.fail("ответ не разобрался (" + shorten(e.toString()) + "): " + shorten(responseBody));
        }
    }

    /** Во сколько «обошёлся» ответ: prompt_ms и predicted_ms, вход/выход в токенах. */
    static String timingsOf(JsonObject root) {
        // Missing or non-object "timings" yields an empty string, the same value a failed Answer
        // carries.
        if (root == null || !root.has("timings") || !root.get("timings").isJsonObject()) return "";
        JsonObject t = root.getAsJsonObject("timings");
        StringBuilder sb = new StringBuilder();
        appendMs(sb, t, "prompt_ms", "промпт");
        appendMs(sb, t, "predicted_ms", "выдача");
        if (t.has("prompt_n") && !t.get("prompt_n").isJsonNull()) {
            // Parts are joined with " · " only between present fields, e.g. "промпт 120 мс · выход
            // 7 лекс.".
            if (sb.length() > 0) sb.append(" · ");
            sb.append("вход ").append(t.get("prompt_n").getAsInt()).append(" лекс.");
        }
        if (t.has("predicted_n") && !t.get("predicted_n").isJsonNull()) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append("выход ").append(t.get("predicted_n").getAsInt()).append(" лекс.");
        }
        return sb.toString();
    }

    private static void appendMs(StringBuilder sb, JsonObject t, String key, String name) {
        if (!t.has(key) || t.get(key).isJsonNull()) return;
        if (sb.length() > 0) sb.append(" · ");
        // Milliseconds are rounded to a whole number: 123.6 becomes "124 мс".
        sb.append(name).append(' ').append(Math.round(t.get(key).getAsDouble())).append(" мс");
    }

    /**
     * Flattens newlines and caps at 150 characters plus "…", so a 400-character reply shows its
     * first 150; null prints as "пусто".
     */
    private static String shorten(String s) {
        if (s == null) return "пусто";
        String one = s.replace('\n', ' ').strip();
        return one.length() <= 150 ? one : one.substring(0, 150) + "…";
    }

    /** Тело запроса: детерминированный семплинг, без thinking, ответ по json_schema. */
    static String body(String messagesJson, String schema, String schemaName, Lora lora) {
        StringBuilder sb = new StringBuilder("{");
        // messagesJson and schema are spliced in raw and must already be valid JSON; only
        // schemaName goes through JudgePrompt.q.
        sb.append("\"messages\":").append(messagesJson);
        // Temperature 0, top_k 0 and a fixed seed keep the judge's answer repeatable for the same
        // prompt.
        sb.append(",\"temperature\":").append(0.0F);
        sb.append(",\"top_p\":1.0");
        sb.append(",\"top_k\":0");
        sb.append(",\"min_p\":0.0");
        // Output is capped at 32 tokens, so the schema must describe a short verdict or it will be
        // cut off.
        sb.append(",\"max_tokens\":").append(32);
        sb.append(",\"seed\":1");
        // cache_prompt lets the server reuse the matching prompt prefix across successive calls.
        sb.append(",\"cache_prompt\":true");
        sb.append(",\"stream\":false");
        // Thinking выключен и через шаблон чата, и через reasoning_effort.
        sb.append(",\"chat_template_kwargs\":{\"enable_thinking\":false}");
        sb.append(",\"reasoning_effort\":\"none\"");
        sb.append(",\"response_format\":{\"type\":\"json_schema\",\"json_schema\":{")
                .append("\"name\":").append(JudgePrompt.q(schemaName))
                .append(",\"strict\":true,\"schema\":").append(schema).append("}}");
        // Надстройка задаётся по id (0), а не по файлу; вес 1.0 включает её, 0.0 выключает.
        if (lora != Lora.ABSENT)
            sb.append(",\"lora\":[{\"id\":0,\"scale\":").append(lora == Lora.ON ? "1.0" : "0.0").append("}]");
        return sb.append('}').toString();
    }
}
