// Stands in for Minecraft's StainedGlassPaneBlock: a thin pane of glass.
package net.minecraft.world.level.block;

import java.util.Set;

public class StainedGlassPaneBlock extends Block {
    public StainedGlassPaneBlock(String id) {
        super(id, 0.3f, true, false, false, SoundType.GLASS, Set.of());
    }

    @Override
    public boolean isFullSolid() { return false; }
}
