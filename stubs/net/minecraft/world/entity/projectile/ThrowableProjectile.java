// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrowableProjectile: not the class itself; only what this mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A thrown projectile: each tick it checks what its move runs into, hits it, then moves with drag and gravity. */
public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() { // tick
        super.m_8119_();
        HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hit.m_6662_() != HitResult.Type.MISS) this.hitOrImpact(hit);
        if (this.m_213877_()) return;
        Vec3 motion = this.m_20184_();
        this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
        this.updateRotationFrom(motion);
        double drag = this.m_20069_() ? 0.8 : 0.99;
        motion = motion.m_82490_(drag);
        if (!this.m_20068_()) motion = motion.m_82520_(0.0, -this.m_7139_(), 0.0);
        this.m_20256_(motion);
    }

    protected float m_7139_() { return 0.03F; } // getGravity
}
