/*
 * Fetches player skins from the tlskincape mod by reflection, and separately reads the pixel image
 * behind its textures. skin() resolves the static getPlayerSkin once, then answers from a per-UUID
 * cache whose entries expire sooner for default-looking skins. A bad result or exception from that
 * call disables the bridge for the session and empties the cache. imageOf() resolves its own
 * reflective handles on first use, and a failure there shuts off only the pixel path. status and
 * statusText report the same three states, one as a plain string and one through ModText.
 */
package dev.milaria.fakefriend.compat;

import com.mojang.authlib.GameProfile;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.ModText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class TLSkinCompat {

    public static final String MOD_ID = "tlskincape";
    private static final String MAIN = "org.tlauncher.TLSkinCape";
    private static final String LIGHT_TEXTURE = "org.tlauncher.renderer.texture.LightTexture";
    private static final String NATIVE_IMAGE_WRAP = "org.tlauncher.renderer.image.NativeImageWrap";

    // Placeholder (default) skins are re-asked sooner, since the real one may still be loading.
    private static final long TTL_PLACEHOLDER_MS = 250L;
    /**
     * Real skins stay cached for 2000 ms: one fetched at now=10000 is served until 12000, while a
     * default one is served only until 10250.
     */
    private static final long TTL_REAL_MS = 2000L;

    /**
     * Volatile, so available() sees a disable() made on any thread without locking; nothing resets
     * it, so the bridge stays off until restart.
     */
    private static volatile boolean resolved;
    private static volatile boolean broken;
    private static Method getPlayerSkin;

    /**
     * The pixel path keeps its own flags, so a missing texture class turns off only imageOf while
     * skin() keeps working.
     */
    private static volatile boolean pixelsResolved;
    private static volatile boolean pixelsBroken;
    private static Class<?> lightTexture;
    private static Field imageWrap;
    private static Class<?> nativeImageWrap;
    private static Method getNativeImage;

    private TLSkinCompat() {
    }

    /**
     * The profile is kept so that a cache hit can require the very same GameProfile instance, not
     * just the same id.
     */
    private record Cached(GameProfile profile, PlayerSkin skin, long expiresAt) {}

    private static final Map<UUID, Cached> cache = new ConcurrentHashMap<>();

    public static boolean loaded() {
        return FabricLoader.getInstance().isModLoaded(MOD_ID);
    }

    public static boolean available() {
        resolve();
        return getPlayerSkin != null && !broken;
    }

    public static String status() {
        if (!loaded()) {
            return "TLauncher-скины: недоступен (мод " + MOD_ID + " не установлен)";
        }
        resolve();
        if (getPlayerSkin == null || broken) {
            return "TLauncher-скины: недоступен (мост выключен, см. лог)";
        }
        return "TLauncher-скины: подключён"
                + (pixelsBroken ? ", пиксели для бледных — нет" : "");
    }

    public static Component statusText() {
        if (!loaded()) {
            return ModText.c("skin.fakefriend.status.missing",
                    "TLauncher-скины: недоступен (мод %s не установлен)", MOD_ID);
        }
        resolve();
        if (getPlayerSkin == null || broken) {
            return ModText.c("skin.fakefriend.status.off",
                    "TLauncher-скины: недоступен (мост выключен, см. лог)");
        }
        return pixelsBroken
                ? ModText.c("skin.fakefriend.status.on_no_pixels",
                "TLauncher-скины: подключён, пиксели для бледных — нет")
                : ModText.c("skin.fakefriend.status.on",
                "TLauncher-скины: подключён");
    }

    public static PlayerSkin skin(GameProfile profile) {
        if (profile == null || profile.id() == null) {
            return null;
        }
        if (!available()) {
            return null;
        }
        long now = System.currentTimeMillis();
        UUID id = profile.id();
        Cached c = cache.get(id);
        // This is an identity comparison: a new GameProfile object with the same UUID misses and
        // triggers a fresh ask, even before the entry expires.
        if (c != null && c.profile() == profile && now < c.expiresAt()) {
            return c.skin();
        }
        PlayerSkin fresh = ask(profile);
        if (fresh == null) {
            // Dropping the entry makes the next call ask again instead of serving an older skin.
            cache.remove(id);
            return null;
        }
        boolean placeholder = isStandardSkin(fresh);
        cache.put(id, new Cached(profile, fresh, now + (placeholder ? TTL_PLACEHOLDER_MS : TTL_REAL_MS)));
        return fresh;
    }

    public static boolean isStandardSkin(PlayerSkin skin) {
        if (skin == null || skin.body() == null) return false;
        return isStandardTexture(skin.body().texturePath());
    }

    public static boolean isStandardTexture(Identifier path) {
        // For example, minecraft:textures/entity/player/x.png matches, while the same path in any
        // other namespace does not.
        return path != null
                && "minecraft".equals(path.getNamespace())
                && path.getPath().startsWith("textures/entity/player/");
    }

    public static Object imageOf(Object texture) {
        if (texture == null || !loaded()) {
            return null;
        }
        resolvePixels();
        // lightTexture stays null if resolvePixels failed to find the class, and textures of other
        // classes are not read here, so both cases return null without touching the reflective
        // fields.
        if (pixelsBroken || lightTexture == null || !lightTexture.isInstance(texture)) {
            return null;
        }
        try {
            Object wrap = imageWrap.get(texture);
            if (wrap == null || !nativeImageWrap.isInstance(wrap)) {
                return null;
            }
            return getNativeImage.invoke(wrap);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any failure here turns the pixel path off for the session, just as a failed
            // resolvePixels does.
            pixelsBroken = true;
            FakeFriendMod.LOGGER.warn("[TLSkin] пиксели текстуры TLauncher не читаются, бледные копии его скинов выключены: {}", e.toString());
            return null;
        }
    }

    /**
     * Clears only the cached skins; the broken flags and the resolved handles stay as they are.
     */
    public static void forget() {
        cache.clear();
    }

    private static PlayerSkin ask(GameProfile profile) {
        try {
            // A null receiver works because resolve accepted only a static method.
            Object r = getPlayerSkin.invoke(null, profile);
            if (r == null) {
                return null;
            }
            if (r instanceof PlayerSkin skin) {
                return skin;
            }
            disable("getPlayerSkin вернул " + r.getClass().getName() + " вместо PlayerSkin");
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // invoke wraps exceptions thrown by getPlayerSkin in InvocationTargetException, so the
            // underlying cause is logged when there is one.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            disable("getPlayerSkin бросил " + cause);
            return null;
        }
    }

    private static void disable(String why) {
        // Later failures return here without clearing the cache or logging again.
        if (broken) {
            return;
        }
        broken = true;
        cache.clear();
        FakeFriendMod.LOGGER.warn("[TLSkin] мост к скинам TLauncher выключен до перезапуска: {}", why);
    }

    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        // Set first so the lookup runs once; on failure broken stays true, and available() and
        // both status methods report it.
        resolved = true;
        if (!loaded()) {
            return;
        }
        try {
            Class<?> main = Class.forName(MAIN);
            Method m = main.getMethod("getPlayerSkin", GameProfile.class);
            // ask calls invoke(null, ...), which needs a static method, so an instance method is
            // treated as missing.
            if (!Modifier.isStatic(m.getModifiers())) {
                throw new NoSuchMethodException("getPlayerSkin не статический");
            }
            getPlayerSkin = m;
            FakeFriendMod.LOGGER.info("[TLSkin] мост к скинам TLauncher подключён ({}.getPlayerSkin)", MAIN);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            getPlayerSkin = null;
            broken = true;
            FakeFriendMod.LOGGER.warn("[TLSkin] мод {} стоит, но {}.getPlayerSkin(GameProfile) не найден — мимик пойдёт на скинах из списка игроков. {}",
                    MOD_ID, MAIN, e.toString());
        }
    }

    private static synchronized void resolvePixels() {
        if (pixelsResolved) {
            return;
        }
        pixelsResolved = true;
        try {
            lightTexture = Class.forName(LIGHT_TEXTURE);
            imageWrap = lightTexture.getDeclaredField("imageWrap");
            // Access to the field is forced here so that imageOf can read it on every call.
            imageWrap.setAccessible(true);
            nativeImageWrap = Class.forName(NATIVE_IMAGE_WRAP);
            getNativeImage = nativeImageWrap.getMethod("getNativeImage");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            pixelsBroken = true;
            FakeFriendMod.LOGGER.warn("[TLSkin] LightTexture.imageWrap / NativeImageWrap.getNativeImage не найдены — бледные копии скинов TLauncher собираться не будут: {}", e.toString());
        }
    }
}
