package dev.milaria.fakefriend_ai.judge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Сборки llama.cpp для встроенного судьи: какой архив скачать, где найти
 * {@code llama-server} и как его запустить.
 */
public final class LlamaCpp {
    public static final String SOURCE = "https://github.com/ggml-org/llama.cpp";

    public static final String LICENSE = "MIT";

    /** Выпуск llama.cpp, под который записаны {@link #BUILDS}. */
    public static final String RELEASE = "b11026";

    private LlamaCpp() {}

    public static String releasePage() {
        return SOURCE + "/releases/tag/" + RELEASE;
    }

    /**
     * Архив сборки: имя, SHA-256 и размер в байтах.
     */
    public record Build(String asset, String sha256, long size) {

        /** Адрес архива в выпуске. */
        public String url() {
            return SOURCE + "/releases/download/" + RELEASE + "/" + asset;
        }

        /** Есть ли полная SHA-256 для проверки. */
        public boolean hasChecksum() {
            // Only the length is checked, not the hex digits; null or any other length counts as
            // no checksum.
            return sha256 != null && sha256.length() == 64;
        }

        public boolean tarball() {
            // Anything that is not a tarball, such as the Windows .zip builds, gives false.
            return asset.endsWith(".tar.gz") || asset.endsWith(".tgz");
        }
    }

    /** Сборки по ключу платформы, см. {@link #platformKey(String, String)}. */
    public static final Map<String, Build> BUILDS = builds();

    private static Map<String, Build> builds() {
        Map<String, Build> m = new LinkedHashMap<>();
        m.put("macos-arm64", new Build("llama-" + RELEASE + "-bin-macos-arm64.tar.gz",
                "dbbfc7bd866a2594fea3bb10b56c5b205fffdaba23695f89da053b76e9a456d2", 11_156_751L));
        m.put("macos-x64", new Build("llama-" + RELEASE + "-bin-macos-x64.tar.gz",
                "efa554e37e6fe9cb274734cf841fdca55fd92155980c8539bcbd83b77c3dc6cc", 11_204_942L));
        m.put("win-cpu-x64", new Build("llama-" + RELEASE + "-bin-win-cpu-x64.zip",
                "617529171621548ada99e7b4f4f6234aab76129a674d3594dec4cfdfebb3ebec", 18_439_911L));
        m.put("win-cpu-arm64", new Build("llama-" + RELEASE + "-bin-win-cpu-arm64.zip",
                "7834edc606c5d2fadcc9224cc33caa7f8b89ccfef27c09a21f2c1e7ea21f400b", 12_002_235L));
        m.put("ubuntu-x64", new Build("llama-" + RELEASE + "-bin-ubuntu-x64.tar.gz",
                "219cf1c726bae1da4289b96a6378314d5485c6bc74c43891a4203e30906afb06", 16_855_810L));
        m.put("ubuntu-arm64", new Build("llama-" + RELEASE + "-bin-ubuntu-arm64.tar.gz",
                "b908d7dc8369f04d586ab506a2395592aa2fd3271309e07e26c9b8e0490067b8", 13_480_416L));
        // The map is read-only and keeps this order; changing RELEASE also changes every asset
        // name built from it.
        return Collections.unmodifiableMap(m);
    }

    /** Ключ платформы в {@link #BUILDS} или {@code null}, если сборки для неё нет. */
    public static String platformKey(String osName, String osArch) {
        String os = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        String arch = osArch == null ? "" : osArch.toLowerCase(Locale.ROOT);
        // Bare "arm" must match exactly, while "aarch64" and "arm64" match as substrings.
        boolean arm = arch.contains("aarch64") || arch.contains("arm64") || arch.equals("arm");
        boolean x64 = arch.contains("amd64") || arch.contains("x86_64") || arch.equals("x64");
        // Other architectures, such as 32-bit x86, get no build at all.
        if (!arm && !x64) return null;
        // The mac check comes before the "win" check because "darwin" contains "win".
        if (os.contains("mac") || os.contains("darwin")) {
            return arm ? "macos-arm64" : "macos-x64";
        }
        if (os.contains("win")) {
            return arm ? "win-cpu-arm64" : "win-cpu-x64";
        }
        // Every non-mac, non-Windows OS whose name contains "nix" or "nux" is given the Ubuntu
        // build.
        if (os.contains("linux") || os.contains("nix") || os.contains("nux")) {
            return arm ? "ubuntu-arm64" : "ubuntu-x64";
        }
        return null;
    }

    /** Ключ платформы текущей машины. */
    public static String platformKey() {
        return platformKey(System.getProperty("os.name"), System.getProperty("os.arch"));
    }

    /** Сборка для текущей машины или {@code null}, если её нет. */
    public static Build current() {
        String key = platformKey();
        return key == null ? null : BUILDS.get(key);
    }

    public static boolean windows(String osName) {
        return osName != null && osName.toLowerCase(Locale.ROOT).contains("win");
    }

    /** Ускоряет ли сборка слои на GPU: только на macOS и при ненулевом {@code gpuLayers}. */
    public static boolean accelerated(String osName, int gpuLayers) {
        if (gpuLayers == 0) return false;
        // The architecture is taken from the running machine, not from the arguments, and only the
        // macOS builds count as accelerated.
        String key = platformKey(osName, System.getProperty("os.arch"));
        return key != null && key.startsWith("macos");
    }

    public static String binaryName(String osName) {
        return windows(osName) ? "llama-server.exe" : "llama-server";
    }

    /** Папка выпуска внутри папки моделей. */
    public static Path dirIn(Path modelDir) {
        return modelDir.resolve("llama").resolve(RELEASE);
    }

    /**
     * Ищет {@code llama-server} в распакованном архиве: сначала в известных местах,
     * потом обходом на глубину до 4 уровней. {@code null}, если не найден.
     */
    public static Path findBinary(Path unpackDir, String osName) {
        if (unpackDir == null || !Files.isDirectory(unpackDir)) return null;
        String want = binaryName(osName);
        // The guessed paths are tried before the walk because the walk returns whichever match it
        // sees first.
        for (Path guess : List.of(
                unpackDir.resolve(want),
                unpackDir.resolve("llama-" + RELEASE).resolve(want),
                unpackDir.resolve("build").resolve("bin").resolve(want),
                unpackDir.resolve("bin").resolve(want))) {
            if (Files.isRegularFile(guess)) return guess;
        }
        try (Stream<Path> walk = Files.walk(unpackDir, SEARCH_DEPTH)) {
            return walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().equals(want))
                    .findFirst().orElse(null);
        } catch (IOException e) {
            // A read error during the walk is treated the same as not found.
            return null;
        }
    }

    /**
     * Команда запуска {@code llama-server} на {@link #HOST}. Отрицательный {@code gpuLayers}
     * не передаёт {@code -ngl}; LoRA, если есть, подключается без применения.
     */
    public static List<String> command(Path binary, Path model, Path lora,
                                       int ctxSize, int threads, int port, int gpuLayers) {
        List<String> cmd = new ArrayList<>();
        cmd.add(binary.toString());
        cmd.add("--model");
        cmd.add(model.toString());
        cmd.add("--host");
        // Binds to loopback only, so the server cannot be reached from other machines.
        cmd.add(HOST);
        cmd.add("--port");
        cmd.add(String.valueOf(port));
        cmd.add("--ctx-size");
        // Context size is at least 256, so 0 or a negative value becomes 256.
        cmd.add(String.valueOf(Math.max(256, ctxSize)));
        // Zero or negative threads leave the choice to llama-server.
        if (threads > 0) {
            cmd.add("--threads");
            cmd.add(String.valueOf(threads));
        }
        // Zero is still passed as "-ngl 0", which differs from leaving the flag out.
        if (gpuLayers >= 0) {
            cmd.add("-ngl");
            cmd.add(String.valueOf(gpuLayers));
        }
        cmd.add("--jinja");
        cmd.add("--no-webui");
        cmd.add("--no-warmup");
        if (lora != null) {
            cmd.add("--lora");
            cmd.add(lora.toString());
            // The adapter is loaded but not applied until requested.
            cmd.add("--lora-init-without-apply");
        }
        return cmd;
    }

    /** Адрес, на котором слушает {@code llama-server}. */
    public static final String HOST = "127.0.0.1";

    /** Подсказка, когда архив выпуска не скачивается. */
    public static String missingReleaseHint() {
        return "выпуск llama.cpp " + RELEASE + " не отдаётся с GitHub — возможно, он снят."
                + " Посмотрите " + SOURCE + "/releases и впишите свежий в judge/LlamaCpp.RELEASE"
                + " вместе с именами архивов и суммами. Пока же встроенного судьи нет: работает"
                + " ollama, облако или жребий.";
    }

    /** Глубина поиска бинарника в распакованном архиве. */
    static final int SEARCH_DEPTH = 4;

    /** Делает файл исполняемым; на Windows и без POSIX-прав ничего не делает. */
    public static void makeExecutable(Path file) throws IOException {
        if (file == null || !Files.isRegularFile(file)) return;
        // Returns on Windows before reading POSIX permissions there.
        if (windows(System.getProperty("os.name"))) return;
        try {
            // Copies the current permissions so existing bits are kept and only the execute bits
            // are added.
            var perms = new HashSet<>(Files.getPosixFilePermissions(file));
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(file, perms);
        } catch (UnsupportedOperationException ignored) {
            // Файловая система без POSIX-прав.
        }
    }
}
