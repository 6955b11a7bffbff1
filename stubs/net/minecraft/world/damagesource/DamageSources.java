// Plain stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: not the class itself; only what this mod uses.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;

/** The per-level damage source factory (Level.damageSources()). */
public class DamageSources {
    private static final ResourceKey<DamageType> GENERIC = DamageTypes.key("generic");
    private static final ResourceKey<DamageType> MAGIC = DamageTypes.key("magic");
    private static final ResourceKey<DamageType> INDIRECT_MAGIC = DamageTypes.key("indirect_magic");
    private final DamageSource generic = new DamageSource(GENERIC);
    private final DamageSource magic = new DamageSource(MAGIC);

    public DamageSources() { }

    /** Host: a source of any vanilla damage type by its path, e.g. source("arrow", arrow, shooter). */
    public DamageSource source(String typePath, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(DamageTypes.key(typePath), direct, causing);
    }

    public DamageSource m_269264_() { return this.generic; } // generic
    public DamageSource m_269425_() { return this.magic; } // magic
    public DamageSource m_269104_(Entity direct, @Nullable Entity causing) { return new DamageSource(INDIRECT_MAGIC, direct, causing); } // indirectMagic
    public DamageSource m_269063_() { return new DamageSource(DamageTypes.key("drown")); } // drown
    public DamageSource m_269418_(AbstractArrow arrow, @Nullable Entity owner) { return new DamageSource(DamageTypes.key("arrow"), arrow, owner); } // arrow
    public DamageSource m_269333_(LivingEntity mob) { return new DamageSource(DamageTypes.f_268566_, mob, mob); } // mobAttack
    public DamageSource m_269075_(Player player) { return new DamageSource(DamageTypes.f_268464_, player, player); } // playerAttack
}
