package dev.milaria.fakefriend.client;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * [BLOOD MOON] Пелена поверх экрана, пока {@link #active}: полупрозрачная светлая плёнка,
 * мерцающая крупа и на время — надпись о краже личности.
 */
public final class PaleVeil {
	/**
	 * Static-only state shared with the HUD renderer.
	 */
	private PaleVeil() {}

	/** Пока true — пелена рисуется поверх экрана. */
	public static boolean active = false;

	// Игровой такт появления пелены; от него отсчитывается надпись. -1 — не было.
	private static long shownAt = -1L;
	// Полупрозрачная светло-серая плёнка.
	private static final int VEIL_ARGB = 0x4CD4D4D4;

	/**
	 * Translation key; the fallback below shows when no translation exists.
	 */
	private static final String STOLEN_KEY = "hud.fakefriend.bloodmoon.stolen";
	private static final String STOLEN_FALLBACK = "They stole your identity!";
	// Сколько тиков держится надпись.
	private static final int TEXT_TICKS = 120;
	// За столько тиков до конца надпись начинает тускнеть.
	private static final int TEXT_FADE_TICKS = 20;
	private static final float TEXT_SCALE = 1.6f;
	private static final int TEXT_RGB = 0xD0D0D0;

	// Число крупинок шума.
	private static final int SPECKS = 150;
	// Шум перетасовывается раз в три тика, а не каждый.
	private static final int SPECK_PERIOD = 3;

	/** Запоминает такт появления пелены. */
	public static void onActivated() {
		Minecraft client = Minecraft.getInstance();
		// Without a loaded level the start tick is 0, so the text age is measured from world time
		// 0.
		shownAt = client != null && client.level != null ? client.level.getGameTime() : 0L;
	}

	public static void render(GuiGraphicsExtractor ctx) {
		if (!active) return;
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.getWindow() == null) return;
		int w = client.getWindow().getGuiScaledWidth();
		int h = client.getWindow().getGuiScaledHeight();
		if (w <= 0 || h <= 0) return;

		// Drawn before the specks so the specks sit on top of the veil.
		ctx.fill(0, 0, w, h, VEIL_ARGB);
		long time = client.level == null ? 0L : client.level.getGameTime();

		// Крупа: фиксированный посев от такта, поэтому в пределах периода рисунок стоит на месте.
		Random r = new Random(time / SPECK_PERIOD);
		for (int i = 0; i < SPECKS; i++) {
			int x = r.nextInt(w);
			int y = r.nextInt(h);
			// Speck alpha ranges from 0x14 to 0x2F, keeping them faint.
			int a = 0x14 + r.nextInt(0x1C);
			int rgb = r.nextBoolean() ? 0xFFFFFF : 0x000000;
			ctx.fill(x, y, x + 2, y + 2, (a << 24) | rgb);
		}
		drawStolenText(ctx, client, time, w, h);
	}

	/**
	 * «Они похитили у тебя личность!» — появляется вместе с пеленой и гаснет через {@link #TEXT_TICKS}.
	 */
	private static void drawStolenText(GuiGraphicsExtractor ctx, Minecraft client, long time, int w, int h) {
		if (shownAt < 0L || client.font == null) return;
		long age = time - shownAt;
		// age below 0 covers a world time earlier than the start tick, for instance after changing
		// worlds.
		if (age < 0L || age > TEXT_TICKS) return;
		int alpha = 0xFF;
		// Плавно до нуля в последние тики.
		long left = TEXT_TICKS - age;
		// With 20 fade ticks, 10 ticks left gives alpha 0xFF*10/20 = 127.
		if (left < TEXT_FADE_TICKS) alpha = (int) (0xFFL * left / (float) TEXT_FADE_TICKS);
		// Почти прозрачную надпись не рисуем вовсе.
		if (alpha <= 4) return;
		Matrix3x2fStack m = ctx.pose();
		m.pushMatrix();
		m.translate(w / 2f, h / 3f); // выше центра
		m.scale(TEXT_SCALE, TEXT_SCALE);
		ctx.centeredText(client.font, Component.translatableWithFallback(STOLEN_KEY, STOLEN_FALLBACK)
				.getString(), 0, -client.font.lineHeight / 2, (alpha << 24) | TEXT_RGB);
		m.popMatrix();
	}
}
