package dev.milaria.fakefriend.voice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Файлы склада голоса: {@code <uuid>.voices} с клипами игрока и {@code next-id} со счётчиком.
 *
 * <p>{@code <uuid>.voices} (big-endian, как DataOutputStream):
 * <pre>
 *   int  MAGIC, int VERSION, int число клипов, затем на каждый клип:
 *   long id, boolean dialog, float loudness,
 *   boolean есть ли origin, [UTF origin], int пакетов, на каждый пакет: int длина, байты
 * </pre>
 * {@code next-id} — следующий номер клипа десятичным текстом.
 */
public final class VoiceVaultFormat {

    private static final int MAGIC = 0x46465643; // "FFVC"
    private static final int VERSION = 1;
    private static final String NEXT_ID = "next-id";

    private VoiceVaultFormat() {
    }

    /** Клип игрока; origin null — клип старого вида без происхождения. */
    public record Clip(long id, boolean dialog, float loudness, String origin, byte[][] packets) {
        /** Байт звука во всех пакетах. */
        public long bytes() {
            long sum = 0;
            for (byte[] p : packets) sum += p.length;
            return sum;
        }
    }

    /** Записывает клипы целиком (через .tmp); возвращает, сколько записано. */
    public static int write(Path file, List<Clip> clips) throws IOException {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        // The stream is closed, and so flushed, before the move below, so the file moved into
        // place is complete.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            // The count precedes the clips, so clipCount can read it without reading any sound.
            out.writeInt(clips.size());
            for (Clip c : clips) {
                out.writeLong(c.id());
                out.writeBoolean(c.dialog());
                out.writeFloat(c.loudness());
                out.writeBoolean(c.origin() != null);
                // writeUTF throws UTFDataFormatException for an origin over 65535 encoded bytes.
                // The .tmp is then left behind and the target is untouched.
                if (c.origin() != null) out.writeUTF(c.origin());
                out.writeInt(c.packets().length);
                for (byte[] p : c.packets()) {
                    out.writeInt(p.length);
                    out.write(p);
                }
            }
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return clips.size();
    }

    /** Читает клипы ровно в том виде, в каком они записаны. */
    public static List<Clip> read(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            int n = header(in, file);
            List<Clip> clips = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                long id = in.readLong();
                boolean dialog = in.readBoolean();
                float loudness = in.readFloat();
                String origin = in.readBoolean() ? in.readUTF() : null;
                // The field order here must match write exactly; one field out of step misreads
                // every clip after it.
                byte[][] packets = new byte[len(in.readInt())][];
                for (int k = 0; k < packets.length; k++) {
                    packets[k] = new byte[len(in.readInt())];
                    in.readFully(packets[k]);
                }
                clips.add(new Clip(id, dialog, loudness, origin, packets));
            }
            return clips;
        }
    }

    /** Число клипов в файле — по заголовку, не читая звук. */
    static int clipCount(Path file) throws IOException {
        // A 12-byte buffer holds exactly the three header ints: magic, version and count.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file), 12))) {
            return header(in, file);
        }
    }

    /** Счётчик из dir/next-id; нет файла или в нём не число — 0. */
    public static long readNextId(Path dir) throws IOException {
        Path f = dir.resolve(NEXT_ID);
        if (!Files.exists(f)) return 0;
        try {
            // strip drops a trailing newline or spaces that a hand edit may have added.
            return Long.parseLong(Files.readString(f, StandardCharsets.UTF_8).strip());
        } catch (NumberFormatException bad) {
            return 0;
        }
    }

    /** Пишет счётчик в dir/next-id (через .tmp). */
    public static void writeNextId(Path dir, long next) throws IOException {
        Path tmp = dir.resolve(NEXT_ID + ".tmp");
        Files.writeString(tmp, Long.toString(next), StandardCharsets.UTF_8);
        Files.move(tmp, dir.resolve(NEXT_ID), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Проверяет начало файла и отдаёт число клипов. */
    private static int header(DataInputStream in, Path file) throws IOException {
        // The version is only read after the magic matches.
        if (in.readInt() != MAGIC) throw new IOException("не файл склада: " + file.getFileName());
        int version = in.readInt();
        if (version != VERSION) throw new IOException("незнакомая версия склада " + version);
        return len(in.readInt());
    }

    /** Битая длина не должна стать исключением другого рода. */
    private static int len(int n) throws IOException {
        // A negative length would otherwise surface as NegativeArraySizeException. VoiceAdmin.push
        // catches only IOException around clipCount, so this check lets it skip the broken file.
        if (n < 0) throw new IOException("битый файл склада: длина " + n);
        return n;
    }
}
