// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl: not the class itself; only what this mod uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/**
 * Move control for swimmers: turns at most maxTurnY degrees of yaw and maxTurnX of pitch per tick,
 * and in water splits the speed into forward (zza) and vertical (yya) input along the pitch.
 */
public class SmoothSwimmingMoveControl extends MoveControl {
    private final int maxTurnX;
    private final int maxTurnY;
    private final float inWaterSpeedModifier;
    private final float outsideWaterSpeedModifier;
    private final boolean applyGravity;

    public SmoothSwimmingMoveControl(Mob mob, int maxTurnX, int maxTurnY, float inWaterSpeedModifier,
                                     float outsideWaterSpeedModifier, boolean applyGravity) {
        super(mob);
        this.maxTurnX = maxTurnX;
        this.maxTurnY = maxTurnY;
        this.inWaterSpeedModifier = inWaterSpeedModifier;
        this.outsideWaterSpeedModifier = outsideWaterSpeedModifier;
        this.applyGravity = applyGravity;
    }

    private void idle() {
        this.f_24974_.m_7910_(0.0F);
        this.f_24974_.m_21570_(0.0F);
        this.f_24974_.m_21567_(0.0F);
        this.f_24974_.m_21564_(0.0F);
    }

    @Override
    public void m_8126_() { // tick
        Mob mob = this.f_24974_;
        // A swimmer idling in water drifts up slightly against gravity.
        if (this.applyGravity && mob.m_20069_()) mob.m_20256_(mob.m_20184_().m_82520_(0.0, 0.005, 0.0));
        if (this.f_24981_ != Operation.MOVE_TO || mob.m_21573_().m_26571_()) {
            this.f_24981_ = Operation.WAIT;
            this.idle();
            return;
        }
        this.f_24981_ = Operation.WAIT;
        double dx = this.f_24975_ - mob.m_20185_();
        double dy = this.f_24976_ - mob.m_20186_();
        double dz = this.f_24977_ - mob.m_20189_();
        double distSqr = dx * dx + dy * dy + dz * dz;
        if (distSqr < 2.5E-7) {
            mob.m_21564_(0.0F);
            return;
        }
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        mob.m_146922_(this.m_24991_(mob.m_146908_(), yaw, this.maxTurnY));
        mob.f_20883_ = mob.m_146908_();
        mob.m_5616_(mob.m_146908_());
        float speed = (float) this.moveSpeed();
        if (mob.m_20069_()) {
            mob.m_7910_(speed * this.inWaterSpeedModifier);
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dy) > 1.0E-5 || Math.abs(horizontal) > 1.0E-5) {
                float pitch = (float) (-(Math.atan2(dy, horizontal) * 180.0 / Math.PI));
                // Minecraft clamps this pitch to plus or minus maxTurnX and turns at most 5
                // degrees a tick; this stub clamps to 85 and turns maxTurnX.
                pitch = Math.max(-85.0F, Math.min(85.0F, Control.wrapDegrees(pitch)));
                mob.m_146926_(this.m_24991_(mob.m_146909_(), pitch, this.maxTurnX));
            }
            double pitchRad = Math.toRadians(mob.m_146909_());
            mob.m_21564_((float) (Math.cos(pitchRad) * speed));
            mob.m_21567_((float) (-Math.sin(pitchRad) * speed));
        } else {
            mob.m_7910_(speed * this.outsideWaterSpeedModifier);
            mob.m_21564_(speed * this.outsideWaterSpeedModifier);
            mob.m_21567_(0.0F);
        }
    }
}
