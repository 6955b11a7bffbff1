// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Now and then (1 in randomInterval per tick) targets the nearest attackable entity of a class that passes the selector. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> f_26048_; // targetType
    protected final int f_26049_; // randomInterval
    @Nullable
    protected LivingEntity f_26050_; // target
    @Nullable
    private final Predicate<LivingEntity> selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach,
                                       @Nullable Predicate<LivingEntity> selector) {
        // The mustReach flag goes to this stub's TargetGoal, which stores it but never reads it.
        // Minecraft's TargetGoal then drops targets the mob cannot path to.
        super(mob, mustSee, mustReach);
        this.f_26048_ = targetType;
        this.f_26049_ = randomInterval;
        this.selector = selector;
        this.m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean m_8036_() { // canUse
        if (this.f_26049_ > 0 && this.f_26135_.m_217043_().m_188503_(this.f_26049_) != 0) return false;
        this.m_26073_();
        return this.f_26050_ != null;
    }

    protected void m_26073_() { // findTarget
        double range = this.m_7623_();
        this.f_26050_ = this.f_26135_.m_9236_()
                .m_6443_(this.f_26048_, this.f_26135_.m_20191_().m_82377_(range, 4.0, range),
                        e -> this.m_26150_(e) && (this.selector == null || this.selector.test(e)))
                .stream().min(Comparator.comparingDouble(this.f_26135_::m_20280_)).orElse(null);
    }

    @Override
    public void m_8056_() { // start
        this.f_26135_.m_6710_(this.f_26050_);
        this.f_26137_ = this.f_26050_;
        super.m_8056_();
    }
}
