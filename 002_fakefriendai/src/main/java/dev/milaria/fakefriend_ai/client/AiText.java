package dev.milaria.fakefriend_ai.client;

import dev.milaria.fakefriend_ai.ui.Msg;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Подписи экрана «ИИ мимика» на языке игры.
 * <p>
 * Язык подписей и язык ИИ — две разные настройки.
 * <p>
 * Все подписи идут через {@code Component.translatableWithFallback}; русский текст служит запасным,
 * если ключ перевода не найден. Тексты, пришедшие как {@link Msg}, собираются тем же способом.
 */
public final class AiText {
    private AiText() {
    }

    /**
     * Короткая форма: ключ перевода и русский текст на случай, если ключ никто не знает.
     */
    public static Component c(String key, String ru, Object... args) {
        return Component.translatableWithFallback(key, ru, args);
    }

    public static String s(String key, String ru, Object... args) {
        return c(key, ru, args).getString();
    }

    /** Подпись из {@link Msg}: ключ перевода и русская строка рядом; вложенные {@link Msg} в аргументах тоже переводятся. */
    public static Component of(Msg m) {
        if (m == null) {
            return Component.empty();
        }
        // An untranslatable Msg is shown as its Russian text, with args ignored.
        if (!m.translatable()) {
            return Component.literal(m.ru());
        }
        Object[] args = m.args();
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object o = args[i];
            // A nested Msg is turned into a Component recursively; other arguments pass unchanged
            // into the formatting.
            out[i] = o instanceof Msg nested ? of(nested) : args[i];
        }
        return c(m.key(), m.ru(), out);
    }

    /** Несколько частей склеиваются в одну подпись. */
    public static Component of(List<Msg> parts) {
        if (parts == null || parts.isEmpty()) {
            return Component.empty();
        }
        // A single part is returned without an empty wrapper component.
        if (parts.size() == 1) {
            return of(parts.getFirst());
        }
        MutableComponent out = Component.empty();
        for (Msg m : parts) {
            out.append(of(m));
        }
        return out;
    }

    /** Название языка ИИ по коду; любой другой код — «определять самому». */
    public static Component langName(String code) {
        // null is treated as "", which falls to "auto"; unknown codes are shown as auto too.
        return switch (code == null ? "" : code) {
            case "ru" -> Component.literal("Русский");
            case "en" -> Component.literal("English");
            default -> c("fakefriend_ai.lang.auto", "Определять самому");
        };
    }
}
