/*
 * Restarts the shared mind on the given config and gives up early if its judge is missing or not
 * alive. Otherwise it reads the journal as one JSON object per line and asks the judge again for
 * each recorded cue and its candidate list. Every replayed line lands in exactly one of three
 * counters (kept, changed or skipped), and the run ends by printing their totals.
 */
package dev.milaria.fakefriend_ai.rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.milaria.fakefriend_ai.MindConfig;
import dev.milaria.fakefriend_ai.judge.Judge;
import dev.milaria.fakefriend_ai.mind.Mind;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Переигровка журнала выборов: каждая записанная реплика с её кандидатами заново отдаётся текущему судье,
 * и печатается, что было сказано тогда и что судья выбирает сейчас.
 *
 * <p>{@code changed} здесь — это НЕ «стало лучше», а просто «изменилось».
 */
final class Replay {

    void run(MindConfig cfg, Path journal) throws Exception {
        // stop comes before start so the judge is rebuilt from cfg rather than reused from an
        // earlier start.
        Mind mind = Mind.get();
        // Судью поднимаем заново на переданном конфиге.
        mind.stop();
        mind.start(cfg);
        Judge judge = mind.judge();
        // A null judge and a judge that is not alive are handled alike: the reason is printed only
        // when judgeWhy returns non-empty text, and the mind is stopped again before returning, so
        // no journal lines are read.
        if (judge == null || !judge.alive()) {
            System.out.println("судья не отвечает: " + mind.judgeDescribe());
            String why = mind.judgeWhy();
            if (!why.isEmpty()) System.out.println("почему: " + why);
            mind.stop();
            return;
        }
        judge.warmUp();

        // The whole journal is read into memory up front; each non-blank line must be one JSON
        // object with cue, candidates and said fields.
        List<String> lines = Files.readAllLines(journal);
        System.out.println();
        System.out.println("════════════════════════════════════════════════════════════════");
        System.out.println(" Переигровка: " + journal.getFileName());
        System.out.println(" Судья сейчас: " + mind.judgeDescribe() + ", кандидатов " + cfg.candidates);
        System.out.println("════════════════════════════════════════════════════════════════");

        int kept = 0, changed = 0, skipped = 0;
        for (String line : lines) {
            if (line.isBlank()) continue;
            JsonObject o = JsonParser.parseString(line).getAsJsonObject();
            // A null cue, or an empty candidate list below, counts as skipped and never reaches
            // the judge.
            if (o.get("cue").isJsonNull()) {skipped++; continue;} // нет реплики — нечего переигрывать
            String cue = o.get("cue").getAsString();
            JsonArray arr = o.getAsJsonArray("candidates");
            List<String> cands = new ArrayList<>();
            for (JsonElement e : arr) cands.add(e.getAsString());
            if (cands.isEmpty()) {skipped++; continue;}

            // A null said value stands for silence at record time, and a negative pick becomes
            // null in the same way, so both sides use null for silence.
            String before = o.get("said").isJsonNull() ? null : o.get("said").getAsString();
            long t0 = System.currentTimeMillis();
            int pick = judge.choose(cue, cands);
            // took covers only the choose call, in wall-clock milliseconds.
            long took = System.currentTimeMillis() - t0;
            String after = pick < 0 ? null : cands.get(pick);

            // Two silences count as equal; otherwise strings are compared by content. For example,
            // if said was «привет» and the judge now returns the index of «привет» in cands, kept
            // grows; if it picks another entry or -1, changed grows.
            boolean equal = (before == null && after == null) || (before != null && before.equals(after));
            if (equal) kept++; else changed++;

            System.out.println();
            System.out.println("  на «" + cue + "»");
            System.out.println("      было:  " + (before == null ? "— молчание —" : "«" + before + "»"));
            System.out.println("      стало: " + (after == null ? "— молчание —" : "«" + after + "»") +
                    "   (" + took + " мс)" +
                    (equal ? "" : "   ← ИЗМЕНИЛОСЬ"));
        }
        System.out.println();
        System.out.println("────────────────────────────────────────────────────────────────");
        // For a run that finishes, the three counts add up to the number of non-blank journal
        // lines.
        System.out.println("  так же " + kept + " · изменилось " + changed + " · пропущено " + skipped);
        System.out.println();
        System.out.println("  «Изменилось» — это НЕ «стало лучше». Судить о качестве может");
        System.out.println("  только человек, читающий пары. Тетрадь показывает, ЧТО именно");
        System.out.println("  поменяла правка, а не была ли она к добру.");
    }
}
