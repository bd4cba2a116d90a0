/*
 * Runs whole server scenarios through HostScript. Each test builds a list of script lines: console
 * commands, player actions such as join, tp, tick, hit and break, "as <player> <command>", and
 * Runnables or Suppliers that run code mid-script. It runs them in a temp directory and asserts on
 * the returned transcript and on the mod log. Transcript lines are tagged by where they went, such
 * as [console], [to Player], [sound Player] or [payload Player]. MimicEntity.ACTIVE_MIMICS is read
 * during the run to watch mimics between ticks.
 */
package dev.milaria.fakefriend.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milaria.fakefriend.HostScript;
import dev.milaria.fakefriend.entity.MimicEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Работа мимика с консоли хоста: спавн и слежка, погоня постройкой, жизнь встречи, лаборатория, цикл, крючки сервера. */
class MimicJobsTest {
    /**
     * Two operators 200 blocks apart on the x axis, Alice at x 0.5 and Bob at x 200.5, with
     * command feedback turned on.
     */
    private static final List<String> TWO_APART = List.of("join Alice op", "click 2", "join Bob op", "click 2",
            "/gamerule sendCommandFeedback true", "tp Alice 0.5 64 0.5", "tp Bob 200.5 64 0.5 0 90");
    /**
     * Matches an entities listing line for a mimic named Alice and captures its x, y and z.
     */
    private static final Pattern MIMIC_AT = Pattern.compile("Alice \\(fakefriend:mimic_entity\\) at (\\S+) (\\S+) (\\S+)");

    /**
     * run is a fresh temp directory per test; log holds the mod log of the latest host call.
     */
    @TempDir Path run;
    private String log = "";

    @Test
    void spawnFollowsTheVictimAndLeavesWithTheOriginal() throws Exception {
        // Tracking is stopped first, so it reports zero removed and status shows enabled=false
        // before start turns it on. Two entities listings 200 ticks apart give the mimic's
        // positions. A second spawn for Bob is refused and so is an unknown face. Alice leaving
        // removes her copy; Bob then spawns one for himself and stop removes it.
        String out = host(TWO_APART, "/mimic stop", "/mimic status", "/fakefriend start", "/fakefriend spawn Bob Alice",
                "entities", "tick 200", "as Alice /fakefriend test state", "entities", "/fakefriend spawn Bob Alice",
                "/fakefriend spawn Bob Nobody", "leave Alice", "entities", "as Bob /fakefriend spawn", "/fakefriend stop");
        assertTrue(out.contains("[console] Слежение выключено, убрано мимиков: 0\n") && out.contains("[console] enabled=false")
                && out.contains("[console] Слежение включено\n"), out);
        assertTrue(out.contains("[console] Мимик с лицом Alice пошёл за Bob\n"), out);
        assertTrue(out.matches("(?s).*\\[to Alice] aggro=false .* target=Bob .*"), "test state names its target");
        Matcher m = MIMIC_AT.matcher(out);
        assertTrue(m.find());
        // Distance in the x-z plane to Bob's spot at (200.5, 0.5). The first listing must be 14 or
        // more blocks away and the second at least 3 blocks closer.
        double before = Math.hypot(Double.parseDouble(m.group(1)) - 200.5, Double.parseDouble(m.group(3)) - 0.5);
        assertTrue(m.find());
        double after = Math.hypot(Double.parseDouble(m.group(1)) - 200.5, Double.parseDouble(m.group(3)) - 0.5);
        assertTrue(before >= 14 && after < before - 3, "walks up to Bob: " + before + " -> " + after);
        assertTrue(out.contains("[console] Не вышло: у этой жертвы уже есть свой мимик\n"), out);
        assertTrue(out.contains("[console] No player was found\n"), out);
        assertTrue(log.contains("[Mimic] Alice вышел — убрано мимиков с его лицом: 1"), log);
        // After "Alice left" no listing may show a mimic with her face.
        assertTrue(out.contains("Alice left\n") && !MIMIC_AT.matcher(out.substring(out.indexOf("Alice left"))).find(), out);
        assertTrue(out.contains("[to Bob] Мимик поставлен рядом с вами\n") && out.contains("убрано мимиков: 1\n"), out);
    }

    @Test
    void buildsUpToAVictimOnAPillarOnlyWithThePillarChaseOn() throws Exception {
        // The same scenario runs twice, pillar chase off and then on.
        for (boolean on : new boolean[] {false, true}) {
            // A one-element array so the lambdas can record the highest y seen.
            double[] top = {0};
            List<Object> lines = new ArrayList<>(TWO_APART);
            lines.addAll(List.of("/fakefriend pillar " + on, "as Bob /fakefriend test tower 5", "/fakefriend test activities false",
                    "/fakefriend spawn Bob Alice"));
            // мимик — у подножия столба, в трёх блоках
            lines.add((Runnable) () -> MimicEntity.ACTIVE_MIMICS.forEach(m -> m.snapTo(203.5, 64, 0.5, 90f, 0f)));
            // 30 × 20 = 600 ticks, with the highest mimic y sampled after each step.
            for (int i = 0; i < 30; i++) {
                lines.add("tick 20");
                lines.add((Runnable) () -> MimicEntity.ACTIVE_MIMICS.forEach(m -> top[0] = Math.max(top[0], m.getY())));
            }
            lines.add("/fakefriend test activities true");
            String out = host(lines);
            assertTrue(out.contains("[console] Погоня по башне: " + on), out);
            if (on) {
                // With the chase on it must place blocks, which shows as a rooted dirt place
                // sound, and reach y 67, three above the ground at 64. With it off there must be
                // no place sound, no build start in the log, and y must stay below 66.
                assertTrue(out.contains("minecraft:rooted.dirt_place blocks") && top[0] >= 67, "builds and climbs: top " + top[0]);
            } else {
                assertFalse(out.contains("rooted.dirt_place") || log.contains("BUILD start"), out);
                assertTrue(top[0] < 66, "no higher than a jump: " + top[0]);
            }
        }
    }

    @Test
    void struckItEatsAnAppleAngryItCrawlsAndOpensDoors() throws Exception {
        // Arrays let the lambda write results: the flags are ORed over every sample, and health
        // keeps the last sample.
        boolean[] ate = {false}, crawled = {false};
        float[] health = {0};
        Runnable look = () -> MimicEntity.ACTIVE_MIMICS.forEach(m -> {
            ate[0] |= m.isEatingApple();
            crawled[0] |= m.isVisuallyCrawling();
            health[0] = m.getHealth();
        });
        List<Object> calm = new ArrayList<>(TWO_APART);
        calm.addAll(List.of("/fakefriend spawn Bob Alice", "tick 100", "hit Bob"));
        for (int i = 0; i < 12; i++) calm.addAll(List.of("tick 10", look));
        String out = host(calm);
        // One hit takes health from 20 to 18. By the last sample, 120 ticks later, it must be back
        // at 20 and eating must have been seen.
        assertTrue(out.contains("Bob hits Alice (fakefriend:mimic_entity)") && out.contains("its health 18.0"), out);
        assertTrue(ate[0] && health[0] == 20f, "struck, it eats a golden apple back to full health: " + health[0]);

        List<Object> angry = new ArrayList<>(TWO_APART);
        // Around Bob at (200, 0): the eight cells of ring 1 get iron doors at y 64 and the sixteen
        // of ring 2 get stone at y 65. The doors and the low stone must be passed to reach him.
        for (int x = 198; x <= 202; x++) {
            for (int z = -2; z <= 2; z++) {
                int ring = Math.max(Math.abs(x - 200), Math.abs(z));
                if (ring == 1) angry.add("/setblock " + x + " 64 " + z + " iron_door");
                if (ring == 2) angry.add("/setblock " + x + " 65 " + z + " stone");
            }
        }
        // Aggro speed is raised to 0.45 for this run and undone by speed reset at the end of the
        // script.
        angry.addAll(List.of("/fakefriend speed aggro 0.45", "/fakefriend spawn Bob Alice", "as Bob /fakefriend test aggro",
                "as Bob /fakefriend test speed-check", "tick 45", "as Bob /fakefriend test state"));
        for (int i = 0; i < 30; i++) angry.addAll(List.of("tick 10", look));
        angry.add("/fakefriend speed reset");
        out = host(angry);
        // The state line must report aggro and a speed with one decimal in blocks per second.
        assertTrue(out.matches("(?s).*\\[to Bob] aggro=true .*скорость: \\d+\\.\\d бл/с.*"), out);
        assertTrue(crawled[0], "crawls under the low ceiling");
        assertTrue(out.contains("minecraft:iron.door_open blocks"), out);
    }

    @Test
    void anAngryMimicKillsItsVictimAndEveryoneReadsWhatKilled() throws Exception {
        // Both players must be shown a message naming the mimic as the killer.
        String out = host(TWO_APART, "/fakefriend spawn Bob Alice", "as Bob /fakefriend test aggro", "tick 300");
        assertTrue(out.contains("[to Alice] Мимик\n") && out.contains("[to Bob] Мимик\n"), out);
    }

    @Test
    void testToolsDoWhatTheySay() throws Exception {
        // One long script touches each test subcommand, including wrong inputs such as an unknown
        // quirk, vanish reason or sound. The final state without "as" runs from the console and
        // must be refused.
        String out = host(TWO_APART, "as Bob /fakefriend test spawn", "as Bob /fakefriend test kill",
                "as Bob /fakefriend test spawn-as Alice", "as Bob /fakefriend test personality reroll",
                "as Bob /fakefriend test quirk nope", "as Bob /fakefriend test occupation dig", "as Bob /fakefriend test aggro",
                "tick 2", "as Bob /fakefriend test state", "as Bob /fakefriend test calm", "tick 2", "as Bob /fakefriend test state",
                "as Bob /fakefriend test build", "tick 5", "as Bob /fakefriend test state", "as Bob /fakefriend test locator true",
                "as Bob /fakefriend test mirror-delay 12", "as Bob /fakefriend test vanish nope",
                "as Bob /fakefriend test vanish target_fled", "as Bob /fakefriend test state", "as Bob /fakefriend test spawn-calm",
                "as Bob /fakefriend test peaceful", "as Bob /fakefriend test approach steps 5", "tick 5",
                "/fakefriend test approach mining 5 Alice", "tick 20", "as Bob /fakefriend test fog true",
                "as Bob /fakefriend test shot pic", "as Bob /fakefriend test sound nope", "as Bob /fakefriend test sound scary_sounds/ambient_cave_cave10",
                "as Bob /fakefriend test chance 30", "as Bob /fakefriend test rules", "/fakefriend test state",
                "as Bob /fakefriend test reset");
        String[] said = {
            "[to Bob] spawn: получилось", "[to Bob] убрано мимиков: 1", "[to Bob] spawn-as Alice: получилось",
            "[to Bob] новый характер: chattiness=", "[to Bob] нет такой причуды. Доступны: stare-away,",
            "[to Bob] занятие «dig» заказано", "[to Bob] мимик переведён в агрессию", "[to Bob] aggro=true build=NONE",
            "[to Bob] мимик возвращён в спокойное состояние", "[to Bob] aggro=false build=NONE", "[to Bob] строительная погоня запущена",
            "[to Bob] aggro=false build=UP(", "[payload Bob] LocatorSpoofPayload[sourceUuid=10920508-d5d8-3eed-93d2-92f193afe7d7, mimicEntityId=",
            "[to Bob] носитель отстаёт от оригинала на 12 тиков (0.60 с)", "[to Bob] неизвестная причина: nope",
            "[to Bob] встреча завершена: TARGET_FLED", "[to Bob] рядом нет мимика — сначала /fakefriend test spawn",
            "[to Bob] МИРНЫЙ мимик: получилось", "[to Bob] мирный режим выключен", "[to Bob] приближение запущено: шаги",
            "[sound Bob] minecraft:stone.step players", "[console] для Alice: приближение запущено: копают",
            "[sound Alice] minecraft:stone.break blocks", "[payload Bob] FogPayload[enable=true]", "[payload Bob] ShotPayload[name=pic]",
            "[to Bob] нет такого звука: fakefriend:nope", "[sound Bob] fakefriend:scary_sounds/ambient_cave_cave10 hostile",
            "[to Bob]   [нет] у этой жертвы ещё нет своего мимика", "с, шанс 30%", "[console] команду должен выполнять игрок",
            "[to Bob] все тестовые крутилки сброшены"};
        // Each fragment is checked on its own with contains, so their order in the transcript is
        // not asserted.
        for (String s : said) assertTrue(out.contains(s), s + "\n" + out);
    }

    @Test
    void naturalCycleSpawnsOnceArmedAndQuickStartsDeploy() throws Exception {
        // A cycle before arm reports the system is not active. After arm, interval 1 and chance
        // 100, 30 ticks must spawn one mimic near each player wearing the other's face. A second
        // cycle then reports 2 before, 2 after and a cap of 2. The /mod requests show a console
        // refusal, Bob's solo self-copy, Alice's clone of Bob, and Bob refused because the cap is
        // full.
        String out = host(TWO_APART, "/fakefriend ai off", "/fakefriend test cycle", "/fakefriend test arm",
                "/fakefriend test interval 1", "/fakefriend test chance 100", "tick 30", "entities", "/fakefriend test cycle",
                "/fakefriend test reset", "/fakefriend stop", "/mod get-real", "/mod get-start-with-voice-alone",
                "/fakefriend test arm", "/gamerule sendCommandFeedback true", "as Bob /mod get-start-with-voice-alone",
                "as Alice /mod get-real-with-voice", "as Bob /mod get-real-with-voice", "tick 45", "/fakefriend ai on");
        assertTrue(out.contains("[console] система не активирована — /fakefriend test arm"), out);
        assertTrue(out.contains("gameActive=true") && out.contains("[payload Bob] FogPayload[enable=true]"), out);
        assertTrue(log.contains("Spawned Mimic near Bob copying Alice (live=") && log.contains("Spawned Mimic near Alice copying Bob (live=")
                && log.contains("ignoreConditions=false"), log);
        assertTrue(out.contains("[console] цикл спавна выполнен: мимиков было 2, стало 2 (потолок 2)"), out);
        assertTrue(out.contains("[console] Слежение выключено, убрано мимиков: 2"), out);
        assertTrue(out.contains("[console] Мод включён — ждём настоящих условий")
                && out.contains("[console] Эту команду набирают в игре, а не с консоли"), out);
        assertTrue(out.contains("[to Bob] Итог: получилось") && log.contains("Spawned Mimic near Bob copying Bob"), log);
        assertTrue(out.contains("[to Alice] Mimic Intelligence: готовлю голосового клона")
                && out.contains("[to Alice] CLONE DEPLOYED! Wearing the face of Bob"), out);
        assertTrue(out.contains("[to Bob] Не вышло: потолок занят") && !out.contains("[to Bob] CLONE"), out);
    }

    @Test
    void theOriginalsBrokenBlockIsMirroredAndAKillReachesTheBloodMoon() throws Exception {
        // Writes 12500 into world/clock before the run; that is 100 ticks before the 12 600 dusk
        // the window tests use.
        Files.createDirectories(run.resolve("world"));
        Files.writeString(run.resolve("world/clock"), "12500");
        MimicEntity[] carrier = {null};
        // The Runnable makes the only mimic an event carrier and moves Alice three blocks east of
        // it. The Supplier builds the break line only when it runs, so it uses the carrier's x at
        // that moment: floor(x + 4), y 63, below ground level 64.
        String out = host(TWO_APART, "/fakefriend spawn Bob Alice", (Runnable) () -> {
            carrier[0] = MimicEntity.ACTIVE_MIMICS.iterator().next();
            carrier[0].beginAsEventCarrier();
            ServerPlayer alice = player("Alice");
            alice.teleportTo(alice.level(), carrier[0].getX() + 3, 64, carrier[0].getZ(), Set.of(), 0f, 0f, false);
        }, (Supplier<String>) () -> "break Alice " + (int) Math.floor(carrier[0].getX() + 4) + " 63 " + (int) Math.floor(carrier[0].getZ()),
                "/fakefriend test kill", "tp Alice 0.5 64 0.5", "/fakefriend test bloodmoon true", "tick 1500");
        // Of the three lines after "Alice broke", two must be stone break sounds for Alice: her
        // own break and the carrier's mirror of it.
        String broke = out.substring(out.indexOf("Alice broke"));
        assertEquals(2, broke.lines().limit(3).filter(l -> l.startsWith("[sound Alice] minecraft:stone.break blocks")).count(),
                "her block and its mirror by the carrier: " + broke);
        // The log must show the night starting and one of the two players killed by a mimic.
        assertTrue(log.contains("[BloodMoon] НОЧЬ НАЧАЛАСЬ") && log.matches("(?s).*\\[BloodMoon] (Alice|Bob) убит мимиком.*"), log);
    }

    @Test
    void spawnPlacementRefusals() throws Exception {
        List<String> got = new ArrayList<>();
        host(TWO_APART, (Runnable) () -> {
            ServerPlayer alice = player("Alice"), bob = player("Bob");
            got.add(MimicManager.forceSpawn(bob, bob, false));         // мимик не копирует свою жертву
            got.add(MimicManager.forceSpawn(bob, bob, true));          // кроме соло-теста
            got.add(MimicManager.forceSpawn(bob, alice, true));        // у Bob уже есть свой мимик
            got.add(MimicManager.forceSpawn(alice, null, false));      // лицо Bob занято, другого нет
            got.add(MimicManager.forceSpawn(alice, alice, true));
            got.add(MimicManager.forceSpawn(alice, bob, false));       // потолок: два живых
            // All mimics are removed so the nether attempt is refused only for its world, not as
            // busy or full.
            MimicEntity.ACTIVE_MIMICS.forEach(m -> m.discard());
            MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
            bob.teleportTo(server.getLevel(Level.NETHER), 0.5, 64, 0.5, Set.of(), 0f, 0f, false);
            got.add(MimicManager.forceSpawn(bob, alice, true));        // в аду мод не работает
        });
        // Expected codes in call order; the cap refusal is the full prefix plus "2) reached".
        assertEquals(List.of(MimicManager.SPAWN_SELF_COPY, MimicManager.SPAWN_OK, MimicManager.SPAWN_VICTIM_BUSY,
                MimicManager.SPAWN_NO_DISGUISE, MimicManager.SPAWN_OK, MimicManager.SPAWN_FULL_PREFIX + "2) reached",
                MimicManager.SPAWN_WRONG_WORLD), got);
    }

    // —— one run of the host through HostScript; the mod's log lands in `log`

    private String host(List<?> first, Object... more) throws Exception {
        // lines takes mixed objects; the mod log is copied after the run so tests can read both
        // transcript and log.
        HostScript s = new HostScript().lines(first.toArray()).lines(more);
        String out = s.run(run);
        log = s.log();
        return out;
    }

    private static ServerPlayer player(String name) {
        // Looks the player up on the running singleplayer server by name.
        return Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayerByName(name);
    }
}
