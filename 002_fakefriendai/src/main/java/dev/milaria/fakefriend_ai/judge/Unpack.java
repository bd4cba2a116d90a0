package dev.milaria.fakefriend_ai.judge;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/**
 * Минимальная распаковка архивов движка: tar.gz и zip.
 *
 * Читает формат POSIX ustar плюс расширения GNU (длинные имена) и PAX (длинные пути).
 * Симлинки создаются настоящими симлинками, а где это невозможно — копией цели.
 */
public final class Unpack {

    private static final int BLOCK = 512;

    private Unpack() {}

    /** Распаковать tar.gz или zip в {@code into}. */
    public static void archive(Path file, Path into, boolean tarball) throws IOException {
        if (tarball) tarGz(file, into);
        else zip(file, into);
    }

    /** zip разбирается средствами JDK. */
    public static void zip(Path file, Path into) throws IOException {
        Files.createDirectories(into);
        try (var in = new ZipInputStream(
                new BufferedInputStream(Files.newInputStream(file)))) {
            for (var entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                var target = resolve(into, entry.getName());
                if (entry.isDirectory()) Files.createDirectories(target);
                else {
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, REPLACE_EXISTING);
                }
            }
        }
    }

    /** Распаковать. Поток сжатия читается насквозь, запись за записью. */
    public static void tarGz(Path file, Path into) throws IOException {
        Files.createDirectories(into);
        try (var in = new GZIPInputStream(
                new BufferedInputStream(Files.newInputStream(file)), 65536)) {

            byte[] header = new byte[BLOCK];
            // GNU/PAX-расширения подменяют имя СЛЕДУЮЩЕЙ записи.
            String pendingName = null, pendingLink = null;

            while (readFully(in, header, BLOCK) && !isZeroBlock(header)) {
                String name = pendingName != null ? pendingName : text(header, 0, 100);
                long size = octal(header, 124, 12);
                char type = header[156] == 0 ? '0' : (char) header[156];
                int mode = (int) octal(header, 100, 8);
                String link = pendingLink != null ? pendingLink : text(header, 157, 100);
                var prefix = text(header, 345, 155);
                if (pendingName == null && !prefix.isEmpty()) name = prefix + "/" + name;
                pendingName = pendingLink = null;

                switch (type) {
                    case 'L' ->     pendingName = stripNul(new String(readBlocks(in, size), UTF_8));
                    case 'K' ->     pendingLink = stripNul(new String(readBlocks(in, size), UTF_8));
                    case 'x', 'g' -> {
                        var pax = new String(readBlocks(in, size), UTF_8);
                        var path = paxField(pax, "path");
                        var lpath = paxField(pax, "linkpath");
                        if (path != null) pendingName = path;
                        if (lpath != null) pendingLink = lpath;
                    }
                    default -> {
                        if (name.isEmpty()) { skip(in, size); break; }
                        var target = resolve(into, name);
                        switch (type) {
                            case '5' -> Files.createDirectories(target);
                            case '0' -> {
                                Files.createDirectories(target.getParent());
                                var body = readBlocks(in, size);
                                Files.write(target, body);
                                // Переносим исполняемый бит.
                                if ((mode & 0111) != 0) LlamaCpp.makeExecutable(target);
                            }
                            case '2' -> {
                                // Симлинк из tar'а создаём настоящим symlink. Тело не читаем.
                                Files.createDirectories(target.getParent());
                                // Цель симлинка тоже обязана лежать внутри разворачиваемого каталога.
                                var real = target.getParent().toRealPath().resolve(link.replace('\\', '/'));
                                real = Files.exists(real) ? real.toRealPath() : real.normalize();
                                if (!real.startsWith(into.toRealPath()))
                                    throw new IOException("симлинк в архиве ведёт за пределы папки: " + name + " -> " + link);
                                Files.deleteIfExists(target);
                                try { Files.createSymbolicLink(target, Path.of(link)); }
                                // Если симлинк создать нельзя — копируем цель, если это обычный файл.
                                catch (IOException | UnsupportedOperationException e) {
                                    if (Files.isRegularFile(real))
                                        Files.copy(real, target, REPLACE_EXISTING);
                                }
                                continue;
                            }
                            case '1' -> {
                                // Hardlink — копия цели, она в архиве уже встречалась.
                                var src = resolve(into, link);
                                Files.createDirectories(target.getParent());
                                if (Files.exists(src)) {
                                    Files.deleteIfExists(target);
                                    Files.copy(src, target, REPLACE_EXISTING);
                                }
                            }
                            default -> skip(in, size); // прочие типы записей пропускаем
                        }
                    }
                }
            }
        }
    }

    /**
     * Путь внутри {@code into}, ЕСЛИ он в него и ложится: имя из архива не имеет
     * права выйти за пределы разворачиваемого каталога.
     */
    static Path resolve(Path into, String name) throws IOException {
        var root = into.toAbsolutePath().normalize();
        var target = root.resolve(name.replace('\\', '/')).normalize();
        if (!target.startsWith(root))
            throw new IOException("архив пытается записать за пределы папки: " + name);
        return target;
    }

    // ---- низкоуровневое чтение --------------------------------------------

    private static boolean readFully(InputStream in, byte[] buf, int len) throws IOException {
        int got = 0;
        while (got < len) {
            int n = in.read(buf, got, len - got);
            if (n < 0) return got != 0 && fail(); // обрыв посреди записи
            got += n;
        }
        return true;
    }

    private static boolean fail() throws IOException {
        throw new IOException("архив оборван на середине записи");
    }

    private static byte[] readBlocks(InputStream in, long size) throws IOException {
        if (size < 0 || size > Integer.MAX_VALUE)
            throw new IOException("запись в архиве неправдоподобного размера: " + size);
        byte[] data = new byte[(int) size];
        if (size > 0 && !readFully(in, data, (int) size)) fail();
        skipPadding(in, size);
        return data;
    }

    private static void skip(InputStream in, long size) throws IOException {
        byte[] sink = new byte[65536];
        for (long left = size; left > 0;) {
            int n = in.read(sink, 0, (int) Math.min(sink.length, left));
            if (n < 0) break;
            left -= n;
        }
        skipPadding(in, size);
    }

    private static void skipPadding(InputStream in, long size) throws IOException {
        int pad = (int) ((BLOCK - size % BLOCK) % BLOCK);
        if (pad != 0) readFully(in, new byte[pad], pad);
    }

    private static boolean isZeroBlock(byte[] block) {
        for (byte b : block) if (b != 0) return false;
        return true; // нулевой блок — конец архива
    }

    private static String text(byte[] block, int at, int len) {
        int end = at;
        while (end < at + len && block[end] != 0) end++;
        return new String(block, at, end - at, UTF_8);
    }

    private static String stripNul(String s) {
        int n = s.indexOf('\u0000');
        return n < 0 ? s : s.substring(0, n);
    }

    /** POSIX ustar кодирует числа в восьмеричном виде с пробелами/NUL. */
    private static long octal(byte[] block, int at, int len) {
        long value = 0;
        for (int i = at; i < at + len; i++) {
            int c = block[i] & 0xFF;
            if (c == 0 || c == ' ') continue;
            if (c < '0' || c > '7') break;
            value = value * 8 + (c - '0');
        }
        return value;
    }

    /** Записи расширенного заголовка PAX: «длина ключ=значение». */
    private static String paxField(String pax, String field) {
        for (var record : pax.split("\n")) {
            int space = record.indexOf(' ');
            if (space < 0) continue;
            var body = record.substring(space + 1);
            int eq = body.indexOf('=');
            if (eq > 0 && body.substring(0, eq).equals(field)) return body.substring(eq + 1);
        }
        return null;
    }

    /** Распакован ли двоичник: есть обычный файл (не симлинк). */
    public static boolean unpacked(Path binary) {
        return binary != null && Files.isRegularFile(binary, LinkOption.NOFOLLOW_LINKS);
    }
}
