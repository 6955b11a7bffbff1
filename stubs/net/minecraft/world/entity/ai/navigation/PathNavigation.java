// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Straight-line navigation: moveTo stores a destination and speed; each tick the mob's move control is
 * pointed at it until the mob arrives, stop() is called, or it makes no progress for 100 ticks.
 */
public class PathNavigation {
    protected final Mob f_26494_; // mob
    protected final Level f_26495_; // level
    protected double f_26497_; // speedModifier
    @Nullable
    private Vec3 destination;
    @Nullable
    private Entity followed;
    private int tick;
    private int lastProgressTick;
    private Vec3 lastProgressPos = Vec3.f_82478_;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    /** Whether the mob may head for this point at all (water-bound navigation needs water there). */
    protected boolean canMoveTo(Vec3 destination) { return true; }

    /** Whether the mob counts as having arrived at the destination. */
    protected boolean arrived(Vec3 destination) {
        Vec3 pos = this.f_26494_.m_20182_();
        double dx = destination.f_82479_ - pos.f_82479_;
        double dz = destination.f_82481_ - pos.f_82481_;
        double reach = Math.max(0.5, this.f_26494_.m_20205_() * 0.75);
        return dx * dx + dz * dz < reach * reach && Math.abs(destination.f_82480_ - pos.f_82480_) < 2.0;
    }

    public boolean m_26519_(double x, double y, double z, double speedModifier) { // moveTo
        return this.start(new Vec3(x, y, z), null, speedModifier);
    }

    public boolean m_5624_(Entity entity, double speedModifier) { // moveTo
        return this.start(entity.m_20182_(), entity, speedModifier);
    }

    private boolean start(Vec3 destination, @Nullable Entity followed, double speedModifier) {
        if (!this.canMoveTo(destination) || (followed != null && followed.m_9236_() != this.f_26494_.m_9236_())) {
            this.m_26573_();
            return false;
        }
        boolean fresh = this.destination == null;
        this.destination = destination;
        this.followed = followed;
        this.f_26497_ = speedModifier;
        if (fresh) {
            this.lastProgressTick = this.tick;
            this.lastProgressPos = this.f_26494_.m_20182_();
        }
        return true;
    }

    public boolean m_26571_() { return this.destination == null; } // isDone

    public void m_26573_() { // stop
        this.destination = null;
        this.followed = null;
    }

    public void m_7638_() { // tick
        this.tick++;
        if (this.destination == null) return;
        if (this.followed != null && (this.followed.m_213877_() || this.followed.m_9236_() != this.f_26494_.m_9236_())) {
            this.m_26573_();
            return;
        }
        if (this.arrived(this.destination)) {
            this.m_26573_();
            return;
        }
        // Stuck check: within 100 ticks the mob must have covered some ground.
        if (this.tick - this.lastProgressTick >= 100) {
            if (this.f_26494_.m_20182_().m_82557_(this.lastProgressPos) < 2.25) {
                this.m_26573_();
                return;
            }
            this.lastProgressTick = this.tick;
            this.lastProgressPos = this.f_26494_.m_20182_();
        }
        this.f_26494_.m_21566_().m_6849_(this.destination.f_82479_, this.destination.f_82480_, this.destination.f_82481_, this.f_26497_);
    }
}
