package dev.milaria.fakefriend;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Переводимый текст с запасной строкой на случай отсутствия перевода.
 */
public final class ModText {
    private ModText() {}

    public static MutableComponent c(String key, String ru, Object... args) {
        // The fallback string is shown when the client has no translation for the key.
        return Component.translatableWithFallback(key, ru, args);
    }
}
