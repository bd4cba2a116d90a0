// Stands in for Fabric Loader's FabricLoader: which mods are loaded and where the game and config folders are.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Set<String> mods = ConcurrentHashMap.newKeySet();
    private volatile Path configDir = Path.of("config");
    private volatile Path gameDir = Path.of(".");

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    /**
     * Only addMod ids count; Fabric Loader also reports built-ins like minecraft.
     */
    public boolean isModLoaded(String id) { return mods.contains(id); }

    public Path getConfigDir() { return configDir; }

    public Path getGameDir() { return gameDir; }

    // A development run is asked for with -Dfabric.development=true.
    public boolean isDevelopmentEnvironment() { return Boolean.getBoolean("fabric.development"); }

    // What a host sets: the mods it found and the run's game and config folders.
    public void addMod(String id) { mods.add(id); }

    public void setConfigDir(Path dir) { configDir = dir; }

    public void setGameDir(Path dir) { gameDir = dir; }
}
