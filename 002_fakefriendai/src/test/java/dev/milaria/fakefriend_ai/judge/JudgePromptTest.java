/*
 * Checks JudgePrompt without any model. pickFrom turns the 1-based "pick" in a JSON reply into a
 * 0-based index, 0 into -1 for silence and any out-of-range, non-numeric or malformed reply into
 * -2. okFrom is false only for an explicit JSON false, and q and messagesJson must produce JSON
 * that Gson parses back unchanged.
 */
package dev.milaria.fakefriend_ai.judge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.util.List;
import org.junit.jupiter.api.Test;

class JudgePromptTest {

    @Test
    void pickIsNumberedFromOneAndZeroIsSilence() {
        assertEquals(1, JudgePrompt.pickFrom("{\"pick\": 2}", 3));
        // Surrounding spaces and a trailing newline around the JSON are tolerated.
        assertEquals(-1, JudgePrompt.pickFrom(" {\"pick\":0}\n", 3));
    }

    @Test
    void anAnswerThatDoesNotParseIsMinusTwo() {
        // 4 is past the three candidates.
        assertEquals(-2, JudgePrompt.pickFrom("{\"pick\": 4}", 3));
        assertEquals(-2, JudgePrompt.pickFrom("{\"pick\": \"два\"}", 3));
        assertEquals(-2, JudgePrompt.pickFrom("второй", 3));
        assertEquals(-2, JudgePrompt.pickFrom("{\"pick\": 1", 3));
    }

    @Test
    void verifyFailsOnlyOnAClearNo() {
        assertFalse(JudgePrompt.okFrom("{\"ok\": false}"));
        assertTrue(JudgePrompt.okFrom("{\"ok\": true}"));
        assertTrue(JudgePrompt.okFrom("не знаю"));
        // The string "нет" is not the boolean false, so the answer still counts as ok.
        assertTrue(JudgePrompt.okFrom("{\"ok\": \"нет\"}"));
    }

    @Test
    void quotedTextAndMessagesStayValidJson() {
        // Holds quotes, a backslash, a newline and a tab, all of which must be escaped inside a
        // JSON string.
        String odd = "он сказал \"да\"\\\n\tи ушёл";
        assertEquals(odd, JsonParser.parseString(JudgePrompt.q(odd)).getAsString());
        var msgs = JsonParser.parseString(JudgePrompt.messagesJson(odd, List.of("ну \"да\"", "нет"), true, false))
                .getAsJsonArray();
        assertEquals(8, msgs.size()); // system, three example pairs, the cue
        String last = msgs.get(7).getAsJsonObject().get("content").getAsString();
        // Candidates are numbered from 1, one per line, with their quotes intact after parsing.
        assertTrue(last.contains("1) ну \"да\"\n2) нет"), last);
    }
}
