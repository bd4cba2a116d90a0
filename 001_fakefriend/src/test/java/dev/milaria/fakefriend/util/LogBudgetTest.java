/*
 * Checks LogBudget's per-second allowance: check returns 0 or more while a line may be written and
 * -1 once it is dropped, droppedNow counts this second's drops, and the first check of the next
 * second returns that count.
 */
package dev.milaria.fakefriend.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LogBudgetTest {

    /**
     * Spins until the clock is within the first 50 ms of a second, so the whole burst lands in one
     * second.
     */
    private static void startOfSecond() throws InterruptedException {
        while (System.currentTimeMillis() % 1000 > 50) Thread.sleep(1);
    }

    @Test
    void fortyLinesASecondThenTheDropsAreReported() throws InterruptedException {
        startOfSecond();
        assertTrue(LogBudget.check() >= 0, "the first line of a second always goes");
        for (int i = 1; i < LogBudget.PER_SECOND; i++) assertEquals(0, LogBudget.check(), "line " + (i + 1));
        assertEquals(-1, LogBudget.check());
        assertEquals(-1, LogBudget.check());
        assertEquals(2, LogBudget.droppedNow());
        // Sleeps to 5 ms past the next second boundary.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 5);
        assertEquals(2, LogBudget.check(), "the next second tells how many were dropped");
        assertEquals(0, LogBudget.droppedNow());
    }
}
