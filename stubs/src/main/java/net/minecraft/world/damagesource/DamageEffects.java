// Stands in for Minecraft's DamageEffects: the sound a kind of damage makes.
package net.minecraft.world.damagesource;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public enum DamageEffects {
    HURT(SoundEvents.PLAYER_HURT);

    private final SoundEvent sound;

    DamageEffects(SoundEvent sound) { this.sound = sound; }

    public SoundEvent sound() { return sound; }
}
