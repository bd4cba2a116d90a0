// Stands in for Minecraft's TransparentBlock: a solid block one can see through (glass).
package net.minecraft.world.level.block;

import java.util.Set;

public class TransparentBlock extends Block {
    public TransparentBlock(String id) {
        super(id, 0.3f, true, false, false, SoundType.GLASS, Set.of());
    }
}
