package dev.milaria.fakefriend_ai.judge;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Дообученная надстройка <b>нашего</b> судьи: мод несёт её в jar-е и кладёт в {@code <models>/judge-lora.gguf} при первом запуске.
 * Свой файл надстройки или её отключение задаются через {@code judge.loraPath}: путь к файлу или {@code none}.*/
public final class LoraAdapter {

    private static final Logger LOG = LoggerFactory.getLogger("MimicMind");

    private LoraAdapter() {}

    /** Имя распакованного файла в {@code <models>/}. */
    public static final String FILE_NAME = "judge-lora.gguf";

    /** Путь вшитой копии в jar-е. */
    public static final String RESOURCE = "judge/judge-lora.gguf";

    /** Есть ли в этом jar-е вшитая надстройка. */
    public static boolean bundled() {
        return LoraAdapter.class.getClassLoader().getResource(RESOURCE) != null;
    }

    /** Означает ли значение {@code judge.loraPath} отказ от надстройки ({@code none}, {@code off}, {@code нет} и т. п.). */
    public static boolean saysNo(String told) {
        // Matching ignores case and surrounding spaces: " OFF " counts as a refusal.
        return switch (told.strip().toLowerCase(Locale.ROOT)) {
            case "none", "no", "off", "нет", "-", "false" -> true;
            default -> false;
        };
    }

    /** Файл надстройки по настройке {@code judge.loraPath}:
     * • пусто и модель своя ({@code ourModel == false}) → null: вшитая надстройка к чужой модели не подходит;
     * • пусто и модель наша → {@code <dir>/judge-lora.gguf}, при необходимости распакованный из jar-а;
     * • отказ ({@code none} и т. п.) → null;
     * • путь к файлу → этот файл, а если его нет — предупреждение и null.*/
    public static Path resolve(String told, Path dir, boolean ourModel) {
        if (told == null || told.isBlank()) {
            if (!ourModel) {
                LOG.info("[MimicMind] модель задана своя (judge.modelPath) — вшитую накладку не прикладываю: она обучена на Qwen3-1.7B и годится только к ней. Своя накладка задаётся judge.loraPath");
                return null;
            }
            // A null dir gives null right away and nothing is extracted.
            Path beside = dir == null ? null : dir.resolve(FILE_NAME);
            // An already unpacked file is reused as-is; it is not compared with the jar copy.
            if (beside != null && Files.isRegularFile(beside)) return beside;
            return beside == null ? null : extract(beside);
        }
        // Opt-out words are checked only after the blank case, so an empty value still means "use
        // the bundled adapter".
        if (saysNo(told)) return null;
        // Any other value is taken as a literal path, relative to the working directory if not
        // absolute.
        Path p = Path.of(told.strip());
        if (Files.isRegularFile(p)) return p;
        LOG.warn("[MimicMind] judge.loraPath указывает на {}, а файла там нет — работаю БЕЗ дообученной накладки",
                p);
        return null;
    }

    /** Достаёт вшитую надстройку из jar-а и кладёт по пути {@code to}.
     * Атомарно через {@code .part}: оборванная копия не выдастся за цельную.
     * null — если вшитой копии нет или записать не вышло.*/
    static Path extract(Path to) {
        try (InputStream in = LoraAdapter.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) return null;
            // Parent directories are created so the first run works on a fresh models folder.
            Files.createDirectories(to.getParent());
            // The copy goes to a ".part" sibling first and is renamed into place only after it is
            // complete.
            Path part = to.resolveSibling(to.getFileName() + ".part");
            Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
            // The rename happens only after a full copy, so an interrupted run leaves at most the
            // .part file, never a truncated judge-lora.gguf.
            Files.move(part, to, StandardCopyOption.REPLACE_EXISTING);
            LOG.info("[MimicMind] дообученная накладка распакована из мода: {}", to);
            return to;
        } catch (IOException e) {
            // без надстройки судья всё равно работает
            LOG.warn("[MimicMind] накладку из мода достать не вышло ({}) — работаю без неё", e.toString());
            // Null here means "run without the adapter"; the caller treats it the same as no
            // adapter at all.
            return null;
        }
    }

    /** Человекочитаемое состояние надстройки в каталоге моделей. */
    public static String describe(Path dir) {
        Path beside = dir == null ? null : dir.resolve(FILE_NAME);
        if (beside != null && Files.isRegularFile(beside)) {
            long size = 0;
            // If the size can't be read, it is shown as 0 KB rather than failing the description.
            try { size = Files.size(beside); } catch (IOException ignored) {}
            return "распакована, " + (size / 1024) + " КБ · " + beside;
        }
        if (bundled()) return "внутри мода, распакуется при первом запуске судьи";
        return "нет (это норма: работает исходная модель, выбирает чуть хуже)";
    }
}
