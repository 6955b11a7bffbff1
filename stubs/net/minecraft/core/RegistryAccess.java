// Plain stand-in for Minecraft's net.minecraft.core.RegistryAccess: not the class itself; only what this mod uses.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The registries a server sees: the built-in ones plus the data-driven ones the host adds (biomes, dimension types...). */
public class RegistryAccess {
    private static final RegistryAccess HOST = new RegistryAccess();
    private final Map<ResourceLocation, Registry<?>> extra = new ConcurrentHashMap<>();

    public static RegistryAccess host() { return HOST; } // host-internal: the one instance the stand-in server uses

    /** Host-internal: the registry with that key, created empty on first use for data-driven registries. */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> registry(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> builtIn = BuiltInRegistries.byKey(key.m_135782_());
        if (builtIn != null) return (Registry<E>) builtIn;
        return (Registry<E>) extra.computeIfAbsent(key.m_135782_(), id -> new MappedRegistry<>((ResourceKey<Registry<E>>) (ResourceKey<?>) key));
    }

    /**
     * This stub never throws: an unknown key gets a new empty registry, unlike vanilla, which
     * throws for a missing registry.
     */
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) { return registry(key); } // registryOrThrow
}
