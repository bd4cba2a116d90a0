// Stands in for Minecraft's Player: a player's body in a level (account, game mode, sleeping).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private boolean spectator;
    private BlockPos sleepingPos;
    private Direction bedOrientation;

    protected Player(Level level, GameProfile profile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = profile;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public java.util.UUID getUUID() { return gameProfile.id(); }

    @Override
    public Component getName() { return Component.literal(gameProfile.name()); }

    /**
     * This is always false because nothing sets the field, while Minecraft's Player reflects the
     * game mode.
     */
    public boolean isSpectator() { return spectator; }

    public boolean isSleeping() { return sleepingPos != null; }

    public void startSleeping(BlockPos bed, Direction orientation) {
        sleepingPos = bed;
        bedOrientation = orientation;
    }

    public Direction getBedOrientation() { return bedOrientation; }

    // A hit with the bare hand, at the player's attack damage.
    public void attack(Entity target) {
        // Only the attack damage is dealt, without the critical hits, sweeps, knockback and
        // held-item effects that Minecraft's attack adds.
        if (level() instanceof ServerLevel level) {
            target.hurtServer(level, damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
    }

    public void stopSleeping() {
        sleepingPos = null;
        bedOrientation = null;
    }
}
