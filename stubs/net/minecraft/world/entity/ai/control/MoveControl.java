// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.control.MoveControl: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Drives a mob toward a wanted position: each tick it turns the body toward it and sets the mob's
 * speed and forward input (zza), which the mob's travel turns into motion. The wanted position is
 * consumed each tick, so the navigation sets it again every tick while a move lasts.
 */
public class MoveControl implements Control {
    protected final Mob f_24974_; // mob
    protected double f_24975_; // wantedX
    protected double f_24976_; // wantedY
    protected double f_24977_; // wantedZ
    protected double f_24978_; // speedModifier
    protected Operation f_24981_ = Operation.WAIT; // operation

    public MoveControl(Mob mob) { this.f_24974_ = mob; }

    public void m_6849_(double x, double y, double z, double speedModifier) { // setWantedPosition
        this.f_24975_ = x;
        this.f_24976_ = y;
        this.f_24977_ = z;
        this.f_24978_ = speedModifier;
        this.f_24981_ = Operation.MOVE_TO;
    }

    protected double moveSpeed() { return this.f_24978_ * this.f_24974_.m_21133_(Attributes.f_22279_); }

    public void m_8126_() { // tick
        if (this.f_24981_ != Operation.MOVE_TO) {
            this.f_24974_.m_21564_(0.0F);
            return;
        }
        this.f_24981_ = Operation.WAIT;
        double dx = this.f_24975_ - this.f_24974_.m_20185_();
        double dy = this.f_24976_ - this.f_24974_.m_20186_();
        double dz = this.f_24977_ - this.f_24974_.m_20189_();
        if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
            this.f_24974_.m_21564_(0.0F);
            return;
        }
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        this.f_24974_.m_146922_(this.m_24991_(this.f_24974_.m_146908_(), yaw, 90.0F));
        this.f_24974_.f_20883_ = this.f_24974_.m_146908_();
        float speed = (float) this.moveSpeed();
        this.f_24974_.m_7910_(speed);
        this.f_24974_.m_21564_(speed);
        // Walked into a block while heading on: hop to get over it.
        if (this.f_24974_.f_19862_ && this.f_24974_.m_20096_() && dy > -0.5) {
            // Unlike the game, which jumps through its jump control when the target lies above
            // step height, this stub adds upward speed on any head-on bump.
            this.f_24974_.m_20256_(this.f_24974_.m_20184_().m_82520_(0.0, 0.42, 0.0));
        }
    }

    public enum Operation {
        WAIT, MOVE_TO, STRAFE, JUMPING
    }
}
