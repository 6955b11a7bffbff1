/*
 * Pure functions shared by the throw preview and the projectile, so both compute the same arc.
 * Charge time maps to a normalized charge. Charge and modifier flags then set launch speed,
 * gravity, damage, pierce and knockback. The aim angles and eye position give the launch vector
 * and a hand-offset origin. nextVelocity steps one tick of flight, and the ricochet helpers
 * reflect the spear off walls.
 */
package br.com.zalrerix.tog.skill.spear;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

/** Canonical training-spear charge and ballistic rules shared by preview and projectile code. */
public final class TrainingSpearBallistics {
    public static final int MIN_CHARGE_TICKS = 8;
    public static final int FULL_CHARGE_TICKS = 30;
    public static final double AIR_DRAG = 0.99D;
    public static final double DEFAULT_GRAVITY = 0.05D;
    public static final int MAX_FLIGHT_TICKS = 240;
    public static final int MAX_WALL_RICOCHETS = 3;
    public static final double RICOCHET_SPEED_RETENTION = 0.82D;

    private static final double LAUNCH_FORWARD_OFFSET = 0.42D;
    private static final double LAUNCH_HAND_OFFSET = 0.27D;
    private static final double LAUNCH_DOWN_OFFSET = 0.26D;

    private TrainingSpearBallistics() {
    }

    public static float charge(int usedTicks) {
        // Example: 15 ticks gives l = 0.5 and charge (0.25 + 1.0) / 3 ≈ 0.417. Beyond 30 ticks the
        // clamp holds charge at 1.
        float linear = Mth.m_14036_(usedTicks / (float) FULL_CHARGE_TICKS, 0.0F, 1.0F);
        return (linear * linear + linear * 2.0F) / 3.0F;
    }

    public static float launchSpeed(float charge, int flags) {
        // The three range bonuses add together. Base 3.10 at full charge with all three would be
        // 4.28, so the cap of 4.25 applies.
        float speed = 1.25F + 1.85F * Mth.m_14036_(charge, 0.0F, 1.0F);
        if (SpearModifier.has(flags, SpearModifier.TRAJECTORY_CALCULATION)) {
            speed += 0.18F;
        }
        if (SpearModifier.has(flags, SpearModifier.LIGHTHOUSE_CORRECTION)) {
            speed += 0.25F;
        }
        if (SpearModifier.has(flags, SpearModifier.HORIZON_BREAKER)) {
            speed += 0.75F;
        }
        return Math.min(4.25F, speed);
    }

    /**
     * Only the strongest armed modifier counts, since the gravity values do not combine: horizon
     * beats lighthouse, and lighthouse beats trajectory.
     */
    public static double gravity(int flags) {
        if (SpearModifier.has(flags, SpearModifier.HORIZON_BREAKER)) {
            return 0.018D;
        }
        if (SpearModifier.has(flags, SpearModifier.LIGHTHOUSE_CORRECTION)) {
            return 0.032D;
        }
        if (SpearModifier.has(flags, SpearModifier.TRAJECTORY_CALCULATION)) {
            return 0.042D;
        }
        return DEFAULT_GRAVITY;
    }

    public static Vec3 initialVelocity(float xRot, float yRot, float speed, Vec3 ownerMovement,
            boolean ownerOnGround) {
        Vec3 direction = aimDirection(xRot, yRot).m_82490_(speed);
        Vec3 movement = ownerMovement == null ? Vec3.f_82478_ : ownerMovement;
        // Owner motion is inherited. While the owner is on the ground its vertical motion is
        // dropped, so standing still on the ground leaves no small downward part in the throw.
        return direction.m_82520_(movement.f_82479_, ownerOnGround ? 0.0D : movement.f_82480_, movement.f_82481_);
    }

    public static Vec3 launchOrigin(Vec3 eyePosition, float xRot, float yRot, boolean rightHand) {
        if (eyePosition == null) {
            return Vec3.f_82478_;
        }
        // The factor converts degrees to radians.
        float yaw = yRot * 0.017453292F;
        // This horizontal vector is perpendicular to the yaw; the sign of the offset picks the
        // side. At yaw 0 the right hand sits 0.27 toward -X.
        Vec3 handSide = new Vec3(-Mth.m_14089_(yaw), 0.0D, -Mth.m_14031_(yaw))
                .m_82490_(rightHand ? LAUNCH_HAND_OFFSET : -LAUNCH_HAND_OFFSET);
        return eyePosition.m_82549_(aimDirection(xRot, yRot).m_82490_(LAUNCH_FORWARD_OFFSET))
                .m_82549_(handSide).m_82520_(0.0D, -LAUNCH_DOWN_OFFSET, 0.0D);
    }

    public static boolean usesRightHand(InteractionHand usedHand, HumanoidArm mainArm) {
        boolean mainHand = usedHand != InteractionHand.OFF_HAND;
        boolean mainArmRight = mainArm != HumanoidArm.LEFT;
        return mainHand == mainArmRight;
    }

    private static Vec3 aimDirection(float xRot, float yRot) {
        float yaw = yRot * 0.017453292F;
        float pitch = xRot * 0.017453292F;
        // Minecraft's yaw/pitch convention: yaw 0 faces +Z and a positive pitch looks down. The
        // result is normalized to unit length.
        return new Vec3(-Mth.m_14031_(yaw) * Mth.m_14089_(pitch), -Mth.m_14031_(pitch),
                Mth.m_14089_(yaw) * Mth.m_14089_(pitch)).m_82541_();
    }

    public static Vec3 nextVelocity(Vec3 velocity, double gravity) {
        // Drag is applied before gravity, so gravity is not damped in the same tick. For example,
        // (0,0,2) with gravity 0.05 becomes (0,-0.05,1.98).
        return velocity.m_82490_(AIR_DRAG).m_82520_(0.0D, -gravity, 0.0D);
    }

    public static boolean canWallRicochet(int flags, int completedRicochets, Direction hitFace) {
        return SpearModifier.has(flags, SpearModifier.LIGHTHOUSE_CORRECTION)
                && completedRicochets < MAX_WALL_RICOCHETS
                && hitFace != null
                && hitFace.m_122434_().m_122479_();
    }

    public static Vec3 ricochetVelocity(Vec3 velocity, Direction hitFace) {
        if (velocity == null || hitFace == null) {
            return Vec3.f_82478_;
        }
        Vec3 normal = Vec3.m_82528_(hitFace.m_122436_());
        // This is the mirror reflection v - 2(v·n)n, followed by a speed reduction to 82%, so each
        // bounce also slows the spear.
        return velocity.m_82546_(normal.m_82490_(2.0D * velocity.m_82526_(normal))).m_82490_(RICOCHET_SPEED_RETENTION);
    }

    public static int pierceLevel(int flags) {
        // PIERCING_LINE takes precedence over PIERCING_THROW; the levels do not add.
        if (SpearModifier.has(flags, SpearModifier.PIERCING_LINE)) {
            return 3;
        }
        return SpearModifier.has(flags, SpearModifier.PIERCING_THROW) ? 1 : 0;
    }

    public static double baseDamage(float charge, int flags, boolean spectral) {
        // With no modifiers the damage runs from 2.15 at zero charge to 3.70 at full charge.
        double damage = 2.15D + charge * 1.55D;
        if (SpearModifier.has(flags, SpearModifier.PIERCING_THROW)) {
            damage += 0.75D;
        }
        if (SpearModifier.has(flags, SpearModifier.PIERCING_LINE)) {
            damage += 0.45D;
        }
        // charge reaches 0.92 only at 29 or more charge ticks; 28 ticks give about 0.913.
        if (SpearModifier.has(flags, SpearModifier.HUNTER_AIM) && charge >= 0.92F) {
            damage += 1.2D;
        }
        if (SpearModifier.has(flags, SpearModifier.REINFORCEMENT)) {
            damage += 0.9D;
        }
        if (SpearModifier.has(flags, SpearModifier.HORIZON_BREAKER)) {
            damage += 1.85D;
        }
        // Spectral damage is scaled by 0.42 before the cap, so 3.70 becomes about 1.55. At full
        // charge with every modifier the sum is 8.85, which is capped to 8.5.
        return Math.min(8.5D, spectral ? damage * 0.42D : damage);
    }

    public static int knockback(int flags) {
        int knockback = 0;
        if (SpearModifier.has(flags, SpearModifier.SHAFT_GUARD)) {
            knockback++;
        }
        if (SpearModifier.has(flags, SpearModifier.REINFORCEMENT)) {
            knockback++;
        }
        if (SpearModifier.has(flags, SpearModifier.HORIZON_BREAKER)) {
            knockback += 2;
        }
        // All three modifiers together would give 4, which is capped to 3.
        return Math.min(3, knockback);
    }
}
