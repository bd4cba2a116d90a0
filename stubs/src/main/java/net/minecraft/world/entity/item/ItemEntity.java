// Stands in for Minecraft's ItemEntity: an item lying or flying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private final ItemStack item;
    private boolean neverPickUp;
    private Entity owner;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityTypes.ITEM, level);
        this.item = item;
        setPos(x, y, z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public ItemStack getItem() { return item; }

    public Entity getOwner() { return owner; }

    public void setNeverPickUp() { neverPickUp = true; }

    @Override
    public void tick() {
        super.tick();
        // Tick here only ages the item and then removes it; Minecraft's ItemEntity also moves and
        // merges it.
        if (tickCount >= LIFETIME) discard();
    }
}
