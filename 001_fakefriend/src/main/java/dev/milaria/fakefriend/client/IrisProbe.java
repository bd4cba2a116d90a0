/*
 * Draws two flat squares four blocks ahead of the camera with the same shader, so a developer can
 * see in-game whether passing a pipeline to IrisCompat.assignPipeline changes how it is drawn.
 * render is the entry point. Unless the dev flag is set, it returns at once. Otherwise it builds
 * both render types on first use through build and pipeline, logs one summary through report, and
 * submits one quad per layer through quad. All state is static and lasts for the session.
 */
package dev.milaria.fakefriend.client;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.ModProperties;
import dev.milaria.fakefriend.compat.IrisCompat;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * DEV-диагностика: проверяет, доходит ли {@link IrisCompat#assignPipeline} до кастомного пайплайна.
 * Работает только в dev-окружении при включённом флаге {@code irisProbe}.
 *
 * <p>Рисует перед камерой два квада с одним шейдером: малиновый — пайплайн, не переданный в Iris,
 * зелёный — пайплайн, зарегистрированный через {@link IrisCompat#assignPipeline}. Итог пишется
 * в лог при первом рендере.</p>
 */
public final class IrisProbe {
    /** Расстояние от камеры до точки между квадами. */
    private static final double AHEAD = 4.0;
    /** Половина стороны квада. */
    private static final double HALF = 0.6;
    /** Зазор между квадами. */
    private static final double GAP = 0.25;

    private IrisProbe() {}

    /**
     * Computed once at class load, so changing the irisProbe property needs a restart; when false,
     * render returns before anything is built.
     */
    private static final boolean DEV = FabricLoader.getInstance().isDevelopmentEnvironment() && ModProperties.flag("irisProbe");

    private static RenderType plainLayer;
    private static RenderType assignedLayer;
    /**
     * Set after a failed build so later frames skip the try instead of rebuilding and logging a
     * warning every frame.
     */
    private static boolean broken = false;
    private static boolean reported = false;
    /** Принял ли assignPipeline наш пайплайн — для лога. */
    private static boolean assignOk = false;

    private static boolean build() {
        if (plainLayer != null && assignedLayer != null) return true;
        if (broken) return false;
        try {
            RenderPipeline plain = pipeline("iris_probe_plain");
            RenderPipeline assigned = pipeline("iris_probe_assigned");
            // в Iris регистрируется только второй пайплайн
            assignOk = IrisCompat.assignPipeline(assigned, "BASIC");
            // The assignPipeline call comes before layer creation, so assignOk keeps its result
            // even if a later step throws and marks the probe broken.
            plainLayer = RenderType.create("fakefriend:iris_probe_plain",
                    RenderSetup.builder(plain).createRenderSetup());
            assignedLayer = RenderType.create("fakefriend:iris_probe_assigned",
                    RenderSetup.builder(assigned).createRenderSetup());
            return true;
        } catch (RuntimeException e) {
            broken = true;
            FakeFriendMod.LOGGER.warn("[IrisProbe] слои не собрались: {}", e.toString());
            return false;
        }
    }

    private static RenderPipeline pipeline(String name) {
        // Both pipelines differ only in location, so any difference between the squares comes from
        // the assign step alone. ALWAYS_PASS with no depth writes draws them over the world, and
        // disabled culling shows them from either side.
        return RenderPipeline.builder()
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withLocation(Identifier.fromNamespaceAndPath("fakefriend", "pipeline/" + name))
                .withVertexShader(Identifier.fromNamespaceAndPath("fakefriend", "core/iris_probe"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("fakefriend", "core/iris_probe"))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false)
                .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                .build();
    }

    public static void render(LevelRenderContext ctx) {
        if (!DEV) return;
        if (!build()) return;
        PoseStack matrices = ctx.poseStack();
        SubmitNodeCollector submits = ctx.submitNodeCollector();
        // report comes after this check, so the summary is logged only on a frame that actually
        // draws.
        if (matrices == null || submits == null) return;

        report();

        CameraRenderState camera = ctx.levelState().cameraRenderState;
        Vec3 cam = camera.pos;
        // Only yaw is used, so the squares stay level at camera height whatever the pitch.
        float yawRad = (float) Math.toRadians(camera.yRot);
        // Forward vector on the horizontal plane. For yaw 0 it is (0, 1), pointing to +Z, and the
        // side vector (lx, lz) becomes (-1, 0).
        double fx = -Math.sin(yawRad);
        double fz = Math.cos(yawRad);
        double lx = -fz;
        double lz = fx;           // боковой вектор, перпендикулярный взгляду

        double cx = cam.x + fx * AHEAD;
        double cy = cam.y;
        double cz = cam.z + fz * AHEAD;
        // Each centre lies 0.85 from the midpoint, and the half-width is 0.6. For yaw 0 the
        // magenta square spans side offsets -1.45 to -0.25 and the green one 0.25 to 1.45.
        double off = HALF + GAP;

        // Magenta (255, 0, 170) goes on the unassigned layer and green (0, 255, 64) on the
        // assigned one; the lambdas capture the centres computed above.
        submits.submitCustomGeometry(matrices, plainLayer,
                (pose, out) -> quad(out, pose.pose(), cam, cx + lx * off, cy, cz + lz * off, lx, lz, 255, 0, 170));
        submits.submitCustomGeometry(matrices, assignedLayer,
                (pose, out) -> quad(out, pose.pose(), cam, cx - lx * off, cy, cz - lz * off, lx, lz, 0, 255, 64));
    }

    private static void report() {
        if (reported) return;
        // The flag is set before logging, so the summary is written once per session although
        // render calls this every frame.
        reported = true;
        FakeFriendMod.LOGGER.info("[IrisProbe] Iris стоит: {}, шейдерпак активен: {}, assignPipeline(BASIC): {}. "
                        + "Слева малиновый — НЕ зарегистрирован, справа зелёный — зарегистрирован. "
                        + "Если Iris не тронул наш пайплайн, в логе выше будет строка «Missing program "
                        + "fakefriend:pipeline/iris_probe_assigned in override list»",
                IrisCompat.loaded(), IrisCompat.shaderPackInUse(), assignOk);
    }

    /**
     * Вертикальный квад со стороной 2 * HALF и центром в (cx, cy, cz), вершины относительно камеры.
     */
    private static void quad(VertexConsumer out, Matrix4f m, Vec3 cam, double cx, double cy, double cz,
                             double lx, double lz, int r, int g, int b) {
        // Corners a and b lie at ±HALF along the side vector, and ly/hy at ±HALF vertically.
        // Subtracting the camera position before the float cast keeps the values small, so
        // precision holds far from the world origin.
        float ax = (float) (cx - lx * HALF - cam.x);
        float az = (float) (cz - lz * HALF - cam.z);
        float bx = (float) (cx + lx * HALF - cam.x);
        float bz = (float) (cz + lz * HALF - cam.z);
        float ly = (float) (cy - HALF - cam.y);
        float hy = (float) (cy + HALF - cam.y);
        // Vertices run bottom-a, bottom-b, top-b, top-a, a loop around the edge as QUADS topology
        // expects.
        out.addVertex(m, ax, ly, az).setColor(r, g, b, 255);
        out.addVertex(m, bx, ly, bz).setColor(r, g, b, 255);
        out.addVertex(m, bx, hy, bz).setColor(r, g, b, 255);
        out.addVertex(m, ax, hy, az).setColor(r, g, b, 255);
    }

}
