package dev.milaria.fakefriend.client;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Подмена метки на панели: один мимик на игрока, снятие и сброс при выходе. */
class LocatorSpoofHandlerTest {

    @AfterEach
    void reset() {
        LocatorSpoofHandler.clear();
    }

    @Test
    void latestMimicWinsRemovalAndLeavingRestoreRealDots() {
        UUID player = UUID.randomUUID();
        Map<UUID, Integer> live = LocatorSpoofHandler.getSpoofMap();
        assertFalse(LocatorSpoofHandler.hasAnySpoof());
        LocatorSpoofHandler.addSpoof(player, 11);
        LocatorSpoofHandler.addSpoof(player, 12);
        assertEquals(Map.of(player, 12), live, "карта живая, второй мимик заменил первого");
        LocatorSpoofHandler.removeSpoof(player);
        assertFalse(LocatorSpoofHandler.hasAnySpoof());
        LocatorSpoofHandler.addSpoof(player, 13);
        LocatorSpoofHandler.addSpoof(UUID.randomUUID(), 14);
        LocatorSpoofHandler.clear();
        assertTrue(live.isEmpty(), "выход из мира снимает все подмены");
    }
}
