// Stands in for Minecraft's Block: a kind of block with its hardness, collision, sounds and groups.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    private final String id;
    private final float hardness;
    private final boolean collides;
    private final boolean replaceable;
    private final boolean requiresTool;
    private final SoundType soundType;
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState;
    private Item item;

    public Block(String id, float hardness, boolean collides, boolean replaceable, boolean requiresTool,
                 SoundType soundType, Set<TagKey<Block>> tags) {
        this.id = id;
        this.hardness = hardness;
        this.collides = collides;
        this.replaceable = replaceable;
        this.requiresTool = requiresTool;
        this.soundType = soundType;
        this.tags = tags;
        this.defaultState = new BlockState(this, false);
    }

    public BlockState defaultBlockState() { return defaultState; }

    // A full solid cube: what mobs stand on and what blocks light and sight.
    public boolean isFullSolid() { return collides; }

    public boolean hasOpenProperty() { return false; }

    public Component getName() { return Component.literal(id); }

    public boolean isPossibleToRespawnInThis(BlockState state) { return !collides && !(this instanceof LiquidBlock); }

    public String id() { return id; }

    public float hardness() { return hardness; }

    public boolean collides() { return collides; }

    public boolean replaceable() { return replaceable; }

    public boolean requiresTool() { return requiresTool; }

    public SoundType soundType() { return soundType; }

    public Set<TagKey<Block>> tags() { return tags; }

    @Override
    public synchronized Item asItem() {
        // Every block, even air or a wall torch, gets its own plain item here; in Minecraft,
        // blocks without an item give air.
        if (item == null) item = new Item(id, null, 1f);
        return item;
    }

    @Override
    public String toString() { return "Block{" + id + "}"; }
}
