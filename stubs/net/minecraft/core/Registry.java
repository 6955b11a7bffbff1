// Plain stand-in for Minecraft's net.minecraft.core.Registry: not the class itself; only what this mod uses.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A named id -> value table; the one implementation is MappedRegistry. */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_(); // key
    @Nullable ResourceLocation m_7981_(T value); // getKey
    @Nullable T m_7745_(@Nullable ResourceLocation id); // get
    @Nullable T m_6246_(@Nullable ResourceKey<T> key); // get(ResourceKey)
    boolean m_7804_(ResourceLocation id); // containsKey
    Set<ResourceLocation> m_6566_(); // keySet
    Optional<ResourceKey<T>> m_7854_(T value); // getResourceKey
    int m_7447_(@Nullable T value); // getId
    @Nullable T m_7942_(int id); // byId
    int m_13562_(); // size
    HolderGetter<T> m_255303_(); // asLookup

    /** Host-internal: adds value under id (what Forge's registries and the vanilla bootstraps call). */
    <V extends T> V register(ResourceLocation id, V value);

    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) { return registry.register(id, value); } // register
}
