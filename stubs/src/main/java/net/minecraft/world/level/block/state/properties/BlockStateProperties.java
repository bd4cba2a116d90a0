// Stands in for Minecraft's BlockStateProperties: the block state values the mods read.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    private BlockStateProperties() {}

    public static final BooleanProperty OPEN = new BooleanProperty("open");
}
