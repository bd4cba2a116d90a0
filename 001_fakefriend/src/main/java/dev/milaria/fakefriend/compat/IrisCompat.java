/*
 * Reaches the Iris shader mod's public API only by reflection, so this mod runs whether or not
 * Iris is installed. The first call to either public query runs resolve, which looks up the API
 * singleton and two of its methods and keeps them in static fields that every later call reuses.
 * Any failure during lookup or invocation becomes a false result rather than an exception.
 */
package dev.milaria.fakefriend.compat;

import dev.milaria.fakefriend.FakeFriendMod;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

public final class IrisCompat {

    private static final String MOD_ID = "iris";
    private static final String API = "net.irisshaders.iris.api.v0.IrisApi";
    private static final String PROGRAM = "net.irisshaders.iris.api.v0.IrisProgram";

    private IrisCompat() {
    }

    /**
     * Set before the lookup starts, so the shaderPackInUse call inside the log line passes
     * straight through resolve instead of recursing, and a failed lookup is never retried.
     */
    private static boolean resolved = false;
    private static Object api;
    private static Method shaderPackInUse;
    private static Method assignPipeline;

    public static boolean loaded() {
        return FabricLoader.getInstance().isModLoaded(MOD_ID);
    }

    public static boolean shaderPackInUse() {
        resolve();
        if (api == null || shaderPackInUse == null) {
            return false;
        }
        try {
            // Boolean.TRUE.equals turns a null or non-Boolean result into false.
            return Boolean.TRUE.equals(shaderPackInUse.invoke(api));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    public static boolean assignPipeline(Object pipeline, String program) {
        resolve();
        if (api == null || assignPipeline == null || pipeline == null) {
            return false;
        }
        try {
            Class<?> programClass = Class.forName(PROGRAM);
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object value = Enum.valueOf((Class<? extends Enum>) programClass, program);
            assignPipeline.invoke(api, pipeline, value);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            FakeFriendMod.LOGGER.warn("[Iris] assignPipeline({}) не удался: {}", program, e.toString());
            return false;
        }
    }

    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        if (!loaded()) {
            return;
        }
        try {
            Class<?> apiClass = Class.forName(API);
            api = apiClass.getMethod("getInstance").invoke(null);
            shaderPackInUse = apiClass.getMethod("isShaderPackInUse");
            assignPipeline = apiClass.getMethod("assignPipeline",
                    Class.forName("com.mojang.blaze3d.pipeline.RenderPipeline"),
                    Class.forName(PROGRAM));
            FakeFriendMod.LOGGER.info("[Iris] API найдено, шейдерпак активен: {}", shaderPackInUse());
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Clearing api alone is enough, because both public methods check it first, so any
            // method handles found before the failure are never invoked.
            api = null;
            FakeFriendMod.LOGGER.warn("[Iris] мод стоит, но его API не разобралось — видимо, оно менялось. Проверять net.irisshaders.iris.api.v0.IrisApi. {}", e.toString());
        }
    }
}
