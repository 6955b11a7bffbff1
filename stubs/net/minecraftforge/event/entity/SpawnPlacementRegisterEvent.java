// Plain stand-in for Forge's net.minecraftforge.event.entity.SpawnPlacementRegisterEvent: not the class itself; only what this mod uses.
package net.minecraftforge.event.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event collecting spawn placement rules per entity type. */
public class SpawnPlacementRegisterEvent extends Event {
    public enum Operation { REPLACE }

    public record Entry<T extends net.minecraft.world.entity.Entity>(SpawnPlacements.Type placementType, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate) {}

    private final Map<EntityType<?>, Entry<?>> entries = new LinkedHashMap<>();

    public SpawnPlacementRegisterEvent() {}

    public <T extends net.minecraft.world.entity.Entity> void register(EntityType<T> entityType, SpawnPlacements.Type placementType,
            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        // Ignores the operation: each call overwrites the type's entry, as REPLACE does.
        entries.put(entityType, new Entry<>(placementType, heightmap, predicate));
    }

    /** Rules registered by the listeners, read by the host. */
    public Map<EntityType<?>, Entry<?>> getEntries() { return Collections.unmodifiableMap(entries); }
}
