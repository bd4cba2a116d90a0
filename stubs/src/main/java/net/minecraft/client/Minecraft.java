// Stands in for Minecraft's client: the one game instance with its screen, player, level, options, sounds,
// textures and the queue of tasks for the client thread. The host drives it through tick().
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final File gameDirectory;
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Window window = new Window(427, 240);
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(this);
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = ResourceManager.fromClassPath();
    private volatile ClientPacketListener connection;
    private volatile MinecraftServer singleplayerServer;
    private volatile boolean shiftDown;
    private volatile boolean running = true;

    private Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
    }

    /** The instance belongs to the thread that first asks for it: that is the client thread. */
    public static synchronized Minecraft getInstance() {
        // Built on first call; Minecraft sets the instance in its constructor and this only
        // returns it.
        if (instance == null) instance = new Minecraft(FabricLoader.getInstance().getGameDir().toFile());
        return instance;
    }

    /** Runs the task now on the client thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Host: one client tick: queued tasks, the open screen, the music, then END_CLIENT_TICK. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        Screen screen = gui.screen();
        if (screen != null) screen.tick();
        musicManager.tick();
        // START_CLIENT_TICK never fires here; Fabric fires it as Minecraft's tick begins.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Host: the play connection (null when not in a world). */
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Host: the integrated server this client plays on, or null. */
    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    public boolean hasShiftDown() {
        return shiftDown;
    }

    /** Host: whether Shift is held. */
    public void setShiftDown(boolean down) {
        this.shiftDown = down;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        // Always ZERO; Minecraft's tracker reports the partial tick of each frame.
        return DeltaTracker.ZERO;
    }

    public void stop() {
        running = false;
    }

    /** False once stop() was called. */
    public boolean isRunning() {
        return running;
    }
}
