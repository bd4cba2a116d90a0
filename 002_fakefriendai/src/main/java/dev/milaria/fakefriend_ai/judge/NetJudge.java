/*
 * Sends the pick request over HTTP through LlamaHttp, to either a local ollama or a keyed network
 * judge. JudgePrompt builds the messages and schema, and its parser turns the reply back into a
 * candidate index. Each failure stores a readable reason in lastFailure for status output. where
 * is used only in describe.
 */
package dev.milaria.fakefriend_ai.judge;

import java.net.URI;
import java.time.Duration;
import java.util.List;

/**
 * Судья через сервер с chat/completions: локальная ollama или сетевой судья по judge.url с ключом.
 */
public final class NetJudge implements Judge {

    private final String where;
    private final String url;
    private final String model;
    /** null — ключ не нужен (ollama); пустой — нужен, но не задан. */
    private final String key;
    private final boolean fewshot;
    private final Duration timeout;
    private final LlamaHttp http;
    /**
     * Written by alive and choose, read by lastFailure from other threads; volatile so the latest
     * reason is seen.
     */
    private volatile String lastFailure = "";

    public NetJudge(String where, String url, String model, String key, boolean fewshot, Duration timeout) {
        this.where = where;
        this.url = url;
        this.model = model;
        this.key = key;
        this.fewshot = fewshot;
        this.timeout = timeout;
        this.http = new LlamaHttp(URI.create(url), model, key);
    }

    @Override public boolean alive() {
        // An empty key means a required key is unset and fails without any request. null, the
        // ollama case, skips this check.
        if (key != null && key.isEmpty()) {
            lastFailure = "нет ключа: judge.apiKey или переменная из judge.apiKeyEnv";
            return false;
        }
        // The probe has its own 2-second limit, separate from the request timeout.
        if (http.reachable(Duration.ofSeconds(2))) return true;
        lastFailure = "не отвечает по " + url;
        return false;
    }

    @Override public boolean warmUp() {
        return alive();
    }

    @Override public int choose(String cue, List<String> candidates) {
        return choose(cue, candidates, false);
    }

    @Override public int choose(String cue, List<String> candidates, boolean mustAnswer) {
        // No candidates means silence with no request.
        if (candidates.isEmpty()) return SILENCE;
        LlamaHttp.Answer a = http.chat(JudgePrompt.messagesJson(cue, candidates, fewshot, mustAnswer),
                JudgePrompt.schemaFor(candidates.size(), mustAnswer), "judge_pick", LlamaHttp.Lora.ABSENT, timeout);
        if (!a.ok()) {
            lastFailure = a.error();
            // A failed request is UNREACHABLE, which callers tell apart from the judge choosing
            // silence.
            return UNREACHABLE;
        }
        // The parsed index, or pickFrom's -1 and -2 codes, is returned as is.
        return JudgePrompt.pickFrom(a.content(), candidates.size());
    }

    @Override public String lastFailure() {
        return lastFailure;
    }

    @Override public String describe() {
        return model + " через " + where + " (" + url + ")";
    }
}
