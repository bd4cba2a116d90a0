/*
 * Registers the mod's sound events under the fakefriend namespace and exposes them as constants,
 * plus two arrays that group the laughs and the backgrounds. Each registration runs in the static
 * initializer, top to bottom, the first time the class is initialized. Calling the empty
 * registerSounds is enough to trigger that, because any static method call initializes the class.
 */
package dev.milaria.fakefriend.registry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class ModSounds {
    public static final SoundEvent JUMPSCARE = register("jumpscare_sound");
    public static final SoundEvent SCARY_MUSIC_1 = register("scary_music_1");
    public static final SoundEvent SCARY_MUSIC_2 = register("scary_music_2");
    public static final SoundEvent LAUGH = register("laugh");

    public static final SoundEvent FOG_AMBIENCE = register("fog_ambience");
    public static final SoundEvent BACKGROUND_MUSIC = register("background_music");

    /**
     * A slash in a path such as scary_sounds/... is allowed in identifiers, so these register like
     * any flat name.
     */
    public static final SoundEvent  SCARY_CAVE_10 = register("scary_sounds/ambient_cave_cave10");
    public static final SoundEvent  SCARY_CAVE_11 = register("scary_sounds/ambient_cave_cave11");
    public static final SoundEvent  SCARY_CAVE_12 = register("scary_sounds/ambient_cave_cave12");
    public static final SoundEvent  SCARY_CAVE_13 = register("scary_sounds/ambient_cave_cave13");
    public static final SoundEvent  SCARY_CAVE_14 = register("scary_sounds/ambient_cave_cave14");
    public static final SoundEvent  SCARY_CAVE_15 = register("scary_sounds/ambient_cave_cave15");
    public static final SoundEvent  SCARY_CAVE_17 = register("scary_sounds/ambient_cave_cave17");
    public static final SoundEvent  SCARY_CAVE_19 = register("scary_sounds/ambient_cave_cave19");
    public static final SoundEvent  SCARY_CAVE_20 = register("scary_sounds/ambient_cave_cave20");
    public static final SoundEvent  SCARY_CAVE_21 = register("scary_sounds/ambient_cave_cave21");

    public static final SoundEvent  LAUGH_1 = register("laughs/creepy-laugh-single-long-male");
    public static final SoundEvent  LAUGH_2 = register("laughs/creepy-laugh-single-male-aspic-long");
    public static final SoundEvent  LAUGH_3 = register("laughs/creepy-laugh-single-sharp-female"); 

    /**
     * Must stay below LAUGH_1 to LAUGH_3. Static fields initialize in declaration order, so moving
     * this array above them would fill it with nulls.
     */
    public static final SoundEvent[] LAUGHS = {
            LAUGH_1, LAUGH_2, LAUGH_3
    };

    public static final SoundEvent BACKGROUND_1 = register("backgrounds/12ec619fe2f0ff2");
    public static final SoundEvent BACKGROUND_2 = register("backgrounds/c3009f25346a1c8");

    public static final SoundEvent BLOOD_MOON_THEME = register("blood_moon_theme");

    /**
     * The same ordering rule holds here: BACKGROUND_1 and BACKGROUND_2 must be declared first, or
     * this array holds nulls.
     */
    public static final SoundEvent[] BACKGROUNDS = {
            BACKGROUND_1, BACKGROUND_2
    };

    /**
     * Builds the id fakefriend:<name>, for example "laugh" becomes fakefriend:laugh. It registers
     * a variable-range event, whose audible distance scales with playback volume, and returns the
     * registered instance for the constant.
     */
    private static SoundEvent register(String name){
        Identifier id = Identifier.fromNamespaceAndPath("fakefriend",name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    public static void registerSounds(){

    }
}
