package dev.milaria.fakefriend.client;

import java.util.UUID;

import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Кэш рендера одного мимика в пределах тика: скин, статус Simple Voice Chat
 * и последний обработанный триггер скримера.
 */
public final class MimicRenderMemory {
    /** Последний обработанный SCARE_TRIGGER. */
    private int lastScareTrigger;

    /** Скин, найденный на тике skinTick для лица skinFace. */
    private boolean skinKnown;
    private int skinTick;
    private UUID skinFace;
    private PlayerSkin skin;

    /** Результат опроса Simple Voice Chat на тике svcTick. */
    private boolean svcKnown;
    private int svcTick;
    private boolean svcTalking;

    /**
     * Fires only for a strictly larger trigger. Repeats and lower values are ignored, and since
     * the field starts at 0 a trigger of 0 never fires.
     */
    public boolean takeScare(int trigger) {
        if (trigger > lastScareTrigger) {
            lastScareTrigger = trigger;
            return true;
        }
        return false;
    }

    /**
     * A hit requires the same tick and the same non-null face. Otherwise null is returned and the
     * caller looks the skin up again.
     */
    public PlayerSkin skinFor(int tick, UUID face) {
        return skinKnown && skinTick == tick && face != null && face.equals(skinFace) ? skin : null;
    }

    /**
     * A null result leaves skinKnown false, so the lookup is repeated on the next call rather than
     * caching a miss.
     */
    public void rememberSkin(int tick, UUID face, PlayerSkin found) {
        skinKnown = found != null;
        skinTick = tick;
        skinFace = face;
        skin = found;
    }

    public boolean svcKnownFor(int tick) {
        return svcKnown && svcTick == tick;
    }

    public boolean svcTalking() {
        return svcTalking;
    }

    /**
     * Caches both true and false, so isSvcTalking is called at most once per tick while the tick
     * stays the same.
     */
    public void rememberSvc(int tick, boolean talking) {
        svcKnown = true;
        svcTick = tick;
        svcTalking = talking;
    }
}
