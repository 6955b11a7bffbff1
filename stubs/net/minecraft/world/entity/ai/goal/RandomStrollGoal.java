// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RandomStrollGoal: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Now and then (1 in interval per tick) walks in a straight line to a random nearby spot. */
public class RandomStrollGoal extends Goal {
    protected final PathfinderMob f_25725_; // mob
    protected double f_25726_; // wantedX
    protected double f_25727_; // wantedY
    protected double f_25728_; // wantedZ
    protected final double f_25729_; // speedModifier
    protected int f_25730_; // interval

    public RandomStrollGoal(PathfinderMob mob, double speedModifier) { this(mob, speedModifier, 120); }

    public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval) {
        this.f_25725_ = mob;
        this.f_25729_ = speedModifier;
        this.f_25730_ = interval;
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    /**
     * A mob carrying a rider may still start a stroll here, while Minecraft's goal refuses.
     */
    @Override
    public boolean m_8036_() { // canUse
        if (this.f_25725_.m_217043_().m_188503_(Math.max(1, this.f_25730_)) != 0) return false;
        Vec3 pos = this.m_7037_();
        if (pos == null || !this.f_25725_.withinRestriction(pos)) return false; // strolls stay inside a home set by restrictTo
        this.f_25726_ = pos.f_82479_;
        this.f_25727_ = pos.f_82480_;
        this.f_25728_ = pos.f_82481_;
        return true;
    }

    /** A random spot up to 10 blocks away horizontally and 7 vertically. */
    @Nullable
    protected Vec3 m_7037_() { // getPosition
        var random = this.f_25725_.m_217043_();
        return this.f_25725_.m_20182_().m_82520_(random.m_188503_(21) - 10, random.m_188503_(15) - 7, random.m_188503_(21) - 10);
    }

    static net.minecraft.core.BlockPos blockAt(Vec3 v, int dy) {
        return new net.minecraft.core.BlockPos((int) Math.floor(v.f_82479_), (int) Math.floor(v.f_82480_) + dy, (int) Math.floor(v.f_82481_));
    }

    @Override
    public boolean m_8045_() { return !this.f_25725_.m_21573_().m_26571_(); } // canContinueToUse

    @Override
    public void m_8056_() { this.f_25725_.m_21573_().m_26519_(this.f_25726_, this.f_25727_, this.f_25728_, this.f_25729_); } // start

    @Override
    public void m_8041_() { this.f_25725_.m_21573_().m_26573_(); } // stop
}
