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

    /** Vanilla membership of the tags above (damage-type paths); the stand-in has no data pack for them. */
    Map<TagKey<DamageType>, Set<String>> MEMBERS = Map.of(
            f_268745_, Set.of("in_fire", "on_fire", "lava", "hot_floor", "fireball", "unattributed_fireball"),
            f_268524_, Set.of("arrow", "trident", "mob_projectile", "fireball", "unattributed_fireball", "wither_skull", "thrown"));

    static boolean contains(TagKey<DamageType> tag, ResourceKey<DamageType> type) {
        Set<String> members = MEMBERS.get(tag);
        return members != null && type.m_135782_().m_135827_().equals("minecraft") && members.contains(type.m_135782_().m_135815_());
    }

    private static TagKey<DamageType> create(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", name));
    }
}
