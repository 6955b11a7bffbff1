// Plain stand-in for Forge's net.minecraftforge.registries.ForgeRegistry: not the class itself; a view over one vanilla-style Registry.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Registry<V> registry;

    public ForgeRegistry(ResourceKey<Registry<V>> key, Registry<V> registry) {
        this.key = key;
        this.registry = registry;
    }

    @Override public ResourceKey<Registry<V>> getRegistryKey() { return key; }

    @Override public ResourceLocation getRegistryName() { return key.m_135782_(); }

    /**
     * A name with no namespace gets "minecraft" in this stub, unlike Forge, which puts the active
     * mod's id in front.
     */
    @Override public void register(String name, V value) { register(new ResourceLocation(name), value); }

    @Override public void register(ResourceLocation name, V value) { Registry.m_122965_(registry, name, value); }

    @Override public boolean containsKey(ResourceLocation name) { return registry.m_7804_(name); }

    @Override public V getValue(ResourceLocation name) { return registry.m_7745_(name); }

    @Override public ResourceLocation getKey(V value) { return registry.m_7981_(value); }
}
