// Stands in for Minecraft's FenceGateBlock: a gate in a fence.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.TagKey;

public class FenceGateBlock extends Block {
    public FenceGateBlock(String id, float hardness, SoundType sound, Set<TagKey<Block>> tags) {
        super(id, hardness, true, false, false, sound, tags);
    }

    @Override
    public boolean isFullSolid() { return false; }

    @Override
    public boolean hasOpenProperty() { return true; }
}
