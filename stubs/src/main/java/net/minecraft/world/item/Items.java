// Stands in for Minecraft's Items: the vanilla items the mods hand out.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public final class Items {
    private Items() {}

    /**
     * Each item here has only an id, a dig speed and one tag; Minecraft's items also carry stack
     * size, durability, food and other properties.
     */
    public static final Item AIR = new Item("air", null, 1f);
    public static final Item ANDESITE = new Item("andesite", null, 1f);
    public static final Item ARROW = new Item("arrow", null, 1f);
    public static final Item BONE = new Item("bone", null, 1f);
    public static final Item BOW = new Item("bow", null, 1f);
    public static final Item BREAD = new Item("bread", null, 1f);
    public static final Item CLOCK = new Item("clock", null, 1f);
    public static final Item COBBLESTONE = new Item("cobblestone", null, 1f);
    public static final Item COMPASS = new Item("compass", null, 1f);
    public static final Item COOKED_BEEF = new Item("cooked_beef", null, 1f);
    public static final Item DIORITE = new Item("diorite", null, 1f);
    public static final Item DIRT = new Item("dirt", null, 1f);
    public static final Item EXPERIENCE_BOTTLE = new Item("experience_bottle", null, 1f);
    public static final Item FLINT = new Item("flint", null, 1f);
    public static final Item GOLDEN_APPLE = new Item("golden_apple", null, 1f);
    public static final Item GRANITE = new Item("granite", null, 1f);
    public static final Item GRAVEL = new Item("gravel", null, 1f);
    public static final Item IRON_SWORD = new Item("iron_sword", null, 1f);
    public static final Item MAP = new Item("map", null, 1f);
    public static final Item POISONOUS_POTATO = new Item("poisonous_potato", null, 1f);
    public static final Item ROTTEN_FLESH = new Item("rotten_flesh", null, 1f);
    public static final Item STICK = new Item("stick", null, 1f);
    public static final Item STRING = new Item("string", null, 1f);
    public static final Item TORCH = new Item("torch", null, 1f);
    public static final Item TUFF = new Item("tuff", null, 1f);
    public static final Item WHEAT_SEEDS = new Item("wheat_seeds", null, 1f);
    public static final Item IRON_AXE = new Item("iron_axe", BlockTags.MINEABLE_WITH_AXE, 6f);
    public static final Item IRON_PICKAXE = new Item("iron_pickaxe", BlockTags.MINEABLE_WITH_PICKAXE, 6f);
    public static final Item DIAMOND_PICKAXE = new Item("diamond_pickaxe", BlockTags.MINEABLE_WITH_PICKAXE, 8f);
    public static final Item IRON_SHOVEL = new Item("iron_shovel", BlockTags.MINEABLE_WITH_SHOVEL, 6f);
}
