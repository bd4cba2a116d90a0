// Stands in for Minecraft's SoundEvents: the vanilla sounds the mods play.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * Ids here are bare paths such as minecraft:arrow.shoot, and nothing is registered, unlike
 * Minecraft, whose ids read like entity.arrow.shoot.
 */
public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent ARROW_SHOOT = of("arrow.shoot");
    public static final SoundEvent CHEST_CLOSE = of("chest.close");
    public static final SoundEvent CHEST_OPEN = of("chest.open");
    public static final SoundEvent EXPERIENCE_BOTTLE_THROW = of("experience.bottle_throw");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = of("experience.orb_pickup");
    public static final SoundEvent IRON_DOOR_CLOSE = of("iron.door_close");
    public static final SoundEvent IRON_DOOR_OPEN = of("iron.door_open");
    public static final SoundEvent IRON_TRAPDOOR_OPEN = of("iron.trapdoor_open");
    public static final SoundEvent ITEM_PICKUP = of("item.pickup");
    public static final SoundEvent PLAYER_BIG_FALL = of("player.big_fall");
    public static final SoundEvent PLAYER_BURP = of("player.burp");
    public static final SoundEvent PLAYER_DEATH = of("player.death");
    public static final SoundEvent PLAYER_HURT = of("player.hurt");
    public static final SoundEvent PLAYER_SMALL_FALL = of("player.small_fall");
    public static final SoundEvent ROOTED_DIRT_PLACE = of("rooted.dirt_place");
    public static final SoundEvent WOODEN_DOOR_OPEN = of("wooden.door_open");
    public static final SoundEvent WOOD_BREAK = of("wood.break");
    public static final SoundEvent WOOD_PLACE = of("wood.place");
    public static final SoundEvent ZOMBIE_ATTACK_WOODEN_DOOR = of("zombie.attack_wooden_door");
    public static final SoundEvent ZOMBIE_BREAK_WOODEN_DOOR = of("zombie.break_wooden_door");
    public static final SoundEvent STONE_BREAK = of("stone.break");
    public static final SoundEvent STONE_HIT = of("stone.hit");
    public static final SoundEvent STONE_STEP = of("stone.step");
    public static final SoundEvent WOOD_HIT = of("wood.hit");
    public static final SoundEvent WOOD_STEP = of("wood.step");
    public static final SoundEvent GLASS_BREAK = of("glass.break");
    public static final Holder<SoundEvent> GENERIC_EAT = Holder.direct(of("generic.eat"));

    private static SoundEvent of(String path) {
        return new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", path));
    }
}
