package dev.milaria.fakefriend.client;

import java.util.UUID;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;

/**
 * Состояние рендера мимика: данные, снятые с сущности в extractRenderState.
 */
public class MimicAvatarRenderState extends AvatarRenderState {
    /** Говорит ли мимик (IS_SPEAKING); вместе с voiceUuid решает, рисовать ли значок микрофона. */
    public boolean speaking;
    /**
     * Set to the mimic entity's own UUID, not to the UUID of the copied player. It is used as the
     * Simple Voice Chat key.
     */
    public UUID voiceUuid;
    public boolean pale;
    /** UUID лица для бледной текстуры (PaleSkins). */
    public UUID paleFace;
    /** Тик сущности на момент снятия состояния. */
    int tick;
    /** Память рендерера для этой сущности; может быть null. */
    MimicRenderMemory memory;
    /** Вычислена ли уже paleTexture для этого состояния. */
    boolean paleResolved;
    /**
     * Meaningful only when paleResolved is true. null then means there is no pale texture.
     */
    Identifier paleTexture;
}
