// Plain stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: not the class itself; only what this mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> f_268464_ = key("player_attack"); // PLAYER_ATTACK
    ResourceKey<DamageType> f_268566_ = key("mob_attack"); // MOB_ATTACK

    /** Host: the key of a vanilla damage type by its path (e.g. "magic"). */
    static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", path));
    }
}
