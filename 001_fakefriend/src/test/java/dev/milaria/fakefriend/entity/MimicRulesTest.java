/*
 * Checks static decision helpers of the mimic entity that take plain numbers and flags, so they
 * run without a world: switching to a closer player, striking the target or a bystander, and the
 * damage of a pale hit.
 */
package dev.milaria.fakefriend.entity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Чистые правила мимика: смена цели и удары. */
class MimicRulesTest {

    @Test
    void retargetsOnlyToAClearlyCloserPlayer() {
        assertTrue(MimicEntity.shouldRetargetToCloser(100, 36, 3));    // 10 → 6 блоков
        assertFalse(MimicEntity.shouldRetargetToCloser(100, 64, 3));   // 10 → 8: гистерезис
        assertFalse(MimicEntity.shouldRetargetToCloser(36, 100, 0));
    }

    @Test
    void strikesOwnTargetOnlyWhenTheGoalIsBlocked() {
        // Each false case flips one flag of the true case, so striking the own target needs flags
        // one and four false and flags three and six true.
        assertTrue(MimicEntity.shouldStrikeOwnTarget(false, false, true, false, true, true));
        assertFalse(MimicEntity.shouldStrikeOwnTarget(false, false, false, false, true, true));
        assertFalse(MimicEntity.shouldStrikeOwnTarget(false, false, true, true, true, true));
        assertFalse(MimicEntity.shouldStrikeOwnTarget(true, false, true, false, true, true));
        assertFalse(MimicEntity.shouldStrikeOwnTarget(false, false, true, false, true, false));

        // For a bystander each false case flips one flag: the third or second flag set, or the
        // fifth cleared, blocks the strike.
        assertTrue(MimicEntity.shouldStrikeBystander(false, false, false, false, true, true));
        assertFalse(MimicEntity.shouldStrikeBystander(false, false, true, false, true, true));
        assertFalse(MimicEntity.shouldStrikeBystander(false, true, false, false, true, true));
        assertFalse(MimicEntity.shouldStrikeBystander(false, false, false, false, false, true));
        // A pale hit of 4.5 comes back as 4.5.
        assertEquals(4.5f, MimicEntity.paleHitDamage(4.5f));
    }
}
