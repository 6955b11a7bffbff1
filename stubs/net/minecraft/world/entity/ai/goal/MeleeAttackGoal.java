// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.MeleeAttackGoal: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** Chases the mob's target and strikes it (doHurtTarget) when in reach, at most every 20 ticks. */
public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob f_25540_; // mob
    private final double speedModifier;
    private int ticksUntilNextAttack;

    /**
     * followingTargetEvenIfNotSeen is ignored here; in Minecraft it decides whether the chase goes
     * on once the path runs out.
     */
    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.f_25540_ = mob;
        this.speedModifier = speedModifier;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() { // canUse
        LivingEntity target = this.f_25540_.m_5448_();
        return target != null && target.m_6084_() && this.f_25540_.m_6779_(target);
    }

    @Override
    public void m_8056_() { this.ticksUntilNextAttack = 0; } // start

    @Override
    public void m_8041_() { this.f_25540_.m_21573_().m_26573_(); } // stop

    @Override
    public void m_8037_() { // tick
        LivingEntity target = this.f_25540_.m_5448_();
        if (target == null) return;
        this.f_25540_.m_21563_().m_24960_(target, 30.0F, 30.0F);
        this.f_25540_.m_21573_().m_5624_(target, this.speedModifier);
        if (this.ticksUntilNextAttack > 0) this.ticksUntilNextAttack--;
        double reach = this.f_25540_.m_20205_() * 2.0F * this.f_25540_.m_20205_() * 2.0F + target.m_20205_();
        if (this.f_25540_.m_20280_(target) <= reach && this.ticksUntilNextAttack <= 0) {
            this.ticksUntilNextAttack = 20;
            this.f_25540_.m_7327_(target);
        }
    }
}
