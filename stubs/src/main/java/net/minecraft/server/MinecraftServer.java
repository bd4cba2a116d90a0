// Stands in for Minecraft's MinecraftServer: the levels, players, rules, clock, commands and task queue of one server.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements Executor, CommandSource {
    private final Path serverDirectory;
    private final String singleplayerOwner;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final ServerClockManager clockManager = new ServerClockManager();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<String, Integer> operators = new ConcurrentHashMap<>();
    private final List<Component> consoleOutput = new ArrayList<>();
    private Commands commands;
    private int tickCount;

    // singleplayerOwner: the name of the player hosting an integrated server, or null for a dedicated one.
    public MinecraftServer(Path serverDirectory, long seed, String singleplayerOwner) {
        this.serverDirectory = serverDirectory;
        this.singleplayerOwner = singleplayerOwner;
        registryAccess.put(WorldClocks.OVERWORLD, new WorldClock());
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key, seed));
        }
    }

    public Path getServerDirectory() { return serverDirectory; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public GameRules getGameRules() { return gameRules; }

    public ServerClockManager clockManager() { return clockManager; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public boolean isSingleplayer() { return singleplayerOwner != null; }

    public boolean isSingleplayerOwner(NameAndId who) { return singleplayerOwner != null && singleplayerOwner.equals(who.name()); }

    // —— operators and commands

    public void setOperatorLevel(String name, int level) { operators.put(name.toLowerCase(java.util.Locale.ROOT), level); }

    public int getProfilePermissions(GameProfile profile) {
        if (singleplayerOwner != null && singleplayerOwner.equals(profile.name())) return 4;
        return operators.getOrDefault(profile.name().toLowerCase(java.util.Locale.ROOT), 0);
    }

    public Commands getCommands() {
        if (commands == null) commands = new Commands(isSingleplayer() ? Commands.CommandSelection.INTEGRATED
                : Commands.CommandSelection.DEDICATED);
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, this, Vec3.ZERO, null, 4, "Server");
    }

    /**
     * Console messages are collected in memory for drainConsoleOutput, whereas Minecraft's server
     * writes them to its log.
     */
    @Override
    public void sendSystemMessage(Component message) {
        synchronized (consoleOutput) {
            consoleOutput.add(message);
        }
    }

    // Hands over what was said to the console since the last call.
    public List<Component> drainConsoleOutput() {
        synchronized (consoleOutput) {
            List<Component> out = new ArrayList<>(consoleOutput);
            consoleOutput.clear();
            return out;
        }
    }

    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    // —— running

    // Queued tasks run at the start of the next tick, on the server thread.
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /**
     * Each tick fires only END_SERVER_TICK, while Fabric on a real server also fires
     * START_SERVER_TICK before the tick's work.
     */
    public void tickServer() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        var clock = registryAccess.getOrThrow(WorldClocks.OVERWORLD);
        clockManager.setTotalTicks(clock, clockManager.getTotalTicks(clock) + 1);
        for (ServerLevel level : levels.values()) level.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        tickCount++;
    }
}
