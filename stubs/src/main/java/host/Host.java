// Stands in for the game around the mods: Fabric Loader's start, an integrated server and its client, Simple Voice Chat.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import com.mojang.authlib.GameProfile;

import de.maxhenkel.voicechat.api.VoicechatPlugin;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.WarningScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Drives the mods from console lines in place of the game. Mods are loaded once per process, and
 * each Host is one run of a server. That server ticks only when a verb asks it to, whereas
 * Minecraft's server ticks 20 times a second on its own. Every player's outgoing packets are
 * printed. A single client plays as one player at a time, and custom payloads for the other
 * players are also handed to that client. Building a Host starts the server, and run then reads
 * verbs until quit or the end of input.
 */
public final class Host {
    static final long SEED = 20240601L;
    private static final String VERBS = "/command, join NAME [op], leave NAME, as NAME /command, chat NAME TEXT, tick [N], "
            + "time T, wait S, speak NAME FILE.wav, screen [title|pause], click N, key NAME [shift], tp NAME X Y Z [YAW PITCH], "
            + "break NAME X Y Z, sleep NAME, hit NAME, remote on|off, entities, quit";

    // Mods are loaded once per process, as by the game; each Host is one run of the integrated server.
    private static Loader loader;
    private static final Voice VOICE = new Voice();
    private static Class<? extends ServerConfigurationPacketListenerImpl> configurationClass;   // made once, as a class is

    private final PrintStream out;
    private final Path clockFile;   // the world's time, kept between runs as the game keeps it in its save
    private final MinecraftServer server;
    private final Minecraft client;
    private final Map<String, ServerGamePacketListenerImpl> connections = new LinkedHashMap<>();
    private ServerConfigurationPacketListenerImpl joining;
    private ServerGamePacketListenerImpl clientConnection;   // the player this client plays as
    private Screen shown;
    private boolean stopped;
    private long lastTick;

    public static void main(String[] args) throws Exception {
        Path run = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        new Host(run, System.out).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    public Host(Path runDir, PrintStream out) throws Exception {
        this.out = out;
        Files.createDirectories(runDir.resolve("config"));
        FabricLoader.getInstance().setGameDir(runDir);
        FabricLoader.getInstance().setConfigDir(runDir.resolve("config"));
        synchronized (Host.class) {
            if (loader == null) {
                loader = new Loader();
                out.println("mods: " + String.join(", ", loader.ids()) + " (and voicechat, played by the host)");
                Language.load(loader.ids());
                for (ModInitializer m : loader.entrypoints("main", ModInitializer.class)) m.onInitialize();
                for (ClientModInitializer c : loader.entrypoints("client", ClientModInitializer.class)) c.onInitializeClient();
                for (VoicechatPlugin p : loader.entrypoints("voicechat", VoicechatPlugin.class)) {
                    p.initialize(VOICE);
                    p.registerEvents(VOICE);
                }
                configurationClass = loader.mixed(ServerConfigurationPacketListenerImpl.class);
            }
        }
        client = Minecraft.getInstance();
        server = new MinecraftServer(runDir, SEED, null);
        clockFile = runDir.resolve("world/clock");
        if (Files.exists(clockFile)) setClock(Long.parseLong(Files.readString(clockFile).strip()));
        server.getCommands();
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        VOICE.started();
        client.setSingleplayerServer(server);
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
                p.connection.drainSent();
                out.println(p.getName().getString() + " left");
            }
            case "as" -> {
                if (w.length < 3 || !w[2].startsWith("/")) throw new IllegalArgumentException("as NAME /command");
                server.getCommands().performPrefixedCommand(player(arg).createCommandSourceStack(), w[2]);
            }
            case "chat" -> player(arg).connection.chat(w.length > 2 ? w[2] : "");
            case "tick" -> {
                int n = arg.isEmpty() ? 1 : Integer.parseInt(arg);
                for (int i = 0; i < n; i++) tick();
                out.println("ticked " + n + ", " + time());
            }
            case "time" -> {
                long want = Long.parseLong(arg) % 24000;
                int n = 0;
                // Runs every tick up to the wanted time of day, so going from time 23000 to time
                // 1000 takes 2000 ticks, whereas the game's /time set jumps without ticking. If
                // the wanted time is already the current one, no ticks run.
                for (; clock() % 24000 != want; n++) tick();
                out.println("ticked " + n + ", " + time());
            }
            case "wait" -> {
                // real time passes (background work lands): S seconds of ticks at the game's pace
                int n = (int) Math.round(Double.parseDouble(arg) * 20);
                long start = System.nanoTime();
                for (int i = 0; i < n; i++) {
                    tick();
                    long sleep = start + (i + 1) * 50_000_000L - System.nanoTime();
                    if (sleep > 0) Thread.sleep(sleep / 1_000_000L);
                }
                out.println("waited " + arg + " s, ticked " + n + ", " + time());
            }
            case "speak" -> {
                ServerPlayer p = player(arg);
                if (w.length < 3) throw new IllegalArgumentException("speak NAME FILE.wav");
                short[] pcm = Voice.readWav(Path.of(w[2]));
                int sent = VOICE.speak(p, pcm, this::tick);
                int frames = (pcm.length + Voice.FRAME - 1) / Voice.FRAME;
                out.println(p.getName().getString() + " said " + frames + " frames (" + frames * 20 + " ms), " + sent
                        + " sent, " + time());
            }
            case "screen" -> {
                // screen title|pause opens the game's own screen; bare, shows the open one
                if (arg.equals("title")) client.gui.setScreen(new net.minecraft.client.gui.screens.TitleScreen());
                else if (arg.equals("pause")) client.gui.setScreen(new net.minecraft.client.gui.screens.PauseScreen(true));
                else showScreen(client.gui.screen());
            }
            case "click" -> {
                Screen screen = client.gui.screen();
                if (screen == null) throw new IllegalStateException("no screen is open");
                AbstractWidget widget = screen.widgets().get(Integer.parseInt(arg) - 1);
                MouseButtonEvent at = new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0,
                        widget.getY() + widget.getHeight() / 2.0);
                out.println("clicked " + arg + ": " + widget.getMessage().getString()
                        + (widget.active && widget.visible ? "" : " (not pressed: inactive or hidden)"));
                screen.mouseClicked(at, false);
                screen.mouseReleased(at);
            }
            case "key" -> {
                KeyMapping key = KeyMappingHelper.mappings().stream()
                        .filter(k -> k.getName().equals(arg) || arg.length() == 1 && k.getKey() == Character.toUpperCase(arg.charAt(0)))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("no key mapping " + arg + "; there are "
                                + KeyMappingHelper.mappings().stream().map(KeyMapping::getName).toList()));
                boolean shift = w.length > 2 && w[2].equals("shift");
                client.setShiftDown(shift);
                key.click();
                client.tick();
                client.setShiftDown(false);
                out.println("pressed " + (shift ? "shift+" : "") + key.getName() + (clientConnection == null ? ""
                        : " as " + clientConnection.getPlayer().getName().getString()) + ", ticked 1");
                tick();
            }
            case "tp" -> {
                // players move: tp NAME X Y Z [YAW PITCH]
                ServerPlayer p = player(arg);
                String[] xyz = w.length > 2 ? w[2].split("\\s+") : new String[0];
                if (xyz.length != 3 && xyz.length != 5) throw new IllegalArgumentException("tp NAME X Y Z [YAW PITCH]");
                boolean turn = xyz.length == 5;
                p.teleportTo(p.level(), Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]),
                        java.util.Set.of(), turn ? Float.parseFloat(xyz[3]) : p.getYRot(), turn ? Float.parseFloat(xyz[4]) : p.getXRot(), false);
                out.println(p.getName().getString() + " at " + String.join(" ", xyz));
            }
            case "break" -> {
                // a player breaks a block by hand: break NAME X Y Z
                ServerPlayer p = player(arg);
                String[] xyz = w.length > 2 ? w[2].split("\\s+") : new String[0];
                if (xyz.length != 3) throw new IllegalArgumentException("break NAME X Y Z");
                BlockPos pos = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
                out.println(p.getName().getString() + (p.destroyBlock(pos) ? " broke " : " found nothing to break at ") + w[2].strip());
            }
            case "hit" -> {
                // a player strikes the nearest creature: hit NAME
                ServerPlayer p = player(arg);
                LivingEntity target = null;
                for (Entity e : p.level().getAllEntities()) {
                    if (e instanceof LivingEntity l && !(e instanceof ServerPlayer) && l.isAlive()
                            && (target == null || p.distanceToSqr(e) < p.distanceToSqr(target))) target = l;
                }
                if (target == null) throw new IllegalStateException("nothing to hit near " + arg);
                p.attack(target);
                out.println(String.format(Locale.ROOT, "%s hits %s (%s) at %.1f blocks, its health %.1f", arg,
                        target.getName().getString(), EntityType.getKey(target.getType()), p.distanceTo(target), target.getHealth()));
            }
            case "sleep" -> {
                // the player lies down in a bed where it stands (head to the north)
                ServerPlayer p = player(arg);
                p.startSleeping(p.blockPosition(), net.minecraft.core.Direction.NORTH);
                out.println(String.format(Locale.ROOT, "%s sleeps at %.1f %.1f %.1f", p.getName().getString(), p.getX(), p.getY(), p.getZ()));
            }
            case "remote" -> {
                // the client plays on this server over the network, not as the host of its own world
                client.setSingleplayerServer(arg.equals("on") ? null : server);
                out.println("the client is " + (arg.equals("on") ? "on a server over the network" : "in its own world"));
            }
            case "entities" -> entities();
            case "quit" -> stop();
            default -> out.println("unknown: " + w[0] + " (verbs: " + VERBS + ")");
        }
    }

    // —— joining: the configuration phase, then play

    private void join(String name, boolean op) throws Exception {
        if (!name.matches("\\w{3,16}")) throw new IllegalArgumentException("join NAME [op]: 3 to 16 letters, digits or _");
        if (server.getPlayerList().getPlayerByName(name) != null) throw new IllegalStateException(name + " is already in");
        if (joining != null) {
            throw new IllegalStateException(joining.playerProfile().name() + " is still joining (one client answers for all)");
        }
        if (op) server.setOperatorLevel(name, 4);
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Set<Identifier> channels = new HashSet<>(ClientConfigurationNetworking.getGlobalReceivers());
        channels.addAll(ClientPlayNetworking.getGlobalReceivers());
        ServerConfigurationPacketListenerImpl handler = configurationClass
                .getConstructor(MinecraftServer.class, GameProfile.class, ClientInformation.class, Set.class)
                .newInstance(server, new GameProfile(id, name), new ClientInformation("en_us", 12), channels);
        joining = handler;
        ClientConfigurationNetworking.connect(payload -> ServerConfigurationNetworking.receive(handler, server, payload));
        out.println(name + " joins" + (op ? " (operator)" : ""));
        joining.startConfiguration();
    }

    private void configured() {
        GameProfile profile = joining.playerProfile();
        ServerPlayer p = new ServerPlayer(server, server.overworld(), profile, joining.clientInformation());
        joining = null;
        ClientConfigurationNetworking.connect(null);
        // Every player starts at the same spot, the middle of block 0,0 at ground height facing
        // south. The game instead places a new player at the world spawn and a returning one where
        // it left.
        p.snapTo(0.5, Level.GROUND_Y, 0.5, 0f, 0f);
        server.getPlayerList().placeNewPlayer(p);
        connections.put(profile.name(), p.connection);
        out.println(profile.name() + " joined the game");
        // Only the first player to join gets the client. Later players exist only on the server
        // and are just added to the client's tab list, unlike the game, where every player has a
        // client of its own.
        if (clientConnection == null) connectClient(p.connection);
        else client.getConnection().addPlayer(new PlayerInfo(profile));
    }

    // The one client enters play as this player; every online player is in its tab list.
    private void connectClient(ServerGamePacketListenerImpl connection) {
        clientConnection = connection;
        ClientPacketListener listener = new ClientPacketListener();
        for (ServerPlayer o : server.getPlayerList().getPlayers()) listener.addPlayer(new PlayerInfo(o.getGameProfile()));
        client.level = new ClientLevel();
        client.player = new LocalPlayer(client.level, connection.getPlayer().getGameProfile());
        client.level.addPlayer(client.player);
        client.setConnection(listener);
        PacketSender toServer = linkTo(connection);
        ClientPlayNetworking.connect(toServer, serverTakes());
        out.println("the client plays as " + connection.getPlayer().getName().getString());
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, toServer, client);
    }

    private void disconnectClient() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client);
        ClientPlayNetworking.disconnect();
        client.setConnection(null);
        client.player = null;
        client.level = null;
        clientConnection = null;
    }

    private static PacketSender linkTo(ServerGamePacketListenerImpl connection) {
        return payload -> ServerPlayNetworking.receive(connection.getPlayer(), payload);
    }

    private static Set<CustomPacketPayload.Type<?>> serverTakes() {
        return ServerPlayNetworking.getGlobalReceivers().stream().map(CustomPacketPayload.Type::new).collect(Collectors.toSet());
    }

    // —— time

    private long clock() {
        return server.clockManager().getTotalTicks(server.registryAccess().getOrThrow(WorldClocks.OVERWORLD));
    }

    private void setClock(long ticks) {
        server.clockManager().setTotalTicks(server.registryAccess().getOrThrow(WorldClocks.OVERWORLD), ticks);
    }

    private String time() {
        return "time " + clock() + " (day " + clock() / 24000 + ", " + clock() % 24000 + ")";
    }

    // One server tick, then one client tick; while a voice plays, at the game's pace of 50 ms.
    private void tick() {
        if (VOICE.playing()) {
            long wait = lastTick + 50_000_000L - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        lastTick = System.nanoTime();
        server.tickServer();
        if (joining != null) joining.tick();
        pump();
        // The client's game time is copied from the server every tick, whereas the game's client
        // learns it from time packets.
        if (client.level != null) client.level.setGameTime(server.overworld().getGameTime());
        client.tick();
        pump();
        VOICE.flush(out, false);
    }

    // —— what players see

    private void pump() {
        for (Component c : server.drainConsoleOutput()) out.println("[console] " + c.getString());
        if (joining != null) {
            String name = joining.playerProfile().name();
            for (Packet<?> p : joining.drainSent()) {
                show(name, p);
                if (p instanceof ClientboundCustomPayloadPacket c) ClientConfigurationNetworking.deliver(c.payload());
            }
            if (joining.disconnectReason() != null) {
                joining = null;
                ClientConfigurationNetworking.connect(null);
            } else if (joining.isDone()) {
                configured();
            }
        }
        for (var c : new ArrayList<>(connections.entrySet())) {
            for (Packet<?> p : c.getValue().drainSent()) {
                show(c.getKey(), p);
                if (p instanceof ClientboundCustomPayloadPacket payload) deliver(c.getValue(), payload.payload());
            }
            if (c.getValue().disconnectReason() != null) left(c.getKey(), c.getValue());
        }
        for (SoundInstance s : client.getSoundManager().takeStarted()) {
            out.println("[client sound] " + s.getLocation() + " " + s.getSource().name().toLowerCase(Locale.ROOT));
        }
        for (SoundInstance s : client.getSoundManager().takeStopped()) {
            out.println("[client sound stopped] " + s.getLocation() + " " + s.getSource().name().toLowerCase(Locale.ROOT));
        }
        for (java.io.File f : net.minecraft.client.Screenshot.takeSaved()) out.println("[screenshot] " + f);
        if (client.gui.screen() != shown) {
            shown = client.gui.screen();
            if (shown != null) showScreen(shown);
        }
    }

    // A payload for any player reaches the client's receivers; what they send back goes to that player.
    private void deliver(ServerGamePacketListenerImpl to, CustomPacketPayload payload) {
        if (to == clientConnection) {
            ClientPlayNetworking.deliver(payload);
            return;
        }
        // For any other player, the client's sender is pointed at that player while its receivers
        // run, so replies reach the right server player. Afterwards it is pointed back at the
        // client's own player, or cut off when there is none.
        ClientPlayNetworking.connect(linkTo(to), serverTakes());
        try {
            ClientPlayNetworking.deliver(payload);
        } finally {
            if (clientConnection != null) ClientPlayNetworking.connect(linkTo(clientConnection), serverTakes());
            else ClientPlayNetworking.disconnect();
        }
    }

    private void left(String name, ServerGamePacketListenerImpl connection) {
        connections.remove(name);
        if (connection == clientConnection) {
            disconnectClient();
            // The client then plays as the earliest-joined player still in, since connections
            // keeps join order. The game's client would leave play instead.
            if (!connections.isEmpty() && !stopped) connectClient(connections.values().iterator().next());
        } else if (client.getConnection() != null) {
            client.getConnection().removePlayer(connection.getPlayer().getUUID());
        }
    }

    private void show(String name, Packet<?> packet) {
        switch (packet) {
            case ClientboundSystemChatPacket p -> out.println("[to " + name + "] " + (p.overlay() ? "(hotbar) " : "")
                    + p.content().getString());
            case ClientboundSetTitleTextPacket p -> out.println("[title " + name + "] " + p.text().getString());
            case ClientboundSetSubtitleTextPacket p -> out.println("[subtitle " + name + "] " + p.text().getString());
            case ClientboundSetTitlesAnimationPacket p -> { }
            case ClientboundSoundPacket p -> out.println("[sound " + name + "] " + p.sound().value().location() + " "
                    + p.source().name().toLowerCase(Locale.ROOT) + String.format(Locale.ROOT, " at %.1f %.1f %.1f", p.x(), p.y(), p.z()));
            case ClientboundDisconnectPacket p -> out.println("[disconnect " + name + "] " + p.reason().getString());
            case ClientboundCustomPayloadPacket p -> out.println("[payload " + name + "] " + p.payload());
            default -> out.println("[packet " + name + "] " + packet);
        }
    }

    private void showScreen(Screen screen) {
        if (screen == null) {
            out.println("[screen] none");
            return;
        }
        out.println("[screen] " + screen.getTitle().getString());
        if (screen instanceof WarningScreen warning) out.println("  " + warning.content().getString());
        List<AbstractWidget> widgets = screen.widgets();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget w = widgets.get(i);
            String box = w instanceof Checkbox c ? (c.selected() ? "[x] " : "[ ] ") : "";
            out.println("  " + (i + 1) + ". " + box + w.getMessage().getString() + (w.active ? "" : " (inactive)")
                    + (w.visible ? "" : " (hidden)"));
        }
    }

    private void entities() {
        List<String> lines = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : level.getAllEntities()) {
                String type = e instanceof ServerPlayer ? "player" : String.valueOf(EntityType.getKey(e.getType()));
                String hand = e instanceof net.minecraft.world.entity.LivingEntity l && !l.getMainHandItem().isEmpty()
                        ? ", holding " + l.getMainHandItem().getItem() : "";
                lines.add(String.format(Locale.ROOT, "%s (%s) at %.1f %.1f %.1f in %s%s", e.getName().getString(), type,
                        e.getX(), e.getY(), e.getZ(), level.dimension().identifier().getPath(), hand));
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
    private void stop() throws IOException {
        stopped = true;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        if (joining != null) joining.disconnect(Component.literal("Server closed"));
        for (ServerPlayer p : server.getPlayerList().getPlayers()) p.connection.disconnect(Component.literal("Server closed"));
        pump();
        client.setSingleplayerServer(null);
        Files.createDirectories(clockFile.getParent());
        // Only the clock is written when the server stops, whereas the game would save the whole
        // world.
        Files.writeString(clockFile, Long.toString(clock()));
        out.println("server stopped");
    }
}
