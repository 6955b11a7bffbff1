// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrownEnderpearl: not the class itself; only what this mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** An ender pearl: on any hit it moves its owner to the hit point and disappears. */
public class ThrownEnderpearl extends ThrowableProjectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_6532_(HitResult hit) { // onHit
        super.m_6532_(hit);
        Entity owner = this.m_19749_();
        if (!this.m_9236_().f_46443_ && owner != null && owner.m_9236_() == this.m_9236_()) {
            // Unlike Minecraft, the owner takes no 5-point fall damage here.
            owner.m_6021_(hit.m_82450_().f_82479_, hit.m_82450_().f_82480_, hit.m_82450_().f_82481_);
            owner.f_19789_ = 0.0F;
        }
        this.m_146870_();
    }
}
