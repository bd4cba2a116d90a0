/*
 * A settings screen for the AI part of the game: init lays out a column of controls from the
 * current AiLink snapshot, tick polls AiLink every POLL_TICKS ticks and re-syncs the controls on
 * every tick, and extractRenderState draws a title, a where-line and status text built from the
 * same snapshot. Every button goes through press, which sends an action name and argument to
 * AiLink and starts a pause during which refreshWidgets stops copying snapshot values into the
 * cycle buttons. The Done button and onClose both return to the parent screen.
 */
package dev.milaria.fakefriend_ai.client;

import dev.milaria.fakefriend_ai.MindConfig;
import dev.milaria.fakefriend_ai.ui.AiControl;
import dev.milaria.fakefriend_ai.ui.AiSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Экран настроек ИИ: включение, где думает, язык, голоса и установка.
 *
 * Состояние опрашивается по тикам, стрелки подтягиваются к последнему снимку.
 */
public class AiScreen extends Screen {

	/**
	 * Opaque ARGB text colours; GOLD marks warnings and pending work, RED failures, GREEN a
	 * finished install.
	 */
	private static final int WHITE = 0xFFFFFFFF;
	private static final int GRAY = 0xFFA0A0A0;
	private static final int GREEN = 0xFF55FF55;
	private static final int RED = 0xFFFF5555;
	private static final int GOLD = 0xFFFFAA00;

	/**
	 * Width of every control and the upper limit for status text; init centres controls with width
	 * / 2 - 150, half of this value, so both must change together.
	 */
	private static final int W = 300;

	private final Screen parent;

	private CycleButton<Boolean> onOff;
	private CycleButton<String> quality;
	private Button download;
	private Button langButton;
	private Button cancel;

	/** Опрос состояния раз в столько тиков. */
	private static final int POLL_TICKS = 20;
	/**
	 * Counts ticks since the screen opened; only its value modulo POLL_TICKS matters.
	 */
	private int tick;
	/** Откуда рисуются строки состояния — под кнопками. */
	private int stateTop;

	/** Сколько после нажатия не подставлять в стрелки значения из снимка. */
	private static final long PRESS_SETTLE_MS = 2500L;
	/**
	 * Wall-clock millis; it starts at 0, so syncing is allowed from the first tick.
	 */
	private long syncPausedUntil;

	public AiScreen(Screen parent) {
		super(Component.literal("FakeFriend AI"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		AiSnapshot s = AiLink.snapshot();
		// Decides whether the three editable controls are active; refreshWidgets re-applies it
		// every tick to the toggle and quality buttons only.
		boolean may = AiLink.mayEdit();

		int x = this.width / 2 - 150;
		int y = 54;

		this.onOff = this.addRenderableWidget(CycleButton.booleanBuilder(
				AiText.c("fakefriend_ai.on", "включён"),
				AiText.c("fakefriend_ai.off", "ВЫКЛЮЧЕН"),
				s.enabled())
			.create(x, y, W, 20, AiText.c("fakefriend_ai.brain", "Рассудок мимика"),
				(button, on) -> press("enabled", on ? "да" : "нет")));
		this.onOff.active = may;
		y += 24;

		this.quality = this.addRenderableWidget(
			CycleButton.builder(v -> Component.literal(qualityName(v)), normQuality(s.quality()))
				.withValues(new String[]{"точно", "сеть"})
				.create(x, y, W, 20, AiText.c("fakefriend_ai.where_thinks", "Где думает"),
					(button, v) -> press("quality", v)));
		this.quality.active = may;
		y += 24;

		this.langButton = this.addRenderableWidget(Button.builder(langLabel(s.lang()), b -> {
				// The current language comes from a fresh snapshot at click time, not the one read
				// in init. The label is set before the press, because refreshWidgets never updates
				// this button's text.
				String next = AiControl.nextLang(normLang(AiLink.snapshot().lang()));
				b.setMessage(langLabel(next));
				press("lang", next);
			})
			.bounds(x, y, W, 20).build());
		this.langButton.active = may;
		y += 24;

		this.addRenderableWidget(Button.builder(
			AiText.c("fakefriend_ai.voices", "Голоса игроков"),
			b -> this.minecraft.gui.setScreen(new VoicesScreen(this))
		).bounds(x, y, W, 20).build());
		// 20 for the button height plus a 10-pixel gap before the status lines that start at
		// stateTop.
		y += 20 + 10;

		this.stateTop = y;

		// Install and Stop share the same bounds, so only one may be visible; refreshWidgets shows
		// Stop only while downloading and Install only when not.
		int bottom = this.height - 52;
		this.download = this.addRenderableWidget(Button.builder(AiText.c("fakefriend_ai.install", "Установить"), b -> press("install", ""))
			.bounds(x, bottom, W, 20).build());
		this.cancel = this.addRenderableWidget(Button.builder(AiText.c("fakefriend_ai.stop", "Остановить"), b -> press("cancel", ""))
			.bounds(x, bottom, W, 20).build());
		// Hidden until the first refreshWidgets call decides from the snapshot.
		this.cancel.visible = false;

		this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> this.onClose())
			.bounds(this.width / 2 - 100, this.height - 28, 200, 20).build());

		// Runs once now so visibility and labels are right on the first frame, before any tick.
		refreshWidgets(s, may);
	}

	/** Подпись для значения качества. */
	private static String qualityName(String q) {
		// Any value other than "сеть", including null, gets the local label.
		return "сеть".equals(q)
			? AiText.s("fakefriend_ai.quality.net", "через интернет")
			: AiText.s("fakefriend_ai.quality.local", "на этом компьютере");
	}

	/** Подпись кнопки языка; пустой код считается «auto». */
	private static Component langLabel(String code) {
		return AiText.c("fakefriend_ai.lang", "Язык: %s", AiText.langName(normLang(code)));
	}

	private static String normLang(String code) {
		// Null and empty both become "auto" before lookup or AiControl.nextLang.
		return code == null || code.isEmpty() ? "auto" : code;
	}

	/** Состояние судьи одной строкой. */
	private static String prosto(AiSnapshot s) {
		if (!s.ready()) return AiText.s("fakefriend_ai.judge.absent", "не скачан");
		return s.judgeAlive()
			? AiText.s("fakefriend_ai.judge.ready", "готов")
			: AiText.s("fakefriend_ai.judge.cold", "скачан, ещё не запускался");
	}

	private void press(String action, String arg) {
		// Пока пауза не истекла, снимок не перезаписывает стрелки.
		syncPausedUntil = System.currentTimeMillis() + PRESS_SETTLE_MS;
		AiLink.press(action, arg);
	}

	/** Включает и выключает кнопки и подтягивает стрелки к снимку. */
	private void refreshWidgets(AiSnapshot s, boolean may) {
		if (this.onOff != null) this.onOff.active = may;
		if (this.quality != null) this.quality.active = may;

		// Не сразу после нажатия — стрелки подтягиваются только после паузы.
		if (System.currentTimeMillis() >= syncPausedUntil) {
			if (this.onOff != null && this.onOff.getValue() != s.enabled()) {
				this.onOff.setValue(s.enabled());
			}
			if (this.quality != null) {
				String q = normQuality(s.quality());
				if (!q.equals(this.quality.getValue())) this.quality.setValue(q);
			}
		}

		boolean idet = s.downloading();
		// Counts as fully installed only when ready and a speech recognizer is either present or
		// running.
		boolean vsyo = s.ready() && (s.haveStt() || s.sttAlive());
		if (this.download != null) {
			// Нечего качать — кнопку установки прячем.
			boolean nechegoKachat = s.todoBytes() <= 0;
			this.download.visible = !idet && !nechegoKachat;
			this.download.setMessage(vsyo
				? AiText.c("fakefriend_ai.installed", "Установлено")
				: AiText.c("fakefriend_ai.install", "Установить"));
			// Clickable only for an editor, when not yet fully installed, on a supported platform
			// and with bytes still to fetch.
			this.download.active = may && !vsyo && s.platformOk() && !nechegoKachat;
		}
		if (this.cancel != null) {
			this.cancel.visible = idet;
			this.cancel.active = may && idet;
		}
	}

	/** «быстро» и нераспознанное значение показываются как «точно». */
	private static String normQuality(String raw) {
		String q = MindConfig.normalizeQuality(raw);
		// The quality button offers only "точно" and "сеть", so "быстро" and unrecognised values
		// are shown as "точно".
		return q == null || "быстро".equals(q) ? "точно" : q;
	}

	@Override
	public void tick() {
		// Post-increment polls on ticks 0, 20, 40 and so on, while the controls are re-synced from
		// the latest snapshot every tick.
		if (tick++ % POLL_TICKS == 0) AiLink.poll();
		refreshWidgets(AiLink.snapshot(), AiLink.mayEdit());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(g, mouseX, mouseY, partialTick);
		int cx = this.width / 2;

		g.centeredText(this.font, this.title, cx, 16, WHITE);
		AiLink.Where where = AiLink.where();
		// Gold only for a server without the AI part; the status list for that case is a single
		// line.
		g.centeredText(this.font, Component.literal(gde(where)), cx, 30,
			where == AiLink.Where.SERVER_BEZ_AI ? GOLD : GRAY);

		AiSnapshot s = AiLink.snapshot();
		// Example: on a 280-pixel-wide screen, text is wrapped to 240 instead of 300.
		int textW = Math.min(W, this.width - 40);
		int x = cx - textW / 2;

		Component said = AiLink.said();
		boolean estOtvet = said != null;
		// stateTop is 0 until init has run, so 128 is used as the top.
		int y = this.stateTop > 0 ? this.stateTop : 128;
		// Leaves 80 pixels at the bottom when a phrase is shown and 58 otherwise; with height 240
		// and a phrase, status lines stop once y passes 160.
		int bottom = this.height - (estOtvet ? 80 : 58);
		for (Line line : lines(where, s)) {
			if (line.text.isEmpty()) {
				// An empty text is a 5-pixel spacer, not a blank row.
				y += 5;
				continue;
			}
			// Длинные строки переносятся по ширине текста.
			for (FormattedCharSequence row : this.font.split(FormattedText.of(line.text), textW)) {
				if (y > bottom) break;
				g.text(this.font, row, x, y, line.color);
				y += this.font.lineHeight + 1;
			}
			// Repeats the limit check so the outer loop stops once the inner loop ran out of room.
			if (y > bottom) break;
		}

		// Последняя фраза рисуется над нижними кнопками.
		if (estOtvet) {
			g.textWithWordWrap(this.font, said, x, this.height - 80, textW, GOLD);
		}
	}

	private static String gde(AiLink.Where where) {
		// Exhaustive over the four places, so a new Where constant must get a message here.
		return switch (where) {
			case MENU -> AiText.s("fakefriend_ai.where.menu",
				"настройки этого компьютера — действуют в одиночной игре");
			case OWN_WORLD -> AiText.s("fakefriend_ai.where.world", "действуют в этом мире");
			case SERVER -> AiText.s("fakefriend_ai.where.server",
				"действуют НА СЕРВЕРЕ, а не на этом компьютере");
			case SERVER_BEZ_AI -> AiText.s("fakefriend_ai.where.no_ai",
				"на этом сервере утилиты FakeFriend AI нет — менять тут нечего");
		};
	}

	/** Отрезает хвост со ступенью и хвост с путём. */
	private static String shorten(String s) {
		int tail = s.indexOf(" (ступень");
		if (tail > 0) s = s.substring(0, tail);
		tail = s.indexOf(" — «/");
		if (tail > 0) s = s.substring(0, tail);
		return s;
	}

	/**
	 * Checks run in order and return early: server without the AI part, non-editor, off and not
	 * started, downloading; otherwise exactly one install status is chosen, then any error is
	 * appended.
	 */
	private static List<Line> lines(AiLink.Where where, AiSnapshot s) {
		List<Line> out = new ArrayList<>();

		if (where == AiLink.Where.SERVER_BEZ_AI) {
			out.add(new Line(AiText.s("fakefriend_ai.line.no_ai_server",
				"Мимик здесь отвечает наугад: на сервере нет второй части мода."), GRAY));
			return out;
		}

		// Править может только оператор.
		if (!AiLink.mayEdit()) {
			out.add(new Line(AiText.s("fakefriend_ai.line.operator_only",
				"Этим распоряжается оператор сервера."), GOLD));
			return out;
		}

		// Only when neither started nor enabled; if it is still running after being switched off,
		// the install status is still shown.
		if (!s.started() && !s.enabled()) {
			out.add(new Line(AiText.s("fakefriend_ai.line.disabled",
				"Выключено — мимик отвечает наугад."), GOLD));
			return out;
		}

		if (s.downloading()) {
			out.add(new Line(AiText.s("fakefriend_ai.line.installing", "Устанавливаю: %s%%",
				Math.round(s.share() * 100)), GOLD));
			out.add(new Line(AiText.s("fakefriend_ai.line.installing_bg",
				"Можно закрыть — установка продолжится."), GRAY));
			return out;
		}

		boolean vsyo = s.ready() && (s.haveStt() || s.sttAlive());
		// Only changes the wording of the size hint between server and local.
		boolean naServere = AiLink.where() == AiLink.Where.SERVER;

		if (vsyo) {
			out.add(new Line(AiText.s("fakefriend_ai.line.ready",
				"Готово: мимик слышит речь и отвечает по смыслу."), GREEN));
		} else if (!s.platformOk()) {
			out.add(new Line(AiText.s("fakefriend_ai.line.unsupported",
				"На этом компьютере ИИ работать не может."), RED));
			out.add(new Line(AiText.s("fakefriend_ai.line.unsupported_ok",
				"Мимик будет отвечать наугад — это тоже играбельно."), GRAY));
		} else if (s.todoBytes() > 0) {
			out.add(new Line(AiText.s("fakefriend_ai.line.not_installed",
				"Не установлено — нажмите «Установить»."), GOLD));

			Component razmer = AiText.of(AiSnapshot.mb(s.todoBytes()));
			out.add(new Line(naServere
				? AiText.s("fakefriend_ai.line.size_server",
					"Около %s, один раз на сервере.", razmer)
				: AiText.s("fakefriend_ai.line.size_local",
					"Около %s, один раз на этот компьютер.", razmer), GRAY));
		} else if (s.ready()) {
			// Всё скачано, но распознавателя речи нет.
			out.add(new Line(AiText.s("fakefriend_ai.line.no_stt",
				"Всё скачано, но распознаватель речи молчит."), GOLD));
			out.add(new Line(AiText.s("fakefriend_ai.line.no_stt_hint",
				"Мимик начнёт понимать речь, как только служба ответит."), GRAY));
		} else {
			out.add(new Line(AiText.s("fakefriend_ai.line.not_installed",
				"Не установлено — нажмите «Установить»."), GOLD));
		}

		// The error is added below any status from the cascade, after an empty spacer line.
		if (!s.error().isEmpty()) {
			out.add(new Line("", GRAY));
			out.add(new Line(AiText.s("fakefriend_ai.line.failed", "Не вышло: %s",
				s.error()), RED));
			out.add(new Line(AiText.s("fakefriend_ai.line.failed_resume",
				"Скачанное сохранено — «Установить» продолжит."), GRAY));
		}

		return out;
	}

	/** Строка текста и её цвет; пустая строка — отступ. */
	private record Line(String text, int color) {}

	@Override
	public void onClose() {
		// Returns to the screen that opened this one instead of closing the GUI.
		this.minecraft.gui.setScreen(this.parent);
	}
}
