/*
 * Round-trips single settings through the file MindConfig keeps: load on a missing file creates
 * it, save writes one key and returns true only when the stored value changes (the identical
 * second save gives false), and a fresh load reads the saved values back.
 */
package dev.milaria.fakefriend_ai;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class MindConfigTest {

    @Test
    void savedSettingIsReadBackByLoad(@TempDir Path dir) throws IOException {
        Path file = dir.resolve(MindConfig.FILE);
        MindConfig first = MindConfig.load(file);          // нет файла: пишется с умолчаниями
        assertTrue(Files.exists(file));
        assertTrue(first.save("whisper.url", "http://127.0.0.1:9999"));
        assertFalse(first.save("whisper.url", "http://127.0.0.1:9999"));
        // Leading spaces here and the inner space in the path must survive the round trip
        // untrimmed and unsplit.
        first.save("judge.quality", "  сеть");
        first.save("judge.modelPath", "/m/a b.gguf");

        MindConfig again = MindConfig.load(file);
        assertEquals("http://127.0.0.1:9999", again.whisperUrl);
        assertEquals("  сеть", again.judgeQuality);
        assertEquals("/m/a b.gguf", again.judgeModelPath);
        // ключ-префикс не задевает более длинный ключ
        assertEquals(first.judgeModel, again.judgeModel);
    }
}
