/*
 * Converts recorded speech into the input whisper.cpp takes. readMono48 walks the chunks of a WAV
 * file and returns its samples only for 48 kHz mono 16-bit. toWav16k passes them through
 * downsample and puts a fresh 44-byte header in front. All audio is held in memory.
 */
package dev.milaria.fakefriend_ai.stt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Чтение WAV mono 48000 Hz, 16-bit и сборка WAV 16000 Hz для whisper.
 *
 * <p>48000 ровно в 3 раза больше 16000, поэтому даунсемплинг сводится к усреднению каждых трёх отсчётов.
 */
public final class Wav {

    /** Частота входного звука. */
    public static final int SVC_RATE = 48000;

    public static final int WHISPER_RATE = 16000;

    private static final int RATIO = SVC_RATE / WHISPER_RATE;

    private Wav() {}

    /**
     * Прочитать WAV mono 48 кГц 16-bit в отсчёты PCM.
     */
    public static short[] readMono48(Path file) throws IOException {
        byte[] all = Files.readAllBytes(file);
        ByteBuffer b = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
        b.position(12); // пропускаем RIFF <размер> WAVE
        int rate = 0, channels = 0, bits = 0;
        while (b.remaining() >= 8) {
            int id = b.getInt();
            int size = b.getInt();
            // Chunks are word-aligned: an odd size is followed by one pad byte, so a 17-byte chunk
            // advances 18 bytes.
            int next = b.position() + size + (size & 1);

            // This branch fills channels, rate and bits, and the discarded reads are the fields
            // between them. If the sample chunk came first, all three would still be 0 and the
            // check below would throw.
            if (id == 0x20746D66) {
                b.getShort();
                channels = b.getShort();
                rate = b.getInt();
                b.getInt();
                b.getShort();
                bits = b.getShort();
            } else if (id == 0x61746164) {
                if (rate != SVC_RATE || channels != 1 || bits != 16) {
                    throw new IOException(file + ": ждали " + SVC_RATE + "/1/16, а там " + rate + "/" + channels + "/" + bits);
                }
                // The chunk holds size / 2 samples; an odd trailing byte is ignored.
                short[] pcm = new short[size / 2];
                for (int i = 0; i < pcm.length; i++) pcm[i] = b.getShort();
                return pcm;
            }
            // Unknown chunks are skipped. Clamping to the limit ends the loop rather than throwing
            // when a size points past the end of the file.
            b.position(Math.min(next, b.limit()));
        }
        throw new IOException(file + ": в файле нет чанка data");
    }

    public static short[] downsample(short[] pcm48) {
        // Samples that do not fill a group of three are dropped, so 10 inputs give 3 outputs.
        // Integer division truncates toward zero: 100, 200 and 301 sum to 601 and give 200. An int
        // sum of three shorts cannot overflow, and the mean stays within short range.
        short[] pcm16 = new short[pcm48.length / RATIO];
        for (int i = 0; i < pcm16.length; i++) {
            int base = i * RATIO;
            int sum = 0;
            for (int k = 0; k < RATIO; k++) {
                sum += pcm48[base + k];
            }
            pcm16[i] = (short) (sum / RATIO);
        }
        return pcm16;
    }

    /**
     * PCM в готовый WAV 16 кГц mono 16-bit — ровно такой, каким кормят whisper.cpp.
     */
    public static byte[] toWav16k(short[] pcm48) {
        // The argument is 48 kHz audio. One second of 48000 samples becomes 16000 samples, which
        // is 32000 data bytes and a 32044-byte result.
        short[] pcm = downsample(pcm48);
        int dataBytes = pcm.length * 2;

        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        head.put("RIFF".getBytes());
        // The RIFF size excludes its own 8 bytes, so it is the 36 remaining header bytes plus the
        // data.
        head.putInt(36 + dataBytes);
        head.put("WAVE".getBytes());
        head.put("fmt ".getBytes());
        head.putInt(16);
        head.putShort((short) 1);
        head.putShort((short) 1);
        head.putInt(WHISPER_RATE);
        // Byte rate is samples per second times 2 bytes, 32000, and block align is 2 for one
        // 16-bit channel.
        head.putInt(WHISPER_RATE * 2);
        head.putShort((short) 2);
        head.putShort((short) 16);
        head.put("data".getBytes());
        head.putInt(dataBytes);

        ByteBuffer body = ByteBuffer.allocate(dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : pcm) body.putShort(s);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + dataBytes);

        out.writeBytes(head.array());
        out.writeBytes(body.array());
        return out.toByteArray();
    }
}
