// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** Targets whoever last hurt the mob (once per hurt), unless it is of an ignored class. */
public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnoreDamage;
    private int timestamp;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
        this.m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean m_8036_() { // canUse
        LivingEntity attacker = this.f_26135_.m_21188_();
        if (attacker == null || this.f_26135_.m_21213_() == this.timestamp) return false;
        // The universalAnger game rule, which in Minecraft skips player attackers, is not checked
        // here.
        for (Class<?> ignored : this.toIgnoreDamage) if (ignored.isInstance(attacker)) return false;
        return this.attackableInRange(attacker); // sight is not needed to strike back
    }

    @Override
    public void m_8056_() { // start
        this.f_26137_ = this.f_26135_.m_21188_();
        this.f_26135_.m_6710_(this.f_26137_);
        this.timestamp = this.f_26135_.m_21213_();
        super.m_8056_();
    }
}
