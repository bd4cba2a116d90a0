package dev.milaria.fakefriend.client;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.ModProperties;
import dev.milaria.fakefriend.compat.IrisCompat;

import java.lang.reflect.Field;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;
import org.joml.Vector4f;

/**
 * [ДИАГНОСТИКА] Проверяет, переживает ли состояние Iris вложенный проход
 * {@code LevelRenderer.render} при активном шейдерпаке.
 *
 * <p>Запоминает аргументы последнего прохода, после прогрева один раз повторяет его изнутри
 * рендера и сравнивает {@code isRenderingWorld} пайплайна Iris до и после. Если флаг упал,
 * он возвращается рефлексией.
 *
 * <p>Работает только в dev-окружении и при включённом флаге {@code nestedProbe}.
 */
public final class NestedRenderProbe {
	/**
	 * Static-only holder; all probe state lives in the static fields below.
	 */
	private NestedRenderProbe() {}

	/**
	 * Read once at class load, so toggling the flag later has no effect until restart.
	 */
	private static final boolean ARMED = ModProperties.flag("nestedProbe");

	// Только в dev: в обычных сборках проба недостижима, а не просто выключена.
	private static final boolean DEV = FabricLoader.getInstance().isDevelopmentEnvironment() && ARMED;

	// Столько кадров ждём перед единственным вложенным проходом.
	private static final int WARMUP_FRAMES = 200;
	/**
	 * Captured arguments of the last outer render call; meaningful only once captured is true.
	 */
	private static LevelRenderer renderer;
	private static GraphicsResourceAllocator allocator;
	private static DeltaTracker tickCounter;
	private static boolean renderBlockOutline;
	private static CameraRenderState cameraState;
	private static Matrix4fc modelViewMatrix;
	private static GpuBufferSlice fog;
	private static Vector4f fogColor;
	private static boolean shouldRenderSky;
	/**
	 * Stays false until the first capture, and tick does nothing until then.
	 */
	private static boolean captured = false;

	private static int frames = 0;
	private static boolean done = false;
	/**
	 * True only while the nested render runs, so capture and tick called from inside it are
	 * ignored.
	 */
	private static boolean inside = false;

	/**
	 * Снимок аргументов {@code LevelRenderer.render} для повторного вызова. Внутри собственного
	 * вложенного прохода не перезаписывается.
	 */
	public static void capture(LevelRenderer wr, GraphicsResourceAllocator alloc, DeltaTracker tc,
							   boolean outline, CameraRenderState cam, Matrix4fc modelView,
							   GpuBufferSlice f, Vector4f fc, boolean sky) {
		// Skipping while inside keeps the snapshot from being replaced by arguments of the probe's
		// own pass.
		if (!DEV || inside) return;
		renderer = wr;
		allocator = alloc;
		tickCounter = tc;
		renderBlockOutline = outline;
		cameraState = cam;
		modelViewMatrix = modelView;
		fog = f;
		fogColor = fc;
		shouldRenderSky = sky;
		captured = true;
	}

	/** Зовётся каждый кадр; после прогрева один раз запускает вложенный проход. */
	public static void tick(LevelRenderContext ctx) {
		// done is set before any check below, so the probe fires at most once per session even if
		// it is skipped.
		if (!DEV || done || inside || !captured) return;
		// frames counts only ticks after the first capture; with 200 the nested pass runs on the
		// 200th such tick.
		if (++frames < WARMUP_FRAMES) return;
		done = true;

		// Without an active shader pack there is no Iris pipeline flag to compare, so the probe
		// ends here.
		if (!IrisCompat.loaded() || !IrisCompat.shaderPackInUse()) {
			FakeFriendMod.LOGGER.info("[NestedProbe] пропуск: шейдерпак не активен, проверять нечего (Iris стоит: {})", IrisCompat.loaded());
			return;
		}

		// Read before entering, so a null here means the flag could not be read, not that it was
		// false.
		Boolean before = readIsRenderingWorld();
		FakeFriendMod.LOGGER.info("[NestedProbe] до вложенного прохода isRenderingWorld = {}", before);
		Throwable failure = null;
		// Set before the call and cleared in finally, so an exception inside render cannot leave
		// capture and tick blocked.
		inside = true;
		try {
			renderer.render(allocator, tickCounter, renderBlockOutline, cameraState, modelViewMatrix, fog,
					fogColor, shouldRenderSky);
		} catch (Throwable t) {
			// Не глотаем: исключение и есть ответ зонда, оно уходит в лог.
			failure = t;
		} finally {
			inside = false;
		}
		// Read after inside is cleared, whether or not the nested pass threw.
		Boolean after = readIsRenderingWorld();

		if (failure != null) {
			FakeFriendMod.LOGGER.error("[NestedProbe] вложенный проход УПАЛ: {}: {}", failure.getClass().getName(), failure.getMessage());
			StackTraceElement[] st = failure.getStackTrace();
			// At most eight frames are logged; a shorter trace is logged in full.
			for (int i = 0; i < Math.min(8, st.length); i++) FakeFriendMod.LOGGER.error("[NestedProbe]     at {}", st[i]);
		} else {
			FakeFriendMod.LOGGER.info("[NestedProbe] вложенный проход прошёл без исключения");
		}
		FakeFriendMod.LOGGER.info("[NestedProbe] после вложенного прохода isRenderingWorld = {}", after);
		// Restores only the true-to-false transition; a null on either side leaves the flag
		// untouched.
		if (Boolean.TRUE.equals(before) && Boolean.FALSE.equals(after)) {
			boolean restored = writeIsRenderingWorld(true);
			FakeFriendMod.LOGGER.warn("[NestedProbe] ФЛАГ УПАЛ — ровно то, что предсказывало чтение. " +
				"Возврат рефлексией: {}. Значит починка возможна и делается так же, как её делает " +
				"Immersive Portals (@Shadow на это же поле)", restored);
		} else if (Boolean.TRUE.equals(after)) {
			// A null after value logs neither outcome, only the warning from the read.
			FakeFriendMod.LOGGER.info("[NestedProbe] флаг УСТОЯЛ — предсказание чтения не подтвердилось, состояние Iris пережило второй проход");
		}
	}

	/** Читает {@code isRenderingWorld} живого пайплайна Iris; null, если прочитать не удалось. */
	private static Boolean readIsRenderingWorld() {
		try {
			Object pipeline = livePipeline();
			// Returning null rather than false keeps a missing pipeline distinct from a dropped
			// flag in the comparison.
			if (pipeline == null) return null; // нет активного пайплайна — читать нечего (не false!)
			Field f = pipeline.getClass().getDeclaredField("isRenderingWorld");
			f.setAccessible(true);
			return f.getBoolean(pipeline);
		} catch (ReflectiveOperationException | RuntimeException e) {
			FakeFriendMod.LOGGER.warn("[NestedProbe] не прочитать isRenderingWorld: {}", e.toString());
			return null;
		}
	}

	/** Записывает {@code isRenderingWorld} рефлексией; true, если удалось. */
	private static boolean writeIsRenderingWorld(boolean value) {
		try {
			Object pipeline = livePipeline();
			if (pipeline == null) return false;
			Field f = pipeline.getClass().getDeclaredField("isRenderingWorld");
			f.setAccessible(true);
			f.setBoolean(pipeline, value);
			return true;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * Resolved by name on each call so this class does not link against Iris; may return null when
	 * no pipeline is active.
	 */
	private static Object livePipeline() throws ReflectiveOperationException {
		Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
		Object manager = iris.getMethod("getPipelineManager").invoke(null);
		return manager.getClass().getMethod("getPipelineNullable").invoke(manager);
	}
}
