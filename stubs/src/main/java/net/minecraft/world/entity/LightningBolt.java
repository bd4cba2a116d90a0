// Stands in for Minecraft's LightningBolt: a flash that lasts a moment (harmless when visual only).
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private static final int LIFE_TICKS = 8;
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }

    @Override
    public void tick() {
        // This bolt never burns or hurts anything, unlike Minecraft's.
        if (++tickCount >= LIFE_TICKS) discard();
    }
}
