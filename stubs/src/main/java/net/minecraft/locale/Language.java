// Stands in for Minecraft's Language: the texts of translation keys, read from the lang files
// (assets/<namespace>/lang/en_us.json) on the class path, as the game's client reads the mods' ones.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static volatile Map<String, String> texts = Map.of();

    private Language() {}

    /** Host: reads the lang files of these namespaces (the mods' ids). */
    public static void load(Collection<String> namespaces) throws IOException {
        Map<String, String> all = new HashMap<>();
        for (String ns : namespaces) {
            // Reads en_us only, whatever language the game's client would use.
            for (URL url : Collections.list(Language.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> all.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        }
        texts = Map.copyOf(all);
    }

    /** The text of the key, or the given default when no lang file has it. */
    public static String getOrDefault(String key, String orElse) {
        return texts.getOrDefault(key, orElse);
    }
}
