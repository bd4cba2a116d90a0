/*
 * Drives the mind from a console outside Minecraft. It checks that the recognizer answers over
 * HTTP, restarts the mind with the loaded config and builds a clip library, either from a
 * directory of .wav files or from microphone takes made with rec and ffmpeg. Each clip is fed to
 * the mind as a player utterance and its transcription is awaited. Each cue is then fed the same
 * way, and the mimic is asked to reply with a library id other than the cue's own, polling until a
 * decision arrives. The clips map and the nextId counter are shared by library and cue clips, so
 * cues also join the library, and every decision the mind reports is appended as a JSON line for
 * Replay.
 */
package dev.milaria.fakefriend_ai.rig;

import dev.milaria.fakefriend_ai.MindConfig;
import dev.milaria.fakefriend_ai.mind.Mind;
import dev.milaria.fakefriend_ai.stt.Wav;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Console test bench for the mind, run without Minecraft.
 *
 * First it collects a library of your own recorded phrases, then it answers
 * your spoken cues with one of those phrases, picked by the judge.
 */
public final class ConsoleRig {

    /**
     * Relative to the working directory; holds the recordings and the conversation journal.
     */
    private static final Path WORK = Path.of(".probe/rig");

    /**
     * Loaded from ./config when the rig is built; a --config argument replaces it before run
     * starts, so everything in run uses the replacement.
     */
    private MindConfig cfg = MindConfig.load(MindConfig.locate(Path.of("config"), msg -> System.out.println("  " + msg),
            msg -> System.out.println("  " + msg)));
    private final Mind mind = Mind.get();
    /**
     * nameUUIDFromBytes derives a name-based UUID, so the player and mimic ids are the same on
     * every run.
     */
    private final UUID player = UUID.nameUUIDFromBytes("rig-player".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    private final UUID mimic = UUID.nameUUIDFromBytes("rig-mimic".getBytes(java.nio.charset.StandardCharsets.UTF_8));

    /** Library of recorded clips: id → path to wav. */
    private final Map<Long, Path> clips = new LinkedHashMap<>();
    /**
     * One counter for library clips and cues alike, so ids never repeat within a run; record names
     * files with its current value, and feed then assigns that same value, so lib-N.wav belongs to
     * id N.
     */
    private long nextId = 1L;

    /**
     * Set by --voice; when true, turn plays the chosen clip after printing it.
     */
    private boolean withVoice = false;
    /**
     * Assigned in run before noteDecision is installed as the mind's journal, so the callback
     * always has a file to append to.
     */
    private Path journal;

    public static void main(String[] args) throws Exception {
        ConsoleRig rig = new ConsoleRig();
        String from = null;
        String replay = null;
        List<String> ask = new ArrayList<>();
        // Options that take a value consume the next argument through ++i, and a trailing one
        // without a value throws; unknown arguments are ignored, --ask may repeat, and the last
        // --config wins.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--voice" -> rig.withVoice = true;
                case "--from" -> from = args[++i];
                case "--config" -> rig.cfg = MindConfig.load(MindConfig.locate(Path.of(args[++i]),
                        msg -> System.out.println("  " + msg), msg -> System.out.println("  " + msg)));
                case "--replay" -> replay = args[++i];
                case "--ask" -> ask.add(args[++i]);
                default -> {
                }
            }
        }
        // The loop has already finished, so --config applies wherever it appears; replay skips the
        // recognizer check, the mind and the library.
        if (replay != null) {
            new Replay().run(rig.cfg, Path.of(replay));
            return;
        }
        rig.run(from, ask);
    }

    private void run(String from, List<String> ask) throws Exception {
        say("");
        say("════════════════════════════════════════════════════════════════");
        say(" Стенд рассудка. Minecraft не нужен.");
        say("════════════════════════════════════════════════════════════════");

        // alive treats any HTTP response, error statuses included, as up; only connection failure
        // or timeout stops the run here.
        if (!alive(cfg.whisperUrl + "/")) {
            say("  распознаватель по " + cfg.whisperUrl + " НЕ ОТВЕЧАЕТ.");
            say("  поднимите whisper-server — команда в docs/TEST-MIND.md, шаг 0");
            return;
        }

        Files.createDirectories(WORK);
        // The millisecond stamp gives each run its own journal file.
        journal = WORK.resolve("beseda-" + System.currentTimeMillis() + ".jsonl");

        // Restart the mind in this JVM with the loaded config.
        mind.stop();
        mind.start(cfg);
        if (!mind.judgeAlive()) {
            say("  судья НЕ ОТВЕЧАЕТ (" + mind.judgeDescribe() + ")");
            String why = mind.judgeWhy();
            if (!why.isEmpty()) {
                say("  почему: " + why);
            }
            for (String line : mind.modelStatus()) {
                say("    " + line);
            }
            // Stopped again so a failed judge check does not leave the mind running.
            mind.stop();
            return;
        }
        mind.warmJudge();
        mind.setJournal(this::noteDecision);

        say("  судья " + mind.judgeDescribe()
                + " · ступень " + cfg.judgeQuality
                + " · срок " + cfg.replyDeadlineMs + " мс · кандидатов " + cfg.candidates);
        say("  беседа пишется в " + journal);
        say("");

        // A --from directory takes precedence over microphone recording.
        if (from != null) {
            libraryFromFiles(Path.of(from));
        } else {
            libraryFromMic();
        }

        // Happens when the directory held no usable .wav or input ended before any clip was
        // recorded.
        if (clips.isEmpty()) {
            say("  библиотека пуста, говорить нечем");
            return;
        }

        say("");
        say("──────────────── РАЗГОВОР ────────────────");
        // With --ask files each file is one turn and the keyboard is not read.
        if (!ask.isEmpty()) {
            for (String a : ask) {
                Path p = Path.of(a);
                say("  вопрос из файла: " + p.getFileName());
                turn(p);
            }
        } else {
            say(" Говорите — рассудок ответит вашей же записанной фразой.");
            say(" Пустой Enter — выход.");
            say("");
            conversation();
        }

        mind.stop();
        say("");
        say("  беседа сохранена: " + journal);
        say("  переиграть с другими настройками:");
        say("     tools/rig.sh --replay " + journal);
    }

    /**
     * Builds the library from microphone recordings. The mimic can only answer
     * with phrases recorded here.
     */
    private void libraryFromMic() throws Exception {
        say("──────────────── НАБОР БИБЛИОТЕКИ ────────────────");
        say(" Говорите ОТВЕТАМИ, а не только вопросами: мимик может ответить");
        say(" только тем, что вы уже сказали. «нормально», «да», «щас приду»,");
        say(" «иду», «не знаю», «ладно» — и меньшая часть вопросов.");
        say("");
        say(" Enter — начать запись, Enter — закончить. Слово «всё» — перейти к разговору.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            System.out.print("  [" + (clips.size() + 1) + "] Enter — записать · «всё» — закончить: ");
            System.out.flush();
            String line = in.readLine();
            // End of input ends collection even with an empty library; run then reports it and
            // exits.
            if (line == null) {
                break;
            }
            String cmd = line.trim().toLowerCase();
            if (cmd.equals("всё") || cmd.equals("все") || cmd.equals("q") || cmd.equals("хватит") || cmd.equals("готово")) {
                // Stop words are refused until at least one clip exists.
                if (clips.isEmpty()) {
                    say("      пока нечего — наговорите хоть одну фразу");
                    continue;
                }
                break;
            }

            Path wav = record(WORK.resolve("lib-" + nextId + ".wav"), in);
            // A failed recording consumes no id, so the next attempt reuses the same lib-N file
            // name.
            if (wav == null) {
                continue;
            }
            // Library clips pass -1 as msSinceOther, while cues in turn pass 0.
            long id = feed(wav, -1L);
            String text = awaitText(id, 15_000L);
            say("      " + (text == null ? "БЕЗ ТЕКСТА — в ответы не пойдёт" : "«" + text + "»"));
        }

        // Compares all clips with the count the mind reports as having text for this player.
        say("  собрано " + clips.size() + " фраз, из них с текстом " + mind.withTextCount(player));
    }

    /** Builds the library from the .wav files in a directory. */
    private void libraryFromFiles(Path dir) throws Exception {
        say("──────────────── БИБЛИОТЕКА ИЗ ФАЙЛОВ ────────────────");
        List<Path> all = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting the paths makes the feeding order, and so the ids, repeatable between runs.
            s.filter(p -> p.toString().endsWith(".wav")).sorted().forEach(all::add);
        }
        // Prefer already converted .48.wav files when there are any.
        List<Path> files = new ArrayList<>();
        // Example: a.wav, a.48.wav, lib-1.wav and lib-1.wav.48.wav; the .48.wav filter keeps
        // a.48.wav and lib-1.wav.48.wav, and the lib- filter below keeps only lib-1.wav.48.wav.
        for (Path p : all) {
            if (p.toString().endsWith(".48.wav")) {
                files.add(p);
            }
        }
        if (files.isEmpty()) {
            files = all;
        }
        // Prefer library recordings (lib-*) when there are any.
        List<Path> lib = new ArrayList<>();
        for (Path p : files) {
            if (p.getFileName().toString().startsWith("lib-")) {
                lib.add(p);
            }
        }
        if (!lib.isEmpty()) {
            files = lib;
        }

        // A failing file is reported and skipped without stopping the rest; since feed reads the
        // wav before taking an id, an unreadable file consumes no id.
        for (Path f : files) {
            try {
                long id = feed(f, -1L);
                String text = awaitText(id, 20_000L);
                say("  " + f.getFileName() + " → " + (text == null ? "БЕЗ ТЕКСТА" : "«" + text + "»"));
            } catch (Exception e) {
                say("  " + f.getFileName() + " → пропущен (" + e.getMessage() + ")");
            }
        }
    }

    /** Feeds a clip to the mind as a player utterance and adds it to the library. */
    private long feed(Path wav, long msSinceOther) throws IOException {
        // Read before the id is taken and the clip stored, so an exception leaves the library and
        // counter unchanged.
        short[] pcm = Wav.readMono48(wav);
        long id = nextId++;
        // Stored before the mind sees it, so cues join the library too; allowedExcept keeps a cue
        // out of its own turn, but later turns may choose it.
        clips.put(id, wav);
        mind.onUtterance(player, id, pcm, msSinceOther);
        return id;
    }

    /**
     * Polls every 50 ms until the deadline, then asks for the text once more; the result can still
     * be null, which callers treat as not recognized.
     */
    private String awaitText(long id, long limitMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + limitMs;
        while (System.currentTimeMillis() < deadline) {
            if (mind.isTranscribed(id)) {
                return mind.textOf(id);
            }
            Thread.sleep(50);
        }
        return mind.textOf(id);
    }

    private void conversation() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            System.out.print("  [вы] Enter — сказать · «всё» — выход: ");
            System.out.flush();
            String line = in.readLine();
            if (line == null) {
                return;
            }
            String cmd = line.trim().toLowerCase();
            // The exit words differ from the library ones: «выход» is accepted here instead of
            // «готово».
            if (cmd.equals("всё") || cmd.equals("все") || cmd.equals("q") || cmd.equals("хватит") || cmd.equals("выход")) {
                return;
            }

            Path wav = record(WORK.resolve("cue-" + nextId + ".wav"), in);
            if (wav == null) {
                continue;
            }
            turn(wav);
        }
    }

    /** One turn: your recorded phrase is the cue, the mimic answers with a phrase from the library. */
    private void turn(Path wav) throws Exception {
        // heard spans feeding the cue and waiting for its transcription.
        long t0 = System.currentTimeMillis();
        long cueId = feed(wav, 0L);
        // Waits the configured recognizer timeout plus a 2 s margin.
        String cue = awaitText(cueId, cfg.sttTimeoutMs + 2_000L);
        long heard = System.currentTimeMillis() - t0;

        if (cue == null) {
            say("      не разобрал, что вы сказали (" + heard + " мс)");
            return;
        }
        say("      услышал: «" + cue + "» (" + heard + " мс)");

        // Candidates — everything except the very phrase he heard.
        long[] allowed = allowedExcept(cueId);

        long t1 = System.currentTimeMillis();
        mind.requestReply(mimic, player, cueId, allowed, cfg.replyDeadlineMs);

        long decision = -1L;
        // The poll window is the reply deadline plus 1 s, checked every 25 ms; -1 from
        // pollDecision means no decision yet.
        long limit = System.currentTimeMillis() + cfg.replyDeadlineMs + 1_000L;
        while (System.currentTimeMillis() < limit) {
            decision = mind.pollDecision(mimic);
            if (decision != -1L) {
                break;
            }
            Thread.sleep(25);
        }
        long judged = System.currentTimeMillis() - t1;

        // Any negative id, including the -1 left after the window closes, is reported as silence.
        if (decision < 0L) {
            say("  [мимик] — молчит — (судья " + judged + " мс, всего " + (heard + judged) + " мс)");
            return;
        }
        String said = mind.textOf(decision);
        say("  [мимик] «" + said + "»   (слух " + heard + " мс · судья " + judged + " мс · всего " + (heard + judged) + " мс)");
        if (withVoice) {
            // clips.get returns null for an id outside the library, and play returns at once on
            // null.
            play(clips.get(decision));
        }
    }

    /**
     * Follows the map's insertion order; for example clips 1, 2, 3, 4 with cue 4 give [1, 2, 3].
     */
    private long[] allowedExcept(long cueId) {
        List<Long> out = new ArrayList<>();
        for (Long id : clips.keySet()) {
            if (id != cueId) {
                out.add(id);
            }
        }
        long[] arr = new long[out.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = out.get(i);
        }
        return arr;
    }

    /** Appends one decision to the journal as a JSON line, the format read by {@link Replay}. */
    private void noteDecision(String cue, List<String> candidates, int pick, long judgedMs) {
        StringBuilder sb = new StringBuilder("{");
        sb.append("\"cue\":").append(json(cue));
        sb.append(",\"said\":").append(json(pick < 0 ? null : candidates.get(pick)));
        sb.append(",\"pick\":").append(pick);
        sb.append(",\"judgedMs\":").append(judgedMs);
        sb.append(",\"candidates\":[");
        for (int i = 0; i < candidates.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(json(candidates.get(i)));
        }
        sb.append("]}");
        try {
            Files.writeString(journal, sb + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    /**
     * Quote, backslash and newline are escaped; other characters below 0x20, such as tab and
     * carriage return, are dropped; everything else, non-ASCII included, is copied as is, and null
     * becomes the bare token null.
     */
    static String json(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                default -> {
                    if (c >= 0x20) {
                        sb.append(c);
                    }
                }
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Records from the microphone via {@code rec} until Enter, then converts the
     * recording to 48 kHz mono with {@code ffmpeg}.
     */
    private Path record(Path out, BufferedReader in) {
        try {
            // One channel, 16-bit samples, quiet mode; its output is discarded so it does not mix
            // with the console prompts.
            Process p = new ProcessBuilder("rec", "-q", "-c", "1", "-b", "16", out.toString())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            say("      ● пишу… говорите, потом Enter");
            // Reads the Enter from the caller's reader, so that line is consumed here and not seen
            // as a command.
            in.readLine();
            p.destroy();
            p.waitFor();
            Thread.sleep(200);

            // Fewer than 1024 bytes is treated as no sound captured.
            if (!Files.exists(out) || Files.size(out) < 1024) {
                say("      пусто — микрофон не отдал звук");
                return null;
            }
            // The converted copy is named by appending .48.wav, e.g. lib-3.wav.48.wav, the form
            // libraryFromFiles prefers on a later --from run.
            Path fixed = Path.of(out + ".48.wav");
            Process f = new ProcessBuilder("ffmpeg", "-v", "error", "-y",
                    "-i", out.toString(), "-ar", "48000", "-ac", "1", "-c:a", "pcm_s16le", fixed.toString())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // A non-zero ffmpeg exit gives null, and so does any exception such as rec or ffmpeg
            // failing to start; callers then skip the take.
            return f.waitFor() == 0 ? fixed : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Blocks until playback ends; failures are ignored so the conversation goes on.
     */
    private void play(Path wav) {
        if (wav == null) {
            return;
        }
        try {
            new ProcessBuilder("afplay", wav.toString()).start().waitFor();
        } catch (Exception ignored) {
        }
    }

    private static boolean alive(String url) {
        try {
            // Short connect and request timeouts keep the startup check quick when the recognizer
            // is down.
            HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(500)).build();
            HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(1)).GET().build();
            http.send(req, HttpResponse.BodyHandlers.discarding());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void say(String s) {
        System.out.println(s);
    }
}
