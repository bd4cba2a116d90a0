/*
 * Drives a scripted host in which Dave joins and never answers the recording question, while Alice
 * agrees with "do not ask again", leaves and rejoins. The checks are that the rejoin opens no
 * screen and that Dave is disconnected once the question's wait is past. The agreement must be
 * stored as world id and edition, and the consent log must hold two lines. A second world started
 * in the same process must get its own id.
 */
package dev.milaria.fakefriend.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milaria.fakefriend.HostScript;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Согласие при входе: «больше не спрашивать», молчание дольше срока. */
class ConsentAtJoinTest {

    /**
     * Walks from c up through its superclasses, because the wanted field may be declared in a
     * parent; the first match is made accessible and returned.
     */
    private static Field field(Class<?> c, String name) {
        for (; ; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
    }

    @Test
    void rememberedAgreementAndSilence(@TempDir Path run) throws Exception {
        HostScript s = new HostScript();
        String out = s.lines("join Dave",
                (HostScript.Step) () -> {
                    // задача вопроса ждёт 120 с по часам: ставим её начало на 121 с назад
                    Object joining = field(s.host.getClass(), "joining").get(s.host);
                    Object task = field(joining.getClass(), "current").get(joining);
                    field(task.getClass(), "startedAt").setLong(task, System.currentTimeMillis() - 121_000);
                },
                "tick", "join Alice op", "click 1", "click 2", "leave Alice", "join Alice op", "quit").run(run);

        // Marks where Alice's second join starts; nothing after it may contain a [screen] line.
        int second = out.indexOf("Alice left\nAlice joins");
        assertTrue(second > 0 && out.indexOf("Alice joined the game", second) > 0
                && !out.substring(second).contains("[screen]"), "запомненное согласие: окна нет");
        assertTrue(out.contains("[disconnect Dave] Вы не ответили на вопрос о записи голоса."), out);
        assertTrue(!out.contains("Dave joined"), out);

        // The world's consent id is read back from disk, and the config file must record the
        // agreement as id@1, edition 1.
        String id = Files.readString(run.resolve("fakefriend-voices/consent-server-id.txt")).strip();
        assertTrue(Files.readAllLines(run.resolve("config/fakefriend-soglasie.txt")).contains(id + "@1"), "мир@редакция");
        List<String> log = Files.readAllLines(run.resolve("fakefriend-voices/soglasiya.log"));
        // Dave never answered, so the log holds only Alice's two entries; the first carries the
        // 14-day term and the do-not-ask flag.
        assertEquals(2, log.size(), "только два согласия Alice: " + log);
        assertTrue(log.get(0).contains("\tAlice\tредакция=1\tсрок=14 дн.\tбольше-не-спрашивать=да"), log.get(0));

        // второй мир в том же процессе заводит свой номер
        new HostScript().lines("quit").run(run.resolve("second"));
        // A fresh HostScript in its own directory must not reuse the first world's id.
        assertTrue(!id.equals(Files.readString(run.resolve("second/fakefriend-voices/consent-server-id.txt")).strip()));
    }
}
