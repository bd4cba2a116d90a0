package dev.milaria.fakefriend;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;

/**
 * Правило видимости имён над игроками и существами мода.
 */
public final class NameTagRule {

    private NameTagRule() {}

    /**
     * Volatile because it is written by commands and read when players join.
     */
    private static volatile boolean namesVisible = true;

    public static boolean namesVisible() {
        return namesVisible;
    }

    public static void namesVisible(boolean так) {
        namesVisible = так;
    }

    /**
     * Игрок или существо из пространства имён мода.
     */
    public static boolean ours(EntityType<?> type) {
        // Players count as ours, so the rule covers them as well as this mod's own entity types.
        if (type == EntityTypes.PLAYER) return true;
        Identifier id = EntityType.getKey(type);
        return id != null && FakeFriendMod.MOD_ID.equals(id.getNamespace());
    }

    /**
     * Скрывать ли имя над существом этого типа.
     */
    public static boolean hides(EntityType<?> type, boolean visible) {
        // Names hide only for covered types and only when visibility is off; other mods' entities
        // always keep theirs.
        return ours(type) && !visible;
    }
}
