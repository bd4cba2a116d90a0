package dev.milaria.fakefriend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milaria.fakefriend.client.FakeFriendClient;
import dev.milaria.fakefriend.event.WatcherManager;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Дни перед кровавой ночью (у хоста она на 11-й день): туман, тишина, дальние фигуры, канун; выключатель и тестовые фигуры. */
class WatcherDaysTest {
    /**
     * Groups: x, z, and the optional ", holding …" part.
     */
    private static final Pattern WATCHER = Pattern.compile(" \\(fakefriend:watcher\\) at (\\S+) \\S+ (\\S+) in overworld(, holding \\S+)?");

    /** Позиции Смотрителей из вывода `entities`: z и что в руке. */
    private static String watchers(String out) {
        StringBuilder b = new StringBuilder();
        // Only the last `entities` listing in the text is read; the text must contain one, or
        // lastIndexOf gives -1 and substring throws.
        for (Matcher m = WATCHER.matcher(out.substring(out.lastIndexOf(" entities\n"))); m.find(); ) {
            // Each figure is written as z plus the holding part and ';', e.g. "10.5, holding
            // iron_axe;30.5;".
            b.append(m.group(2)).append(m.group(3) == null ? "" : m.group(3)).append(';');
        }
        return b.toString();
    }

    @Test
    void theDaysBeforeANight(@TempDir Path run) throws Exception {
        Files.createDirectories(run.resolve("world"));
        // 9 × 24,000 + 22,700 = 238,700 ticks, late on day 9.
        Files.writeString(run.resolve("world/clock"), Long.toString(9 * 24_000L + 22_700));   // день 9, за два дня
        HostScript s = new HostScript();
        // 1200 ticks lead to 239,900, still day 9. The next 1200 ticks lead to 241,100, day 10,
        // which is the eve with fog 1.0.
        s.lines("join Alice op", "click 2", "join Bob", "click 2", "tick 1200", "entities")
                .check(() -> {
                    String o = s.fresh();
                    assertTrue(o.contains("[payload Bob] WatcherAmbiencePayload[fog=0.75, silence=true]"), o);
                    assertEquals(0.75f, FakeFriendClient.preMoonFog);
                    assertTrue(FakeFriendClient.preMoonSilence);
                    assertTrue(o.contains("[client sound stopped] minecraft:music.game music"), "the game's music falls silent");
                    // днём за два дня до ночи — одна дальняя фигура за проход, в 45–55 блоках
                    assertEquals(1, WatcherManager.liveCount(), o);
                })
                .lines("tick 1200", "entities")
                .check(() -> {
                    String o = s.fresh();
                    assertTrue(o.contains("[payload Alice] WatcherAmbiencePayload[fog=1.0, silence=true]"), o);
                    assertTrue(o.contains("[to Bob] The Watchers are gone.")
                            && o.contains("[to Alice] And trust no face: tomorrow there will be more of them than of you."), o);
                    // An empty string means no watcher was listed.
                    assertEquals("", watchers(o), "the eve is empty");
                })
                .lines("/fakefriend watchers off", "/fakefriend watchers", "/fakefriend watchers on")
                .check(() -> {
                    String o = s.fresh();
                    assertTrue(o.contains("[console] Смотрители выключены, убрано фигур: 0")
                            && o.contains("[console] Смотрители включены — вернутся по расписанию"), o);
                })
                .lines("as Alice /fakefriend test watcher near 10", "as Alice /fakefriend test watcher far 30",
                        "tp Alice 0.5 64 6", "tick 1", "entities")
                .check(() -> assertEquals("10.5, holding iron_axe;30.5;", watchers(s.fresh()), "near draws an axe, far stands"))
                .lines("tp Alice 0.5 64 14", "tick 40", "entities")
                .check(() -> {
                    String w = watchers(s.fresh());
                    assertTrue(w.startsWith("10.5, holding iron_axe;"), w);
                    // The far figure's z is the text between the first ';' and the trailing ';'.
                    assertTrue(Double.parseDouble(w.substring(w.indexOf(';') + 1, w.length() - 1)) > 40, "far flees: " + w);
                })
                .until(() -> WatcherManager.liveCount() < 2, "tick 20", 40)
                .lines("entities")
                .check(() -> assertEquals("10.5, holding iron_axe;", watchers(s.fresh()), "the far one vanished"))
                .lines("quit");
        new Host(run, s.out).run(s);
        assertFalse(s.all().contains("error:"), s.all());
    }
}
