package dev.milaria.fakefriend_ai.stt;

import dev.milaria.fakefriend_ai.ui.Msg;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The official whisper.cpp release binaries per platform, pinned to release
 * {@value #RELEASE} with their SHA-256 digests, plus the model download and the
 * local server's command line.
 */
public final class WhisperCpp {

    /** Upstream project and its licence name. */
    public static final String SOURCE = "https://github.com/ggml-org/whisper.cpp";
    public static final String LICENSE = "MIT";

    /** The pinned release. */
    public static final String RELEASE = "b5130";
    private static final String BASE =
            "https://github.com/ggml-org/whisper.cpp/releases/download/";

    /** One platform's official build. */
    public record Build(String asset, String sha256, long bytes) {
        public String url() { return BASE + RELEASE + "/" + asset; }
        /**
         * Only a 64-character string counts as a checksum, the length of a SHA-256 digest written
         * in hex.
         */
        public boolean hasChecksum() { return sha256 != null && sha256.length() == 64; }
        public boolean tarball() { return asset.endsWith(".tar.gz") || asset.endsWith(".tgz"); }
    }

    /** The official release asset + its SHA-256 digest, per platform key. */
    public static final Map<String, Build> BUILDS = builds();

    private static Map<String, Build> builds() {
        // Insertion order is kept so iterating over BUILDS always lists the platforms in the order
        // given here.
        Map<String, Build> m = new LinkedHashMap<>();
        m.put("win-x64", new Build("whisper-bin-x64.zip",
                "f9ec6c52a2e949b62ab51fa21d0d497958f9e41c3010c157c4e42932d5316f3c", 8_573_270L));
        m.put("win-arm64", new Build("whisper-bin-win-cpu-arm64.zip",
                "799543b926ab5b6c2d60cab269a2092e0ae8d27820e9e15429e59de3699546fc", 4_387_205L));
        m.put("ubuntu-x64", new Build("whisper-bin-ubuntu-x64.tar.gz",
                "53e7fd8b5764edad916b8848dd0af6abb1ff1d3b86c899e79c78652412536c32", 9_736_960L));
        m.put("ubuntu-arm64", new Build("whisper-bin-ubuntu-arm64.tar.gz",
                "93532a0e3777f26f041ffa358ee77dd88b1a33a86847c1990745327ff335a5d6", 4_599_808L));
        return Collections.unmodifiableMap(m);
    }

    /** The recognition model: file name, download URL and expected size. */
    public static final String MODEL_FILE = "ggml-base.bin";
    public static final String MODEL_URL =
            "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-base.bin";
    public static final long MODEL_BYTES = 147_951_465L;

    private WhisperCpp() { }

    /** "win" / "linux" + x64 / arm64 → a {@link #BUILDS} key, or null if
     * the release has no build for it (e.g. macOS). */
    public static String platformKey(String osName, String osArch) {
        String os = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        String arch = osArch == null ? "" : osArch.toLowerCase(Locale.ROOT);
        // The "arm" test also matches "aarch64", so every ARM variant picks the arm64 build and
        // anything else falls to x64.
        boolean arm = arch.contains("aarch64") || arch.contains("arm");
        // Windows is tested before Linux. Because "darwin" also contains "win", macOS reports with
        // that name would map to a Windows build.
        if (os.contains("win")) return arm ? "win-arm64" : "win-x64";
        if (os.contains("linux")) return arm ? "ubuntu-arm64" : "ubuntu-x64";
        return null;
    }

    public static boolean windows(String osName) {
        return osName != null && osName.toLowerCase(Locale.ROOT).contains("win");
    }

    /** The server executable's file name on the given OS. */
    public static String binaryName(String osName) {
        return windows(osName) ? "whisper-server.exe" : "whisper-server";
    }

    /** Why there is no prebuilt server for this machine, as plain text;
     * empty when a build exists. */
    public static String why(String osName, String osArch) {
        return whyMsg(osName, osArch).plain();
    }

    /** Same reason, but as a {@link Msg} so the UI can re-render it in the
     * current language. */
    public static Msg whyMsg(String osName, String osArch) {
        // An empty message means a prebuilt build exists, so why() returns an empty string for
        // supported machines.
        if (platformKey(osName, osArch) != null) return Msg.glue("");
        // A null osName skips the macOS message and falls through to the general one.
        if (osName != null && osName.toLowerCase(Locale.ROOT).contains("mac")) {
            return Msg.of("fakefriend_ai.said.stt_no_build_mac",
                    "на маках готового whisper-server в выпуске нет (только xcframework)"
                    + " — распознаватель нужен внешний: GigaAM или свой whisper-server на 8643");
        }
        return Msg.of("fakefriend_ai.said.stt_no_build_here",
                "для системы «%s %s» готовой сборки нет — распознаватель нужен внешний на 8643",
                osName, osArch);
    }

    /** Locate the extracted server binary up to three levels below the unpack
     * directory. Returns null if it isn't there or the directory can't be read. */
    public static Path findBinary(Path unpackDir, String osName) {
        if (unpackDir == null || !Files.isDirectory(unpackDir)) return null;
        String want = binaryName(osName);
        // The walk depth of 3 allows the binary to sit inside nested folders of the archive; the
        // first regular file with a matching name wins.
        try (var walk = Files.walk(unpackDir, 3)) {
            return walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().equals(want))
                    .findFirst().orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The complete argv of the local server, bound to 127.0.0.1. The language
     * falls back to "ru" when none is given.
     */
    public static List<String> command(Path exe, Path model, int port, String language, String prompt) {
        List<String> cmd = new ArrayList<>();
        // Absolute, normalized paths keep the command valid whatever working directory the process
        // is started in.
        cmd.add(exe.toAbsolutePath().normalize().toString());
        cmd.add("--model"); cmd.add(model.toAbsolutePath().normalize().toString());
        // Binding to loopback means the server is reachable only from this machine.
        cmd.add("--host"); cmd.add("127.0.0.1");
        cmd.add("--port"); cmd.add(String.valueOf(port));
        // A blank language string is treated the same as a missing one.
        cmd.add("--language"); cmd.add((language == null || language.isBlank()) ? "ru" : language);
        cmd.add("--no-timestamps");
        // A blank prompt is left out entirely instead of being passed as an empty argument.
        if (prompt != null && !prompt.isBlank()) { cmd.add("--prompt"); cmd.add(prompt); }
        return cmd;
    }
}
