// Stands in for the game around the mods: Fabric Loader's start, an integrated server with its console, Simple Voice Chat.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import de.maxhenkel.voicechat.api.VoicechatPlugin;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class Host {
    static final long SEED = 20240601L;

    // Mods are loaded once per process, as by the game; each Host is one run of the server.
    private static Loader loader;
    private static final Voice VOICE = new Voice();

    private final PrintStream out;
    private final MinecraftServer server;
    private final Class<? extends ServerConfigurationPacketListenerImpl> configurationClass;
    private ServerConfigurationPacketListenerImpl joining;
    private final Map<String, ServerCommonPacketListenerImpl> connections = new LinkedHashMap<>();
    private boolean stopped;

    public static void main(String[] args) throws Exception {
        Path run = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        Host host = new Host(run, System.out);
        host.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    public Host(Path runDir, PrintStream out) throws Exception {
        this.out = out;
        Files.createDirectories(runDir.resolve("config"));
        FabricLoader.getInstance().setConfigDir(runDir.resolve("config"));
        synchronized (Host.class) {
            if (loader == null) {
                loader = new Loader();
                out.println("mods: " + String.join(", ", loader.ids()) + " (and voicechat, played by the host)");
                for (ModInitializer m : loader.entrypoints("main", ModInitializer.class)) m.onInitialize();
                for (VoicechatPlugin p : loader.entrypoints("voicechat", VoicechatPlugin.class)) {
                    p.initialize(VOICE);
                    p.registerEvents(VOICE);
                }
            }
        }
        configurationClass = loader.mixed(ServerConfigurationPacketListenerImpl.class);
        server = new MinecraftServer(runDir, SEED, null);
        server.getCommands();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        VOICE.started();
        out.println("server started in " + runDir);
        pump();
    }

    // Reads console lines until `quit` or the end of input, then stops the server.
    public void run(BufferedReader in) throws IOException {
        for (String line; !stopped && (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                command(line);
            } catch (Exception e) {
                out.println("error: " + e);
            }
            pump();
            VOICE.flush(out, true);
        }
        if (!stopped) stop();
    }

    public MinecraftServer server() { return server; }

    private void command(String line) throws Exception {
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            return;
        }
        String[] w = line.split("\\s+", 3);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "join" -> join(arg, w.length > 2 && w[2].equals("op"));
            case "leave" -> {
                ServerPlayer p = player(arg);
                p.connection.disconnect(Component.literal("Disconnected"));
                connections.remove(p.getGameProfile().name()).drainSent();
                out.println(p.getName().getString() + " left");
            }
            case "as" -> {
                ServerPlayer p = player(arg);
                if (w.length < 3 || !w[2].startsWith("/")) throw new IllegalArgumentException("as NAME /command");
                server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), w[2]);
            }
            case "chat" -> player(arg).connection.chat(w.length > 2 ? w[2] : "");
            case "tick" -> {
                int n = arg.isEmpty() ? 1 : Integer.parseInt(arg);
                for (int i = 0; i < n; i++) tick();
                out.println("ticked " + n + ", time " + clock() + " (day " + clock() / 24000 + ", " + clock() % 24000 + ")");
            }
            case "time" -> {
                long want = Long.parseLong(arg) % 24000;
                int n = 0;
                while (clock() % 24000 != want) {
                    tick();
                    n++;
                }
                out.println("ticked " + n + ", time " + clock() + " (day " + clock() / 24000 + ", " + clock() % 24000 + ")");
            }
            case "speak" -> {
                ServerPlayer p = player(arg);
                if (w.length < 3) throw new IllegalArgumentException("speak NAME FILE.wav");
                short[] pcm = Voice.readWav(Path.of(w[2]));
                int frames = VOICE.speak(p, pcm, this::tick);
                out.println(p.getName().getString() + " said " + frames + " frames (" + frames * 20 + " ms)");
            }
            case "entities" -> entities();
            case "quit" -> stop();
            default -> out.println("unknown: " + w[0] + " (verbs: /command, join NAME [op], leave NAME, as NAME /command, "
                    + "chat NAME TEXT, tick [N], time T, speak NAME FILE.wav, entities, quit)");
        }
    }

    // —— joining: the configuration phase, then play

    private void join(String name, boolean op) throws Exception {
        if (!name.matches("\\w{3,16}")) throw new IllegalArgumentException("join NAME [op]: a name of 3 to 16 letters, digits or _");
        if (server.getPlayerList().getPlayerByName(name) != null) throw new IllegalStateException(name + " is already in");
        if (joining != null) {
            throw new IllegalStateException(joining.playerProfile().name() + " is still joining (one client answers for all)");
        }
        if (op) server.setOperatorLevel(name, 4);
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        joining = configurationClass
                .getConstructor(MinecraftServer.class, GameProfile.class, ClientInformation.class, Set.class)
                .newInstance(server, new GameProfile(id, name), new ClientInformation("en_us", 12), clientChannels());
        out.println(name + " joins" + (op ? " (operator)" : "") + ": configuration");
        joining.startConfiguration();
    }

    private Set<net.minecraft.resources.Identifier> clientChannels() {
        return Set.of();
    }

    // What the client sends while configuring goes to the joining player's handler.
    void fromClientConfiguring(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        if (joining != null) ServerConfigurationNetworking.receive(joining, server, payload);
    }

    private void configured() {
        GameProfile profile = joining.playerProfile();
        ClientInformation info = joining.clientInformation();
        joining = null;
        ServerPlayer p = new ServerPlayer(server, server.overworld(), profile, info);
        p.snapTo(0.5, Level.GROUND_Y, 0.5, 0f, 0f);
        server.getPlayerList().placeNewPlayer(p);
        connections.put(profile.name(), p.connection);
        out.println(profile.name() + " joined the game");
    }

    // —— time

    private long clock() {
        return server.clockManager().getTotalTicks(server.registryAccess().getOrThrow(WorldClocks.OVERWORLD));
    }

    private void tick() {
        server.tickServer();
        if (joining != null) joining.tick();
        pump();
        VOICE.flush(out, false);
    }

    // —— what players see

    private void pump() {
        for (Component c : server.drainConsoleOutput()) out.println("[console] " + c.getString());
        if (joining != null) {
            String name = joining.playerProfile().name();
            for (Packet<?> p : joining.drainSent()) show(name, p);
            if (joining != null && joining.disconnectReason() != null) joining = null;
            else if (joining != null && joining.isDone()) configured();
        }
        for (var c : new ArrayList<>(connections.entrySet())) {
            for (Packet<?> p : c.getValue().drainSent()) show(c.getKey(), p);
            if (c.getValue().disconnectReason() != null) connections.remove(c.getKey());
        }
    }

    private void show(String name, Packet<?> packet) {
        switch (packet) {
            case ClientboundSystemChatPacket p -> out.println("[to " + name + "] " + (p.overlay() ? "(hotbar) " : "")
                    + p.content().getString());
            case ClientboundSetTitleTextPacket p -> out.println("[title " + name + "] " + p.text().getString());
            case ClientboundSetSubtitleTextPacket p -> out.println("[subtitle " + name + "] " + p.text().getString());
            case ClientboundSetTitlesAnimationPacket p -> { }
            case ClientboundSoundPacket p -> out.println("[sound " + name + "] " + p.sound().value().location()
                    + " " + p.source().name().toLowerCase(Locale.ROOT) + String.format(Locale.ROOT, " at %.1f %.1f %.1f", p.x(), p.y(), p.z()));
            case ClientboundDisconnectPacket p -> out.println("[disconnect " + name + "] " + p.reason().getString());
            case ClientboundCustomPayloadPacket p -> out.println("[payload " + name + "] " + p.payload());
            default -> out.println("[packet " + name + "] " + packet);
        }
    }

    private void entities() {
        List<String> lines = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                String type = e instanceof ServerPlayer ? "player" : String.valueOf(EntityType.getKey(e.getType()));
                lines.add(String.format(Locale.ROOT, "%s (%s) at %.1f %.1f %.1f in %s", e.getName().getString(), type,
                        e.getX(), e.getY(), e.getZ(), level.dimension().identifier().getPath()));
            }
        }
        out.println(lines.size() + " entities");
        for (String l : lines) out.println("  " + l);
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " is in");
        return p;
    }

    // The server stops: the stopping listeners run, then every player is disconnected.
    private void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) p.connection.disconnect(Component.literal("Server closed"));
        pump();
        stopped = true;
        out.println("server stopped");
    }
}
