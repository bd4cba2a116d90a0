/*
 * Tests the ledger of pale skin builds, keyed by player and source skin identifier. begin claims a
 * build, finish stores the pale result, fail starts a retry pause, wanted says whether a build in
 * flight is still current, and clear hands back finished textures and forgets everything. Each
 * test uses a fresh ledger and passes explicit millisecond times.
 */
package dev.milaria.fakefriend.client;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.Identifier;

import static org.junit.jupiter.api.Assertions.*;

/** Учёт бледных скинов: одна сборка на версию скина, пауза после отказа, сброс. */
class PaleSkinLedgerTest {
    /**
     * One fixed player, two source skin versions and one pale result identifier shared by all the
     * tests.
     */
    private static final UUID P = UUID.randomUUID();
    private static final Identifier SKIN_A = Identifier.fromNamespaceAndPath("minecraft", "skins/a");
    private static final Identifier SKIN_B = Identifier.fromNamespaceAndPath("minecraft", "skins/b");
    private static final Identifier PALE = Identifier.fromNamespaceAndPath("fakefriend", "pale_skin/p");

    @Test
    void oneBuildPerVersionAndReadyOnlyForItsSource() {
        PaleSkinLedger ledger = new PaleSkinLedger();
        assertTrue(ledger.begin(P, SKIN_A, 0));
        assertFalse(ledger.begin(P, SKIN_A, 0), "та же версия уже собирается");
        assertNull(ledger.get(P, SKIN_A));
        // get answers only after finish, and only for the source the build was begun with.
        ledger.finish(P, SKIN_A, PALE);
        assertEquals(PALE, ledger.get(P, SKIN_A));
        assertFalse(ledger.begin(P, SKIN_A, 0), "уже готово");
        // скин сменился: старая бледная копия не годится, новая сборка разрешена
        assertNull(ledger.get(P, SKIN_B));
        assertTrue(ledger.begin(P, SKIN_B, 0));
    }

    @Test
    void supersededBuildIsNotWantedAndItsFinishIgnored() {
        PaleSkinLedger ledger = new PaleSkinLedger();
        assertTrue(ledger.begin(P, SKIN_A, 0));
        // Beginning B for the same player supersedes A, so A stops being wanted and its later
        // finish is dropped.
        assertTrue(ledger.begin(P, SKIN_B, 0));
        assertFalse(ledger.wanted(P, SKIN_A));
        assertTrue(ledger.wanted(P, SKIN_B));
        ledger.finish(P, SKIN_A, PALE);
        assertNull(ledger.get(P, SKIN_A));
        ledger.finish(P, SKIN_B, PALE);
        assertEquals(PALE, ledger.get(P, SKIN_B));
    }

    @Test
    void failureCoolsDownThatVersionOnlyAndIsReportedOnce() {
        long retry = PaleSkinLedger.RETRY_MS;
        PaleSkinLedger ledger = new PaleSkinLedger();
        // Failing at 1000 blocks begin for that version until 1000 + RETRY_MS: one millisecond
        // earlier is refused and the exact boundary is allowed.
        assertTrue(ledger.begin(P, SKIN_A, 1000));
        assertTrue(ledger.fail(P, SKIN_A, 1000), "первый отказ стоит записать");
        assertFalse(ledger.begin(P, SKIN_A, 1000 + retry - 1));
        assertTrue(ledger.begin(P, SKIN_A, 1000 + retry));
        assertFalse(ledger.fail(P, SKIN_A, 1000 + retry), "повторный отказ той же версии молчит");
        assertTrue(ledger.begin(P, SKIN_B, 1000 + retry), "другая версия не ждёт");
    }

    @Test
    void clearHandsBackReadyTexturesAndForgetsAll() {
        PaleSkinLedger ledger = new PaleSkinLedger();
        ledger.begin(P, SKIN_A, 0);
        ledger.finish(P, SKIN_A, PALE);
        UUID other = UUID.randomUUID();
        ledger.begin(other, SKIN_B, 0);
        // Only finished textures come back; the other player's build was still in flight, so it
        // adds nothing to the list.
        assertEquals(List.of(PALE), ledger.clear());
        assertNull(ledger.get(P, SKIN_A));
        assertFalse(ledger.wanted(other, SKIN_B), "сборка в пути после сброса не нужна");
        assertTrue(ledger.begin(P, SKIN_A, 0));
    }
}
