package dev.milaria.fakefriend_ai.ui;

import dev.milaria.fakefriend_ai.MindConfig;
import dev.milaria.fakefriend_ai.judge.LlamaCpp;
import dev.milaria.fakefriend_ai.judge.ModelDownload;
import dev.milaria.fakefriend_ai.mind.Mind;

import java.util.List;

/**
 * Управление ИИ для интерфейса — всё, что иначе дёргало бы {@link Mind} прямо из экранов.
 */
public final class AiControl {

  private AiControl() {
  }

  /** Предел скорости скачивания во время игры: 4 МБ/с. */
  public static final long IN_GAME_CAP = 4 * 1024 * 1024;

  /** Ответ, когда загрузчика нет. */
  private static List<Msg> asleep() {
    return Msg.one("fakefriend_ai.said.mind_asleep", "рассудок спит — он просыпается, когда игроков двое или включён мирный режим");
  }

  /** Снимок состояния для рисовальщика. */
  public static AiSnapshot snapshot() {
    Mind mind = Mind.get();
    MindConfig cfg = mind.config();
    if (cfg == null) {
      return AiSnapshot.absent();
    }
    ModelDownload d = mind.download();
    // A null platform key means no prebuilt engine exists for this system.
    boolean platformOk = LlamaCpp.platformKey() != null;
    boolean accelerated = LlamaCpp.accelerated(System.getProperty("os.name"), cfg.judgeNumGpu);

    // Без загрузчика поля остаются пустыми.
    String haveQuant = "";
    String wantQuant = cfg.quant();
    boolean haveEngine = false;
    boolean downloading = false;
    String stage = "";
    long done = 0;
    long total = 0;
    long todo = 0;
    long cap = 0;
    String error = "";
    String dir = "";
    boolean haveStt = false;
    if (d != null) {
      ModelDownload.Item now = d.present();
      if (now != null) {
        haveQuant = ModelDownload.quantOf(now);
      }
      haveEngine = d.haveEngine();
      downloading = d.running();
      stage = d.stage();
      done = d.done();
      total = d.total();
      todo = d.todoBytes();
      cap = d.cap();
      // The snapshot carries no nulls in text fields; a missing error becomes an empty string.
      error = d.error() == null ? "" : d.error();
      dir = d.dir().toString();
      haveStt = d.haveStt();
    }
    return new AiSnapshot(
        mind.started(),
        cfg.enabled,
        cfg.judgeQuality == null ? "" : cfg.judgeQuality,
        cfg.effectiveProvider(),
        mind.judgeDescribe(),
        mind.judgeWhy(),
        mind.judgeAlive(),
        mind.isReady(),
        cfg.whisperUrl == null ? "" : cfg.whisperUrl,
        cfg.whisperLang == null ? "" : cfg.whisperLang,
        platformOk,
        accelerated,
        haveEngine,
        haveQuant,
        wantQuant,
        downloading,
        stage,
        done,
        total,
        todo,
        cap,
        error,
        dir,
        cfg.setupDone,
        haveStt,
        Mind.get().voicePacks(),
        false);
  }

  /** Сменить ступень по кнопке. */
  public static List<Msg> setQuality(String raw) {
    String want = MindConfig.normalizeQuality(raw);
    if (want == null) {
      return Msg.one("fakefriend_ai.said.unknown_quality", "не знаю ступени «%s»", raw);
    }
    return Mind.get().setQuality(want);
  }

  /** Имя ступени для надписи на кнопке. */
  public static Msg qualityName(String quality) {
    return "сеть".equals(quality) ? Msg.of("fakefriend_ai.quality.net", "через интернет") : Msg.of("fakefriend_ai.quality.local", "на этом компьютере");
  }

  public static List<Msg> setEnabled(boolean on) {
    return Mind.get().setEnabled(on);
  }

  /**
   * Скачать рассудок по кнопке. Во время игры скорость ограничивается {@link #IN_GAME_CAP}, и
   * об этом добавляется сообщение.
   */
  public static List<Msg> download(boolean inGame) {
    Mind mind = Mind.get();
    ModelDownload d = mind.download();
    if (d == null) {
      return asleep();
    }
    // Zero means no cap, so leaving the game lifts the limit set during play.
    d.cap(inGame ? IN_GAME_CAP : 0);
    List<Msg> said = d.start();
    // The throttle note is added only when a download actually started, not when start refused.
    if (inGame && d.running()) {
      return Msg.join(said, Msg.of("fakefriend_ai.said.throttled",
          " · придерживаю до %s/с, пока идёт игра — из главного экрана быстрее", AiSnapshot.mb(IN_GAME_CAP)));
    }
    return said;
  }

  /** Языки распознавания по кругу: auto → ru → en → auto. */
  public static final List<String> LANGS = List.of("auto", "ru", "en");

  public static String nextLang(String current) {
    int i = LANGS.indexOf(current == null ? "" : current);
    // An unknown or null code gives index -1, so the next language is LANGS[0], "auto"; the last
    // entry wraps to the first.
    return LANGS.get((i + 1 + LANGS.size()) % LANGS.size());
  }

  public static List<Msg> setLang(String code) {
    // Only codes in LANGS are passed on; anything else is answered with an error message.
    if (!LANGS.contains(code)) {
      return Msg.one("fakefriend_ai.said.unknown_lang", "не знаю языка «%s»", code);
    }
    return Mind.get().setLang(code);
  }

  /**
   * Первая установка по кнопке: помечает настройку пройденной, качает распознавание речи и, если
   * загрузка ещё не идёт, рассудок. Во время игры скорость ограничивается.
   */
  public static List<Msg> install(boolean inGame) {
    Mind mind = Mind.get();
    ModelDownload d = mind.download();
    if (d == null) {
      return asleep();
    }
    d.cap(inGame ? IN_GAME_CAP : 0);
    // Setup is marked done before any download, so a failed download still does not bring the
    // setup screen back.
    mind.markSetupDone();
    List<Msg> sluh = mind.sttDownload();
    // If the model download is already running, only the speech-recognition result is reported, so
    // it is not started twice.
    if (d.running()) {
      return sluh;
    }
    List<Msg> sudya = d.start();
    return Msg.join(sluh, Msg.glue(" · "), sudya);
  }

  /** Пропустить установку: помечаем настройку пройденной. */
  public static List<Msg> skipSetup() {
    Mind.get().markSetupDone();
    return Msg.one("fakefriend_ai.said.skipped",
        "хорошо — мимик будет отвечать наугад. Передумаете: экран «ИИ мимика»");
  }

  /** Выставить предел скорости скачивания; без загрузчика ничего не делает. */
  public static void cap(boolean inGame) {
    ModelDownload d = Mind.get().download();
    if (d != null) {
      d.cap(inGame ? IN_GAME_CAP : 0);
    }
  }

  /** Прервать скачивание. */
  public static List<Msg> cancel() {
    ModelDownload d = Mind.get().download();
    return d == null ? Msg.one("fakefriend_ai.said.mind_down", "рассудок не поднят") : d.cancel();
  }
}
