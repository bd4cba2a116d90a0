/*
 * Checks the render memory of a mimic: a scare trigger that fires only when the value passed is
 * higher than any taken before, and a skin cache that answers only for the same tick and face
 * UUID.
 */
package dev.milaria.fakefriend.client;

import org.junit.jupiter.api.Test;

import java.util.UUID;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

import static org.junit.jupiter.api.Assertions.*;

/** Память рендера мимика: скример один раз на значение, скин — в пределах тика. */
class MimicRenderMemoryTest {

    @Test
    void scareFiresOnlyForAStrictlyLargerTrigger() {
        MimicRenderMemory m = new MimicRenderMemory();
        // Trace: 0 from a fresh memory is silent, 2 fires, repeating 2 or dropping to 1 stays
        // silent, and 3 fires again.
        assertFalse(m.takeScare(0));
        assertTrue(m.takeScare(2));
        assertFalse(m.takeScare(2));
        assertFalse(m.takeScare(1));
        assertTrue(m.takeScare(3));
    }

    @Test
    void skinIsReusedOnlyForTheSameTickAndFace() {
        MimicRenderMemory m = new MimicRenderMemory();
        UUID face = UUID.randomUUID();
        PlayerSkin skin = DefaultPlayerSkin.get(face);
        m.rememberSkin(5, face, skin);
        // A hit needs both the tick and the face to match; a null face never hits.
        assertSame(skin, m.skinFor(5, face));
        assertNull(m.skinFor(6, face));
        assertNull(m.skinFor(5, UUID.randomUUID()));
        assertNull(m.skinFor(5, null));
        // промах не запоминается: на том же тике ищем снова
        m.rememberSkin(7, face, null);
        assertNull(m.skinFor(7, face));
    }
}
