// Stands in for Minecraft's EntityAnchorArgument: whether a look is aimed from the feet or the eyes.
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class EntityAnchorArgument {
    private EntityAnchorArgument() {}

    public enum Anchor {
        FEET, EYES;

        public Vec3 apply(Entity e) { return this == EYES ? e.getEyePosition() : e.position(); }
    }
}
