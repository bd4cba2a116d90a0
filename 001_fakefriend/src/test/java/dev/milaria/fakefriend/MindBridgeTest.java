package dev.milaria.fakefriend;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milaria.fakefriend.entity.MimicEntity;
import dev.milaria.fakefriend_ai.mind.Mind;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Мост MindCompat → MindApi в игре: мимик с лицом Alice отвечает Bob её подходящей репликой. */
class MindBridgeTest {

    @Test
    void aMimicWearingAlicesFaceAnswersBobWithHerFittingClip(@TempDir Path run) throws Exception {
        MindRun r = new MindRun(run);
        // Checked before any line runs: with FakeFriend present, the mind starts only on its wake
        // signal.
        assertFalse(Mind.get().started(), "beside FakeFriend the mind waits for its wake signal");
        // по две годных реплики на ответ и на отрицание: одну из них мимик может сказать первой, для начала разговора
        r.feed("join Alice op", "click 2", "join Bob", "click 2", "/fakefriend ai marks on",
                "speak Alice " + MindRun.wav(run, "a1", "привет"),
                "speak Alice " + MindRun.wav(run, "a2", "да, дома"),
                "speak Alice " + MindRun.wav(run, "a3", "да, я дома"),
                "speak Alice " + MindRun.wav(run, "a4", "ай ой"),
                "speak Alice " + MindRun.wav(run, "a5", "нет, не я"),
                "speak Alice " + MindRun.wav(run, "a6", "нет, это не я"),
                "wait 0.5", "tp Alice 300 64 300", "/fakefriend spawn Bob Alice", "wait 1.5",
                "speak Bob " + MindRun.wav(run, "cue", "ты дома?"), "wait 1.5",
                "/fakefriend ai mark в тему",
                "speak Bob " + MindRun.wav(run, "acc", "ты не Alice"), "wait 2",
                "hit Bob", "wait 1", "/fakefriend ai marks", "quit");
        // out is what players and the console saw; log is the mod's stderr.
        String out = r.out(), log = r.log();

        assertTrue(log.contains("[MimicMind] жду мод") && log.contains("рассудок поднят"), log);
        // Either of Alice's two fitting answers may be picked, so the regex accepts both.
        assertTrue(find(out, "\\[console] Решение #1: в тему  \\(«ты дома\\?» → «да, (я )?дома»\\)"), out);
        assertTrue(out.contains("решений 1 · отмечено 1"), "the journal is filled from the mind");
        assertTrue(log.contains(MimicEntity.ROAD_RU_DUTY + " «"), "an opening line");
        assertTrue(find(log, MimicEntity.ROAD_RU_MEANING + " «да, (я )?дома» \\(сегмент \\d+, голосом Alice, повод"), log);
        // The denial must come with the first of three accusations.
        assertTrue(find(log, MimicEntity.ROAD_RU_DENIAL + " «нет, (это )?не я»") && log.contains("ОБВИНЕНИЕ 1 из 3"), "the accusation is denied");
        assertTrue(log.contains(MimicEntity.ROAD_RU_HURT + " «ай ой»"), "a pain sound");
        assertTrue(find(out, "\\[voice] Alice plays \\d+ frames"), out);

        // сохранение выносит библиотеку в .mind, вход поднимает её обратно
        String alice = "10920508-d5d8-3eed-93d2-92f193afe7d7";
        // The file name is Alice's offline-mode UUID; a tab after the clip text shows the text was
        // saved.
        assertTrue(Files.readString(run.resolve("fakefriend-voices/" + alice + ".mind")).contains("дома\t"));
        // A second MindRun on the same folder is a restart; joining must load the library back
        // from .mind.
        String again = new MindRun(run).feed("join Alice", "click 2", "wait 0.5", "quit").log();
        // At least one clip must come back with its text.
        assertTrue(find(again, "10920508 поднят: .* с текстом [1-9]"), again);
    }

    static boolean find(String text, String regex) {
        return Pattern.compile(regex).matcher(text).find();
    }
}
