// Stands in for Fabric API's LevelRenderEvents: callbacks at stages of drawing the level (never drawn here).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class LevelRenderEvents {
    private LevelRenderEvents() {}

    public static final Event<Stage> COLLECT_SUBMITS = stage();
    public static final Event<Stage> AFTER_SOLID_FEATURES = stage();

    private static Event<Stage> stage() {
        return EventFactory.createArrayBacked(Stage.class, listeners -> ctx -> {
            for (Stage l : listeners) l.onStage(ctx);
        });
    }

    @FunctionalInterface
    public interface Stage {
        void onStage(LevelRenderContext context);
    }
}
