package dev.milaria.fakefriend;

import java.util.function.UnaryOperator;

/**
 * Единое место чтения {@code -Dfakefriend.*} системных свойств с запасным устаревшим префиксом.
 */
public final class ModProperties {

    private ModProperties() {}

    /**
     * Каноническое имя свойства.
     */
    public static final String PREFIX = "fakefriend.";

    /**
     * Устаревший префикс, читается после канонического.
     */
    public static final String LEGACY_PREFIX = "mimic.";

    /**
     * Каноническое имя свойства для ключа.
     */
    public static String name(String key) {
        return PREFIX + key;
    }

    /**
     * Устаревшее имя свойства для ключа.
     */
    public static String legacyName(String key) {
        return LEGACY_PREFIX + key;
    }

    /**
     * Сначала каноническое имя, затем устаревшее; {@code null}, если нет ни того, ни другого.
     */
    public static String resolve(String key, UnaryOperator<String> lookup) {
        // The canonical name wins; the legacy name is read only when the canonical one is unset,
        // e.g. key "debug" tries fakefriend.debug, then mimic.debug.
        String value = lookup.apply(name(key));
        if (value != null) return value;
        return lookup.apply(legacyName(key));
    }

    /**
     * Значение системного свойства.
     */
    public static String get(String key) {
        // Returns null when neither name is set as a system property.
        return resolve(key, System::getProperty);
    }

    /**
     * {@code true}, если свойство задано как "true".
     */
    public static boolean flag(String key) {
        // Unset or any value other than "true" (case-insensitive) gives false.
        return Boolean.parseBoolean(get(key));
    }
}
