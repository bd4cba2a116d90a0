/*
 * Builds one EmbeddedJudge for the whole class: the engine binary is linked into ModelDownload's
 * engine folder and the Q8 model file is created at its expected size, so present() reports Q8
 * without a download. The judge is shared by every test and closed after all of them. The tests
 * check that warmUp succeeds, that choose returns the index of the fitting reply or Judge.SILENCE,
 * and that verify accepts a fitting answer and rejects an off one.
 */
package dev.milaria.fakefriend_ai.judge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The embedded judge runs the llama-server stand-in from stubs/bin, placed where the download puts it. */
class EmbeddedJudgeTest {

    @TempDir static Path dir;
    static EmbeddedJudge judge;

    @BeforeAll
    static void place() throws Exception {
        ModelDownload d = new ModelDownload(dir);
        Path bin = d.engineDir().resolve(LlamaCpp.binaryName(System.getProperty("os.name")));
        Files.createDirectories(bin.getParent());
        // The link target resolves against the working directory, so the tests must run from a
        // folder whose parent holds stubs/bin.
        Files.createSymbolicLink(bin, Path.of("../stubs/bin/llama-server").toAbsolutePath().normalize());
        try (var f = new RandomAccessFile(d.fileOf(ModelDownload.Q8).toFile(), "rw")) {
            // setLength gives a file of exactly Q8.size() bytes without writing content, which is
            // enough here for present() to report Q8.
            f.setLength(ModelDownload.Q8.size());
        }
        assertEquals(ModelDownload.Q8, d.present());
        judge = new EmbeddedJudge(d::binary, d.modelFile(), null, true, 0, 2048, -1, Duration.ofSeconds(10), 0);
    }

    @AfterAll
    static void close() {
        if (judge != null) judge.close();
    }

    @Test
    void picksTheReplyToTheCue() {
        assertTrue(judge.warmUp(), judge.lastFailure());
        assertEquals(0, judge.choose("ты у дома?", List.of("я тут, у дома", "нормально", "не знаю")));
    }

    @Test
    void keepsSilentOnlyWhenAnAnswerIsNoMust() {
        List<String> off = List.of("нормально", "не знаю");
        // With the last argument false the judge may keep silent and does for two off replies;
        // with true it must pick and takes index 0.
        assertEquals(Judge.SILENCE, judge.choose("ты у дома?", off, false));
        assertEquals(0, judge.choose("ты у дома?", off, true));
    }

    @Test
    void verifiesOneAnswer() {
        assertTrue(judge.verify("ты у дома?", "я тут, у дома"));
        assertFalse(judge.verify("ты у дома?", "нормально"));
    }
}
