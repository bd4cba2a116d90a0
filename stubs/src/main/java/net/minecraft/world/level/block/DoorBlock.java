// Stands in for Minecraft's DoorBlock: a door that opens and closes.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class DoorBlock extends Block {
    public DoorBlock(String id, float hardness, boolean requiresTool, SoundType sound, Set<TagKey<Block>> tags) {
        super(id, hardness, true, false, requiresTool, sound, union(tags, BlockTags.DOORS));
    }

    static Set<TagKey<Block>> union(Set<TagKey<Block>> tags, TagKey<Block> more) {
        java.util.HashSet<TagKey<Block>> all = new java.util.HashSet<>(tags);
        all.add(more);
        return Set.copyOf(all);
    }

    @Override
    public boolean isFullSolid() { return false; }

    @Override
    public boolean hasOpenProperty() { return true; }

    public void setOpen(Entity who, Level level, BlockState state, BlockPos pos, boolean open) {
        if (state.is(this) && state.getValue(BlockStateProperties.OPEN) != open) {
            level.setBlock(pos, state.setValue(BlockStateProperties.OPEN, open), 10);
            // This always plays the iron door sounds, whatever the door; Minecraft uses each
            // door's own sounds and also fires a game event.
            level.playSound(who, pos, open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1f, 1f);
        }
    }
}
