// Plain stand-in for Minecraft's net.minecraft.tags.DamageTypeTags: not the class itself; only what this mod uses.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public interface DamageTypeTags {
    TagKey<DamageType> f_268745_ = create("is_fire"); // IS_FIRE
    TagKey<DamageType> f_268524_ = create("is_projectile"); // IS_PROJECTILE

    /**
     * Which of the damage types this host ever deals (DamageSources, burning, freezing) fall under
     * each tag the mod asks about (YeonRuntimeEvents: fire or projectile damage); there is no data pack.
     */
    Map<TagKey<DamageType>, Set<String>> MEMBERS = Map.of(
            f_268745_, Set.of("on_fire"),
            f_268524_, Set.of("arrow"));

    static boolean contains(TagKey<DamageType> tag, ResourceKey<DamageType> type) {
        Set<String> members = MEMBERS.get(tag);
        return members != null && type.m_135782_().m_135827_().equals("minecraft") && members.contains(type.m_135782_().m_135815_());
    }

    private static TagKey<DamageType> create(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", name));
    }
}
