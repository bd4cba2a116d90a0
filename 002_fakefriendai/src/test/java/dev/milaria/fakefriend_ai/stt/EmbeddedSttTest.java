/*
 * Runs the speech path end to end on a generated clip. It lays out the server binary and a model
 * file of WhisperCpp.MODEL_BYTES where ModelDownload expects them, writes a WAV of the phrase with
 * standin.ToneCode, and reads it back at 48 kHz. SpeechGate must accept the audio, EmbeddedStt
 * must start and give a URL, and WhisperClient must return the phrase as three timed words in
 * order; after close, url() is empty.
 */
package dev.milaria.fakefriend_ai.stt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milaria.fakefriend_ai.core.SpeechGate;
import dev.milaria.fakefriend_ai.core.Word;
import dev.milaria.fakefriend_ai.judge.ModelDownload;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The embedded recogniser runs the whisper-server stand-in from stubs/bin; WhisperClient hears through it. */
class EmbeddedSttTest {

    @TempDir Path dir;

    @Test
    void hearsAPhraseWithATimedWordEach() throws Exception {
        ModelDownload d = new ModelDownload(dir);
        Path bin = d.sttEngineDir().resolve(WhisperCpp.binaryName(System.getProperty("os.name")));
        Files.createDirectories(bin.getParent());
        // The link target resolves against the working directory, so the test must run from a
        // folder whose parent holds stubs/bin.
        Files.createSymbolicLink(bin, Path.of("../stubs/bin/whisper-server").toAbsolutePath().normalize());
        try (var f = new RandomAccessFile(d.sttModelFile().toFile(), "rw")) {
            // A file of exactly MODEL_BYTES without content is enough here for haveStt() to be
            // true.
            f.setLength(WhisperCpp.MODEL_BYTES);
        }
        assertTrue(d.haveStt());

        Path wav = dir.resolve("cue.wav");
        standin.ToneCode.main(new String[] {wav.toString(), "привет, ты где?"});
        short[] pcm = Wav.readMono48(wav);
        assertTrue(SpeechGate.worthTranscribing(pcm));

        EmbeddedStt stt = new EmbeddedStt(d.sttBinary(), d.sttModelFile(), "ru", "");
        try {
            String url = stt.ensureUp();
            // An empty URL means the server did not come up; lastFailure() becomes the assertion
            // message.
            assertFalse(url.isEmpty(), stt.lastFailure());
            WhisperClient.Heard heard = new WhisperClient(url, "ru", Duration.ofSeconds(10)).hear(pcm);
            assertTrue(heard.answered());
            assertEquals("привет, ты где?", heard.text().raw());
            assertFalse(heard.text().suspicious());
            // -1 lets the first word start at 0 ms; each later word must start strictly after the
            // previous word's end.
            long last = -1;
            assertEquals(3, heard.text().words().size());
            for (Word w : heard.text().words()) {
                assertTrue(w.timed() && w.startMs() > last, w.toString());
                last = w.endMs();
            }
        } finally {
            stt.close();
        }
        assertEquals("", stt.url());
    }
}
