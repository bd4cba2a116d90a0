/*
 * Registers two custom mob types in the game's entity-type registry and keeps their handles in
 * static fields. register() must run once before either field is read, since both stay null until
 * then; the watcher is registered first.
 */
package dev.milaria.fakefriend.registry;

import dev.milaria.fakefriend.entity.MimicEntity;
import dev.milaria.fakefriend.entity.WatcherEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class ModEntities {
    /**
     * Not final because register() assigns them, so any read before that call sees null.
     */
    public static EntityType<MimicEntity> MIMIC_ENTITY_TYPE;
    public static EntityType<WatcherEntity> WATCHER_ENTITY_TYPE;

    /**
     * Tracking range in chunks, shared by both types, so clients get updates for these mobs up to
     * 10 chunks away.
     */
    public static final int WATCHER_TRACKING_CHUNKS = 10;

    public static void register() {
        registerWatcher();

        Identifier mimicId = Identifier.fromNamespaceAndPath("fakefriend", "mimic_entity");
        // The ResourceKey given to build must carry the same id as the registry entry. noSave
        // keeps instances out of chunk saves, so none survive a world reload.
        MIMIC_ENTITY_TYPE = Registry.register(
                BuiltInRegistries.ENTITY_TYPE,
                mimicId,
                EntityType.Builder.of(MimicEntity::new, MobCategory.CREATURE)
                        .sized(0.6f, 1.8f)
                        .clientTrackingRange(WATCHER_TRACKING_CHUNKS)
                        .noSave()
                        .build(ResourceKey.create(Registries.ENTITY_TYPE, mimicId))
        );
    }

    private static void registerWatcher() {
        Identifier watcherId = Identifier.fromNamespaceAndPath("fakefriend", "watcher");

        WATCHER_ENTITY_TYPE = Registry.register(
                BuiltInRegistries.ENTITY_TYPE,
                watcherId,
                EntityType.Builder.of(WatcherEntity::new, MobCategory.MONSTER)
                        .sized(0.6f, 1.8f) // размер Steve
                        .clientTrackingRange(WATCHER_TRACKING_CHUNKS)
                        .noSave()
                        .build(ResourceKey.create(Registries.ENTITY_TYPE, watcherId))
        );
    }
}
