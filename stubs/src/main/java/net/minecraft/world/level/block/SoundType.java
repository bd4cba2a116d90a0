// Stands in for Minecraft's SoundType: the sounds a block makes.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Only break, step and hit sounds are held; Minecraft's sound types also hold place and fall
 * sounds.
 */
public record SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent hitSound) {
    public static final SoundType STONE = new SoundType(1f, 1f, SoundEvents.STONE_BREAK, SoundEvents.STONE_STEP, SoundEvents.STONE_HIT);
    public static final SoundType WOOD = new SoundType(1f, 1f, SoundEvents.WOOD_BREAK, SoundEvents.WOOD_STEP, SoundEvents.WOOD_HIT);
    public static final SoundType GLASS = new SoundType(1f, 1f, SoundEvents.GLASS_BREAK, SoundEvents.STONE_STEP, SoundEvents.STONE_HIT);

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public SoundEvent getBreakSound() { return breakSound; }

    public SoundEvent getStepSound() { return stepSound; }

    public SoundEvent getHitSound() { return hitSound; }
}
