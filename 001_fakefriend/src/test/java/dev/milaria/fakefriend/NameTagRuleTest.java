package dev.milaria.fakefriend;

import dev.milaria.fakefriend.registry.ModEntities;
import net.minecraft.world.entity.EntityTypes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NameTagRuleTest {

    @Test
    void hidesNamesOfPlayersAndTheModsCreaturesOnly() {
        // Must run first, or MIMIC_ENTITY_TYPE is not yet set.
        ModEntities.register();
        assertTrue(NameTagRule.hides(EntityTypes.PLAYER, false));
        assertTrue(NameTagRule.hides(ModEntities.MIMIC_ENTITY_TYPE, false));
        // With the second argument true, the mimic's name is not hidden.
        assertFalse(NameTagRule.hides(ModEntities.MIMIC_ENTITY_TYPE, true));
        assertFalse(NameTagRule.hides(EntityTypes.ITEM, false));
    }
}
