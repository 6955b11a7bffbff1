// Plain stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: not the class itself; only what this mod uses.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;

    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type; this.directEntity = directEntity; this.causingEntity = causingEntity;
    }

    public DamageSource(ResourceKey<DamageType> type) { this(type, null, null); }

    @Nullable public Entity m_7639_() { return this.causingEntity; } // getEntity
    @Nullable public Entity m_7640_() { return this.directEntity; } // getDirectEntity
    /**
     * Gives the key's path here; Minecraft gives the damage type's message id, such as "player"
     * for player_attack.
     */
    public String m_19385_() { return this.type.m_135782_().m_135815_(); } // getMsgId
    public boolean m_269533_(TagKey<DamageType> tag) { return DamageTypeTags.contains(tag, this.type); } // is(tag)
    public boolean m_276093_(ResourceKey<DamageType> key) { return this.type == key || this.type.equals(key); } // is(key)

    @Override
    public String toString() { return "DamageSource (" + this.m_19385_() + ")"; }
}
