// Stands in for Minecraft's LiquidBlock: a block of liquid (water).
package net.minecraft.world.level.block;

import java.util.Set;

public class LiquidBlock extends Block {
    public LiquidBlock(String id) {
        super(id, 100f, false, true, false, SoundType.STONE, Set.of());
    }
}
