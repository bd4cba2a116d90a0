package dev.milaria.fakefriend_ai.stt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.milaria.fakefriend_ai.core.Names;
import dev.milaria.fakefriend_ai.core.Transcript;
import dev.milaria.fakefriend_ai.core.Word;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP client for whisper-server's /inference endpoint. Turns a 48 kHz mono PCM
 * burst into a Transcript with per-word confidences and timings.
 *
 * Whisper token stream → words: a token starting with a space begins a new word;
 * the tokens up to the next such token are joined into it, so " con"+"fi"+"de"
 * is the one word "confide". Each word's confidence is the mean of its token
 * probabilities.
 */
public final class WhisperClient {

    private final URI endpoint;
    private final String language;
    private final HttpClient http;
    private final java.time.Duration timeout;

    public WhisperClient(String baseUrl, String language, java.time.Duration timeout) {
        this.endpoint = URI.create(baseUrl.replaceAll("/+$", "") + "/inference");
        this.language = language;
        this.timeout = timeout;
        // Only connecting is capped at two seconds here; each request carries its own overall
        // timeout.
        this.http = HttpClient.newBuilder().connectTimeout(java.time.Duration.ofSeconds(2)).build();
    }

    /** Alive if the server answers on its root page. */
    public boolean alive() {
        try {
            // The root URL is derived by replacing "/inference" in the endpoint string, so the
            // same host and port are probed.
            var req = HttpRequest.newBuilder(URI.create(endpoint.toString().replace("/inference", "/")))
                    .timeout(java.time.Duration.ofMillis(800)).GET().build();
            // Any HTTP status counts as alive; only a failure to get a response at all reports
            // false.
            http.send(req, HttpResponse.BodyHandlers.discarding());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public record Heard(Transcript text, boolean answered) { }

    /**
     * Transcribe a 48 kHz mono PCM burst. {@link Heard#answered()} is FALSE when the
     * server could not be reached (not running, timed out, connection refused) or
     * replied with a non-2xx status — a broken pipeline, not silence.
     * A server that ANSWERS with no speech is `answered()==true` with no words.
     */
    public Heard hear(short[] pcm48) {
        try {
            byte[] wav = Wav.toWav16k(pcm48);
            HttpRequest req = multipart(wav);
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Integer division maps 200–299 to 2, so any non-2xx status, redirects included, is
            // reported as not answered.
            if (res.statusCode() / 100 != 2) return new Heard(Transcript.none(), false);
            return new Heard(parse(res.body()), true);
        } catch (Exception e) {
            // Timeout / refused / DNS — a broken pipeline, not a silent channel
            return new Heard(Transcript.none(), false);
        }
    }

    /** Convenience for callers that only want the words. */
    public Transcript transcribe(short[] pcm48) { return hear(pcm48).text(); }

    /**
     * Parse verbose_json segments/words into one Transcript.
     */
    static Transcript parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // A reply without segments is an answered request with no speech, not a failure.
        if (!root.has("segments")) return Transcript.none();

        JsonArray segments = root.getAsJsonArray("segments");
        if (segments.isEmpty()) return Transcript.none();

        List<Word> words = new ArrayList<>();
        double logProbSum = 0.0; int segCount = 0;
        StringBuilder cur = new StringBuilder();
        List<Double> curP = new ArrayList<>();
        long curStart = -1, curEnd = -1;

        for (var segEl : segments) {
            JsonObject seg = segEl.getAsJsonObject();
            if (seg.has("avg_logprob")) { logProbSum += seg.get("avg_logprob").getAsDouble(); segCount++; }
            if (!seg.has("words")) continue;
            for (var tokEl : seg.getAsJsonArray("words")) {
                JsonObject tok = tokEl.getAsJsonObject();
                String t = tok.get("word").getAsString();
                // A token without a probability counts as fully confident so it does not drag its
                // word's mean down.
                double p = tok.has("probability") ? tok.get("probability").getAsDouble() : 1.0;
                // A token that starts with a space opens a new word
                if (t.startsWith(" ") && cur.length() > 0) {
                    words.add(collapse(cur, curP, curStart, curEnd));
                    cur.setLength(0); curP.clear(); curStart = -1; curEnd = -1;
                }
                if (tok.has("start")) {
                    // Seconds become milliseconds, e.g. 1.2345 s rounds to 1235 ms; -1 marks a
                    // word with no timing.
                    long ts = Math.round(tok.get("start").getAsDouble() * 1000);
                    // Only the first timed token sets the word's start; later tokens in the same
                    // word only move its end.
                    if (curStart < 0) curStart = ts;
                }
                if (tok.has("end")) curEnd = Math.round(tok.get("end").getAsDouble() * 1000);
                cur.append(t.strip());
                curP.add(p);
            }
        }
        // The last word has no following space token to close it, so it is flushed here.
        if (cur.length() > 0) words.add(collapse(cur, curP, curStart, curEnd));

        // The mean covers only segments that carry avg_logprob; with none it falls back to 0.0.
        double avgLogProb = segCount > 0 ? logProbSum / segCount : 0.0;
        return words.isEmpty() ? Transcript.none() : Transcript.of(words, avgLogProb);
    }

    private static Word collapse(StringBuilder text, List<Double> ps, long startMs, long endMs) {
        double mean = 0.0;
        for (double p : ps) mean += p;
        // An empty probability list counts as full confidence; the result is then clamped to [0,
        // 1].
        mean = ps.isEmpty() ? 1.0 : mean / ps.size();
        String word = Names.correct(text.toString());
        return new Word(word, Math.max(0.0, Math.min(1.0, mean)), startMs, endMs);
    }

    private HttpRequest multipart(byte[] wav) {
        // The boundary takes the WAV length in hex, e.g. 32044 bytes gives
        // "----fakefriendmind7d2cx".
        String boundary = "----fakefriendmind" + Long.toHexString(wav.length) + "x";
        // The extra 512 bytes leave room for the three text fields and part headers ahead of the
        // audio.
        var body = new java.io.ByteArrayOutputStream(wav.length + 512);
        field(body, boundary, "language", language);
        field(body, boundary, "response_format", "verbose_json");
        field(body, boundary, "temperature", "0.0");
        write(body, "--" + boundary + "\r\n");
        write(body, "Content-Disposition: form-data; name=\"file\"; filename=\"clip.wav\"\r\n");
        write(body, "Content-Type: audio/wav\r\n\r\n");
        body.writeBytes(wav);
        // The closing delimiter ends with "--" after the boundary, which marks the end of the
        // multipart body.
        write(body, "\r\n--" + boundary + "--\r\n");
        return HttpRequest.newBuilder(endpoint)
                .timeout(timeout)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                .build();
    }

    private static void field(java.io.ByteArrayOutputStream o, String boundary, String name, String value) {
        write(o, "--" + boundary + "\r\n");
        write(o, "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        write(o, value + "\r\n");
    }

    private static void write(java.io.ByteArrayOutputStream o, String s) {
        o.writeBytes(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
