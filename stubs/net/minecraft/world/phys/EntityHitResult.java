// Plain stand-in for Minecraft's net.minecraft.world.phys.EntityHitResult: not the class itself; only what this mod uses.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity, Vec3 location) { super(location); this.entity = entity; }

    public Entity m_82443_() { return entity; } // getEntity
    @Override public Type m_6662_() { return Type.ENTITY; } // getType
}
