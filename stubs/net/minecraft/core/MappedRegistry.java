// Plain stand-in for Minecraft's net.minecraft.core.MappedRegistry: not the class itself; only what this mod uses.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** In-memory registry: insertion-ordered ids, int ids in registration order, an optional default entry for unknown ids. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    @Nullable private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> intIds = new IdentityHashMap<>();
    private final List<T> byInt = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, @Nullable ResourceLocation defaultId) { this.key = key; this.defaultId = defaultId; } // host-internal

    /**
     * This stub never freezes a registry, so registration stays open; Minecraft throws when a
     * value is registered into a frozen registry.
     */
    @Override public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.m_135782_());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.m_135782_() + ": " + id);
        byId.put(id, value);
        byValue.put(value, id);
        intIds.put(value, byInt.size());
        byInt.add(value);
        return value;
    }

    @Nullable private T fallback() { return defaultId == null ? null : byId.get(defaultId); }

    @Override public ResourceKey<? extends Registry<T>> m_123023_() { return key; } // key
    @Override @Nullable public ResourceLocation m_7981_(T value) { // getKey
        ResourceLocation id = byValue.get(value);
        return id != null || defaultId == null ? id : defaultId;
    }
    @Override @Nullable public T m_7745_(@Nullable ResourceLocation id) { // get
        T value = id == null ? null : byId.get(id);
        return value != null ? value : fallback();
    }
    @Override @Nullable public T m_6246_(@Nullable ResourceKey<T> k) { return k == null ? null : m_7745_(k.m_135782_()); } // get
    @Override public boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); } // containsKey
    @Override public Set<ResourceLocation> m_6566_() { return Collections.unmodifiableSet(byId.keySet()); } // keySet
    @Override public Optional<ResourceKey<T>> m_7854_(T value) { // getResourceKey
        ResourceLocation id = byValue.get(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.m_135785_(key, id));
    }
    /**
     * When a default entry is set, Minecraft's defaulted registry answers an unknown value with
     * the default entry's id; this stub still returns -1.
     */
    @Override public int m_7447_(@Nullable T value) { Integer i = value == null ? null : intIds.get(value); return i == null ? -1 : i; } // getId
    @Override @Nullable public T m_7942_(int id) { return id >= 0 && id < byInt.size() ? byInt.get(id) : fallback(); } // byId
    @Override public int m_13562_() { return byInt.size(); } // size
    @Override public HolderGetter<T> m_255303_() { // asLookup
        return k -> {
            T value = byId.get(k.m_135782_());
            return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(k, value));
        };
    }
    @Override public Iterator<T> iterator() { return Collections.unmodifiableList(new ArrayList<>(byInt)).iterator(); }
    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
