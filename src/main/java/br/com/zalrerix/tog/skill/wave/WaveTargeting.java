/*
 * Chooses the living entity a player is aiming at inside a cone in front of the eyes. aimedTarget
 * collects candidates in a box around the sight line, keeps those that canHurt accepts and that
 * also pass a further check on the player, and drops any outside the cone. It returns the one with
 * the lowest aimScore, or null when none remain.
 */
package br.com.zalrerix.tog.skill.wave;

import java.util.Comparator;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Picks the hurtable living target closest to the player's crosshair. */
final class WaveTargeting {
    private WaveTargeting() {}

    static LivingEntity aimedTarget(ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 end = eye.m_82549_(look.m_82490_(range));
        // The box spans from the eyes to the point range blocks along the look and is grown by 4.5
        // on every side, so targets slightly off the line are still found.
        AABB search = new AABB(eye, end).m_82400_(4.5);
        return player.m_284548_().m_6443_(LivingEntity.class, search,
                candidate -> canHurt(player, candidate) && player.m_142582_(candidate)).stream()
            .filter(candidate -> {
                Vec3 to = candidate.m_146892_().m_82546_(eye);
                // The look vector is normalized, so the dot product is the cosine of the angle,
                // and 0.72 keeps a cone of about 44 degrees. Candidates whose eyes lie within 0.01
                // of the player's eyes are skipped before normalizing.
                return to.m_82556_() > 1.0E-4 && to.m_82541_().m_82526_(look) >= 0.72;
            })
            .min(Comparator.comparingDouble(candidate -> aimScore(eye, look, candidate)))
            .orElse(null);
    }

    /**
     * Every condition must hold. The target must not be the player, must pass two checks on its
     * own state, must pass two more checks if it is a player, and neither side's check against the
     * other may hold.
     */
    static boolean canHurt(ServerPlayer player, LivingEntity target) {
        return target != player && target.m_6084_() && !target.m_5833_()
            && (!(target instanceof Player playerTarget) || (!playerTarget.m_7500_() && !playerTarget.m_5833_()))
            && !player.m_7307_(target) && !target.m_7307_(player);
    }

    private static double aimScore(Vec3 eye, Vec3 look, LivingEntity candidate) {
        Vec3 to = candidate.m_146892_().m_82546_(eye);
        // Negative projections are floored at 0, so a candidate behind the eyes would be measured
        // from the eye point itself.
        double projection = Math.max(0.0, to.m_82526_(look));
        Vec3 closest = eye.m_82549_(look.m_82490_(projection));
        double crosshairDistance = candidate.m_146892_().m_82557_(closest);
        // Squared distance from the sight line weighs 400 times more than squared range. A target
        // 10 blocks dead ahead scores 1.25, while one 1 block off the line at 4 blocks scores 5 +
        // 17 * 0.0125, about 5.21, so the centered target wins.
        return crosshairDistance * 5.0 + to.m_82556_() * 0.0125;
    }
}
