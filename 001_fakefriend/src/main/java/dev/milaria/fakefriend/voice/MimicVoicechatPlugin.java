package dev.milaria.fakefriend.voice;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import dev.milaria.fakefriend.FakeFriendMod;
import dev.milaria.fakefriend.compat.MindCompat;
import dev.milaria.fakefriend.entity.MimicEntity;
import dev.milaria.fakefriend.server.MimicManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class MimicVoicechatPlugin implements VoicechatPlugin {

    public static VoicechatServerApi voicechatServerApi;

    static {
        FakeFriendMod.LOGGER.info("[MimicVoice] plugin class loaded");
    }

    /**
     * One queued frame. The same class carries recorded frames, end markers and live frames, told
     * apart by empty data and liveLink.
     */
    private static final class AudioPacket {
        final UUID entityUuid;
        // Чьим голосом играет пакет: по нему отказ игрока снимает из очереди
        // и уже поставленные кадры его фраз.
        final UUID voiceOwner;
        final AudioChannel channel;
        final MimicEntity mimic; // для подсветки рта при отправке пакета
        final byte[] opusData;
        final long scheduleTimeNanos;
        // Если это пакет живой трансляции — ссылка на неё. Нужна не для
        // отправки (тот же AudioChannel), а чтобы счётчик «пакетов в пути»
        // уменьшался, когда пакет ушёл или снят из очереди.
        final Object liveLink;

        AudioPacket(UUID entityUuid, UUID voiceOwner, AudioChannel channel, MimicEntity mimic, byte[] opusData, long scheduleTimeNanos) {
            this(entityUuid, voiceOwner, channel, mimic, opusData, scheduleTimeNanos, null);
        }

        AudioPacket(UUID entityUuid, UUID voiceOwner, AudioChannel channel, MimicEntity mimic, byte[] opusData, long scheduleTimeNanos, Object liveLink) {
            this.entityUuid = entityUuid;
            this.voiceOwner = voiceOwner;
            this.channel = channel;
            this.mimic = mimic;
            this.opusData = opusData;
            this.scheduleTimeNanos = scheduleTimeNanos;
            this.liveLink = liveLink;
        }
    }

    // По времени отправки: кадры разных мимиков и живой голос идут вперемешку, каждый в свой срок.
    private static final PriorityBlockingQueue<AudioPacket> audioPacketQueue =
            new PriorityBlockingQueue<>(64, (a, b) -> Long.signum(a.scheduleTimeNanos - b.scheduleTimeNanos));
    // Общий предел очереди записанных кадров: сегмент, который в него не
    // влезает, отбрасывается целиком.
    private static final int QUEUE_HARD_CAP = 3000;
    private static volatile int queueDepth = 0;

    // Замеры drain'а для статуса: худший тик, всего отправлено, отброшено.
    private static final java.util.concurrent.atomic.AtomicLong drainWorstNanos = new java.util.concurrent.atomic.AtomicLong(0);
    private static final java.util.concurrent.atomic.AtomicLong drainTotalPackets = new java.util.concurrent.atomic.AtomicLong(0);
    private static final java.util.concurrent.atomic.AtomicLong droppedPackets = new java.util.concurrent.atomic.AtomicLong(0);
    // Счётчики решения о записи: пакеты жертвы при активном свидании и
    // отброшенные чужие пакеты.
    private static final java.util.concurrent.atomic.AtomicLong dateVictimPackets = new java.util.concurrent.atomic.AtomicLong(0);
    private static final java.util.concurrent.atomic.AtomicLong dateForeignPackets = new java.util.concurrent.atomic.AtomicLong(0);
    // Предел библиотеки одного игрока: 110 МБ opus-данных.
    static final long MAX_TOTAL_BYTES = 110L * 1_024L * 1_024L;

    private static final int MIN_DIALOG_PACKETS = 100; // ~2 секунды
    private static final int MIN_SOUND_PACKETS  = 15;  // ~300 мс
    private static final int MAX_SEG_PACKETS    = 15 * 50; // ~15 с, пилим длинный шум
    // Пауза между пакетами, после которой текущий сегмент закрывается.
    private static final long GAP_MS            = 400;
    private static final long SPEECH_WINDOW_MS = 3 * 60 * 1000L;
    // Кадров речи на мимика за окно SPEECH_WINDOW_MS (~36 с).
    private static final int  SPEECH_WINDOW_BUDGET = 1800;

    static final AtomicLong SEGMENT_IDS = new AtomicLong(1);

    // Записи игроков по UUID.
    static final Map<UUID, Recorder> recorders = new ConcurrentHashMap<>();

    // Откуда взялись байты сегмента. Играть можно только подлинные: MIC и LEGACY.
    enum Origin {
        MIC,
        SYNTH,
        LEGACY;

        boolean isAuthentic() {
            return this != SYNTH;
        }
    }

    // A voice segment as one unit. Its packet buffer is IMMUTABLE: never
    // appended to after construction, so the speech-gate read in feedMind and
    // playback can work on it without copying and without holding the
    // recorder monitor during decode.
    //
    // The speech fields below are MUTABLE and unsynchronized (volatile): written
    // by the feedMind task, read by game-thread consumers. A racy read yields
    // at worst a slightly stale value.
    static final class Segment {
        final byte[][] packets;  // immutable opus frames
        final int len;
        final long id;           // from the global SEGMENT_IDS sequence
        // Authenticity: where these bytes came from. SYNTH segments never pass
        // the replay and selection checks.
        final Origin origin;
        final boolean isDialog;
        final long focusEpoch;   // snapshot at capture; stale-write guard source
        volatile boolean speechChecked = false;
        volatile boolean isSpeech = false;
        // RMS of the segment, measured in the gate; the libraries rank by it.
        volatile float loudness = 0f;
        final long bytes;        // running size for eviction, no re-scan

        // New segment from MICROPHONE bytes.
        Segment(List<byte[]> list, boolean isDialog, long focusEpoch) {
            this(list, isDialog, focusEpoch, Origin.MIC);
        }
        Segment(List<byte[]> list, boolean isDialog, long focusEpoch, Origin origin) {
            this.origin = origin;
            this.len = list.size();
            this.packets = list.toArray(new byte[0][]);
            this.id = SEGMENT_IDS.getAndIncrement();
            this.isDialog = isDialog;
            this.focusEpoch = focusEpoch;
            long sum = 0;
            for (byte[] p : this.packets) sum += p.length;
            this.bytes = sum;
        }

        // Segment with a known id and an already-made speech verdict. It has
        // no focus epoch (Long.MIN_VALUE).
        Segment(long id, byte[][] packets, boolean isDialog, boolean isSpeech, float loudness, Origin origin) {
            this.packets = packets;
            this.len = packets.length;
            this.id = id;
            this.isDialog = isDialog;
            this.origin = origin;
            this.focusEpoch = Long.MIN_VALUE;
            this.speechChecked = true;
            this.isSpeech = isSpeech;
            this.loudness = loudness;
            long sum = 0;
            for (byte[] pk : this.packets) sum += pk.length;
            this.bytes = sum;
        }

        // True only once the gate has checked the segment and found speech.
        boolean passedSpeechGate() { return speechChecked && isSpeech; }
    }

    // Recorder library of one player. Every read/write of `current`, `dialogs`,
    // `sounds`, `totalBytes`, `totalPackets` and `currentFocusEpoch` is under
    // `synchronized (r)`.
    static final class Recorder {
        final UUID owner;
        // Total audio held across this player's dialog+sound deques —
        // updated incrementally on append/evict (no re-scan).
        long totalBytes = 0;
        final ArrayDeque<Segment> dialogs = new ArrayDeque<>();
        final ArrayDeque<Segment> sounds  = new ArrayDeque<>();
        final ArrayList<byte[]> current = new ArrayList<>(256);

        int totalPackets = 0;
        /**
         * 0 means no open utterance, and then no gap is measured.
         */
        volatile long lastPacketAtMs = 0L;

        // Epoch stamped on the open buffer; a change mid-buffer clears the buffer.
        long currentFocusEpoch = Long.MIN_VALUE;

        Recorder(UUID owner) { this.owner = owner; }
    }

    // Key for the lowered (pitch-shifted) table. Segment ids come from one
    // global sequence, the owner is kept in the key as well.
    private record LowKey(UUID owner, long id) {}

    public MimicVoicechatPlugin() {
        FakeFriendMod.LOGGER.info("[MimicVoice] constructor called by Simple Voice Chat");
    }

    // Voice channels by entity UUID.
    private static final Map<UUID, EntityAudioChannel> entityChannels = new ConcurrentHashMap<>();

    public String getPluginId() { return "fakefriend"; }

    public void registerEvents(EventRegistration registration) {
        // Until this event fires, voicechatServerApi is null, and playback, decoding and lowering
        // all return early.
        registration.registerEvent(VoicechatServerStartedEvent.class, event -> {
            voicechatServerApi = event.getVoicechat();
            // Отдаём расстояние слуха коду фокуса голоса.
            final double normal = voicechatServerApi.getServerConfig()
                    .getDouble("max_voice_distance", 48.0);
            // И отдельно расстояние шёпота.
            final double whisper = voicechatServerApi.getServerConfig()
                    .getDouble("whisper_distance", 24.0);
            VoiceFocus.configureEarshot(normal, whisper);
            FakeFriendMod.LOGGER.info("[MimicVoice] server API ready: {} (слух {} м, шёпот {} м)", voicechatServerApi, normal, whisper);
        });

        registration.registerEvent(MicrophonePacketEvent.class, event -> {
            VoicechatConnection conn = event.getSenderConnection();
            if (conn == null) return;
            Object raw = conn.getPlayer().getPlayer();
            if (!(raw instanceof ServerPlayer player)) return;
            // Отказался от записи — не берём ни в библиотеку, ни в трансляцию.
            if (VoiceOptOut.isOptedOut(player.getUUID())) return;
            byte[] data = event.getPacket().getOpusEncodedData();
            // Empty packets are dropped, so an empty frame can serve as the end marker in the
            // queue.
            if (data == null || data.length == 0) return;

            captureVoice(player, data, event.getPacket().isWhispering());
            broadcastLive(player.getUUID(), data);
        });
    }

    /**
     * Копит голос игрока в буфер записи.
     *
     * <p>Вызывается из потока MicrophonePacketEvent. Все изменения записи
     * идут под {@code synchronized(r)}, так же как в {@link #closeIdleSegments},
     * {@link #playVoice} и {@link #replaceInLibrary}.
     */
    private void captureVoice(ServerPlayer player, byte[] data, boolean whispering) {
        UUID uuid = player.getUUID();
        long now = System.currentTimeMillis();

        VoiceFocus.noteVoiceActivity(uuid, now, whispering);
        VoiceFocus.RecordingDecision focus = VoiceFocus.recordingDecision(uuid);
        // A refused packet still resets the open buffer's epoch. The next allowed packet then sees
        // a matching epoch and is not cleared again.
        if (!focus.allowed()) {
            // Записывать этот голос сейчас нельзя: считаем пакет отброшенным
            // и сбрасываем открытый буфер, уже готовые сегменты остаются.
            dateForeignPackets.incrementAndGet();
            Recorder old = recorders.get(uuid);
            if (old != null) {
                synchronized (old) {
                    old.current.clear();
                    old.lastPacketAtMs = 0L;
                    old.currentFocusEpoch = focus.epoch();
                }
            }
            return;
        }
        if (focus.encounterActive()) dateVictimPackets.incrementAndGet();

        Recorder r = recorders.computeIfAbsent(uuid, Recorder::new);
        // Буфер встаёт под эпоху, которую вернула проверка: смена эпохи
        // сбрасывает недописанный буфер.
        int total;
        // The opt-out is checked again under the monitor. forgetPlayer may have removed this
        // recorder after computeIfAbsent returned it. `remove(uuid, r)` only removes it if the map
        // still holds this same instance, so a newer recorder is left in place.
        synchronized (r) {
            // Opt-out won a race while we were blocked on the Recorder monitor:
            // drop the recorder instead of filling it.
            if (VoiceOptOut.isOptedOut(uuid)) {
                r.current.clear();
                recorders.remove(uuid, r);
                return;
            }
            // If the epoch changed since the last packet, the open buffer is cleared instead of
            // closed. Frames recorded under an old focus never become a segment.
            if (r.currentFocusEpoch != focus.epoch()) {
                r.current.clear();
                r.lastPacketAtMs = 0L;
                r.currentFocusEpoch = focus.epoch();
            }

            // Пауза между пакетами: закрываем накопленный сегмент.
            if (r.lastPacketAtMs != 0L && now - r.lastPacketAtMs > GAP_MS) {
                closeCurrentSegment(r);
            }

            r.lastPacketAtMs = now;
            r.current.add(data);

            // Длинный непрерывный звук (15 с): закрываем, чтобы не копить бесконечно.
            if (r.current.size() >= MAX_SEG_PACKETS) closeCurrentSegment(r);
            total = r.totalPackets;
        }

        // updateBuffer is called outside the monitor, using the total read while holding it.
        MimicManager.updateBuffer(uuid, total);
    }

    /**
     * Закрывает сегменты, после которых микрофон молчит дольше GAP_MS, чтобы
     * они попали в библиотеку и без следующего пакета. Берёт
     * {@code synchronized(r)} так же, как {@link #captureVoice}.
     */
    public static void closeIdleSegments() {
        long now = System.currentTimeMillis();
        for (Recorder r : recorders.values()) {
            // A lock-free pre-check on the volatile timestamp. Only recorders that look idle are
            // locked.
            long last = r.lastPacketAtMs;
            if (last == 0L || now - last <= GAP_MS) continue;
            synchronized (r) {
                // Под монитором перечитываем last: captureVoice мог дописать
                // пакет, пока мы ждали блокировку. Тогда сегмент ещё пишется.
                if (r.lastPacketAtMs != last) continue;
                // An empty buffer with a timestamp set is just reset, so it is not checked again
                // every call.
                if (r.current.isEmpty()) { r.lastPacketAtMs = 0L; continue; }
                closeCurrentSegment(r);
                r.lastPacketAtMs = 0L;
            }
        }
    }

    /**
     * Закрывает текущий буфер в диалог или звук (короче MIN_SOUND_PACKETS —
     * просто выбрасывается), при переполнении вытесняет самые старые сегменты
     * и отдаёт новый сегмент на проверку в {@link #feedMind}.
     *
     * <p>Вызывать ТОЛЬКО под {@code synchronized(r)}.
     */
    private static void closeCurrentSegment(Recorder r) {
        final int n = r.current.size();
        if (n == 0) return;
        // Segment class by length: 100+ frames (≥2 s) is a dialog, 15–99 frames (300 ms–1.98 s) is
        // a sound, and under 15 frames is dropped.
        boolean isDialog = n >= MIN_DIALOG_PACKETS;
        if (!isDialog && n < MIN_SOUND_PACKETS) {
            r.current.clear();
            return;
        }

        // The Segment constructor copies `current` into its own array. That is why `current` can
        // be cleared safely after feedMind is queued.
        final Segment seg = new Segment(r.current, isDialog, r.currentFocusEpoch);

        if (isDialog) {
            r.dialogs.addLast(seg);
        } else {
            r.sounds.addLast(seg);
        }
        r.totalPackets += seg.len;
        r.totalBytes += seg.bytes;

        // При переполнении MAX_TOTAL_BYTES выкидываем самый старый по id
        // сегмент из голов dialogs и sounds.
        while (r.totalBytes > MAX_TOTAL_BYTES) {
            final Segment oldestSound  = r.sounds.peekFirst();
            final Segment oldestDialog = r.dialogs.peekFirst();
            if (oldestSound == null && oldestDialog == null) break;
            final Segment removed;
            if (oldestDialog != null
                    && (oldestSound == null || oldestSound.id >= oldestDialog.id)) {
                removed = r.dialogs.pollFirst();
            } else {
                removed = r.sounds.pollFirst();
            }
            if (removed == null) break;
            r.totalPackets -= removed.len;
            r.totalBytes -= removed.bytes;
            // An evicted segment is also dropped from the mind. Any lowered copy stays in
            // loweredSegments until clearLowVoices or a library reset.
            MindCompat.forgetSegment(removed.id);
        }

        final long now = System.currentTimeMillis();
        final long sinceOther = msSinceSomeoneElseSpoke(r.owner, now);
        // feedMind only submits a task to the single MIND_FEED thread. Decoding never runs while
        // holding the recorder monitor that the caller has.
        feedMind(r.owner, seg, sinceOther, now);
        // The buffer is cleared last: the new segment already owns its copy of the frames.
        r.current.clear();
    }

    // Давно ли говорил кто-то другой из тех, кого слышит этот игрок.
    private static long msSinceSomeoneElseSpoke(UUID self, long now) {
        return VoiceFocus.msSinceAudibleOther(self, now);
    }

    // Проверка и расшифровка сегментов идут в одном фоновом потоке, а не в
    // потоке, который принял голос.
    private static final java.util.concurrent.ExecutorService MIND_FEED =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "fakefriend-mind-feed");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 2);
                return t;
            });

    private static final long PHRASE_SPLIT_FROM_MS = 2_000;

    private static void feedMind(final UUID speaker, final Segment seg, final long msSinceOtherSpoke, final long atMs) {
        MIND_FEED.execute(() -> {
            try {
                // Отказался между записью и проверкой — ничего не делаем.
                if (VoiceOptOut.isOptedOut(speaker)) return;
                // All segment audio is decoded here, on the background thread. Segment.packets
                // never changes after construction, so no lock is needed.
                final short[] pcm = decodeToPcm(seg.packets);
                // Any case where the gate cannot decide counts as speech: failed decode, splitting
                // turned off, or an exception. Otherwise the segment could never be played.
                if (pcm == null) {
                    // Не вышло расшифровать — сегмент считается речью.
                    seg.isSpeech = true;
                    seg.speechChecked = true;
                    return;
                }
                // Нарезка выключена — сегмент целиком считается речью.
                if (!VoiceVault.splitEnabled()) {
                    seg.isSpeech = true;
                    seg.speechChecked = true;
                    return;
                }
                java.util.List<VoiceGate.Run> runs = VoiceGate.speechRuns(pcm);
                // Длинные куски речи дополнительно режутся по фразам.
                if (VoiceVault.phraseSplitEnabled()) {
                    runs = refineByPhrases(pcm, runs);
                }
                // Речь нашлась не на всю длину клипа — режем его на куски.
                if (!runs.isEmpty() && !coversWhole(runs, seg.len)) {
                    FakeFriendMod.LOGGER.info("[MimicVoice] клип {} ПРИНЯТ с микрофона: {} мс звука, режется на куски",
                            seg.id, seg.len * 20L);
                    splitAndFeed(speaker, seg, pcm, runs, msSinceOtherSpoke, atMs);
                    return;
                }

                final boolean speech = VoiceGate.isSpeech(pcm);
                seg.loudness = (float) VoiceGate.rms(pcm);
                seg.isSpeech = speech;
                seg.speechChecked = true;
                if (!speech) {
                    FakeFriendMod.LOGGER.info("[MimicVoice] клип {} отвергнут: не речь (rms {}, кусок {} кадров = {} мс, надо {})",
                            seg.id, String.format(java.util.Locale.ROOT, "%.4f", VoiceGate.rms(pcm)),
                            VoiceGate.longestVoicedRun(pcm), VoiceGate.longestVoicedRun(pcm) * 20,
                            VoiceGate.MIN_VOICED_RUN);
                    return;
                }
                FakeFriendMod.LOGGER.info("[MimicVoice] клип {} ПРИНЯТ с микрофона: {} мс звука, rms {}", seg.id,
                        seg.len * 20L,
                        String.format(java.util.Locale.ROOT, "%.4f", seg.loudness));
                if (!MindCompat.isOn()) return;
                // Фокус сменился, пока клип проверялся, — в мозг его не отдаём.
                if (seg.focusEpoch != VoiceFocus.focusState().epoch()) return;
                if (!VoiceFocus.worthTranscribing(speaker)) return;
                if (VoiceOptOut.isOptedOut(speaker)) return;
                if (MimicManager.anyAggressive) return;
                // Принятая мозгом реплика становится подсказкой для ответа.
                if (MindCompat.onUtterance(speaker, seg.id, pcm, msSinceOtherSpoke, seg.focusEpoch)) {
                    VoiceCues.offer(speaker, seg.id, msSinceOtherSpoke, atMs);
                }
            } catch (Throwable t) {
                // Проверка упала — сегмент считается речью, ошибка уходит в журнал.
                seg.isSpeech = true;
                seg.speechChecked = true;
                FakeFriendMod.LOGGER.warn("[MimicVoice] клип {} не проверился: {}", seg.id, t.toString());
            }
        });
    }

    // Куски речи от PHRASE_SPLIT_FROM_MS и длиннее режутся ещё раз по разрезам,
    // которые предлагает мозг; остальные куски остаются как есть.
    private static java.util.List<VoiceGate.Run> refineByPhrases(short[] pcm, java.util.List<VoiceGate.Run> runs) {
        if (runs.isEmpty() || !MindCompat.isOn()) return runs;
        List<VoiceGate.Run> out = new ArrayList<>(runs.size());
        for (VoiceGate.Run r : runs) {
            // Frames are 20 ms, so PHRASE_SPLIT_FROM_MS (2 s) equals 100 frames. Shorter runs are
            // kept whole.
            long ms = r.frames() * 20L;
            if (ms < PHRASE_SPLIT_FROM_MS) { out.add(r); continue; }
            // Frame indices become sample offsets at 960 samples per frame, clamped to the decoded
            // length. The decode may have come back shorter than len × 960.
            int from = Math.min(r.fromFrame() * OPUS_FRAME_SAMPLES, pcm.length);
            int to = Math.min(r.toFrame() * OPUS_FRAME_SAMPLES, pcm.length);
            if (to - from < OPUS_FRAME_SAMPLES) { out.add(r); continue; }
            long[] cuts = MindCompat.proposeCuts(Arrays.copyOfRange(pcm, from, to));
            if (cuts.length == 0) { out.add(r); continue; }
            int prev = r.fromFrame();
            for (long cut : cuts) {
                // Разрез в миллисекундах от начала куска, кадр — 20 мс.
                int at = r.fromFrame() + (int) (cut / 20L);
                if (at > prev && at < r.toFrame()) {
                    out.add(new VoiceGate.Run(prev, at));
                    prev = at;
                }
            }
            out.add(new VoiceGate.Run(prev, r.toFrame()));
        }
        if (out.size() > runs.size()) {
            FakeFriendMod.LOGGER.info("[MimicVoice] длинная фраза разрезана по знакам: {} → {} кусков",
                    runs.size(), out.size());
        }
        return out;
    }

    // Один кусок речи почти на всю длину клипа (без 8 кадров) — резать нечего.
    private static boolean coversWhole(java.util.List<VoiceGate.Run> runs, int len) {
        // "Whole" means exactly one run that misses at most 8 frames (160 ms) of the clip. For
        // example, a 120-frame clip with one run of 112 or more frames is not split.
        return runs.size() == 1 && runs.get(0).frames() >= len - 8;
    }

    // Режет клип на куски речи, заменяет им клип в библиотеке и кормит мозг
    // каждым куском отдельно; подсказка берётся только с последнего.
    private static void splitAndFeed(final UUID speaker, final Segment original, final short[] pcm,
                                     final java.util.List<VoiceGate.Run> runs,
                                     final long msSinceOtherSpoke, final long atMs) {
        java.util.List<Segment> pieces = new java.util.ArrayList<>(runs.size());
        java.util.List<short[]> pcms = new java.util.ArrayList<>(runs.size());
        for (VoiceGate.Run run : runs) {
            // Run bounds are clamped to the frame count. Pieces under MIN_SOUND_PACKETS (300 ms)
            // are dropped, just as short buffers are in closeCurrentSegment.
            int from = Math.min(run.fromFrame(), original.packets.length);
            int to = Math.min(run.toFrame(), original.packets.length);
            if (to - from < MIN_SOUND_PACKETS) continue;
            byte[][] frames = Arrays.copyOfRange(original.packets, from, to);
            int s0 = Math.min(from * OPUS_FRAME_SAMPLES, pcm.length);
            int s1 = Math.min(to * OPUS_FRAME_SAMPLES, pcm.length);
            short[] slice = Arrays.copyOfRange(pcm, s0, s1);
            // Кусок без достаточного размаха речью не считается.
            if (!VoiceGate.razmahOk(slice)) {
                FakeFriendMod.LOGGER.info("[MimicVoice] кусок {} мс не речь (размах {}, надо {}) — в библиотеку не кладу",
                        (to - from) * 20L,
                        String.format(java.util.Locale.ROOT, "%.1f", VoiceGate.razmah(slice)),
                        String.format(java.util.Locale.ROOT, "%.1f", VoiceGate.MIN_RAZMAH));
                continue;
            }
            // Pieces get fresh ids from SEGMENT_IDS but keep the original's focus epoch and
            // origin. They are marked as speech without being gated again.
            Segment piece = new Segment(java.util.Arrays.asList(frames), frames.length >= MIN_DIALOG_PACKETS,
                    original.focusEpoch, original.origin);
            piece.isSpeech = true;
            piece.speechChecked = true;
            pieces.add(piece);
            piece.loudness = (float) VoiceGate.rms(slice);
            pcms.add(slice);
        }
        // If no piece survives, the original is marked not-speech. It stays in the library but can
        // never be picked.
        if (pieces.isEmpty()) {
            original.isSpeech = false;
            original.speechChecked = true;
            return;
        }
        // The library swap happens before the mind is fed, so a piece id sent to the mind can
        // already be played.
        replaceInLibrary(speaker, original, pieces);
        FakeFriendMod.LOGGER.info("[MimicVoice] клип {} ({} мс) нарезан на {}: {}", original.id, original.len * 20,
                pieces.size(),
                pieces.stream().map(p -> p.len * 20 + " мс").collect(java.util.stream.Collectors.joining(" + ")));

        if (!MindCompat.isOn()) return;
        if (original.focusEpoch != VoiceFocus.focusState().epoch()) return;
        if (!VoiceFocus.worthTranscribing(speaker)) return;
        if (VoiceOptOut.isOptedOut(speaker)) return;
        for (int i = 0; i < pieces.size(); i++) {
            Segment piece = pieces.get(i);
            boolean last = i == pieces.size() - 1;
            if (MimicManager.anyAggressive) return;
            // Every piece is offered to the mind, but only the last piece can become a cue. An
            // aggressive mimic stops feeding the remaining pieces.
            if (MindCompat.onUtterance(speaker, piece.id, pcms.get(i), msSinceOtherSpoke, piece.focusEpoch) && last) {
                VoiceCues.offer(speaker, piece.id, msSinceOtherSpoke, atMs);
            }
        }
    }

    // Куски занимают место исходного сегмента в тех же deque'ах, счётчики
    // размера пересчитываются.
    private static void replaceInLibrary(UUID speaker, Segment original, java.util.List<Segment> pieces) {
        Recorder r = recorders.get(speaker);
        if (r == null) return;
        synchronized (r) {
            // If the original was already evicted or the library was reset, the counters are not
            // reduced, but the pieces are still added. A null recorder, for example after
            // forgetPlayer, leaves everything unchanged.
            if (r.dialogs.remove(original) || r.sounds.remove(original)) {
                r.totalPackets -= original.len;
                r.totalBytes -= original.bytes;
            }
            for (Segment piece : pieces) {
                if (piece.isDialog) {
                    r.dialogs.addLast(piece);
                } else {
                    r.sounds.addLast(piece);
                }
                r.totalPackets += piece.len;
                r.totalBytes += piece.bytes;
            }
        }
    }

    // Распаковывает весь клип в PCM для VoiceGate; null, если не вышло.
    private static short[] decodeToPcm(byte[][] packets) {
        if (voicechatServerApi == null || packets == null || packets.length == 0) return null;
        OpusDecoder decoder = null;
        try {
            decoder = voicechatServerApi.createDecoder();
            if (decoder == null) return null;
            // Space is reserved for 960 samples per frame (20 ms at 48 kHz). Empty or undecodable
            // frames are skipped, not filled with silence, so the PCM can be shorter than len ×
            // 960.
            short[] pcm = new short[packets.length * OPUS_FRAME_SAMPLES];
            int filled = 0;
            for (byte[] frame : packets) {
                if (frame == null || frame.length == 0) continue;
                short[] part = decoder.decode(frame);
                if (part == null) continue;
                int take = Math.min(part.length, pcm.length - filled);
                System.arraycopy(part, 0, pcm, filled, take);
                filled += take;
                if (filled >= pcm.length) break;
            }
            if (filled == 0) return null;
            // A trimmed copy is returned only when the buffer was not filled exactly.
            return filled == pcm.length ? pcm : java.util.Arrays.copyOf(pcm, filled);
        } catch (Throwable t) {
            return null;
        } finally {
            // The decoder is closed on every path, and errors during close are ignored.
            try { if (decoder != null) decoder.close(); } catch (Throwable ignored) {}
        }
    }

    // Играет случайный сегмент записи игрока голосом сущности.
    public static void playVoice(UUID playerUuid, Entity entity, int ignoredPacketCount) {
        if (voicechatServerApi == null) return;
        if (VoiceOptOut.isOptedOut(playerUuid)) return;

        UUID mimicUuid = entity.getUUID();
        Recorder r = recorders.get(playerUuid);
        if (r == null) return;

        Segment chosen;
        synchronized (r) {
            long now = System.currentTimeMillis();

            // Буфер, после которого уже была пауза, закрываем сразу, чтобы он
            // попал в выбор.
            if (r.lastPacketAtMs != 0L && now - r.lastPacketAtMs > GAP_MS) {
                closeCurrentSegment(r);
                r.lastPacketAtMs = now;
            }

            // The pick happens under the monitor. Emitting happens outside it, and reads only the
            // immutable frames.
            chosen = pickSegmentForMimic(r,  mimicUuid);
            if (chosen == null) return;
        }

        emit(playerUuid, entity, chosen);
    }

    // Играет конкретный сегмент записи игрока по id. false — сегмента уже нет
    // или он не ушёл в эфир.
    public static boolean playVoiceSegment(UUID playerUuid, Entity entity, long segmentId) {
        if (voicechatServerApi == null) return false;
        if (VoiceOptOut.isOptedOut(playerUuid)) return false;
        Recorder r = recorders.get(playerUuid);
        if (r == null) return false;

        Segment chosen = null;
        synchronized (r) {
            // Dialogs are searched first. Ids are globally unique, so at most one segment can
            // match.
            for (Segment s : r.dialogs) {
                if (s.id == segmentId) { chosen = s; break; }
            }
            if (chosen == null) {
                for (Segment s : r.sounds) {
                    if (s.id == segmentId) { chosen = s; break; }
                }
            }
        }
        if (chosen == null) return false;
        return emit(playerUuid, entity, chosen);
    }

    // Пустой кадр — метка конца сегмента в очереди.
    private static final byte[] EMPTY = new byte[0];

    // Кладёт выбранный сегмент в эфир от имени сущности с учётом бюджета
    // речи и предела очереди.
    private static boolean emit(UUID owner, Entity entity, Segment chosen) {
        // Играется только подлинная запись.
        if (!chosen.origin.isAuthentic()) {
            FakeFriendMod.LOGGER.warn("[MimicVoice] клип {} НЕ ВЫПУЩЕН В ЭФИР: происхождение {}, а играется только настоящая запись микрофона",
                    chosen.id, chosen.origin);
            return false;
        }

        UUID mimicUuid = entity.getUUID();
        SpeechBudget budget = budgets.computeIfAbsent(mimicUuid, k -> new SpeechBudget());
        long nowMs = System.currentTimeMillis();
        // Each mimic has a fixed 3-minute window that starts at its first emit after the previous
        // window expired. Within one window it can spend at most 1800 frames, which is 36 s of
        // audio.
        if (budget.windowStartMs == 0L || nowMs - budget.windowStartMs > SPEECH_WINDOW_MS) {
            budget.windowStartMs = nowMs;
            budget.spent = 0;
        }
        if (budget.spent >= SPEECH_WINDOW_BUDGET) return false;

        MimicEntity speaker = entity instanceof MimicEntity m ? m : null;
        byte[][] frames = chosen.packets;
        // Бледный охотник играет пониженную версию, если она уже готова.
        if (speaker != null && speaker.isPaleHunter()) {
            // A lowered copy is used only when prepareLowVoices has already built it. Otherwise
            // the original frames play. The budget and the queue cap are both charged using the
            // length actually played.
            byte[][] low = loweredSegments.get(new LowKey(owner, chosen.id));
            if (low != null) frames = low;
        }
        int len = frames.length;
        int allowed = SPEECH_WINDOW_BUDGET - budget.spent;
        // A segment larger than the remaining window allowance is skipped, not truncated.
        if (allowed <= 0 || len > allowed) return false;
        final EntityAudioChannel channel = obtainChannel(entity);
        if (channel == null) return false;
        // Hard cap: shed the whole segment rather than part of it.
        if (queueDepth + len > QUEUE_HARD_CAP) {
            droppedPackets.addAndGet(len);
            FakeFriendMod.LOGGER.warn("[MimicVoice] queue at cap ({}), dropping a {}-packet segment",
                    queueDepth, len);
            return false;
        }

        // The segment is marked used and the budget is charged only after every check has passed.
        // A refused emit leaves both unchanged.
        Map<Long, Long> used = usedOf(mimicUuid);
        used.put(chosen.id, System.currentTimeMillis());
        budget.spent += len;

        if (speaker != null) speaker.setSpeaking(true);
        // Frames are stamped 20 ms apart starting now. The drain then releases them in real time,
        // and the end marker comes due 20 ms after the last frame.
        long next = System.nanoTime();
        for (byte[] opus : frames) {
            audioPacketQueue.offer(new AudioPacket(mimicUuid, owner, channel, speaker, opus, next));
            next += 20_000_000L;
        }
        audioPacketQueue.offer(new AudioPacket(mimicUuid, owner, channel, speaker, EMPTY, next));
        // The extra 1 is for the end marker. The drain also decrements once for it.
        queueDepth += len + 1;
        return true;
    }

    /**
     * Выбирает сегмент для мимика, избегая недавно сыгранных им. Если
     * подходящих не осталось, список сыгранных очищается и выбор повторяется.
     */
    private static Segment pickSegmentForMimic(Recorder r, UUID mimicUuid) {
        // Avoiding recent segments is best effort. When every segment was used in the last 90 s,
        // the history is cleared and the pick runs again rather than returning nothing.
        Map<Long, Long> used = usedOf(mimicUuid);
        Segment seg = pickAvoidingUsed(r, used);
        if (seg != null) return seg;
        used.clear();
        return pickAvoidingUsed(r, used);
    }

    private static Segment pickAvoidingUsed(Recorder r, Map<Long, Long> used) {
        // 70% of picks prefer dialogs. An empty or fully excluded pool falls back to the other
        // pool.
        boolean wantDialog = java.util.concurrent.ThreadLocalRandom.current().nextDouble() < 0.7;
        Segment seg = wantDialog ? pickWeighted(r.dialogs, used) : pickWeighted(r.sounds, used);
        if (seg == null) seg = wantDialog ? pickWeighted(r.sounds, used) : pickWeighted(r.dialogs, used);
        return seg;
    }

    // Случайный сегмент из пула с весом по длине.
    private static Segment pickWeighted(ArrayDeque<Segment> pool, Map<Long, Long> used) {
        if (pool.isEmpty()) return null;
        ArrayList<Segment> candidates = new ArrayList<>(pool.size());
        int weightSum = 0;
        for (Segment s : pool) {
            // Только проверенная речь.
            if (!s.passedSpeechGate()) continue;
            // Только подлинная запись.
            if (!s.origin.isAuthentic()) continue;
            if (recentlyUsed(used, s.id)) continue;
            candidates.add(s);
            // The weight is the segment length in frames, so a 200-frame clip is twice as likely
            // as a 100-frame clip. The minimum of 1 keeps nextInt's bound positive.
            weightSum += Math.max(1, s.len);
        }
        if (candidates.isEmpty()) return null;
        int roll = java.util.concurrent.ThreadLocalRandom.current().nextInt(weightSum);
        int acc = 0;
        for (Segment s : candidates) {
            acc += Math.max(1, s.len);
            if (roll < acc) return s;
        }
        // Only reachable if the roll loop fails to return. Since roll < weightSum, the loop always
        // returns first.
        return candidates.get(candidates.size() - 1);
    }

    private static EntityAudioChannel obtainChannel(Entity entity) {
        UUID uuid = entity.getUUID();
        EntityAudioChannel cached = entityChannels.get(uuid);
        if (cached != null) return cached;
        try {
            de.maxhenkel.voicechat.api.Entity apiEntity = voicechatServerApi.fromEntity(entity);
            if (apiEntity == null) return null;
            EntityAudioChannel ch = voicechatServerApi.createEntityAudioChannel(uuid, apiEntity);
            if (ch == null) return null;
            // The channel range is fixed at 32 blocks. The channel is cached per entity until a
            // send fails, endEncounter runs, or the process stops.
            ch.setDistance(32.0f);
            entityChannels.put(uuid, ch);
            return ch;
        } catch (Exception e) {
            FakeFriendMod.LOGGER.error("[MimicVoice] failed to create audio channel", e);
            return null;
        }
    }

    // Per-tick cap on packets sent by processAudioPacketQueue.
    private static final int MAX_PACKETS_PER_TICK = 40;

    // Called every server tick to send the queued audio packets that are due.
    public static void processAudioPacketQueue() {
        if (voicechatServerApi == null) return;
        AudioPacket head = audioPacketQueue.peek();
        if (head == null) return;
        long startNanos = System.nanoTime();

        long currentNanos = startNanos;
        int processed = 0;
        AudioPacket packet;
        // Drain until the queue empties, the head is still in the future,
        // or the per-tick budget is spent.
        while ((packet = audioPacketQueue.peek()) != null
                && packet.scheduleTimeNanos - currentNanos <= 1_000_000L
                && processed < MAX_PACKETS_PER_TICK) {
            packet = audioPacketQueue.poll();
            processed++;
            // Live frames are counted in their link's inFlight, not in queueDepth. Only recorded
            // frames and end markers were added to queueDepth by emit, so only those are taken
            // back off here.
            if (packet.liveLink instanceof LiveLink live) {
                live.inFlight.decrementAndGet();
                // Live packets don't count in queueDepth; they keep the mimic speaking.
                if (packet.mimic != null && !packet.mimic.isRemoved()) packet.mimic.setSpeaking(true);
            } else {
                queueDepth--;
            }
            // An empty payload is the end marker emit adds after each segment. It closes the
            // mimic's mouth and is never sent to the channel.
            if (packet.opusData.length == 0) {
                if (packet.mimic != null && !packet.mimic.isRemoved()) packet.mimic.setSpeaking(false);
                continue; // end-of-segment sentinel
            }
            try {
                packet.channel.send(packet.opusData);
            } catch (Exception e) {
                // Канал умер: снимаем все кадры этой сущности и забываем канал.
                FakeFriendMod.LOGGER.warn("[MimicVoice] channel send failed for {}, purging its queue", packet.entityUuid);
                // A failed send removes every queued frame for this entity, including later
                // segments, and drops the cached channel. The next emit or startLive then builds a
                // new channel through obtainChannel.
                purgeQueueFor(packet.entityUuid);
                entityChannels.remove(packet.entityUuid);
            }
        }

        // Watchdog for live links, after the send loop.
        tickLiveWatchdog();

        long elapsed = System.nanoTime() - startNanos;
        drainTotalPackets.addAndGet(processed);
        drainWorstNanos.accumulateAndGet(elapsed, Math::max);
    }

    // Снимает из очереди все кадры сущности.
    private static void purgeQueueFor(UUID entityUuid) {
        // The removed count comes from the size before and after. All matching entries are
        // removed, both recorded and live; only the recorded ones come off queueDepth, which is
        // floored at 0.
        int before = audioPacketQueue.size();
        int[] recorded = {0};
        audioPacketQueue.removeIf(p -> {
            if (!p.entityUuid.equals(entityUuid)) return false;
            if (releaseLive(p)) recorded[0]++;
            return true;
        });
        int removed = before - audioPacketQueue.size();
        queueDepth = Math.max(0, queueDepth - recorded[0]);
        if (removed > 0) FakeFriendMod.LOGGER.info("[MimicVoice] purged {} queued packets for {}", removed, entityUuid);
    }

    // Снятый из очереди живой кадр возвращается в inFlight своей трансляции. true — кадр не
    // живой: записанные кадры и концы считаются в queueDepth.
    private static boolean releaseLive(AudioPacket p) {
        if (!(p.liveLink instanceof LiveLink live)) return true;
        live.inFlight.decrementAndGet();
        return false;
    }

    /** Stops a mimic mid-phrase by dropping its queued frames. */
    public static void cutOff(UUID mimicUuid) {
        purgeQueueFor(mimicUuid);
    }

    // Самый громкий подходящий сегмент игрока; -1, если такого нет.
    public static long loudestSegment(UUID playerUuid, boolean shortOnly) {
        if (VoiceOptOut.isOptedOut(playerUuid)) return -1L;
        Recorder r = recorders.get(playerUuid);
        if (r == null) return -1L;
        Segment best = null;
        synchronized (r) {
            best = loudestOf(r.dialogs, shortOnly, best);
            best = loudestOf(r.sounds, shortOnly, best);
        }
        return best == null ? -1L : best.id;
    }

    // До count самых громких подходящих сегментов игрока, от громкого к тихому.
    public static long[] loudestSegments(UUID playerUuid, boolean shortOnly, int count) {
        if (VoiceOptOut.isOptedOut(playerUuid)) return new long[0];
        Recorder r = recorders.get(playerUuid);
        if (r == null || count <= 0) return new long[0];
        java.util.List<Segment> found = new java.util.ArrayList<>();
        synchronized (r) {
            collectLoud(r.dialogs, shortOnly, found);
            collectLoud(r.sounds, shortOnly, found);
        }
        // Sorted loudest first. Segments never scored keep a loudness of 0 and sort last.
        found.sort((a, b) -> Float.compare(b.loudness, a.loudness));
        int n = Math.min(count, found.size());
        long[] out = new long[n];
        for (int i = 0; i < n; i++) out[i] = found.get(i).id;
        return out;
    }

    private static void collectLoud(ArrayDeque<Segment> pool, boolean shortOnly, java.util.List<Segment> into) {
        for (Segment s : pool) {
            if (!s.passedSpeechGate()) continue;
            // Only authentic recordings.
            if (!s.origin.isAuthentic()) continue;
            // 75 frames × 20 ms = 1.5 s. Longer clips are skipped when only short ones are wanted.
            if (shortOnly && s.len > SHOUT_MAX_PACKETS) continue; // > 1.5 s
            into.add(s);
        }
    }

    private static Segment loudestOf(ArrayDeque<Segment> pool, boolean shortOnly, Segment best) {
        for (Segment s : pool) {
            if (!s.passedSpeechGate()) continue;
            // Only authentic recordings.
            if (!s.origin.isAuthentic()) continue;
            if (shortOnly && s.len > SHOUT_MAX_PACKETS) continue;
            if (best == null || s.loudness > best.loudness) best = s;
        }
        return best;
    }

    // Сегменты игрока, которые мимик может сыграть сейчас: проверенная
    // подлинная речь, не сыгранная недавно и влезающая в остаток бюджета.
    public static long[] allowedSegments(UUID playerUuid, UUID mimicUuid) {
        if (VoiceOptOut.isOptedOut(playerUuid)) return new long[0];
        Recorder r = recorders.get(playerUuid);
        if (r == null) return new long[0];
        SpeechBudget budget = budgets.get(mimicUuid);
        int spent = budget == null ? 0 : budget.spent;
        // An expired window counts as empty here but is not reset. emit does the reset when it
        // next plays.
        if (budget != null && budget.windowStartMs != 0L
                && System.currentTimeMillis() - budget.windowStartMs > SPEECH_WINDOW_MS) {
            spent = 0;
        }
        int room = SPEECH_WINDOW_BUDGET - spent;
        if (room <= 0) return new long[0];

        Map<Long, Long> used = usedByMimic.get(mimicUuid);
        List<Long> out = new ArrayList<>();
        synchronized (r) {
            collectAllowed(r.owner, r.dialogs, used, room, out);
            collectAllowed(r.owner, r.sounds, used, room, out);
            // Clearing `used` here changes the same map emit and pickSegmentForMimic use, so the
            // restart also applies to later picks.
            if (out.isEmpty() && used != null && !used.isEmpty()) {
                // Мимик сыграл всё — лучше повториться, чем замолчать.
                used.clear();
                collectAllowed(r.owner, r.dialogs, used, room, out);
                collectAllowed(r.owner, r.sounds, used, room, out);
                if (!out.isEmpty()) {
                    FakeFriendMod.LOGGER.info("[MimicVoice] мимик {} обошёл всю библиотеку — круг начинается заново ({} клипов)",
                            mimicUuid.toString().substring(0, 8), out.size());
                }
            }
        }
        long[] arr = new long[out.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = out.get(i);
        return arr;
    }

    private static void collectAllowed(UUID owner, ArrayDeque<Segment> pool, Map<Long, Long> used, int room, List<Long> out) {
        for (Segment s : pool) {
            if (!s.passedSpeechGate()) continue;
            if (!s.origin.isAuthentic()) continue;
            if (recentlyUsed(used, s.id)) continue;
            // Длину считаем по пониженной версии, если она есть.
            int len = loweredSegments.getOrDefault(new LowKey(owner, s.id), s.packets).length;
            if (len > room) continue;
            out.add(s.id);
        }
    }

    // Сколько кадров лежит в библиотеке игрока.
    public static int getBufferSize(UUID playerUuid) {
        Recorder r = recorders.get(playerUuid);
        if (r == null) return 0;
        synchronized (r) {
            return r.totalPackets;
        }
    }

    // Конец встречи мимика: забываем сыгранное, бюджет, очередь и канал.
    public static void endEncounter(UUID mimicUuid) {
        usedByMimic.remove(mimicUuid);
        budgets.remove(mimicUuid);
        purgeQueueFor(mimicUuid);
        entityChannels.remove(mimicUuid);
    }

    // Стирает библиотеку игрока вместе с пониженными версиями.
    public static void resetPlayerLibrary(UUID playerUuid) {
        // Lowered copies are removed under the monitor, before the recorder leaves the map.
        Recorder gone = recorders.get(playerUuid);
        if (gone != null) {
            synchronized (gone) {
                for (Segment s : gone.dialogs) loweredSegments.remove(new LowKey(playerUuid, s.id));
                for (Segment s : gone.sounds) loweredSegments.remove(new LowKey(playerUuid, s.id));
            }
        }
        recorders.remove(playerUuid);
        MimicManager.updateBuffer(playerUuid, 0);
        MindCompat.forgetSpeaker(playerUuid);
    }

    // Игрок отказался от записи: стираем библиотеку, трансляции и его кадры в очереди.
    public static void forgetPlayer(UUID playerUuid) {
        if (playerUuid == null) return;
        // The recorder is taken out of the map first, so new packets create a fresh one.
        // captureVoice's check under the monitor then drops it if the player is still opted out.
        Recorder r = recorders.remove(playerUuid);
        int clips = 0;
        if (r != null) {
            synchronized (r) {
                clips = r.dialogs.size() + r.sounds.size();
                for (Segment s : r.dialogs) loweredSegments.remove(new LowKey(r.owner, s.id));
                for (Segment s : r.sounds) loweredSegments.remove(new LowKey(r.owner, s.id));
                r.dialogs.clear();
                r.sounds.clear();
                r.current.clear();
                r.totalBytes = 0L;
                r.totalPackets = 0;
            }
        }
        // Live links for this player are removed before purging, so broadcastLive can't queue new
        // frames behind the purge.
        liveLinks.entrySet().removeIf(e -> playerUuid.equals(e.getValue().player));
        int purged = purgeVoiceOf(playerUuid);
        MimicManager.updateBuffer(playerUuid, 0);
        MindCompat.forgetSpeaker(playerUuid);
        FakeFriendMod.LOGGER.info("[MimicVoice] голос {} забыт по отказу: клипов было {}, из очереди снято кадров {}",
                playerUuid.toString().substring(0, 8), clips, purged);
    }

    // Пониженные версии сегментов, общие для всех мимиков.
    private static final Map<LowKey, byte[][]> loweredSegments = new ConcurrentHashMap<>();
    private static final AtomicBoolean lowering = new AtomicBoolean(false);
    // Сэмплов в одном кадре Opus (20 мс).
    private static final int OPUS_FRAME_SAMPLES = 960;
    // Коэффициент растяжки: звук становится ниже и длиннее.
    private static final float LOW_PITCH_RATIO = 0.78f;

    // Когда мимик играл какой сегмент: мимик -> (id сегмента -> время).
    private static final Map<UUID, Map<Long, Long>> usedByMimic = new ConcurrentHashMap<>();

    // Через сколько сыгранный сегмент снова можно играть.
    private static final long REUSE_AFTER_MS = 90_000L;

    private static boolean recentlyUsed(Map<Long, Long> used, long id) {
        if (used == null) return false;
        Long at = used.get(id);
        return at != null && System.currentTimeMillis() - at < REUSE_AFTER_MS;
    }

    private static Map<Long, Long> usedOf(UUID mimicUuid) {
        return usedByMimic.computeIfAbsent(mimicUuid, k -> new ConcurrentHashMap<>());
    }

    /**
     * Готовит в фоновом потоке пониженные версии всех сегментов, которых ещё
     * нет. Одновременно работает только один такой поток.
     */
    public static void prepareLowVoices() {
        if (voicechatServerApi == null) return;
        // Only one lowering worker runs at a time. A call made while one is running is a no-op,
        // and segments added meanwhile wait for the next call.
        if (!lowering.compareAndSet(false, true)) return;
        Thread worker = new Thread(() -> {
            int done = 0, frames = 0;
            try {
                for (Recorder r : recorders.values()) {
                    if (VoiceOptOut.isOptedOut(r.owner)) continue; // отказался от записи
                    java.util.List<Segment> all = new ArrayList<>();
                    // The segment list is copied under the monitor. The slow encode runs without
                    // the monitor.
                    synchronized (r) {
                        all.addAll(r.dialogs);
                        all.addAll(r.sounds);
                    }
                    for (Segment seg : all) {
                        // Segments that already have a lowered copy are skipped, so repeated calls
                        // only process new segments.
                        if (loweredSegments.containsKey(new LowKey(r.owner, seg.id))) continue;
                        byte[][] low = lowerPitch(seg.packets);
                        if (low != null) {
                            loweredSegments.put(new LowKey(r.owner, seg.id), low);
                            done++;
                            frames += low.length;
                        }
                    }
                }
                FakeFriendMod.LOGGER.info("[MimicVoice] низкий голос готов: сегментов {}, кадров {}", done, frames);
            } catch (Throwable t) {
                FakeFriendMod.LOGGER.warn("[MimicVoice] понижение голоса не удалось: {}", t.toString());
            } finally {
                lowering.set(false);
            }
        }, "fakefriend-low-voice");
        worker.setDaemon(true);
        worker.start();
    }

    /** Сбрасывает уже собранные пониженные версии. */
    public static void clearLowVoices() {
        loweredSegments.clear();
    }

    /** Понижает сегмент растяжкой в 1/LOW_PITCH_RATIO раза: звук ниже и длиннее. */
    private static byte[][] lowerPitch(byte[][] packets) {
        if (packets == null || packets.length == 0) return null;
        OpusDecoder decoder = null;
        OpusEncoder encoder = null;
        try {
            decoder = voicechatServerApi.createDecoder();
            encoder = voicechatServerApi.createEncoder();
            if (decoder == null || encoder == null) return null;

            // Весь сегмент одним PCM, потом нарезка под кадр.
            short[] pcm = new short[packets.length * OPUS_FRAME_SAMPLES];
            int filled = 0;
            for (byte[] frame : packets) {
                if (frame == null || frame.length == 0) continue;
                short[] part = decoder.decode(frame);
                if (part == null) continue;
                int take = Math.min(part.length, pcm.length - filled);
                System.arraycopy(part, 0, pcm, filled, take);
                filled += take;
                if (filled >= pcm.length) break;
            }
            if (filled == 0) return null;

            // Растяжка с линейной интерполяцией между соседними сэмплами.
            int outLen = (int) (filled / LOW_PITCH_RATIO);
            short[] slow = new short[outLen];
            for (int i = 0; i < outLen; i++) {
                float src = i * LOW_PITCH_RATIO;
                int lo = (int) src;
                // `hi` is clamped to the last filled sample. With src < filled, `lo` always stays
                // in range.
                int hi = Math.min(lo + 1, filled - 1);
                float frac = src - lo;
                slow[i] = (short) (pcm[lo] * (1f - frac) + pcm[hi] * frac);
            }

            int frames = (outLen + OPUS_FRAME_SAMPLES - 1) / OPUS_FRAME_SAMPLES;
            java.util.List<byte[]> out = new java.util.ArrayList<>(frames);
            for (int i = 0; i < frames; i++) {
                short[] frame = new short[OPUS_FRAME_SAMPLES];
                int from = i * OPUS_FRAME_SAMPLES;
                int take = Math.min(OPUS_FRAME_SAMPLES, outLen - from);
                System.arraycopy(slow, from, frame, 0, take);
                byte[] enc = encoder.encode(frame);
                // Frames that encode to nothing are skipped, so the result can have fewer than the
                // computed frame count.
                if (enc != null && enc.length > 0) out.add(enc);
            }
            return out.isEmpty() ? null : out.toArray(new byte[0][]);
        } catch (Throwable t) {
            FakeFriendMod.LOGGER.warn("[MimicVoice] сегмент не понизился: {}", t.toString());
            return null;
        } finally {
            try { if (decoder != null) decoder.close(); } catch (Throwable ignored) {}
            try { if (encoder != null) encoder.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Only touched by emit and allowedSegments. A window of 0 means it has not started yet.
     */
    private static final class SpeechBudget {
        long windowStartMs;
        int spent;
    }

    // Бюджет речи каждого мимика в текущем окне.
    private static final Map<UUID, SpeechBudget> budgets = new ConcurrentHashMap<>();

    // ----- Live voice transmission -----
    // The mimic speaks in real time with the player's voice: each incoming
    // microphone packet of the player is queued to the mimic's entity channel.

    private static final int LIVE_MAX_INFLIGHT = 10;
    private static final Map<UUID, LiveLink> liveLinks = new ConcurrentHashMap<>();

    private static final class LiveLink {
        final UUID player;
        final EntityAudioChannel channel;
        final MimicEntity mimic;
        // Кадров этой трансляции в очереди, ещё не отправленных.
        final AtomicInteger inFlight = new AtomicInteger(0);
        LiveLink(UUID player, EntityAudioChannel channel, MimicEntity mimic) {
            this.player = player;
            this.channel = channel;
            this.mimic = mimic;
        }
    }

    /**
     * Включает живую трансляцию микрофона игрока на мимика. Возвращает false,
     * если voicechat API недоступен, игрок отказался от записи или канал не
     * создался; true, если трансляция уже шла или включена.
     */
    public static boolean startLive(MimicEntity mimic, UUID playerUuid) {
        if (voicechatServerApi == null || mimic == null || playerUuid == null) return false;
        // Отказался от записи — и трансляции нет.
        if (VoiceOptOut.isOptedOut(playerUuid)) return false;
        // A mimic that already has a link keeps its current player. A call with a different player
        // returns true without rebinding.
        if (liveLinks.containsKey(mimic.getUUID())) return true;
        EntityAudioChannel channel = obtainChannel(mimic);
        if (channel == null) return false;
        liveLinks.put(mimic.getUUID(), new LiveLink(playerUuid, channel, mimic));
        FakeFriendMod.LOGGER.info("[MimicVoice] живая трансляция включена: мимик {} говорит голосом {}",
                mimic.getUUID().toString().substring(0, 8), playerUuid.toString().substring(0, 8));
        return true;
    }

    /** Снимает живую трансляцию. Уже поставленные кадры доиграют. */
    public static void stopLive(UUID mimicUuid) {
        LiveLink gone = liveLinks.remove(mimicUuid);
        if (gone != null) {
            FakeFriendMod.LOGGER.info("[MimicVoice] живая трансляция закрыта: мимик {}",
                    mimicUuid.toString().substring(0, 8));
        }
    }

    /** Есть ли у мимика открытая трансляция. */
    public static boolean isLive(UUID mimicUuid) {
        return liveLinks.containsKey(mimicUuid);
    }

    /** Сколько сейчас живых трансляций. */
    public static int liveCount() {
        return liveLinks.size();
    }

    /**
     * Ставит пакет микрофона в очередь каждой трансляции этого игрока, пока
     * у неё не больше LIVE_MAX_INFLIGHT кадров в пути.
     */
    private static void broadcastLive(UUID speaker, byte[] opus) {
        if (liveLinks.isEmpty()) return;
        for (LiveLink link : liveLinks.values()) {
            if (!link.player.equals(speaker)) continue;
            if (link.mimic == null || link.mimic.isRemoved()) continue;
            // At most 10 live frames per link can wait in the queue, about 200 ms. Packets beyond
            // that are dropped, not delayed, so the mimic stays close to real time.
            if (link.inFlight.get() >= LIVE_MAX_INFLIGHT) continue;
            link.inFlight.incrementAndGet();
            // Live frames are due immediately, and they are not followed by an end marker.
            audioPacketQueue.offer(new AudioPacket(link.mimic.getUUID(), speaker,
                    link.channel, link.mimic, opus, System.nanoTime(), link));
        }
    }

    /** Закрывает трансляции, чей мимик исчез. */
    public static void tickLiveWatchdog() {
        if (liveLinks.isEmpty()) return;
        liveLinks.entrySet().removeIf(e -> {
            MimicEntity m = e.getValue().mimic;
            boolean dead = m == null || m.isRemoved();
            if (dead) {
                FakeFriendMod.LOGGER.info("[MimicVoice] сторож закрыл трансляцию мимика {}",
                        e.getKey().toString().substring(0, 8));
            }
            return dead;
        });
    }

    // A shout: 75 packets = 1.5 seconds (one Opus packet = 20 ms).
    private static final int SHOUT_MAX_PACKETS = 75;

    /**
     * Снимает из очереди все непустые кадры голоса игрока и гасит рот у
     * затронутых мимиков. Возвращает число снятых кадров.
     */
    private static int purgeVoiceOf(UUID owner) {
        int removed = 0;
        int recorded = 0;
        java.util.Set<MimicEntity> affectedMimics = new java.util.HashSet<>();
        Iterator<AudioPacket> it = audioPacketQueue.iterator();
        while (it.hasNext()) {
            AudioPacket p = it.next();
            // End markers are kept so the queue's speaking state stays consistent. Instead, the
            // affected mimics are silenced directly after the loop.
            if (owner.equals(p.voiceOwner) && p.opusData.length != 0) {
                it.remove();
                removed++;
                if (p.mimic != null) affectedMimics.add(p.mimic);
                if (releaseLive(p)) recorded++;
            }
        }
        queueDepth = Math.max(0, queueDepth - recorded);
        for (MimicEntity m : affectedMimics) {
            if (!m.isRemoved()) m.setSpeaking(false);
        }
        return removed;
    }

    public static List<String> statusLines() {
        List<String> out = new ArrayList<>();
        out.add(String.format("voice: queue=%d/%d  sent=%d  dropped=%d",
                queueDepth, QUEUE_HARD_CAP, drainTotalPackets.get(), droppedPackets.get()));
        out.add(String.format("voice: worst drain=%.2f ms  (тик = 50 ms)", drainWorstNanos.get() / 1_000_000d));
        out.add("voice: recorders=" + recorders.size() + "  channels=" + entityChannels.size());
        out.add(String.format("voice: свидание жертв=%d · пакетов жертвы=%d · чужих отброшено=%d",
                VoiceFocus.victimCount(), dateVictimPackets.get(), dateForeignPackets.get()));
        return out;
    }

    /** Те же строки — для окна в игре. */
    public static List<net.minecraft.network.chat.Component> statusText() {
        List<net.minecraft.network.chat.Component> out = new ArrayList<>();
        out.add(net.minecraft.network.chat.Component.literal(
                String.format(java.util.Locale.ROOT, "voice: queue=%d/%d  sent=%d  dropped=%d",
                        queueDepth, QUEUE_HARD_CAP, drainTotalPackets.get(), droppedPackets.get())));
        out.add(voiceLine("status.fakefriend.voice.drain", "worst drain=%s ms  (тик = 50 ms)",
                String.format(java.util.Locale.ROOT, "%.2f", drainWorstNanos.get() / 1_000_000d)));
        out.add(net.minecraft.network.chat.Component.literal(
                "voice: recorders=" + recorders.size() + "  channels=" + entityChannels.size()));
        out.add(voiceLine("status.fakefriend.voice.encounter",
                "свидание жертв=%s · пакетов жертвы=%s · чужих отброшено=%s",
                VoiceFocus.victimCount(), dateVictimPackets.get(), dateForeignPackets.get()));
        return out;
    }

    /** Строка «voice: » с переводимым хвостом и русским шаблоном. */
    private static net.minecraft.network.chat.Component voiceLine(String key, String ru, Object... args) {
        return net.minecraft.network.chat.Component.literal("voice: ")
                .append(dev.milaria.fakefriend.ModText.c(key, ru, args));
    }

    /** Обнуляет счётчики статуса. */
    public static void resetStats() {
        drainWorstNanos.set(0);
        drainTotalPackets.set(0);
        droppedPackets.set(0);
        dateVictimPackets.set(0);
        dateForeignPackets.set(0);
    }
}
