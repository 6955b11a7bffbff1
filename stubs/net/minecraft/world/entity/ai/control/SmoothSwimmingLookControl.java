// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Look control for swimmers: the head may turn only maxYRotFromCenter degrees from the body, and the body follows it. */
public class SmoothSwimmingLookControl extends LookControl {
    private final int maxYRotFromCenter;

    public SmoothSwimmingLookControl(Mob mob, int maxYRotFromCenter) {
        super(mob);
        this.maxYRotFromCenter = maxYRotFromCenter;
    }

    @Override
    public void m_8128_() { // tick
        if (this.f_24940_ > 0) {
            this.f_24940_--;
            this.f_24937_.m_5616_(this.m_24991_(this.f_24937_.m_6080_(), this.wantedYaw(), this.f_24938_));
            this.f_24937_.m_146926_(this.m_24991_(this.f_24937_.m_146909_(), this.wantedPitch(), this.f_24939_));
        } else {
            if (this.f_24937_.m_21573_().m_26571_()) this.f_24937_.m_146926_(this.m_24991_(this.f_24937_.m_146909_(), 0.0F, 5.0F));
            this.f_24937_.m_5616_(this.m_24991_(this.f_24937_.m_6080_(), this.f_24937_.f_20883_, this.f_24938_));
        }
        float offset = Control.wrapDegrees(this.f_24937_.m_6080_() - this.f_24937_.f_20883_);
        if (Math.abs(offset) > this.maxYRotFromCenter) {
            // The body turns toward the head rather than clamping the head.
            float excess = offset - Math.signum(offset) * this.maxYRotFromCenter;
            // Unlike the game, which turns the body 4 degrees per tick, this moves it by the whole
            // excess at once.
            this.f_24937_.f_20883_ += excess;
        }
    }
}
