/*
 * Drives the mind end to end through MindApi. A one-time setup starts two local HTTP servers on
 * free loopback ports, writes a config file that points the speech and judge URLs at them, starts
 * the Mind singleton and sets a voice focus epoch. Setup then records short phrases spoken by
 * COPIED and keeps their clip ids in LIB by text, and those ids serve as the allowed replies. All
 * tests share this static state, so clip ids come from one counter and say feeds every clip with
 * EPOCH.
 */
package dev.milaria.fakefriend_ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.milaria.fakefriend_ai.mind.Mind;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.JudgeServer;
import standin.SpeechServer;
import standin.ToneCode;

import static org.junit.jupiter.api.Assertions.*;

/** The mind's jobs through MindApi, as the main mod calls them, against the speech and judge stand-ins. */
class MindApiTest {

    /**
     * onUtterance must be given this same epoch for a clip to be taken, as the EPOCH + 1 check in
     * speechInBecomesText shows.
     */
    static final long EPOCH = 7;
    static final UUID COPIED = UUID.randomUUID(), VICTIM = UUID.randomUUID(), MIMIC = UUID.randomUUID();
    /**
     * Insertion order is kept, so allowed() lists ids in the order the phrases were spoken.
     */
    static final Map<String, Long> LIB = new LinkedHashMap<>();
    /**
     * Grows by one per clip. Tests that call onUtterance directly also increment it, so no id is
     * reused.
     */
    static long nextId = 100;
    static Path cfgFile;

    @TempDir
    static Path dir;

    @BeforeAll
    static void up() throws Exception {
        // Each port is released before its server binds it, so the number is only likely to still
        // be free.
        int speech = freePort(), judge = freePort();
        SpeechServer.main(new String[]{"--port", "" + speech});
        JudgeServer.main(new String[]{"--port", "" + judge});
        cfgFile = dir.resolve(MindConfig.FILE);
        // names.igrok2 supplies the names that accusationOf matches for player igrok2.
        Files.writeString(cfgFile, "whisper.url=http://127.0.0.1:" + speech + "\njudge.provider=ollama\n"
                + "ollama.url=http://127.0.0.1:" + judge + "\nnames.igrok2=Ксения,Ксюша\n");
        Mind.get().start(MindConfig.load(cfgFile));
        // Only VICTIM is in focus, yet the COPIED clips below are still taken, because say asserts
        // true for each.
        MindApi.setVoiceFocus(EPOCH, new UUID[]{VICTIM});
        for (String p : List.of("да", "нормально", "иду", "я у дома", "не знаю", "ладно", "привет", "нет, это я", "ай"))
            LIB.put(p, say(COPIED, p, -1));
    }

    static int freePort() throws Exception {
        // Port 0 makes the system pick a free port. The socket is closed by try-with-resources
        // once the number is read.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** One clip of TEXT in tone code, fed as the voice chat plugin does, awaited until heard. */
    static long say(UUID who, String text, long msSinceOther) throws InterruptedException {
        long id = nextId++;
        assertTrue(MindApi.onUtterance(who, id, ToneCode.pcm48(text), msSinceOther, EPOCH), text);
        // Polls every 20 ms up to 250 times, about five seconds. On timeout it returns the id
        // anyway, and the caller's assertions fail instead.
        for (int i = 0; i < 250 && !Mind.get().isTranscribed(id); i++) Thread.sleep(20);
        return id;
    }

    static long[] allowed() {
        return LIB.values().stream().mapToLong(Long::longValue).toArray();
    }

    /** requestReply with the mod's deadline 0, then pollDecision until it is not THINKING. */
    static long reply(long cue) throws InterruptedException {
        MindApi.requestReply(MIMIC, COPIED, cue, allowed(), 0);
        long d = MindApi.THINKING;
        // Up to 400 polls of 20 ms, about eight seconds. A result still THINKING at the end is
        // returned as is.
        for (int i = 0; i < 400 && d == MindApi.THINKING; i++) {
            Thread.sleep(20);
            d = MindApi.pollDecision(MIMIC);
        }
        return d;
    }

    @Test
    void speechInBecomesText() throws Exception {
        long id = say(VICTIM, "ты где?", 0);
        assertEquals("ты где?", MindApi.textOf(id));
        assertEquals(MindApi.KIND_SPEECH, MindApi.speechKind(id));
        assertTrue(MindApi.libraryReady(COPIED));
        assertFalse(MindApi.libraryReady(UUID.randomUUID()));
        // a clip of a stale focus epoch is not taken
        assertFalse(MindApi.onUtterance(VICTIM, nextId++, ToneCode.pcm48("да"), 0, EPOCH + 1));
    }

    @Test
    void replyDecisionTakesItsRoad() throws Exception {
        long cue = say(VICTIM, "ты у дома?", 0);
        long d = reply(cue);
        assertEquals(LIB.get("да"), d);
        // lastAnswer holds the cue id at index 0 and the road taken at index 2.
        long[] last = MindApi.lastAnswer(MIMIC);
        assertEquals(cue, last[0]);
        assertEquals(MindApi.ROAD_JUDGE, last[2]);
        assertEquals(MindApi.SILENCE, MindApi.pollDecision(MIMIC), "handed over once");

        assertEquals(LIB.get("нет, это я"), reply(say(VICTIM, "ты мимик", 0)));
        assertEquals(MindApi.ROAD_DENIAL, MindApi.lastAnswer(MIMIC)[2]);

        // a farewell needs no answer and shares no word with any: the judge keeps silent
        assertEquals(MindApi.DECLINED, reply(say(VICTIM, "пока", 0)));
    }

    @Test
    void openingIsADutyLine() {
        // The pain sound must never be picked as an opening. An empty allowed list gives SILENCE.
        long id = MindApi.pickOpening(MIMIC, COPIED, allowed(), true);
        assertTrue(LIB.containsValue(id) && id != LIB.get("ай"), "opening " + id);
        assertEquals(MindApi.SILENCE, MindApi.pickOpening(MIMIC, COPIED, new long[0], true));
    }

    @Test
    void painSoundIsAShout() {
        long ai = LIB.get("ай");
        assertEquals(MindApi.KIND_PAIN, MindApi.speechKind(ai));
        assertEquals(ai, MindApi.painSound(COPIED, allowed()));
        assertEquals(MindApi.SILENCE, MindApi.painSound(COPIED, new long[]{LIB.get("да")}));
    }

    @Test
    void accusationByPhraseAndBySpokenName() throws Exception {
        // The first cue speaks a configured name, and the second uses a phrase. A plain library
        // answer gives 0.
        assertEquals(1, MindApi.accusationOf(say(VICTIM, "ты не Ксюша", 0), "igrok2"));
        assertEquals(1, MindApi.accusationOf(say(VICTIM, "ты мимик", 0), "igrok2"));
        assertEquals(0, MindApi.accusationOf(LIB.get("я у дома"), "igrok2"));
    }

    @Test
    void cutsFallBetweenSentences() {
        short[] pcm = ToneCode.pcm48("я иду домой. ты где сейчас?");
        long[] cuts = MindApi.proposeCuts(pcm);
        assertEquals(1, cuts.length, Arrays.toString(cuts));
        // Cuts are in milliseconds. At 48 samples per ms, pcm.length / 48 is the clip length, and
        // the one cut must lie more than 700 ms from either end.
        assertTrue(cuts[0] > 700 && cuts[0] < pcm.length / 48 - 700, Arrays.toString(cuts));
        assertEquals(0, MindApi.proposeCuts(ToneCode.pcm48("да")).length);
    }

    @Test
    void exportThenImportRestoresTexts() throws Exception {
        UUID p = UUID.randomUUID();
        long a = say(p, "щас приду", -1), b = say(p, "не знаю", -1);
        String[] lines = MindApi.exportLibrary(p);
        assertEquals(3, lines.length);
        assertEquals(a + "", lines[1].split("\t", -1)[0]);
        assertEquals("щас приду", lines[1].split("\t", -1)[6]);

        Mind.get().forgetSpeaker(p);
        assertEquals("", MindApi.textOf(a));
        List<String> keep = new ArrayList<>(List.of(lines[0], lines[2]));
        assertEquals(1, MindApi.importLibrary(p, keep.toArray(new String[0])));
        assertEquals("не знаю", MindApi.textOf(b));
        assertEquals("", MindApi.textOf(a));
    }

    @Test
    void qualityIsSaved() {
        try {
            MindApi.setQuality("fast");
            // setQuality takes the English key, while quality() and the saved config both report
            // the Russian label.
            assertEquals("быстро", MindApi.quality());
            assertEquals("быстро", MindConfig.load(cfgFile).judgeQuality);
        } finally {
            MindApi.setQuality("точно");
        }
    }

    @Test
    void sleepAndWake() throws Exception {
        // setActive returns null on success and a non-blank message when it refuses.
        assertNull(MindApi.setActive(false));
        assertFalse(MindApi.isReady());
        assertFalse(MindApi.judgeAlive());
        assertFalse(MindApi.onUtterance(VICTIM, nextId++, ToneCode.pcm48("да"), 0, EPOCH));
        assertTrue(MindApi.libraryReady(COPIED), "clips are kept");

        // The flag is changed on the live config and restored in finally, so later tests still see
        // it enabled.
        Mind.get().config().enabled = false;
        try {
            assertFalse(MindApi.setActive(true).isBlank(), "refused while disabled");
        } finally {
            Mind.get().config().enabled = true;
        }
        assertTrue(MindApi.setActive(true) == null && MindApi.isReady() && MindApi.judgeAlive());
    }

    @Test
    void journalLinesAreTheTape() throws Exception {
        MindApi.setJournalArmed(true);
        try {
            // Clears entries left by earlier tests, so the tape holds only this reply.
            MindApi.drainJournal();
            long cue = say(VICTIM, "ты у дома?", 0);
            reply(cue);
            String[] tape = MindApi.drainJournal();
            assertEquals(1, tape.length);
            JsonObject o = JsonParser.parseString(tape[0]).getAsJsonObject();
            assertEquals(VICTIM.toString(), o.get("speakerUuid").getAsString());
            assertEquals(COPIED.toString(), o.get("copiedUuid").getAsString());
            assertEquals("ты у дома?", o.get("cue").getAsString());
            // pick indexes into candidates, and the text found there must be the phrase that was
            // chosen.
            assertEquals("да", o.getAsJsonArray("candidates").get(o.get("pick").getAsInt()).getAsString());
            assertEquals(0, MindApi.drainJournal().length);
        } finally {
            MindApi.setJournalArmed(false);
        }
    }
}
