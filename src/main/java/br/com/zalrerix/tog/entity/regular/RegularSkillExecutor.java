/*
 * Carries out one Regular technique against a target on the server. execute checks the level, the
 * target and the technique's range, then dispatches on the technique's effect to a private
 * handler. Handlers combine self or target effects, velocity changes, ally retargeting through
 * shareTarget, and particles and sounds. Every damaging path goes through boundedDamage, which
 * clamps the amount and rechecks reach. Movement handlers take their heading from
 * horizontalDirection and skip motion when it returns null; the class keeps no state between
 * calls.
 */
package br.com.zalrerix.tog.entity.regular;

import java.util.Comparator;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class RegularSkillExecutor {
    private RegularSkillExecutor() {
    }

    static void execute(RegularEntity regular, LivingEntity target, RegularSkillPolicy.Technique technique) {
        // Nothing runs unless the level is a ServerLevel, m_6779_ accepts the target and m_20280_
        // is within the technique range squared; for range 14 that limit is 196.
        if (!(regular.m_9236_() instanceof ServerLevel level) || !regular.m_6779_(target)
                || regular.m_20280_(target) > technique.range() * technique.range()) {
            return;
        }
        // The switch covers all fifteen Effect constants. TRAJECTORY_READING and CURRENT_READING
        // share revealFlow and differ only in duration (50 or 70 ticks) and sound pitch.
        switch (technique.effect()) {
            case CENTER_STANCE -> centerStance(level, regular);
            case NEEDLE_THRUST -> needleThrust(level, regular, target, technique);
            case FISHERMAN_ENTRY -> fishermanEntry(level, regular, target, technique);
            case MANIFEST_SPEAR -> manifestSpear(level, regular);
            case TRAJECTORY_READING -> revealFlow(level, regular, target, 50, 0.70F);
            case PIERCING_THROW -> piercingThrow(level, regular, target, technique);
            case DEPLOY_OBSERVER -> deployObserver(level, regular, target);
            case CURRENT_READING -> revealFlow(level, regular, target, 70, 1.15F);
            case RECON_STEP -> reconStep(level, regular, target);
            case TRAINING_LIGHTHOUSE -> trainingLighthouse(level, regular);
            case REMOTE_VIEW -> remoteView(level, regular, target);
            case INFORMATION_LINK -> informationLink(level, regular, target);
            case FIRST_BAANG -> firstBaang(level, regular, target, technique);
            case SHINSOO_REINFORCEMENT -> shinsooReinforcement(level, regular);
            case CURRENT_IMPULSE -> currentImpulse(level, regular, target, technique);
        }
    }

    /**
     * Self-only: the target plays no part beyond execute's guard.
     */
    private static void centerStance(ServerLevel level, RegularEntity regular) {
        regular.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 0, false, false, true));
        level.m_8767_(ParticleTypes.f_123797_, regular.m_20185_(), regular.m_20186_() + 0.9D, regular.m_20189_(),
                10, 0.28D, 0.42D, 0.28D, 0.01D);
        level.m_5594_(null, regular.m_20183_(), SoundEvents.f_11677_, SoundSource.HOSTILE, 0.45F, 0.80F);
    }

    private static void needleThrust(ServerLevel level, RegularEntity regular, LivingEntity target,
            RegularSkillPolicy.Technique technique) {
        Vec3 direction = horizontalDirection(regular, target);
        if (direction != null) {
            Vec3 impulse = direction.m_82490_(0.52D);
            // The vertical component keeps the regular's current vertical velocity, raised to at
            // least 0.08, while x and z are replaced by the 0.52-scaled heading.
            regular.m_20334_(impulse.f_82479_, Math.max(0.08D, regular.m_20184_().f_82480_), impulse.f_82481_);
            regular.f_19864_ = true;
        }
        // Reach here is a fixed 3.2 rather than technique.range(), and the lunge and visuals
        // happen whether or not the hit lands.
        boundedDamage(regular, target, technique.damage(), 3.2D);
        lineParticles(level, regular.m_146892_(), target.m_146892_(), ParticleTypes.f_123797_, 7);
        level.m_5594_(null, regular.m_20183_(), SoundEvents.f_12313_, SoundSource.HOSTILE, 0.55F, 1.35F);
    }

    private static void fishermanEntry(ServerLevel level, RegularEntity regular, LivingEntity target,
            RegularSkillPolicy.Technique technique) {
        Vec3 direction = horizontalDirection(regular, target);
        if (direction != null) {
            Vec3 impulse = direction.m_82490_(0.85D);
            regular.m_20334_(impulse.f_82479_, Math.max(0.12D, regular.m_20184_().f_82480_), impulse.f_82481_);
            regular.f_19864_ = true;
        }
        // Knockback follows only a landed hit with a known heading: 0.22 of the heading on x and z
        // plus 0.08 upward. Damage reach is 3.4, while execute lets the catalogued range 5.0
        // trigger the lunge.
        if (boundedDamage(regular, target, technique.damage(), 3.4D) && direction != null) {
            target.m_5997_(direction.f_82479_ * 0.22D, 0.08D, direction.f_82481_ * 0.22D);
            target.f_19864_ = true;
        }
        level.m_8767_(ParticleTypes.f_123796_, regular.m_20185_(), regular.m_20186_() + 0.25D,
                regular.m_20189_(), 9, 0.25D, 0.08D, 0.25D, 0.015D);
        level.m_5594_(null, regular.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 0.60F, 1.20F);
    }

    private static void piercingThrow(ServerLevel level, RegularEntity regular, LivingEntity target,
            RegularSkillPolicy.Technique technique) {
        // Sight through m_142582_ and a landed hit are both required; on a miss nothing is shown
        // or played.
        if (!regular.m_142582_(target)
                || !boundedDamage(regular, target, technique.damage(), technique.range())) {
            return;
        }
        lineParticles(level, regular.m_146892_(), target.m_146892_(), ParticleTypes.f_175830_, 9);
        level.m_5594_(null, regular.m_20183_(), SoundEvents.f_12520_, SoundSource.HOSTILE, 0.65F, 1.25F);
    }

    private static void manifestSpear(ServerLevel level, RegularEntity regular) {
        regular.restoreProfileWeapon();
        level.m_8767_(ParticleTypes.f_175830_, regular.m_20185_(), regular.m_20186_() + 1.0D, regular.m_20189_(),
                12, 0.24D, 0.50D, 0.24D, 0.02D);
        level.m_5594_(null, regular.m_20183_(), SoundEvents.f_12516_, SoundSource.HOSTILE, 0.5F, 1.3F);
    }

    private static void revealFlow(ServerLevel level, RegularEntity regular, LivingEntity target, int duration,
            float pitch) {
        if (!regular.m_142582_(target)) {
            return;
        }
        target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, duration, 0, false, false, true));
        lineParticles(level, regular.m_146892_(), target.m_146892_(), ParticleTypes.f_123810_, 6);
        level.m_5594_(null, regular.m_20183_(), SoundEvents.f_276532_, SoundSource.HOSTILE, 0.45F, pitch);
    }

    private static void reconStep(ServerLevel level, RegularEntity regular, LivingEntity target) {
        Vec3 toward = horizontalDirection(regular, target);
        // With no horizontal heading, the step is skipped entirely, visuals included.
        if (toward == null) {
            return;
        }
        // A random boolean picks the side, and (x, z) becomes (-z·side, x·side), a perpendicular.
        // Heading (1, 0, 0) with side 1 gives (0, 0, 0.697).
        double side = regular.m_217043_().m_188499_() ? 1.0D : -1.0D;
        Vec3 lateral = new Vec3(-toward.f_82481_ * side, 0.0D, toward.f_82479_ * side).m_82490_(0.697D);
        // Unlike the lunges, the vertical component is set to 0.16 outright rather than kept.
        regular.m_20334_(lateral.f_82479_, 0.16D, lateral.f_82481_);
        regular.f_19864_ = true;
        level.m_8767_(ParticleTypes.f_123762_, regular.m_20185_(), regular.m_20186_() + 0.20D,
                regular.m_20189_(), 8, 0.20D, 0.08D, 0.20D, 0.01D);
        level.m_5594_(null, regular.m_20183_(), SoundEvents.f_11678_, SoundSource.HOSTILE, 0.45F, 1.55F);
    }

    private static void deployObserver(ServerLevel level, RegularEntity regular, LivingEntity target) {
        if (!regular.m_142582_(target)) {
            return;
        }
        target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0, false, false, true));
        shareTarget(level, regular, target);
        level.m_8767_(ParticleTypes.f_123809_, target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.35D,
                target.m_20189_(), 12, 0.32D, 0.18D, 0.32D, 0.015D);
        level.m_5594_(null, regular.m_20183_(), SoundEvents.f_144231_, SoundSource.HOSTILE, 0.45F, 1.20F);
    }

    private static void trainingLighthouse(ServerLevel level, RegularEntity regular) {
        regular.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 80, 0, false, false, true));
        level.m_8767_(ParticleTypes.f_123810_, regular.m_20185_(), regular.m_20186_() + 1.25D,
                regular.m_20189_(), 18, 0.42D, 0.55D, 0.42D, 0.012D);
        level.m_5594_(null, regular.m_20183_(), SoundEvents.f_12376_, SoundSource.HOSTILE, 0.55F, 1.45F);
    }

    private static void remoteView(ServerLevel level, RegularEntity regular, LivingEntity target) {
        if (!regular.m_142582_(target)) {
            return;
        }
        target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0, false, false, true));
        // This self effect is the only one in the class whose last constructor flag is false.
        regular.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 100, 0, false, false, false));
        lineParticles(level, regular.m_146892_(), target.m_146892_(), ParticleTypes.f_123810_, 8);
        level.m_5594_(null, regular.m_20183_(), SoundEvents.f_11737_, SoundSource.HOSTILE, 0.35F, 1.80F);
    }

    private static void informationLink(ServerLevel level, RegularEntity regular, LivingEntity target) {
        if (!regular.m_142582_(target)) {
            return;
        }
        target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 80, 0, false, false, true));
        shareTarget(level, regular, target);
        lineParticles(level, regular.m_146892_(), target.m_146892_(), ParticleTypes.f_175828_, 8);
        level.m_5594_(null, regular.m_20183_(), SoundEvents.f_11736_, SoundSource.HOSTILE, 0.4F, 1.65F);
    }

    private static void shinsooReinforcement(ServerLevel level, RegularEntity regular) {
        regular.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 80, 0, false, false, true));
        regular.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, false, false, true));
        level.m_8767_(ParticleTypes.f_175827_, regular.m_20185_(), regular.m_20186_() + 0.90D,
                regular.m_20189_(), 14, 0.34D, 0.55D, 0.34D, 0.018D);
        level.m_5594_(null, regular.m_20183_(), SoundEvents.f_11739_, SoundSource.HOSTILE, 0.50F, 1.35F);
    }

    private static void shareTarget(ServerLevel level, RegularEntity regular, LivingEntity target) {
        // Candidates are other RegularEntity instances inside the m_82377_(8, 4, 8) box around
        // m_20191_ that pass m_6084_, are not downed, satisfy m_7307_ with the caster and accept
        // the target via m_6779_. They are sorted nearest first by m_20280_, and at most
        // MAX_LINKED_ALLIES (2) receive m_6710_(target): with candidates at 4, 9 and 16, those at
        // 4 and 9 are picked.
        AABB area = regular.m_20191_().m_82377_(8.0D, 4.0D, 8.0D);
        level.m_6443_(RegularEntity.class, area, ally -> ally != regular && ally.m_6084_()
                        && !ally.isDowned() && ally.m_7307_(regular) && ally.m_6779_(target)).stream()
                .sorted(Comparator.comparingDouble(regular::m_20280_))
                .limit(RegularSkillPolicy.MAX_LINKED_ALLIES)
                .forEach(ally -> ally.m_6710_(target));
    }

    private static void firstBaang(ServerLevel level, RegularEntity regular, LivingEntity target,
            RegularSkillPolicy.Technique technique) {
        if (!regular.m_142582_(target)) {
            return;
        }
        // The damage result is ignored, so once sight passes, the visuals and the sound play even
        // when the hit fails; the sound plays at the target.
        boundedDamage(regular, target, technique.damage(), technique.range());
        lineParticles(level, regular.m_146892_(), target.m_146892_(), ParticleTypes.f_123810_, 10);
        level.m_8767_(ParticleTypes.f_175827_, target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.55D,
                target.m_20189_(), 8, 0.20D, 0.30D, 0.20D, 0.02D);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 0.60F, 1.60F);
    }

    private static void currentImpulse(ServerLevel level, RegularEntity regular, LivingEntity target,
            RegularSkillPolicy.Technique technique) {
        if (!regular.m_142582_(target)
                || !boundedDamage(regular, target, technique.damage(), technique.range())) {
            return;
        }
        // Reached only after a landed hit. A target at nearly the same x and z still takes the
        // damage but gets no push.
        Vec3 direction = horizontalDirection(regular, target);
        if (direction != null) {
            Vec3 push = direction.m_82490_(0.48D);
            target.m_5997_(push.f_82479_, 0.16D, push.f_82481_);
            target.f_19864_ = true;
        }
        lineParticles(level, regular.m_146892_(), target.m_146892_(), ParticleTypes.f_123769_, 9);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11917_, SoundSource.HOSTILE, 0.65F, 0.90F);
    }

    private static boolean boundedDamage(RegularEntity regular, LivingEntity target, float requested,
            double range) {
        // Reach and sight are rechecked here because callers pass their own reach, which can be
        // narrower than the range execute already tested.
        if (!regular.m_6779_(target) || regular.m_20280_(target) > range * range
                || !regular.m_142582_(target)) {
            return false;
        }
        // The request is clamped to 0..MAX_SKILL_DAMAGE, so 5.0 becomes 4.0 and -1.0 becomes 0. A
        // zero result returns false without calling m_6469_; otherwise the m_6469_ result is
        // returned.
        float damage = Math.max(0.0F, Math.min(RegularSkillPolicy.MAX_SKILL_DAMAGE, requested));
        return damage > 0.0F && target.m_6469_(regular.m_269291_().m_269333_(regular), damage);
    }

    private static Vec3 horizontalDirection(RegularEntity regular, LivingEntity target) {
        Vec3 delta = target.m_20182_().m_82546_(regular.m_20182_());
        Vec3 horizontal = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_);
        // Only x and z of the offset count. A flat offset whose m_82556_ is below 1.0E-4 yields
        // null, meaning no usable heading.
        return horizontal.m_82556_() < 1.0E-4D ? null : horizontal.m_82541_();
    }

    private static void lineParticles(ServerLevel level, Vec3 start, Vec3 end,
            SimpleParticleType particle, int points) {
        // Points are clamped to 1..14, and the loop starts at 1, so no particle marks the start
        // and one marks the end. With 7 points, the fractions run 1/7 through 7/7.
        int boundedPoints = Math.max(1, Math.min(14, points));
        for (int index = 1; index <= boundedPoints; index++) {
            Vec3 point = start.m_165921_(end, index / (double) boundedPoints);
            level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.01D, 0.01D, 0.01D, 0.0D);
        }
    }
}
