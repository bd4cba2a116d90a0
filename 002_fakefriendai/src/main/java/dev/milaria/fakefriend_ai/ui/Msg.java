package dev.milaria.fakefriend_ai.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Сообщение с шаблоном: ключ перевода + русский текст + аргументы.
 * <p>
 * Пустой ключ значит «строка уже готова» — такими кусками склеивается фраза.
 */
public record Msg(String key, String ru, Object... args) {

  public Msg {
    key = key == null ? "" : key;
    ru = ru == null ? "" : ru;
    // The array is cloned so later changes to the caller's array cannot alter the message.
    args = args == null ? new Object[0] : args.clone();
  }

  /** Сообщение с ключом перевода. */
  public static Msg of(String key, String ru, Object... args) {
    return new Msg(key, ru, args);
  }

  /** Одно сообщение списком. */
  public static List<Msg> one(String key, String ru, Object... args) {
    return List.of(new Msg(key, ru, args));
  }

  /** Готовый кусок текста без ключа перевода — для склейки фраз. */
  public static Msg glue(String text) {
    return new Msg("", text);
  }

  /** Пустой результат. */
  public static List<Msg> none() {
    return List.of();
  }

  /** Склеить результаты; {@code null}-части выбрасываются, {@code List<Msg>}-части раскрываются. */
  public static List<Msg> join(Object... parts) {
    List<Msg> out = new ArrayList<>();
    for (Object part : parts) {
      if (part == null) {
        continue;
      }
      if (part instanceof Msg m) {
        out.add(m);
      } else if (part instanceof List<?> list) {
        for (Object item : list) {
          if (item instanceof Msg im) {
            out.add(im);
          } else {
            throw new IllegalArgumentException("не Msg в списке: " + item);
          }
        }
      } else {
        throw new IllegalArgumentException("не Msg и не список: " + part);
      }
    }
    // The result is unmodifiable; a list part holding anything other than Msg fails the whole
    // join.
    return List.copyOf(out);
  }

  /** Размер в ГБ (от гигабайта) или в МБ. */
  public static Msg size(long bytes) {
    if (bytes >= 1024L * 1024 * 1024) {
      // From 1 GiB up, one decimal: 1610612736 bytes gives "1.5 ГБ"; below that, whole MB: 5242880
      // gives "5 МБ".
      return new Msg("fakefriend_ai.unit.gb", "%s ГБ",
          String.format(Locale.ROOT, "%.1f", bytes / 1024.0 / 1024 / 1024));
    }
    return new Msg("fakefriend_ai.unit.mb", "%s МБ",
        String.format(Locale.ROOT, "%.0f", bytes / 1024.0 / 1024));
  }

  /** Есть ключ перевода. */
  public boolean translatable() {
    return !key.isEmpty();
  }

  /** Русский текст с подставленными аргументами; при ошибке формата — шаблон как есть. */
  public String plain() {
    if (args.length == 0) {
      return ru;
    }
    Object[] flat = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      // Nested messages are flattened to their Russian text before formatting.
      flat[i] = args[i] instanceof Msg m ? m.plain() : args[i];
    }
    try {
      // Locale.ROOT keeps the decimal separator a dot whatever the system locale.
      return String.format(Locale.ROOT, ru, flat);
    } catch (RuntimeException broken) {
      return ru;
    }
  }

  public static String plain(List<Msg> parts) {
    if (parts == null || parts.isEmpty()) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (Msg m : parts) {
      sb.append(m.plain());
    }
    return sb.toString();
  }

  // Массив аргументов сравнивается по содержимому, а не по ссылке.

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    return o instanceof Msg other
        && key.equals(other.key) && ru.equals(other.ru) && Arrays.deepEquals(args, other.args);
  }

  @Override
  public int hashCode() {
    // deepHashCode agrees with the deepEquals used in equals, so equal messages get equal hashes.
    return Objects.hash(key, ru) * 31 + Arrays.deepHashCode(args);
  }

  @Override
  public String toString() {
    return "Msg[" + key + " · " + ru + (args.length == 0 ? "" : " · " + Arrays.deepToString(args)) + "]";
  }
}
