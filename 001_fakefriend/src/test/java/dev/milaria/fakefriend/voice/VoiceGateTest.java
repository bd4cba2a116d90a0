/*
 * Checks VoiceGate's speech detection on synthetic 48 kHz PCM built by pcm(). It covers whole-clip
 * speech detection, the longest voiced run, splitting into padded phrase runs, and the razmahOk
 * range check. A frame of 960 samples is 20 ms, so ten frames is 200 ms.
 */
package dev.milaria.fakefriend.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class VoiceGateTest {

    // Frames of 960 samples: a positive count is that many frames of a 440 Hz tone, a negative one silence.
    private static short[] pcm(int... frames) {
        int total = 0;
        for (int f : frames) total += Math.abs(f);
        // Buffer length is the sum of absolute frame counts times FRAME_SAMPLES; for example,
        // pcm(-10, 10, -10) gives 30 frames.
        short[] out = new short[total * VoiceGate.FRAME_SAMPLES];
        int i = 0;
        for (int f : frames) {
            for (int n = 0; n < Math.abs(f) * VoiceGate.FRAME_SAMPLES; n++, i++) {
                // i runs across the whole buffer, so the sine phase carries on between tone
                // segments. The amplitude is 0.3 of full scale.
                out[i] = f > 0 ? (short) (0.3 * 32767 * Math.sin(2 * Math.PI * 440 * i / 48000.0)) : 0;
            }
        }
        return out;
    }

    @Test
    void speechNeedsLengthLoudnessAndAnUnbrokenRun() {
        assertFalse(VoiceGate.isSpeech(pcm(-30)), "silence");
        assertFalse(VoiceGate.isSpeech(pcm(9)), "shorter than ten frames");
        assertFalse(VoiceGate.isSpeech(pcm(-10, 5, -15)), "a click of five frames");
        assertTrue(VoiceGate.isSpeech(pcm(-10, 10, -10)));
        // Voiced runs of 4 and 10 frames are split by 2 silent frames. The result is 10, not 16,
        // so the gap is not bridged.
        assertEquals(10, VoiceGate.longestVoicedRun(pcm(-10, 4, -2, 10, -4)));
    }

    @Test
    void twentySilentFramesCutAPhraseAndEdgesArePadded() {
        List<VoiceGate.Run> runs = VoiceGate.speechRuns(pcm(-10, 15, -25, 15, -10));
        // Tone covers frames 10-24 and 50-64. Each run is padded: 10 becomes 6 and the end at 24
        // becomes 29. The 25-frame gap is long enough to split the phrases.
        assertEquals(List.of(new VoiceGate.Run(6, 29), new VoiceGate.Run(46, 69)), runs);
    }

    @Test
    void aShortPauseKeepsOnePhrase() {
        // Tone 10-24 and 35-49 with a 10-frame gap merge into one run, 6 to 49+5 = 54.
        assertEquals(List.of(new VoiceGate.Run(6, 54)), VoiceGate.speechRuns(pcm(-10, 15, -10, 15, -25)));
    }

    @Test
    void burstsShorterThanEightFramesAreNoPhrase() {
        assertTrue(VoiceGate.speechRuns(pcm(-10, 5, -30)).isEmpty());
        assertTrue(VoiceGate.speechRuns(pcm(-40)).isEmpty(), "digital silence");
    }

    @Test
    void aRecordWithoutQuietPartsHasNoRange() {
        // A tone at one steady level for 20 frames has no quiet part to compare against.
        assertFalse(VoiceGate.razmahOk(pcm(20)), "one steady level throughout");
        assertTrue(VoiceGate.razmahOk(pcm(-5, 10, -5)));
        assertTrue(VoiceGate.razmahOk(pcm(4)), "too short to judge");
    }
}
