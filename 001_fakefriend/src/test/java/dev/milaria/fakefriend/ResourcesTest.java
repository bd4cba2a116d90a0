package dev.milaria.fakefriend;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.milaria.fakefriend.registry.ModSounds;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;

import org.junit.jupiter.api.Test;

/** Ресурсы мода: у каждого звука есть запись в sounds.json и файл, текстуры рендереров читаются. */
class ResourcesTest {
    private static final ClassLoader CL = ResourcesTest.class.getClassLoader();

    @Test
    void everySoundHasItsEntryAndFileAndTheTexturesLoad() throws Exception {
        // Fills the sound registry so the loop below sees every mod sound.
        ModSounds.registerSounds();
        JsonObject sounds = JsonParser.parseReader(new InputStreamReader(
                CL.getResourceAsStream("assets/fakefriend/sounds.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (SoundEvent e : BuiltInRegistries.SOUND_EVENT) {
            // Only the mod's own namespace is checked; vanilla sounds are not in this file.
            if (e.location().getNamespace().equals("fakefriend")) assertTrue(sounds.has(e.location().getPath()), e.location().toString());
        }
        for (var entry : sounds.entrySet()) {
            for (JsonElement f : entry.getValue().getAsJsonObject().getAsJsonArray("sounds")) {
                // Entries are "namespace:path" and map to assets/<namespace>/sounds/<path>.ogg;
                // the limit of 2 keeps any further colons in the path.
                String[] id = f.getAsString().split(":", 2);
                assertNotNull(CL.getResource("assets/" + id[0] + "/sounds/" + id[1] + ".ogg"), entry.getKey());
            }
        }
        for (String png : new String[]{"textures/gui/mic_icon.png", "textures/entity/watcher.png"}) {
            // ImageIO returns null when no reader can decode the data, so a non-null result means
            // the file is a readable image.
            assertNotNull(ImageIO.read(CL.getResource("assets/fakefriend/" + png)), png);
        }
    }
}
