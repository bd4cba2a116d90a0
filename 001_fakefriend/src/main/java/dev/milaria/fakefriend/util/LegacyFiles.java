package dev.milaria.fakefriend.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Наведение порядка в папках и файлах при переименовании: прежние копии
 * переезжают под новые имена.
 *
 * Переезд ничего не выбрасывает без спроса: то, что не удалось перенести или
 * слить, остаётся в прежней папке, и сама она тогда тоже остаётся.
 */
public final class LegacyFiles {

    private LegacyFiles() {}

    /** Куда писать сообщения о переезде. */
    public interface Log {
        void info(String message);

        void warn(String message);
    }

    /**
     * Как сложить прежний файл с нынешним, когда в нынешней папке уже лежит
     * файл с тем же именем: вернуть {@code true}, если старую копию можно выбросить.
     */
    @FunctionalInterface
    public interface Merge {
        boolean merge(Path legacy, Path current) throws IOException;
    }

    /** Ничего не сливать: старый файл остаётся в прежней папке. */
    public static final Merge KEEP_BOTH = (legacy, current) -> false;

    /**
     * Подобрать папку. Если нынешней ещё нет, прежняя переименовывается в неё;
     * если переименовать не вышло, работаем в прежней. Если есть обе, содержимое
     * прежней переносится в нынешнюю, а совпадающие по имени файлы сливаются
     * через {@code merge}.
     *
     * Прежнюю папку удаляем лишь когда в ней ничего не осталось; всё ведётся в лог.
     */
    public static Path adoptDir(Path parent, String name, String legacyName, Merge merge, Log log) {
        Path current = parent.resolve(name);
        Path legacy = parent.resolve(legacyName);
        // Without a legacy directory there is nothing to move, so the current path is returned
        // even if it does not exist yet.
        if (!Files.isDirectory(legacy)) return current;
        if (!Files.exists(current)) {
            try {
                // If the target appears between the existence check and this move, the move throws
                // and work continues in the legacy directory.
                Files.move(legacy, current);
                log.info("перенесено на новое имя: " + legacy + " → " + current);
                return current;
            } catch (IOException | RuntimeException e) {
                log.warn("не перенеслось на новое имя (" + e + ") — работаю в прежней папке " + legacy);
                return legacy;
            }
        }
        // Есть обе папки: сводим прежнюю в нынешнюю по одному элементу.
        int moved = 0, merged = 0, left = 0;
        List<Path> entries;
        try (Stream<Path> s = Files.list(legacy)) {
            // The listing is taken in full first, so the moves in the loop never run while the
            // directory stream is still open.
            entries = s.toList();
        } catch (IOException | RuntimeException e) {
            log.warn("прежняя папка " + legacy + " не читается (" + e + ") — оставлена как есть");
            // The legacy directory stays untouched here, and leftover() will still report it.
            return current;
        }
        for (Path old : entries) {
            String fileName = old.getFileName().toString();
            Path target = current.resolve(fileName);
            try {
                // Each entry adds to exactly one of moved, merged or left, so left == 0 means
                // every entry has gone from the legacy directory. A same-named directory fails
                // isRegularFile and always counts as left.
                if (!Files.exists(target)) { Files.move(old, target); moved++; }
                // Служебный .DS_Store просто удаляем; обычные файлы удаляем,
                // только если merge разрешил выбросить старую копию.
                else if (".DS_Store".equals(fileName)
                        || (Files.isRegularFile(old) && merge.merge(old, target))) {
                    Files.deleteIfExists(old);
                    merged++;
                }
                else { left++; }
            } catch (IOException | RuntimeException e) {
                left++;
                log.warn("не сведено: " + old + " (" + e + ")");
            }
        }
        if (left == 0) {
            // The delete fails if the directory is not empty, for example when a file appeared
            // after the listing. Raising left then makes the warning below still fire.
            try { Files.deleteIfExists(legacy); } catch (IOException | RuntimeException ignored) { left++; }
        }
        if (moved + merged > 0)
            log.info("сведено в " + current + " из " + legacy
                    + ": перенесено " + moved + ", объединено " + merged);
        if (left > 0)
            log.warn("в прежней папке " + legacy + " осталось несведённого: " + left
                    + " — новая версия его не читает");
        return current;
    }

    /** Прежняя папка, которую придётся убрать руками, или {@code null}. */
    public static Path leftover(Path parent, String legacyName, Path inUse) {
        Path legacy = parent.resolve(legacyName);
        // Returns null when the legacy directory is the one in use, after a failed rename, or when
        // it no longer exists.
        return !legacy.equals(inUse) && Files.isDirectory(legacy) ? legacy : null;
    }

    /**
     * То же для отдельного файла: либо нынешний, либо прежний под другим именем.
     * Если есть оба, прежний не берём и не трогаем, только предупреждаем.
     */
    public static Path adoptFile(Path dir, String name, String legacyName, Log log) {
        Path current = dir.resolve(name);
        Path legacy = dir.resolve(legacyName);
        // Without a legacy file nothing changes, and the current path is returned whether or not
        // it exists.
        if (!Files.exists(legacy)) return current;
        if (Files.exists(current)) {
            // Два файла молча не сливаем: действует нынешний, прежний остаётся рядом.
            log.warn("рядом лежит прежний " + legacy
                    + " — он больше не читается, действует " + current.getFileName());
            return current;
        }
        try {
            // If the move fails, the legacy file is read under its old name instead of losing its
            // contents.
            Files.move(legacy, current);
            log.info("перенесено на новое имя: " + legacy + " → " + current);
            return current;
        } catch (IOException | RuntimeException e) {
            log.warn("не перенеслось на новое имя (" + e + ") — читаю прежний " + legacy);
            return legacy;
        }
    }
}
