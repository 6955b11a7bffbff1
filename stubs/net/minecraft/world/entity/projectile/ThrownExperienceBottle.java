// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrownExperienceBottle: not the class itself; only what this mod uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** A bottle o' enchanting: breaks on any hit (experience orbs are not modelled by this host). */
public class ThrownExperienceBottle extends ThrowableProjectile {
    public ThrownExperienceBottle(EntityType<? extends ThrownExperienceBottle> type, Level level) {
        super(type, level);
    }

    @Override
    protected float m_7139_() { return 0.07F; } // getGravity

    @Override
    protected void m_6532_(HitResult hit) { // onHit
        super.m_6532_(hit);
        this.m_146870_();
    }
}
