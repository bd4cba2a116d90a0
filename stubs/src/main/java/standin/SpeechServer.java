// Stands in for whisper.cpp's whisper-server (GET /, POST /inference): hears the tone code of ToneCode.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code POST /inference} takes a multipart form (file = WAV, response_format, language, ...) and
 * answers with what it measured in the audio: one segment per phrase, one word per tone group
 * ({@code word} with a leading space, {@code start}/{@code end} in seconds, {@code probability} =
 * how pure the tones were), and the segment's {@code avg_logprob}.
 */
public final class SpeechServer {

    private SpeechServer() {}

    public static void main(String[] args) throws IOException {
        Loopback.serve(args, 8643, "speech (whisper-server)", SpeechServer::handle);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (ex.getRequestMethod().equals("GET") && path.equals("/")) {
            // Plain text here; whisper-server answers GET / with an HTML upload page.
            Loopback.reply(ex, 200, "text/plain", "speech stand-in: POST /inference\n");
        } else if (ex.getRequestMethod().equals("POST") && path.equals("/inference")) {
            Map<String, byte[]> form = multipart(ex.getRequestBody().readAllBytes(),
                    ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] file = form.get("file");
            if (file == null) {
                Loopback.reply(ex, 400, "application/json", "{\"error\":\"no file\"}");
                return;
            }
            int[] rate = {0};
            short[] pcm = ToneCode.readWav(file, rate);
            // Only verbose_json changes the answer: text, srt and vtt still get JSON with just the
            // text, where whisper-server answers those in their own formats, and the language
            // field is never read.
            byte[] fmt = form.get("response_format");
            boolean verbose = fmt != null && new String(fmt, StandardCharsets.UTF_8).strip().equals("verbose_json");
            Loopback.reply(ex, 200, "application/json", answer(ToneCode.hear(pcm, rate[0]), verbose, pcm.length / (double) rate[0]));
        } else {
            Loopback.reply(ex, 404, "text/plain", "not here\n");
        }
    }

    static String answer(List<List<List<ToneCode.Heard>>> phrases, boolean verbose, double seconds) {
        JsonArray segments = new JsonArray();
        StringBuilder all = new StringBuilder();
        for (var phrase : phrases) {
            JsonArray words = new JsonArray();
            StringBuilder text = new StringBuilder();
            double logSum = 0;
            int chars = 0;
            for (var word : phrase) {
                StringBuilder w = new StringBuilder(" ");
                double p = 0;
                for (var h : word) {
                    w.append(h.ch());
                    p += h.purity();
                    logSum += Math.log(Math.max(1e-6, h.purity()));
                    chars++;
                }
                JsonObject jw = new JsonObject();
                jw.addProperty("word", w.toString());
                jw.addProperty("start", word.get(0).startS());
                jw.addProperty("end", word.get(word.size() - 1).endS());
                jw.addProperty("probability", p / word.size());
                words.add(jw);
                text.append(w);
            }
            JsonObject seg = new JsonObject();
            seg.addProperty("id", segments.size());
            seg.addProperty("start", phrase.get(0).get(0).startS());
            var last = phrase.get(phrase.size() - 1);
            seg.addProperty("end", last.get(last.size() - 1).endS());
            seg.addProperty("text", text.toString());
            seg.addProperty("avg_logprob", logSum / chars);
            seg.add("words", words);
            segments.add(seg);
            all.append(text);
        }
        JsonObject root = new JsonObject();
        root.addProperty("text", all.toString());
        if (verbose) {
            // Verbose answers carry only duration and segments, without whisper-server's task and
            // language fields or a segment's tokens and temperature.
            root.addProperty("duration", seconds);
            root.add("segments", segments);
        }
        return root.toString();
    }

    /** Fields of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> out = new HashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return out;
        byte[] delim = ("--" + contentType.substring(at + 9).replace("\"", "").strip()).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int n = head.indexOf("name=\"");
                if (n >= 0) {
                    String name = head.substring(n + 6, head.indexOf('"', n + 6));
                    int from = headEnd + 4, to = next - 2; // the CRLF before the delimiter
                    out.put(name, java.util.Arrays.copyOfRange(body, from, Math.max(from, to)));
                }
            }
            pos = next;
        }
        return out;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
