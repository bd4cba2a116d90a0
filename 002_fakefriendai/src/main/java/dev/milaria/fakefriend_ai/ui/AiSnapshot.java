/*
 * Holds every piece of AI state the buttons are drawn from as one immutable record, with absent()
 * as the fallback when no state exists. encode() writes the mark followed by the 27 fields, each
 * preceded by a tab, and decode() reads them back by fixed position. decode() falls back to
 * absent() for null input, a wrong mark, a wrong field count or an unparsable number.
 */
package dev.milaria.fakefriend_ai.ui;

/**
 * Состояние ИИ-мимика одним снимком — то, по чему рисуются кнопки.
 * <p>
 * Поля — только готовые данные. Снимок собирается в фоне ({@link AiCache}).
 * {@link #absent()} — пустой снимок, когда состояния нет.
 */
public record AiSnapshot(
    boolean started,
    boolean enabled,
    String quality,
    String provider,
    String judge,
    String why,
    boolean judgeAlive,
    boolean sttAlive,
    String sttUrl,
    String lang,
    boolean platformOk,
    boolean accelerated,
    boolean haveEngine,
    String haveQuant,
    String wantQuant,
    boolean downloading,
    String stage,
    long done,
    long total,
    long todoBytes,
    long cap,
    String error,
    String dir,
    boolean setupDone,
    boolean haveStt,
    String voicePacks,
    boolean mayVoices) {

  /**
   * Every string is empty, every number zero and every flag false, except setupDone, which is
   * true.
   */
  public static AiSnapshot absent() {
    return new AiSnapshot(false, false, "", "", "", "", false, false, "", "",
        false, false, false, "", "", false, "", 0, 0, 0, 0, "", "", true, false, "", false);
  }

  /** Двигатель и модель на месте. */
  public boolean ready() {
    return haveEngine && !haveQuant.isEmpty();
  }

  /** Доля скачанного, нормированная 0..1. */
  public float share() {
    // A non-positive total yields 0 instead of dividing by it, and overshoot is clamped, so done
    // 300 of total 1200 gives 0.25 and done 1300 of 1200 gives 1.
    return total <= 0 ? 0f : Math.min(1f, (float) done / total);
  }

  /** Тот же снимок с другим значением {@code mayVoices}. */
  public AiSnapshot withVoices(boolean voices) {
    // Copies all other components unchanged, so only the last flag differs.
    return new AiSnapshot(started, enabled, quality, provider, judge, why, judgeAlive, sttAlive,
        sttUrl, lang, platformOk, accelerated, haveEngine, haveQuant, wantQuant, downloading,
        stage, done, total, todoBytes, cap, error, dir, setupDone, haveStt, voicePacks, voices);
  }

  // Строка для передачи: метка формата, затем поля через табуляцию.

  public String encode() {
    StringBuilder sb = new StringBuilder(256);
    // The order of these put calls must match the indexes in decode(), where f[0] is the mark and
    // f[1]..f[27] are the fields.
    sb.append(MARK);
    put(sb, started);
    put(sb, enabled);
    put(sb, quality);
    put(sb, provider);
    put(sb, judge);
    put(sb, why);
    put(sb, judgeAlive);
    put(sb, sttAlive);
    put(sb, sttUrl);
    put(sb, lang);
    put(sb, platformOk);
    put(sb, accelerated);
    put(sb, haveEngine);
    put(sb, haveQuant);
    put(sb, wantQuant);
    put(sb, downloading);
    put(sb, stage);
    put(sb, done);
    put(sb, total);
    put(sb, todoBytes);
    put(sb, cap);
    put(sb, error);
    put(sb, dir);
    put(sb, setupDone);
    put(sb, haveStt);
    put(sb, voicePacks);
    put(sb, mayVoices);
    return sb.toString();
  }

  public static AiSnapshot decode(String line) {
    if (line == null) {
      return absent();
    }
    // The -1 limit keeps trailing empty strings, so a line ending in empty fields still splits
    // into 28 parts.
    String[] f = line.split(String.valueOf(SEP), -1);
    // Чужой формат или не то число полей — пустой снимок.
    if (f.length != 28 || !MARK.equals(f[0])) {
      return absent();
    }
    try {
      return new AiSnapshot(
          bool(f[1]), bool(f[2]), f[3], f[4], f[5], f[6],
          bool(f[7]), bool(f[8]), f[9], f[10],
          bool(f[11]), bool(f[12]), bool(f[13]), f[14], f[15],
          bool(f[16]), f[17], Long.parseLong(f[18]), Long.parseLong(f[19]), Long.parseLong(f[20]), Long.parseLong(f[21]),
          f[22], f[23], bool(f[24]), bool(f[25]), f[26], bool(f[27]));
    } catch (RuntimeException bad) {
      // Reached when one of f[18]..f[21] is not a valid long.
      return absent();
    }
  }

  private static final char SEP = '\t';
  /**
   * decode() rejects lines whose mark differs from this one.
   */
  private static final String MARK = "ai3";

  private static void put(StringBuilder sb, String v) {
    sb.append(SEP).append(clean(v));
  }

  private static void put(StringBuilder sb, boolean v) {
    // bool() reads only "1" as true, so any other text decodes as false.
    sb.append(SEP).append(v ? '1' : '0');
  }

  private static void put(StringBuilder sb, long v) {
    sb.append(SEP).append(v);
  }

  private static boolean bool(String s) {
    return "1".equals(s);
  }

  private static String clean(String v) {
    if (v == null) {
      return "";
    }
    // Tabs and line breaks become spaces so a value can neither add a field nor split the line;
    // null becomes an empty string.
    return v.replace(SEP, ' ').replace('\n', ' ').replace('\r', ' ');
  }

  public static Msg mb(long bytes) {
    return Msg.size(bytes);
  }
}
