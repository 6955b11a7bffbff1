// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil: not the class itself; only what this mod uses.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** What a projectile moving by its velocity this tick runs into first: an entity, a block, or a miss at the end point. */
    public static HitResult m_278158_(Entity projectile, Predicate<Entity> filter) { // getHitResultOnMoveVector
        Vec3 from = projectile.m_20182_();
        Vec3 to = from.m_82549_(projectile.m_20184_());
        Level level = projectile.m_9236_();
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.m_6662_() != HitResult.Type.MISS) to = hit.m_82450_();
        EntityHitResult entityHit = m_37304_(level, projectile, from, to,
                projectile.m_20191_().m_82369_(projectile.m_20184_()).m_82400_(1.0), filter);
        return entityHit != null ? entityHit : hit;
    }

    /** The entity (passing the filter) whose box, grown by 0.3, the segment from..to enters first. */
    @Nullable
    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) { // getEntityHitResult
        double best = Double.MAX_VALUE;
        Entity hitEntity = null;
        Vec3 hitAt = null;
        for (Entity candidate : level.m_6443_(Entity.class, area, e -> e != projectile && filter.test(e))) {
            AABB box = candidate.m_20191_().m_82400_(0.3);
            Vec3 at = box.m_82390_(from) ? from : box.m_82371_(from, to).orElse(null);
            if (at == null) continue;
            double d = from.m_82557_(at);
            if (d < best) {
                best = d;
                hitEntity = candidate;
                hitAt = at;
            }
        }
        return hitEntity == null ? null : new EntityHitResult(hitEntity, hitAt);
    }
}
