/*
 * Carries out tower icon combat techniques on the server: telegraph shows a warning burst of
 * particles and sound for a technique, and execute re-checks the target and dispatches on the
 * technique's effect to one handler. Each handler returns whether it took effect. Every damaging
 * path goes through boundedDamage, which repeats the attackability, distance and line-of-sight
 * checks under its own range and clamps the amount to 0–40. The handlers share no state;
 * lineParticles draws particle trails between positions and horizontalDirection supplies flat unit
 * vectors for dashes and knockback.
 */
package br.com.zalrerix.tog.npc.icon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Bounded executor for the techniques assigned to each tower icon. */
final class TowerIconSkillExecutor {
    /**
     * The cap counts the primary target, so areaBurst adds at most three more players.
     */
    private static final int MAX_AREA_PLAYER_TARGETS = 4;
    private TowerIconSkillExecutor() {}

    /**
     * Plays only effects and changes nothing in the world. Particles spawn at 65% of the mob's
     * height, and the pitch varies randomly between .8 and 1.15 so repeated telegraphs don't sound
     * identical.
     */
    static void telegraph(ServerLevel level, TowerIconEntity mob, TowerIconProfile.Technique technique) {
        ParticleOptions particle = switch (technique.effect()) {
            case BARRIER, ARMOR_STANCE, SELF_HEAL -> ParticleTypes.f_123810_;
            case BIND -> ParticleTypes.f_175828_;
            case DASH_STRIKE, KNOCKBACK_STRIKE -> ParticleTypes.f_123796_;
            case DRAIN -> ParticleTypes.f_123746_;
            case RANGED_BLAST, AREA_BURST -> ParticleTypes.f_123809_;
        };
        level.m_8767_(particle, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() * .65, mob.m_20189_(),
            14, .35, .55, .35, .015);
        level.m_5594_(null, mob.m_20183_(), SoundEvents.f_11739_, SoundSource.HOSTILE,
            .55F, .8F + mob.m_217043_().m_188501_() * .35F);
    }

    /**
     * Returns false without acting on a non-server level, on a target the mob may not attack, or
     * on one beyond the technique's range. Distances are compared squared: a range of 8 rejects a
     * squared distance above 64. The switch has no default, so each effect value must have a case
     * here.
     */
    static boolean execute(TowerIconEntity mob, LivingEntity target, TowerIconProfile.Technique technique) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return false;
        if (!mob.m_6779_(target) || mob.m_20280_(target) > technique.range() * technique.range()) return false;
        if (technique.needsLineOfSight() && !mob.m_142582_(target)) return false;
        return switch (technique.effect()) {
            case RANGED_BLAST -> rangedBlast(level, mob, target, technique.damage());
            case AREA_BURST -> areaBurst(level, mob, target, technique.range(), technique.damage());
            case DRAIN -> drain(level, mob, target, technique.damage());
            case DASH_STRIKE -> dashStrike(level, mob, target, technique.damage());
            case BARRIER -> barrier(level, mob);
            case BIND -> bind(level, mob, target, technique.damage());
            case KNOCKBACK_STRIKE -> knockbackStrike(level, mob, target, technique.damage());
            case ARMOR_STANCE -> armorStance(level, mob);
            case SELF_HEAL -> selfHeal(level, mob);
        };
    }

    /**
     * Delivers the effects only when boundedDamage actually hurt the target, under a fixed
     * 20-block check regardless of the technique's own range.
     */
    private static boolean rangedBlast(ServerLevel level, TowerIconEntity mob, LivingEntity target, float damage) {
        boolean hit = boundedDamage(mob, target, damage, 20.0);
        if (hit) {
            lineParticles(level, mob.m_146892_(), target.m_146892_(), ParticleTypes.f_123810_, 13);
            level.m_8767_(ParticleTypes.f_175827_, target.m_20185_(), target.m_20186_() + target.m_20206_() * .5,
                target.m_20189_(), 12, .3, .4, .3, .025);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE,
                .8F, 1.15F);
        }
        return hit;
    }

    /**
     * Applies two self effects of different lengths, 120 and 80 ticks. It always reports success
     * because it needs no target.
     */
    private static boolean barrier(ServerLevel level, TowerIconEntity mob) {
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 120, 2, false, true, true));
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 80, 0, false, true, true));
        level.m_8767_(ParticleTypes.f_123810_, mob.m_20185_(), mob.m_20186_() + 1.0, mob.m_20189_(),
            30, .65, .90, .65, .02);
        level.m_5594_(null, mob.m_20183_(), SoundEvents.f_12376_, SoundSource.HOSTILE,
            .8F, 1.35F);
        return true;
    }

    private static boolean dashStrike(ServerLevel level, TowerIconEntity mob, LivingEntity target, float damage) {
        // The vector points from the target toward the mob, so the landing spot is 1.45 blocks in
        // front of the target on the mob's side. For example, with the mob at x=10 and the target
        // at x=0, it lands at x=1.45.
        Vec3 awayFromTarget = horizontalDirection(target, mob);
        if (awayFromTarget != null) {
            Vec3 destination = target.m_20182_().m_82549_(awayFromTarget.m_82490_(1.45));
            Vec3 delta = destination.m_82546_(mob.m_20182_());
            // Moves only if the mob's bounding box, shifted by the move, is free of collisions.
            // Otherwise the mob stays put and the strike still tries to hit from where it stands.
            if (level.m_45756_(mob, mob.m_20191_().m_82383_(delta))) {
                level.m_8767_(ParticleTypes.f_123796_, mob.m_20185_(), mob.m_20186_() + .25, mob.m_20189_(),
                    14, .25, .12, .25, .025);
                // Uses the target's height rather than the destination vector's, so the mob lands
                // level with the target.
                mob.m_6021_(destination.f_82479_, target.m_20186_(), destination.f_82481_);
            }
        }
        // The 3.5-block reach means a blocked dash from far away usually misses.
        boolean hit = boundedDamage(mob, target, damage, 3.5);
        if (hit) {
            level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + .8, target.m_20189_(),
                18, .35, .5, .35, .12);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_12313_, SoundSource.HOSTILE,
                .9F, .85F);
        }
        return hit;
    }

    private static boolean bind(ServerLevel level, TowerIconEntity mob, LivingEntity target, float damage) {
        // A non-damaging bind skips boundedDamage entirely, relying on the attack, range and sight
        // checks already done in execute, and always lands its effects.
        boolean hit = damage <= 0.0F || boundedDamage(mob, target, damage, 20.0);
        if (!hit) return false;
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 2, false, true, true));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 1, false, true, true));
        lineParticles(level, mob.m_146892_(), target.m_146892_(), ParticleTypes.f_175828_, 10);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11745_, SoundSource.HOSTILE,
            .75F, 1.2F);
        return true;
    }

    /**
     * Only hostile profiles splash onto nearby players; otherwise the list holds just the primary
     * target. The search box is the target's box grown by 3 horizontally and 2 vertically, and
     * candidates are sorted nearest-first to the target before the cap applies.
     */
    private static boolean areaBurst(ServerLevel level, TowerIconEntity mob, LivingEntity target, double range, float damage) {
        List<LivingEntity> victims = new ArrayList<>();
        victims.add(target);
        if (mob.profile().hostile()) {
            AABB area = target.m_20191_().m_82377_(3.0, 2.0, 3.0);
            // The primary target already takes one of the slots.
            level.m_6443_(Player.class, area, candidate ->
                    candidate != target && mob.m_6779_(candidate)).stream()
                .sorted(Comparator.comparingDouble(target::m_20280_))
                .limit(TowerIconSkillExecutor.MAX_AREA_PLAYER_TARGETS - 1L)
                .forEach(victims::add);
        }

        boolean hit = false;
        for (LivingEntity victim : victims) {
            // A victim must be within 20 blocks of the mob (400 is 20 squared) and visible. Damage
            // range is range + 3 capped at 20, so a range of 8 allows 11.
            if (mob.m_20280_(victim) <= 400.0 && mob.m_142582_(victim))
                hit |= boundedDamage(mob, victim, damage, Math.min(20.0, range + 3.0));
        }
        // The burst visuals and sound play even when no victim was hurt. The result is true if at
        // least one victim took damage.
        level.m_8767_(ParticleTypes.f_123813_, target.m_20185_(), target.m_20186_() + .8, target.m_20189_(),
            4, 1.2, .6, 1.2, .04);
        level.m_8767_(ParticleTypes.f_123809_, target.m_20185_(), target.m_20186_() + .7, target.m_20189_(),
            34, 2.4, .9, 2.4, .18);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE,
            .9F, 1.35F);
        return hit;
    }

    private static boolean drain(ServerLevel level, TowerIconEntity mob, LivingEntity target, float damage) {
        boolean hit = boundedDamage(mob, target, damage, 20.0);
        if (hit) {
            // Heals 40% of the requested damage, with a floor of 2: 10 damage heals 4, and 3
            // damage heals 2 instead of 1.2.
            mob.m_5634_(Math.max(2.0F, damage * 0.4F));
            // The trail runs from the target to the mob, the reverse of the other trails, to show
            // life flowing back.
            lineParticles(level, target.m_146892_(), mob.m_146892_(), ParticleTypes.f_123746_, 12);
            level.m_5594_(null, mob.m_20183_(), SoundEvents.f_12404_, SoundSource.HOSTILE,
                .75F, .75F);
        }
        return hit;
    }

    private static boolean knockbackStrike(ServerLevel level, TowerIconEntity mob, LivingEntity target, float damage) {
        boolean hit = boundedDamage(mob, target, damage, 5.0);
        // Computed from mob to target, so the push carries the target away from the mob. A null
        // direction, when both stand almost on the same spot, skips the push.
        Vec3 direction = horizontalDirection(mob, target);
        if (hit && direction != null) {
            // Adds 1.15 times the unit direction horizontally and a fixed 0.38 upward.
            target.m_5997_(direction.f_82479_ * 1.15, 0.38, direction.f_82481_ * 1.15);
            target.f_19864_ = true;
            level.m_8767_(ParticleTypes.f_123759_, target.m_20185_(), target.m_20186_() + .5, target.m_20189_(),
                22, .5, .5, .5, .12);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_12314_, SoundSource.HOSTILE,
                1.0F, .7F);
        }
        return hit;
    }

    private static boolean armorStance(ServerLevel level, TowerIconEntity mob) {
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 120, 1, false, true, true));
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 100, 1, false, true, true));
        level.m_8767_(ParticleTypes.f_123797_, mob.m_20185_(), mob.m_20186_() + .9, mob.m_20189_(),
            26, .55, .80, .55, .06);
        level.m_5594_(null, mob.m_20183_(), SoundEvents.f_11679_, SoundSource.HOSTILE,
            .85F, .85F);
        return true;
    }

    private static boolean selfHeal(ServerLevel level, TowerIconEntity mob) {
        float before = mob.m_21223_();
        // Heals 18% of max health with a floor of 10: a max of 100 heals 18, and a max of 40 heals
        // 10.
        mob.m_5634_(Math.max(10.0F, mob.m_21233_() * .18F));
        level.m_8767_(ParticleTypes.f_123750_, mob.m_20185_(), mob.m_20186_() + 1.1, mob.m_20189_(),
            12, .55, .70, .55, .03);
        level.m_5594_(null, mob.m_20183_(), SoundEvents.f_12513_, SoundSource.HOSTILE,
            .75F, 1.45F);
        // Reports failure when health did not rise, for example at full health, so the heal is not
        // counted as used.
        return mob.m_21223_() > before;
    }

    private static boolean boundedDamage(TowerIconEntity mob, LivingEntity target, float requested, double range) {
        if (!mob.m_6779_(target) || mob.m_20280_(target) > range * range || !mob.m_142582_(target))
            return false;
        // Clamps the request into 0–40: 55 becomes 40, and a negative value becomes 0, which
        // returns false without calling the hurt method.
        float damage = Math.max(0.0F, Math.min(40.0F, requested));
        // The result is the hurt call's own answer, so immunity or invulnerability also counts as
        // a miss.
        return damage > 0.0F && target.m_6469_(mob.m_269291_().m_269333_(mob), damage);
    }

    private static Vec3 horizontalDirection(LivingEntity from, LivingEntity to) {
        Vec3 delta = to.m_20182_().m_82546_(from.m_20182_());
        Vec3 horizontal = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
        // Returns null when the horizontal gap is under 0.01 blocks (0.0001 squared), since no
        // direction can be normalised from it.
        return horizontal.m_82556_() < .0001 ? null : horizontal.m_82541_();
    }

    private static void lineParticles(ServerLevel level, Vec3 start, Vec3 end,
                                      ParticleOptions particle, int points) {
        // Clamps the count into 1–16. Points start at index 1, so the start position is skipped
        // and the end is included: 13 points give fractions 1/13 through 13/13.
        int boundedPoints = Math.max(1, Math.min(16, points));
        for (int index = 1; index <= boundedPoints; index++) {
            Vec3 point = start.m_165921_(end, (double) index / boundedPoints);
            level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, .01, .01, .01, 0.0);
        }
    }
}
