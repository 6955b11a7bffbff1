// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.control.LookControl: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns the mob's head (yaw and pitch) toward a wanted point, a bounded number of degrees per tick. */
public class LookControl implements Control {
    protected final Mob f_24937_; // mob
    protected float f_24938_; // yMaxRotSpeed
    protected float f_24939_; // xMaxRotAngle
    protected int f_24940_; // lookAtCooldown (ticks left)
    protected double f_24941_; // wantedX
    protected double f_24942_; // wantedY
    protected double f_24943_; // wantedZ

    public LookControl(Mob mob) { this.f_24937_ = mob; }

    public void m_24960_(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) { // setLookAt
        this.m_24950_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void m_24946_(double x, double y, double z) { this.m_24950_(x, y, z, 10.0F, 40.0F); } // setLookAt

    public void m_24950_(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) { // setLookAt
        this.f_24941_ = x;
        this.f_24942_ = y;
        this.f_24943_ = z;
        this.f_24938_ = yMaxRotSpeed;
        this.f_24939_ = xMaxRotAngle;
        this.f_24940_ = 2;
    }

    protected float wantedYaw() {
        double dx = this.f_24941_ - this.f_24937_.m_20185_();
        double dz = this.f_24943_ - this.f_24937_.m_20189_();
        return (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
    }

    protected float wantedPitch() {
        double dx = this.f_24941_ - this.f_24937_.m_20185_();
        double dy = this.f_24942_ - this.f_24937_.m_20188_();
        double dz = this.f_24943_ - this.f_24937_.m_20189_();
        return (float) (-(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI));
    }

    public void m_8128_() { // tick
        if (this.f_24940_ > 0) {
            this.f_24940_--;
            this.f_24937_.m_5616_(this.m_24991_(this.f_24937_.m_6080_(), this.wantedYaw(), this.f_24938_));
            this.f_24937_.m_146926_(this.m_24991_(this.f_24937_.m_146909_(), this.wantedPitch(), this.f_24939_));
        } else {
            // No point to look at: the head drifts back to the body's heading.
            this.f_24937_.m_5616_(this.m_24991_(this.f_24937_.m_6080_(), this.f_24937_.f_20883_, 10.0F));
        }
        // The head never turns more than 75 degrees from the body.
        float offset = Control.wrapDegrees(this.f_24937_.m_6080_() - this.f_24937_.f_20883_);
        // This clamp runs every tick here, unlike the game, which clamps only while navigation is
        // active and uses the mob's own head limit.
        if (Math.abs(offset) > 75.0F) this.f_24937_.m_5616_(this.f_24937_.f_20883_ + Math.signum(offset) * 75.0F);
    }
}
