// Stands in for speech itself: the tone code the speech stand-in hears, and its WAV writer (main).
package standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Each character is a tone of its own pitch ({@link #TONE_MS} long, {@link #CHAR_GAP_MS} apart);
 * words are {@link #WORD_GAP_MS} apart, phrases {@link #PHRASE_GAP_MS}. Inside a phrase every pause
 * stays well under the 400 ms (20 silent frames) that ends a voice-chat segment.
 */
public final class ToneCode {

    public static final String ALPHABET = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя"
            + "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ"
            + "abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            + "0123456789" + ".,?!-—…:;'\"()«»";
    static final double BASE_HZ = 400, STEP_HZ = 45;
    static final int TONE_MS = 80, CHAR_GAP_MS = 10, WORD_GAP_MS = 150, PHRASE_GAP_MS = 700, EDGE_MS = 100;

    private ToneCode() {}

    static double hz(int symbol) { return BASE_HZ + symbol * STEP_HZ; }

    /** 48 kHz mono PCM of the text; phrases are separated by a new line or "|". */
    public static short[] pcm48(String text) {
        int rate = 48000;
        var out = new ArrayList<Short>();
        silence(out, rate, EDGE_MS);
        String[] phrases = text.strip().split("\\s*[\\n|]\\s*");
        for (int p = 0; p < phrases.length; p++) {
            if (p > 0) silence(out, rate, PHRASE_GAP_MS);
            String[] words = phrases[p].strip().split("\\s+");
            for (int w = 0; w < words.length; w++) {
                if (w > 0) silence(out, rate, WORD_GAP_MS);
                for (int c = 0; c < words[w].length(); c++) {
                    if (c > 0) silence(out, rate, CHAR_GAP_MS);
                    int sym = ALPHABET.indexOf(words[w].charAt(c));
                    if (sym < 0) throw new IllegalArgumentException("no tone for «" + words[w].charAt(c) + "»");
                    tone(out, rate, hz(sym));
                }
            }
        }
        silence(out, rate, EDGE_MS);
        short[] pcm = new short[out.size()];
        for (int i = 0; i < pcm.length; i++) pcm[i] = out.get(i);
        return pcm;
    }

    private static void silence(List<Short> out, int rate, int ms) {
        for (int i = rate * ms / 1000; i > 0; i--) out.add((short) 0);
    }

    private static void tone(List<Short> out, int rate, double hz) {
        int n = rate * TONE_MS / 1000, ramp = rate * 5 / 1000;
        for (int i = 0; i < n; i++) {
            double env = Math.min(1.0, Math.min(i, n - 1 - i) / (double) ramp);
            out.add((short) Math.round(9000 * env * Math.sin(2 * Math.PI * hz * i / rate)));
        }
    }

    /** A heard character: which, how sure (share of the slot's energy at its pitch), where. */
    public record Heard(char ch, double purity, double startS, double endS) {}

    /** What the audio says: phrases of words of characters, as measured. */
    public static List<List<List<Heard>>> hear(short[] pcm, int rate) {
        int block = Math.max(1, rate / 500); // 2 ms
        int blocks = pcm.length / block;
        double[] level = new double[blocks];
        double peak = 0;
        for (int b = 0; b < blocks; b++) {
            double sum = 0;
            for (int i = b * block; i < (b + 1) * block; i++) sum += (double) pcm[i] * pcm[i];
            level[b] = Math.sqrt(sum / block);
            peak = Math.max(peak, level[b]);
        }
        double floor = Math.max(30, peak * 0.1);
        List<List<List<Heard>>> phrases = new ArrayList<>();
        int lastEnd = -1;
        for (int b = 0; b < blocks; ) {
            if (level[b] < floor) { b++; continue; }
            int from = b;
            while (b < blocks && level[b] >= floor) b++;
            if ((b - from) * 2 < 30) continue; // a click, not a tone
            Heard h = read(pcm, rate, from * block, b * block);
            if (h.purity() < 0.25) continue;
            double gapMs = lastEnd < 0 ? Double.MAX_VALUE : (from - lastEnd) * 2.0;
            if (gapMs >= 400) phrases.add(new ArrayList<>());
            List<List<Heard>> words = phrases.get(phrases.size() - 1);
            if (gapMs >= 50) words.add(new ArrayList<>());
            words.get(words.size() - 1).add(h);
            lastEnd = b;
        }
        return phrases;
    }

    /** The pitch of one tone: the alphabet's pitch holding most of the middle of the slot. */
    private static Heard read(short[] pcm, int rate, int from, int to) {
        int edge = rate / 100, a = from + edge, z = Math.max(a + 1, to - edge);
        int n = z - a;
        double energy = 0;
        for (int i = a; i < z; i++) energy += (double) pcm[i] * pcm[i];
        int best = 0;
        double bestPower = -1;
        for (int s = 0; s < ALPHABET.length(); s++) {
            double w = 2 * Math.PI * hz(s) / rate, re = 0, im = 0;
            for (int i = 0; i < n; i++) {
                re += pcm[a + i] * Math.cos(w * i);
                im -= pcm[a + i] * Math.sin(w * i);
            }
            double power = re * re + im * im;
            if (power > bestPower) { bestPower = power; best = s; }
        }
        double purity = energy <= 0 ? 0 : Math.min(1.0, bestPower / (energy * n / 2));
        return new Heard(ALPHABET.charAt(best), purity, (double) from / rate, (double) to / rate);
    }

    /** 16-bit mono WAV bytes. */
    public static byte[] wav(short[] pcm, int rate) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(pcm.length * 2);
        for (short s : pcm) b.putShort(s);
        return b.array();
    }

    /** Samples and rate of a 16-bit mono WAV. */
    static short[] readWav(byte[] all, int[] rateOut) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
        b.position(12);
        while (b.remaining() >= 8) {
            int id = b.getInt(), size = b.getInt(), next = b.position() + size + (size & 1);
            if (id == 0x20746D66) { b.getShort(); b.getShort(); rateOut[0] = b.getInt(); }
            else if (id == 0x61746164) {
                short[] pcm = new short[Math.min(size, b.remaining()) / 2];
                for (int i = 0; i < pcm.length; i++) pcm[i] = b.getShort();
                return pcm;
            }
            b.position(Math.min(next, b.limit()));
        }
        throw new IOException("no data chunk");
    }

    /** Writes OUT.wav (48 kHz mono 16-bit) saying TEXT: {@code ToneCode OUT.wav TEXT...}. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ToneCode OUT.wav TEXT...   (phrases split by | or a new line)");
            System.exit(2);
        }
        short[] pcm = pcm48(String.join(" ", List.of(args).subList(1, args.length)));
        Files.write(Path.of(args[0]), wav(pcm, 48000));
        System.out.println(args[0] + ": " + pcm.length * 1000L / 48000 + " ms");
    }
}
