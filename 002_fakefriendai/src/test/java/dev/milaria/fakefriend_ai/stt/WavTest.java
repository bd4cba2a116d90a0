/*
 * Writes 44-byte-header PCM WAV files by hand and checks Wav both ways. readMono48 returns the
 * samples of a 48 kHz mono 16-bit file and throws IOException for another rate. toWav16k
 * downsamples 48 kHz samples by averaging each group of three and writes them as a 16 kHz WAV.
 */
package dev.milaria.fakefriend_ai.stt;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class WavTest {

    static byte[] wav(int rate, short[] pcm) {
        // Mono 16-bit, so the byte rate is rate * 2 and the block align is 2.
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field: 36 header bytes plus the data.
        b.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
                .putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(pcm.length * 2);
        for (short s : pcm) b.putShort(s);
        return b.array();
    }

    @Test
    void reads48kAndBuilds16kForWhisper(@TempDir Path dir) throws IOException {
        short[] pcm = {300, 600, 900, 30, 60, 90, 7};
        Path f = dir.resolve("a.wav");
        Files.write(f, wav(48000, pcm));
        assertArrayEquals(pcm, Wav.readMono48(f));

        // Seven samples make two full groups, 300/600/900 and 30/60/90, whose means are 600 and
        // 60; the lone 7 is left out.
        ByteBuffer out = ByteBuffer.wrap(Wav.toWav16k(pcm)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(16000, out.getInt(24));
        assertEquals(4, out.getInt(40));              // два отсчёта, хвост отброшен
        assertEquals(600, out.getShort(44));          // среднее трёх
        assertEquals(60, out.getShort(46));
        // The header's RIFF size must equal the file length minus 8.
        assertEquals(out.capacity() - 8, out.getInt(4));

        Files.write(f, wav(16000, pcm));
        // The same samples labelled 16000 Hz are rejected.
        assertThrows(IOException.class, () -> Wav.readMono48(f));
    }
}
