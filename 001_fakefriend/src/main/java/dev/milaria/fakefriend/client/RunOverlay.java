package dev.milaria.fakefriend.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Oversized, slowly drifting "RUN" in the middle of the screen for a given number of ticks.
 */
public final class RunOverlay {
	/**
	 * Static-only state; trigger and render share showUntil.
	 */
	private RunOverlay() {}

	// Absolute game tick. -1 = not shown.
	private static long showUntil = -1;

	private static final float SCALE = 9.0f;
	private static final float SHAKE = 0.9f;
	// Red, fully opaque.
	private static final int COLOUR = 0xFFCC1010;

	/**
	 * A new trigger replaces any running display instead of extending it.
	 */
	public static void trigger(int ticks) {
		Minecraft client = Minecraft.getInstance();
		// Without a loaded level the end is counted from tick 0.
		long now = client == null || client.level == null ? 0L : client.level.getGameTime();
		showUntil = now + ticks;
	}

	/** Clears immediately. */
	public static void clear() {
		showUntil = -1;
	}

	public static void render(GuiGraphicsExtractor ctx) {
		if (showUntil < 0) return;
		Minecraft client = Minecraft.getInstance();
		if (client == null || client.level == null || client.font == null) return;
		long now = client.level.getGameTime();
		// Inclusive end: the text still shows on the tick equal to showUntil.
		if (now > showUntil) {
			showUntil = -1;
			return;
		}

		int w = client.getWindow().getGuiScaledWidth();
		int h = client.getWindow().getGuiScaledHeight();

		// Smooth drift instead of random tremor: sines of different frequencies
		// give a non-repetitive trajectory around the centre of the screen.
		float t = now + client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		float dx = (float) Math.sin(t * 1.7) * SHAKE;
		float dy = (float) Math.cos(t * 2.3) * SHAKE;

		Matrix3x2fStack m = ctx.pose();
		m.pushMatrix();
		m.translate(w / 2f, h / 2f);
		m.scale(SCALE, SCALE);
		ctx.centeredText(client.font, Component.translatableWithFallback(
				"hud.fakefriend.run", "RUN").getString(),
				Math.round(dx), Math.round(dy - client.font.lineHeight / 2f), COLOUR);
		m.popMatrix();
	}
}
