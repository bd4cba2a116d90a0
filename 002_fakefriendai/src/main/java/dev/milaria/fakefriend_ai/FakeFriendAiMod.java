/*
 * Initializes the mod: it loads settings, registers networking, then either parks the engine when
 * disabled, keeps it idle until the FakeFriend mod is ready, or starts it. The shared Mind
 * singleton receives the config in each of these branches. When candidate logging is on, Mind also
 * gets a journal callback that turns each judge round into one log line. The method then checks
 * speech recognition and the judge, and logs either success or how to bring each service up.
 */
package dev.milaria.fakefriend_ai;

import dev.milaria.fakefriend_ai.judge.Judge;
import dev.milaria.fakefriend_ai.mind.Mind;
import dev.milaria.fakefriend_ai.net.AiServerNet;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MimicMind — точка входа: читает настройки, регистрирует сеть, поднимает мозг
 * и честно пишет в лог, какие службы (слух и судья) отвечают.
 */
public class FakeFriendAiMod implements ModInitializer {
    public static final String MOD_ID = "fakefriend_ai";
    public static final Logger LOGGER = LoggerFactory.getLogger("MimicMind");

    @Override
    public void onInitialize() {
        // The config is looked up in the loader's config directory, and the two callbacks route
        // MindConfig's notes to this logger as info and warnings.
        MindConfig cfg = MindConfig.load(MindConfig.locate(FabricLoader.getInstance().getConfigDir(),
                msg -> LOGGER.info("[MimicMind] {}", msg), msg -> LOGGER.warn("[MimicMind] {}", msg)));
        LOGGER.info("[MimicMind] мод загружен, контракт v{}", MindApi.API_VERSION);

        // Networking is registered before the enabled check, so it is in place even when the
        // engine stays off.
        AiServerNet.registerTypes();
        AiServerNet.registerReceivers();

        LOGGER.info("[MimicMind] настройки: срок ответа {} мс · кандидатов {} · таймаут слуха {} мс · таймаут судьи {} мс · тепло {} · пятёрка в логе {} · судья {}",
                cfg.replyDeadlineMs, cfg.candidates, cfg.sttTimeoutMs, cfg.judgeTimeoutMs, cfg.keepAlive,
                cfg.logCandidates ? "да" : "нет", cfg.judgeProvider);

        // Выключен в настройках: конфиг принят, движок не запущен.
        if (!cfg.enabled) {
            // adopt keeps the config without starting the engine. Returning here also skips the
            // journal hook and the service checks below.
            Mind.get().adopt(cfg);
            LOGGER.info("[MimicMind] выключен в настройках — Mimic будет отвечать по-старому (включить можно на экране настроек ИИ, без перезапуска)");
            return;
        }

        // Рядом мод FakeFriend: конфиг принимаем, а службы поднимаем позже, по его сигналу.
        boolean modPresent = FabricLoader.getInstance().isModLoaded("fakefriend");
        if (modPresent) {
            // With FakeFriend present, the engine keeps the config but is marked inactive, so
            // hearing and the judge are not brought up here.
            Mind.get().adopt(cfg);
            Mind.get().setActive(false);
            LOGGER.info("[MimicMind] жду мод: подниму слух и судью, когда игроков станет двое или включат мирный режим");
        } else {
            // Without the companion mod, the engine and its services start right away.
            Mind.get().start(cfg);
        }

        // Пятёрка кандидатов и приговор судьи — одной строкой в лог.
        if (cfg.logCandidates)
            Mind.get().setJournal((cue, candidates, pick, judgedMs) -> {
                // With candidates [a, b, c] and pick 1, the line reads 1. «a» · ▶2. «b» · 3. «c».
                // Numbering is one-based and the arrow marks the chosen index; a negative pick
                // marks nothing.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < candidates.size(); i++)
                    sb.append(i > 0 ? " · " : "")
                            .append(i == pick ? "▶" : "").append(i + 1).append(". «")
                            .append(candidates.get(i)).append('»');
                // Negative picks are codes, not indexes: UNREACHABLE reads as no answer, SILENCE
                // as nothing chosen.
                LOGGER.info("[MimicMind] судье на «{}» → {} → {} ({} мс)", cue, sb,
                        pick >= 0 ? "ВЫБРАЛ " + (pick + 1) :
                        pick == Judge.UNREACHABLE ? "НЕ ОТВЕТИЛ" : "не выбрал ничего",
                        judgedMs);
            });

        // Readiness is queried after start or adopt, so it reflects only the state at this moment,
        // including when services were deferred.
        boolean stt = Mind.get().isReady();
        if (stt) LOGGER.info("[MimicMind] распознаватель отвечает: {}", cfg.whisperUrl);
        else {
            LOGGER.warn("[MimicMind] распознаватель по {} НЕ ОТВЕЧАЕТ — мимик будет отвечать по-старому, пока его не поднимут:", cfg.whisperUrl);
            LOGGER.warn("[MimicMind]   whisper-server -m ggml-small.bin -l ru --port 8642 -t 4 --prompt \"<словарь игровых слов>\"");
        }

        // The warning shown depends on the effective provider: embedded needs a downloaded model,
        // otherwise the remote judge at ollamaUrl must answer.
        boolean embedded = "embedded".equals(cfg.effectiveProvider());
        boolean llm = Mind.get().judgeAlive();
        if (llm) LOGGER.info("[MimicMind] судья отвечает: {} (модель загрузится при первой же речи)", Mind.get().judgeDescribe());
        else if (embedded) {
            LOGGER.warn("[MimicMind] встроенный судья НЕ ГОТОВ — мимик будет слышать, но выбирать ответ по смыслу не сможет:");
            for (String line : Mind.get().modelStatus()) LOGGER.warn("[MimicMind]   {}", line);
            LOGGER.warn("[MimicMind]   скачать: /fakefriend ai model download");
            LOGGER.warn("[MimicMind]   (ничего не качается само — только этой командой)");
        } else {
            LOGGER.warn("[MimicMind] судья по {} НЕ ОТВЕЧАЕТ — мимик будет слышать, но выбирать ответ по смыслу не сможет:", cfg.ollamaUrl);
            LOGGER.warn("[MimicMind]   ollama serve   (и один раз: ollama pull {})", cfg.judgeModel);
            LOGGER.warn("[MimicMind]   или без ollama вовсе: judge.provider=embedded и /fakefriend ai model download");
        }

        // Success is logged only when both checks passed; each failure has already printed its own
        // hint above.
        if (stt && llm)
            LOGGER.info("[MimicMind] обе службы на месте — мимик готов отвечать по смыслу");
    }
}
