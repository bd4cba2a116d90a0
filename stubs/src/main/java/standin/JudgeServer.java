// Stands in for llama.cpp's llama-server, ollama and the network judge (GET /health, POST .../chat/completions).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads the cue ("Реплика: …") and the numbered candidates ("N) …") from the last user message
 * of the judge's prompt and picks the candidate sharing most words with the cue (the first on a
 * tie); 0 (silence) when the schema's enum allows it and none shares a word. A verify request
 * (a schema with "ok", the user message "Реплика: …" / "Ответ: …") is ok when the answer shares a
 * word with the cue.
 */
public final class JudgeServer {

    private JudgeServer() {}

    public static void main(String[] args) throws IOException {
        // 11434 is ollama's default port; llama-server's own default is 8080.
        Loopback.serve(args, 11434, "judge (llama-server)", JudgeServer::handle);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (ex.getRequestMethod().equals("GET") && path.equals("/health")) {
            // Always ready here; llama-server answers 503 until its model has loaded.
            Loopback.reply(ex, 200, "application/json", "{\"status\":\"ok\"}");
        } else if (ex.getRequestMethod().equals("POST") && path.endsWith("/chat/completions")) {
            String content;
            try {
                content = decide(JsonParser.parseString(
                        new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (RuntimeException e) {
                JsonObject err = new JsonObject();
                err.addProperty("message", "cannot read the request: " + e.getMessage());
                JsonObject root = new JsonObject();
                root.add("error", err);
                Loopback.reply(ex, 400, "application/json", root.toString());
                return;
            }
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", content);
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            // Carries no id, model, created or usage fields, which llama-server and ollama add.
            JsonObject root = new JsonObject();
            root.addProperty("object", "chat.completion");
            root.add("choices", choices);
            Loopback.reply(ex, 200, "application/json", root.toString());
        } else {
            Loopback.reply(ex, 404, "text/plain", "not here\n");
        }
    }

    /** The answer's content for one request. */
    static String decide(JsonObject req) {
        String user = null;
        for (JsonElement m : req.getAsJsonArray("messages")) {
            JsonObject o = m.getAsJsonObject();
            if (o.get("role").getAsString().equals("user")) user = o.get("content").getAsString();
        }
        if (user == null) throw new IllegalArgumentException("no user message");
        JsonObject props = req.getAsJsonObject("response_format").getAsJsonObject("json_schema")
                .getAsJsonObject("schema").getAsJsonObject("properties");
        String cue = null, answer = null;
        List<String> cands = new ArrayList<>();
        for (String line : user.split("\n")) {
            if (line.startsWith("Реплика: ")) cue = line.substring(9);
            else if (line.startsWith("Ответ: ")) answer = line.substring(7);
            else if (line.matches("[1-9][0-9]*\\) .*")) cands.add(line.substring(line.indexOf(") ") + 2));
        }
        if (cue == null) throw new IllegalArgumentException("no cue");
        if (props.has("ok")) return "{\"ok\":" + (answer != null && shared(cue, answer) > 0) + "}";
        int best = 0, bestShared = -1;
        for (int i = 0; i < cands.size(); i++) {
            int s = shared(cue, cands.get(i));
            if (s > bestShared) { bestShared = s; best = i + 1; }
        }
        boolean mayBeSilent = false;
        for (JsonElement e : props.getAsJsonObject("pick").getAsJsonArray("enum")) mayBeSilent |= e.getAsInt() == 0;
        return "{\"pick\":" + (bestShared <= 0 && mayBeSilent ? 0 : best) + "}";
    }

    static int shared(String a, String b) {
        Set<String> wa = words(a);
        wa.retainAll(words(b));
        return wa.size();
    }

    private static Set<String> words(String s) {
        Set<String> out = new HashSet<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }
}
