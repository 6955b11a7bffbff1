// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.goal.LookAtPlayerGoal: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/** Now and then turns the head toward the nearest entity of a class within range, for a short while. */
public class LookAtPlayerGoal extends Goal {
    protected final Mob f_25512_; // mob
    @Nullable
    protected Entity f_25513_; // lookAt
    protected final float f_25514_; // lookDistance
    private int lookTime;
    protected final float f_25516_; // probability
    protected final Class<? extends LivingEntity> f_25517_; // lookAtType

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this(mob, lookAtType, lookDistance, 0.02F);
    }

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance, float probability) {
        this.f_25512_ = mob;
        this.f_25517_ = lookAtType;
        this.f_25514_ = lookDistance;
        this.f_25516_ = probability;
        this.m_7021_(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean m_8036_() { // canUse
        if (this.f_25512_.m_217043_().m_188501_() >= this.f_25516_) return false;
        if (this.f_25512_.m_5448_() != null) this.f_25513_ = this.f_25512_.m_5448_();
        else {
            double d = this.f_25514_;
            // Candidates here need only be alive, in range and not a spectator player. Line of
            // sight is never checked. Minecraft's goal filters them through targeting conditions
            // that also require the mob to see the entity.
            this.f_25513_ = this.f_25512_.m_9236_().m_6443_(this.f_25517_, this.f_25512_.m_20191_().m_82377_(d, 3.0, d),
                            e -> e != this.f_25512_ && e.m_6084_() && !(e instanceof Player p && p.m_5833_())
                                    && this.f_25512_.m_20280_(e) <= d * d)
                    .stream().min(Comparator.comparingDouble(this.f_25512_::m_20280_)).orElse(null);
        }
        return this.f_25513_ != null;
    }

    @Override
    public boolean m_8045_() { // canContinueToUse
        if (this.f_25513_ == null || !this.f_25513_.m_6084_()) return false;
        if (this.f_25512_.m_20280_(this.f_25513_) > (double) (this.f_25514_ * this.f_25514_)) return false;
        return this.lookTime > 0;
    }

    @Override
    public void m_8056_() { this.lookTime = 40 + this.f_25512_.m_217043_().m_188503_(40); } // start

    @Override
    public void m_8041_() { this.f_25513_ = null; } // stop

    @Override
    public void m_8037_() { // tick
        if (this.f_25513_ == null || !this.f_25513_.m_6084_()) return;
        this.f_25512_.m_21563_().m_24946_(this.f_25513_.m_20185_(), this.f_25513_.m_20188_(), this.f_25513_.m_20189_());
        this.lookTime--;
    }
}
