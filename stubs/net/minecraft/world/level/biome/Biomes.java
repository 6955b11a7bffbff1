// Plain stand-in for Minecraft's net.minecraft.world.level.biome.Biomes: not the class itself; only what this mod uses.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Biomes {
    public static final ResourceKey<Biome> f_48173_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", "the_void")); // THE_VOID
}
