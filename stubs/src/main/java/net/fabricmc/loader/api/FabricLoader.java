// Stands in for Fabric Loader's FabricLoader: which mods are loaded and where the config folder is.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Set<String> mods = ConcurrentHashMap.newKeySet();
    private volatile Path configDir = Path.of("config");

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public boolean isModLoaded(String id) { return mods.contains(id); }

    public Path getConfigDir() { return configDir; }

    // What a host sets: the mods it found and the run's config folder.
    public void addMod(String id) { mods.add(id); }

    public void setConfigDir(Path dir) { configDir = dir; }
}
