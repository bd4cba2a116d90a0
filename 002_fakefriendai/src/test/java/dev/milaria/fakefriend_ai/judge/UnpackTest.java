/*
 * Builds tiny archives by hand and feeds them to Unpack. A .tar.gz with one script and a .zip with
 * one text file must unpack under the target folder at their relative paths. Entries whose path
 * climbs out of that folder must throw IOException, and the test checks that no file appears at
 * the escaped path.
 */
package dev.milaria.fakefriend_ai.judge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class UnpackTest {

    /**
     * Writes only the header fields this test needs: the name at offset 0, the octal mode at 100,
     * the octal size at 124 and type flag '0' (regular file) at 156; the checksum field at 148
     * stays zero and the archive is still expected to unpack.
     */
    static void tarEntry(OutputStream out, String name, String body, int mode) throws IOException {
        byte[] h = new byte[512];
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        put(h, 0, name);
        // 0755 in seven octal digits is "0000755".
        put(h, 100, String.format("%07o", mode));
        // For the 10-byte script the size is "00000000012".
        put(h, 124, String.format("%011o", data.length));
        h[156] = '0';
        out.write(h);
        out.write(data);
        // Pads the body to a 512-byte block: 10 bytes get 502 zeros, and the outer % 512 makes a
        // body already a multiple of 512 get none rather than a whole extra block.
        out.write(new byte[(512 - data.length % 512) % 512]);
    }

    /**
     * No truncation: each string must fit its header field, or it overwrites the next one.
     */
    static void put(byte[] h, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, h, at, b.length);
    }

    static Path tarGz(Path dir, String name, String body) throws IOException {
        // Both helpers always write a fixed file name in dir, so a second call of the same helper
        // replaces the first archive.
        Path f = dir.resolve("a.tar.gz");
        try (var out = new GZIPOutputStream(Files.newOutputStream(f))) {
            tarEntry(out, name, body, 0755);
            // Two zero blocks of 512 bytes end the tar stream.
            out.write(new byte[1024]);
        }
        return f;
    }

    static Path zip(Path dir, String name, String body) throws IOException {
        Path f = dir.resolve("a.zip");
        var bytes = new ByteArrayOutputStream();
        try (var z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry(name));
            z.write(body.getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        Files.write(f, bytes.toByteArray());
        return f;
    }

    @Test
    void unpacksTarGzAndZip(@TempDir Path dir) throws IOException {
        Path into = dir.resolve("out");
        Unpack.archive(tarGz(dir, "bin/llama-server", "#!/bin/sh\n"), into, true);
        Path bin = into.resolve("bin/llama-server");
        assertEquals("#!/bin/sh\n", Files.readString(bin));
        assertTrue(Files.isExecutable(bin));

        Unpack.archive(zip(dir, "models/m.txt", "весы"), into, false);
        assertEquals("весы", Files.readString(into.resolve("models/m.txt")));
    }

    @Test
    void refusesEntriesThatLeaveTheFolder(@TempDir Path dir) throws IOException {
        Path into = dir.resolve("out");
        // "../evil" would land one level above "out", at the dir/evil path checked below.
        assertThrows(IOException.class, () -> Unpack.tarGz(tarGz(dir, "../evil", "x"), into));
        // "a/../../evil" normalises to "../evil", so the escape is hidden behind a folder name.
        assertThrows(IOException.class, () -> Unpack.zip(zip(dir, "a/../../evil", "x"), into));
        assertFalse(Files.exists(dir.resolve("evil")));
    }
}
