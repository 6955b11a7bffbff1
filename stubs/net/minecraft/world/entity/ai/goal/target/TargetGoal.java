// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.TargetGoal: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.goal.target;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** Base of goals that choose the mob's attack target; keeps it while it stays attackable and within follow range. */
public abstract class TargetGoal extends Goal {
    protected final Mob f_26135_; // mob
    protected final boolean f_26136_; // mustSee
    private final boolean mustReach;
    @Nullable
    protected LivingEntity f_26137_; // targetMob
    private int unseenTicks;

    public TargetGoal(Mob mob, boolean mustSee) { this(mob, mustSee, false); }

    public TargetGoal(Mob mob, boolean mustSee, boolean mustReach) {
        this.f_26135_ = mob;
        this.f_26136_ = mustSee;
        this.mustReach = mustReach;
    }

    protected double m_7623_() { return this.f_26135_.m_21133_(Attributes.f_22277_); } // getFollowDistance

    /** Whether the mob may take this entity as its target at all. */
    protected boolean m_26150_(@Nullable LivingEntity target) { // canAttack
        // mustReach is not applied here; in Minecraft it also requires a path that reaches the
        // target.
        return this.attackableInRange(target) && (!this.f_26136_ || this.f_26135_.m_142582_(target));
    }

    /** Alive, attackable by the mob, not a creative/spectator player, within follow range (sight not checked). */
    protected boolean attackableInRange(@Nullable LivingEntity target) {
        if (target == null || target == this.f_26135_ || !target.m_6084_() || !this.f_26135_.m_6779_(target)) return false;
        if (target instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        double range = this.m_7623_();
        return this.f_26135_.m_20280_(target) <= range * range;
    }

    @Override
    public boolean m_8045_() { // canContinueToUse
        LivingEntity target = this.f_26135_.m_5448_();
        if (target == null) target = this.f_26137_;
        // Unlike Minecraft, a target on the mob's own team is not dropped here.
        if (target == null || !target.m_6084_() || !this.f_26135_.m_6779_(target)) return false;
        if (target instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        double range = this.m_7623_();
        if (this.f_26135_.m_20280_(target) > range * range) return false;
        if (this.f_26136_) {
            if (this.f_26135_.m_142582_(target)) this.unseenTicks = 0;
            else if (++this.unseenTicks > 60) return false;
        }
        this.f_26135_.m_6710_(target);
        return true;
    }

    @Override
    public void m_8056_() { this.unseenTicks = 0; } // start

    @Override
    public void m_8041_() { // stop
        this.f_26135_.m_6710_(null);
        this.f_26137_ = null;
    }
}
