// Stands in for the Simple Voice Chat mod: its plugin events, a PCM "Opus" codec, entity audio channels and microphones.
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.google.gson.JsonParser;

import de.maxhenkel.voicechat.api.ConfigAccessor;
import de.maxhenkel.voicechat.api.Entity;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import net.minecraft.server.level.ServerPlayer;

import standin.ToneCode;

final class Voice implements VoicechatServerApi, EventRegistration {
    static final int RATE = 48_000;
    static final int FRAME = 960;   // 20 ms
    static final double LOUD = 104;   // -50 dBFS, the microphone's voice activation
    static final int HANGOVER = 10;   // frames sent after the level drops

    private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();
    private final List<Channel> channels = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void registerEvent(Class<T> type, Consumer<T> onEvent) {
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(e -> onEvent.accept(type.cast(e)));
    }

    private void fire(Class<?> type, Object event) {
        for (Consumer<Object> l : listeners.getOrDefault(type, List.of())) l.accept(event);
    }

    // The voice server is up: plugins get the server API.
    void started() {
        fire(VoicechatServerStartedEvent.class, (VoicechatServerStartedEvent) () -> this);
    }

    // —— the stand-in Opus codec carries 16-bit PCM as is (little-endian)

    @Override
    public OpusEncoder createEncoder() {
        return new OpusEncoder() {
            @Override
            public byte[] encode(short[] samples) {
                ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                for (short s : samples) b.putShort(s);
                return b.array();
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public OpusDecoder createDecoder() {
        return new OpusDecoder() {
            @Override
            public short[] decode(byte[] data) {
                short[] out = new short[data.length / 2];
                ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
                return out;
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public Entity fromEntity(Object entity) { return apiEntity((net.minecraft.world.entity.Entity) entity); }

    private static de.maxhenkel.voicechat.api.ServerPlayer apiEntity(net.minecraft.world.entity.Entity e) {
        return new de.maxhenkel.voicechat.api.ServerPlayer() {
            @Override public UUID getUuid() { return e.getUUID(); }

            @Override public Object getEntity() { return e; }

            @Override public Object getPlayer() { return e; }
        };
    }

    @Override
    public ConfigAccessor getServerConfig() { return (key, def) -> def; }

    @Override
    public EntityAudioChannel createEntityAudioChannel(UUID channelId, Entity entity) {
        // The channelId is not kept here; in Simple Voice Chat it is the channel's id.
        Channel c = new Channel((net.minecraft.world.entity.Entity) entity.getEntity());
        channels.add(c);
        return c;
    }

    // What the channels played, one line per burst; called once a tick, a burst ends after 4 ticks without a
    // frame, and `all` also ends bursts still going.
    // With a speech server (HOST_SPEECH or -Dhost.speech, e.g. http://127.0.0.1:8643) each line says what it heard.
    void flush(PrintStream out, boolean all) {
        for (Channel c : channels) {
            int frames;
            byte[] pcm;
            synchronized (c) {
                if (c.frames == 0) continue;
                c.quietTicks = c.frames == c.seen ? c.quietTicks + 1 : 0;
                c.seen = c.frames;
                if (!all && c.quietTicks < 4) continue;
                frames = c.frames;
                pcm = c.pcm.toByteArray();
                c.frames = c.seen = c.quietTicks = 0;
                c.pcm.reset();
            }
            out.println("[voice] " + c.entity.getName().getString() + " plays " + frames + " frames" + heard(pcm));
        }
    }

    // Whether a channel is in the middle of a burst (the host then ticks at the game's pace).
    boolean playing() {
        for (Channel c : channels) {
            synchronized (c) {
                if (c.frames > 0) return true;
            }
        }
        return false;
    }

    // What the speech server hears in 16-bit little-endian PCM: ` «text»`, or "" without a server.
    private static String heard(byte[] pcm) {
        String url = System.getProperty("host.speech", System.getenv("HOST_SPEECH"));
        if (url == null || url.isBlank()) return "";
        short[] samples = new short[pcm.length / 2];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        String boundary = "hostvoice" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"response_format\"\r\n\r\njson\r\n--"
                + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"voice.wav\"\r\n"
                + "Content-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(ToneCode.wav(samples, RATE));
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        try {
            HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url.replaceAll("/+$", "") + "/inference"))
                    .timeout(Duration.ofSeconds(10)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) return " (speech server: HTTP " + r.statusCode() + ")";
            return " «" + JsonParser.parseString(r.body()).getAsJsonObject().get("text").getAsString().strip() + "»";
        } catch (Exception e) {
            return " (speech server: " + e + ")";
        }
    }

    private final class Channel implements EntityAudioChannel {
        final net.minecraft.world.entity.Entity entity;
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();   // this burst, decoded
        int frames, seen, quietTicks;

        Channel(net.minecraft.world.entity.Entity entity) { this.entity = entity; }

        @Override
        public synchronized void send(byte[] opusData) {
            short[] samples = createDecoder().decode(opusData);
            ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (short s : samples) b.putShort(s);
            pcm.writeBytes(b.array());
            frames++;
        }

        /**
         * The distance is ignored here, while in Simple Voice Chat it sets how far away the
         * channel can be heard.
         */
        @Override
        public void setDistance(float distance) {
        }
    }

    // —— microphones

    // A 48 kHz mono 16-bit WAV as samples.
    static short[] readWav(Path file) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
        if (b.remaining() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
            throw new IOException(file + " is not a WAV file");
        }
        boolean format = false;
        for (int at = 12; at + 8 <= b.limit(); ) {
            int id = b.getInt(at), size = b.getInt(at + 4);
            if (id == 0x20746d66) {   // "fmt "
                format = b.getShort(at + 8) == 1 && b.getShort(at + 10) == 1 && b.getInt(at + 12) == RATE
                        && b.getShort(at + 22) == 16;
            } else if (id == 0x61746164) {   // "data"
                if (!format) break;
                short[] pcm = new short[Math.min(size, b.limit() - at - 8) / 2];
                b.position(at + 8);
                b.asShortBuffer().get(pcm);
                return pcm;
            }
            at += 8 + size + (size & 1);
        }
        throw new IOException(file + " is not a 48 kHz mono 16-bit WAV");
    }

    // The player says the samples: 20 ms frames at the pace of speech, then half a second of silence;
    // `tick` runs every 50 ms meanwhile. As with voice activation, a frame goes out only while the
    // level is over -50 dBFS and for 200 ms after. Returns the frames sent.
    int speak(ServerPlayer player, short[] pcm, Runnable tick) throws InterruptedException {
        OpusEncoder encoder = createEncoder();
        de.maxhenkel.voicechat.api.ServerPlayer speaker = apiEntity(player);
        List<byte[]> frames = new ArrayList<>();
        int sent = 0;
        for (int at = 0, quietFor = HANGOVER; at < pcm.length; at += FRAME) {
            short[] frame = new short[FRAME];
            System.arraycopy(pcm, at, frame, 0, Math.min(FRAME, pcm.length - at));
            double sum = 0;
            for (short s : frame) sum += (double) s * s;
            quietFor = Math.sqrt(sum / FRAME) >= LOUD ? 0 : quietFor + 1;
            frames.add(quietFor <= HANGOVER ? encoder.encode(frame) : null);
            if (quietFor <= HANGOVER) sent++;
        }
        long start = System.nanoTime();
        long nextTick = start + 50_000_000L;
        for (int i = 0; i <= frames.size(); i++) {
            long due = start + (i < frames.size() ? i * 20_000_000L : frames.size() * 20_000_000L + 500_000_000L);
            for (long now; (now = System.nanoTime()) < due; ) {
                if (now >= nextTick) {
                    tick.run();
                    nextTick += 50_000_000L;
                } else {
                    Thread.sleep(Math.max(0, Math.min(due, nextTick) - now) / 1_000_000L);
                }
            }
            if (i == frames.size()) break;
            byte[] data = frames.get(i);
            if (data == null) continue;
            MicrophonePacket packet = new MicrophonePacket() {
                @Override public byte[] getOpusEncodedData() { return data; }

                // Always false here, whereas in Simple Voice Chat it tells whether the player is
                // whispering.
                @Override public boolean isWhispering() { return false; }
            };
            fire(MicrophonePacketEvent.class, new MicrophonePacketEvent() {
                @Override public de.maxhenkel.voicechat.api.VoicechatConnection getSenderConnection() { return () -> speaker; }

                @Override public MicrophonePacket getPacket() { return packet; }
            });
        }
        return sent;
    }
}
