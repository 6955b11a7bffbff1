/*
 * Implements a player-fired bolt projectile. create builds it from a WavePowerProfile and
 * multipliers, then launch aims it, and each tick steers it toward a target, draws a trail or
 * expires it. On an entity hit it deals damage credited to the owner, applies flag-driven effects,
 * splashes up to four nearby entities and pushes the target, spending one pierce per hit until it
 * is removed. A block hit removes it at once. Color, radius and effect flags are synced entity
 * data. The other tuning values and the target live in fields that the tag methods save and
 * reload.
 */
package br.com.zalrerix.tog.skill.wave;

import br.com.zalrerix.tog.registry.TogRegistries;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * create and the load method keep RADIUS between 0.18 and 0.9 and damage between 1 and 12. They
 * store flags as a bitmask that applyShinsooEffects, the knockback and clientTrail test bit by
 * bit.
 */
public final class ShinsooBaangEntity extends ThrowableProjectile {
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.m_135353_(ShinsooBaangEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.m_135353_(ShinsooBaangEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> EFFECT_FLAGS =
            SynchedEntityData.m_135353_(ShinsooBaangEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Upper bound on how many extra entities applySplash damages for one direct hit, the closest
     * ones first.
     */
    private static final int SPLASH_TARGET_CAP = 4;
    /**
     * These defaults apply only to a bolt built by the constructor alone; create and the load
     * method overwrite every one of them.
     */
    private float damage = 4.8F;
    private float speed = 0.82F;
    private float homing = 0.105F;
    private float splashRadius = 0.8F;
    private int lifetimeTicks = 100;
    /**
     * Extra hits allowed after the first. A value of 0 means the first entity hit removes the
     * bolt.
     */
    private int pierceRemaining;
    /**
     * -1 means no homing target. steerTowardTarget also resets it to -1 whenever the target stops
     * qualifying.
     */
    private int targetId = -1;
    /**
     * Ids of entities already struck directly, so a piercing bolt never damages the same entity
     * twice. The tag methods do not write this set.
     */
    private final Set<Integer> hitEntityIds = new HashSet<>();

    public ShinsooBaangEntity(EntityType<? extends ShinsooBaangEntity> type, Level level) {
        super(type, level);
    }

    /**
     * The RADIUS, damage, speed, homing and splash values are each the profile value times its
     * multiplier, passed to Mth.m_14036_ with fixed bounds. The lifetime is copied unchanged.
     */
    public static ShinsooBaangEntity create(
            ServerLevel level,
            ServerPlayer owner,
            WavePowerProfile profile,
            float damageMultiplier,
            float radiusMultiplier,
            float speedMultiplier,
            float homingMultiplier,
            float splashMultiplier,
            int piercePenalty) {
        ShinsooBaangEntity bolt = new ShinsooBaangEntity(TogRegistries.SHINSOO_BAANG.get(), level);
        bolt.m_5602_(owner);
        bolt.f_19804_.m_135381_(COLOR, profile.color());
        bolt.f_19804_.m_135381_(RADIUS, Mth.m_14036_(profile.radius() * radiusMultiplier, 0.18F, 0.9F));
        bolt.f_19804_.m_135381_(EFFECT_FLAGS, profile.effectFlags());
        bolt.damage = Mth.m_14036_(profile.damage() * damageMultiplier, 1.0F, 12.0F);
        bolt.speed = Mth.m_14036_(profile.speed() * speedMultiplier, 0.45F, 1.8F);
        bolt.homing = Mth.m_14036_(profile.homing() * homingMultiplier, 0.02F, 0.3F);
        bolt.splashRadius = Mth.m_14036_(profile.splashRadius() * splashMultiplier, 0.35F, 3.0F);
        bolt.lifetimeTicks = profile.lifetimeTicks();
        // A negative penalty counts as 0 and the result never drops below 0. Example: pierce 3
        // with penalty 1 gives 2, with penalty -2 gives 3, and with penalty 5 gives 0.
        bolt.pierceRemaining = Math.max(0, profile.pierce() - Math.max(0, piercePenalty));
        bolt.m_6210_();
        return bolt;
    }

    public void launch(Vec3 origin, Vec3 direction, LivingEntity target) {
        m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        // A near-zero direction falls back to (0,0,1), so a bolt always gets motion of length
        // speed along some axis.
        Vec3 normalized = direction.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : direction.m_82541_();
        m_20256_(normalized.m_82490_(speed));
        // 57.2957763671875 is degrees per radian, turning the m_14136_ results into the two
        // rotation angles.
        m_146922_((float) (Mth.m_14136_(normalized.f_82479_, normalized.f_82481_) * 57.2957763671875));
        m_146926_((float) (Mth.m_14136_(
                normalized.f_82480_,
                Math.sqrt(normalized.f_82479_ * normalized.f_82479_ + normalized.f_82481_ * normalized.f_82481_)
        ) * 57.2957763671875));
        // A null target stores -1, so the bolt flies straight.
        targetId = target == null ? -1 : target.m_19879_();
    }

    @Override
    protected void m_8097_() {
        // Defaults for the three synced keys. create and the load method replace them.
        f_19804_.m_135372_(COLOR, 0x28E7FF);
        f_19804_.m_135372_(RADIUS, 0.34F);
        f_19804_.m_135372_(EFFECT_FLAGS, 0);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // m_6210_ runs again when RADIUS changes, just as create and the load method call it after
        // writing RADIUS, because m_6972_ sizes the entity from radius().
        if (RADIUS.equals(key)) {
            m_6210_();
        }
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // The bounds 0.36 and 1.8 are exactly twice the 0.18 and 0.9 bounds used for RADIUS.
        float diameter = Mth.m_14036_(radius() * 2F, 0.36F, 1.8F);
        return EntityDimensions.m_20395_(diameter, diameter);
    }

    @Override
    public void m_8119_() {
        // Steering runs only when f_46443_ is false, and it runs ahead of the super call.
        if (!m_9236_().f_46443_) {
            steerTowardTarget();
        }
        super.m_8119_();
        // Once m_213877_ reports true, the trail and lifetime checks are skipped.
        if (m_213877_()) {
            return;
        }
        if (m_9236_().f_46443_) {
            clientTrail();
        } else if (f_19797_ >= lifetimeTicks) {
            dissipate(false);
        }
    }

    private void steerTowardTarget() {
        // Any failed check clears targetId for good, because only launch and the load method set
        // it again.
        if (!(m_9236_().m_6815_(targetId) instanceof LivingEntity target)
                || !target.m_6084_()
                || !(m_19749_() instanceof ServerPlayer owner)
                || !WaveTargeting.canHurt(owner, target)) {
            targetId = -1;
            return;
        }
        Vec3 current = m_20184_();
        Vec3 desired = target.m_146892_().m_82546_(m_20182_());
        // Near-zero vectors keep the target but skip this tick's turn.
        if (current.m_82556_() < 0.0001 || desired.m_82556_() < 0.0001) {
            return;
        }
        // Once the current heading and the direction to the target compare below 0.72, the target
        // is dropped. A bolt that has overshot therefore stops turning back.
        if (current.m_82541_().m_82526_(desired.m_82541_()) < 0.72D) {
            targetId = -1;
            return;
        }
        // This is a weighted blend of the two directions. With homing 0.1 the weights are 0.9 for
        // the current heading and 0.1 for the target direction. The result is rescaled to speed,
        // so homing changes direction but never speed.
        Vec3 steered = current.m_82541_()
                .m_82490_(1.0D - homing)
                .m_82549_(desired.m_82541_().m_82490_(homing));
        if (steered.m_82556_() > 0.0001) {
            m_20256_(steered.m_82541_().m_82490_(speed));
        }
    }

    @Override
    protected boolean m_5603_(Entity target) {
        // Beyond what super rejects, already-struck entities are refused. Non-living entities, or
        // any hit without a ServerPlayer owner, pass once super accepts them.
        if (!super.m_5603_(target) || hitEntityIds.contains(target.m_19879_())) {
            return false;
        }
        if (target instanceof LivingEntity living && m_19749_() instanceof ServerPlayer owner) {
            return WaveTargeting.canHurt(owner, living);
        }
        return true;
    }

    @Override
    protected void m_5790_(EntityHitResult hitResult) {
        // Any failed check returns before pierce, effects or visuals, so such a hit neither spends
        // pierce nor removes the bolt.
        if (!(hitResult.m_82443_() instanceof LivingEntity target)
                || !(m_19749_() instanceof ServerPlayer owner)
                || !WaveTargeting.canHurt(owner, target)) {
            return;
        }
        hitEntityIds.add(target.m_19879_());
        // Effects, splash and push run only when m_6469_ returns true. The visuals and pierce
        // spending below happen either way.
        if (target.m_6469_(owner.m_269291_().m_269333_(owner), damage)) {
            applyShinsooEffects(target, effectFlags());
            applySplash(owner, target);
            Vec3 push = m_20184_();
            Vec3 horizontal = new Vec3(push.f_82479_, 0, push.f_82481_);
            if (horizontal.m_82556_() > 0.0001) {
                // Flag 8 picks the stronger push. The vertical part is min(0.22, strength*0.30):
                // 0.34 gives 0.102 and 0.72 gives 0.216, so the 0.22 cap is never reached.
                double strength = hasEffect(8) ? 0.72D : 0.34D;
                horizontal = horizontal.m_82541_().m_82490_(strength);
                target.m_5997_(horizontal.f_82479_, Math.min(0.22, strength * 0.30D), horizontal.f_82481_);
                target.f_19864_ = true;
            }
        }
        impactVfx(target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0));
        // The check uses the value before the decrement. With pierce 1, the first hit leaves 0 and
        // the second hit removes the bolt, so two entities are struck.
        if (pierceRemaining-- <= 0) {
            m_146870_();
        }
    }

    @Override
    protected void m_8060_(BlockHitResult hitResult) {
        impactVfx(hitResult.m_82450_());
        m_146870_();
    }

    /**
     * Each bit is tested on its own, so several effects can stack on one target. Flag 8 is not
     * read here.
     */
    static void applyShinsooEffects(LivingEntity target, int effectFlags) {
        if ((effectFlags & 1) != 0) {
            target.m_20254_(3);
        }
        if ((effectFlags & 2) != 0) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 32, 1, false, true, true));
        }
        if ((effectFlags & 4) != 0) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 70, 2, false, true, true));
            // Raises the value from m_146888_ by 80, but never past m_146891_.
            target.m_146917_(Math.min(target.m_146891_(), target.m_146888_() + 80));
        }
        if ((effectFlags & 0x80) != 0) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 55, 0, false, true, true));
        }
        if ((effectFlags & 0x10) != 0) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0, false, true, true));
        }
        if ((effectFlags & 0x20) != 0) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 90, 0, false, true, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 55, 0, false, true, true));
        }
        if ((effectFlags & 0x40) != 0) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 70, 0, false, true, true));
        }
    }

    private void applySplash(ServerPlayer owner, LivingEntity direct) {
        // splashRadius can be as low as 0.35, so values from 0.35 to 0.4 turn splash off.
        if (!(m_9236_() instanceof ServerLevel level) || splashRadius <= 0.4F) {
            return;
        }
        // Candidates sit inside the direct target's box grown by splashRadius, excluding the
        // direct target and any entity the owner cannot hurt.
        level.m_6443_(
                        LivingEntity.class,
                        direct.m_20191_().m_82400_(splashRadius),
                        candidate -> candidate != direct && WaveTargeting.canHurt(owner, candidate)
                ).stream()
                .sorted(Comparator.comparingDouble(candidate -> candidate.m_20280_(direct)))
                .limit(SPLASH_TARGET_CAP)
                .forEach(candidate -> {
                    // Splash deals 35% of damage with a floor of 1. Damage 4.8 gives 1.68, while
                    // damage 2 gives 0.7, raised to 1.
                    candidate.m_6469_(owner.m_269291_().m_269333_(owner), Math.max(1.0F, damage * 0.35F));
                    candidate.f_19864_ = true;
                });
    }

    private void impactVfx(Vec3 at) {
        // Particles and sound are sent only from a ServerLevel.
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vector3f color = rgbVector(color());
        // 18 colored dust particles scale with radius but never go below size 0.7. Eight more of a
        // second type spread at 0.7 of the radius.
        level.m_8767_(
                new DustParticleOptions(color, Math.max(0.7F, radius() * 1.7F)),
                at.f_82479_,
                at.f_82480_,
                at.f_82481_,
                18,
                radius(),
                radius(),
                radius(),
                0.055D
        );
        level.m_8767_(
                ParticleTypes.f_123810_,
                at.f_82479_,
                at.f_82480_,
                at.f_82481_,
                8,
                radius() * 0.7D,
                radius() * 0.7D,
                radius() * 0.7D,
                0.04D
        );
        level.m_6263_(
                null,
                at.f_82479_,
                at.f_82480_,
                at.f_82481_,
                SoundEvents.f_12377_.m_203334_(),
                SoundSource.PLAYERS,
                0.55F,
                1.45F
        );
    }

    private void clientTrail() {
        Vec3 movement = m_20184_();
        // The trail dust sits 0.28 of a tick's motion behind the bolt and drifts backward at 2% of
        // that motion.
        Vector3f rgb = rgbVector(color());
        float particleSize = Math.max(0.35F, radius() * 1.25F);
        m_9236_().m_7106_(
                new DustParticleOptions(rgb, particleSize),
                m_20185_() - movement.f_82479_ * 0.28D,
                m_20186_() - movement.f_82480_ * 0.28D,
                m_20189_() - movement.f_82481_ * 0.28D,
                -movement.f_82479_ * 0.02D,
                -movement.f_82480_ * 0.02D,
                -movement.f_82481_ * 0.02D
        );
        // On even ticks one extra particle is added. Flag 2 takes priority over flag 1, and a
        // default type is used when neither bit is set.
        if (hasEffect(2) && f_19797_ % 2 == 0) {
            m_9236_().m_7106_(ParticleTypes.f_175830_, m_20185_(), m_20186_(), m_20189_(), 0, 0, 0);
        } else if (hasEffect(1) && f_19797_ % 2 == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123744_, m_20185_(), m_20186_(), m_20189_(), 0, 0, 0);
        } else if (f_19797_ % 2 == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123810_, m_20185_(), m_20186_(), m_20189_(), 0, 0, 0);
        }
    }

    /**
     * The impact argument only selects 9 versus 4 particles. In this code the only call passes
     * false.
     */
    private void dissipate(boolean impact) {
        if (m_9236_() instanceof ServerLevel level) {
            level.m_8767_(
                    ParticleTypes.f_175827_,
                    m_20185_(),
                    m_20186_(),
                    m_20189_(),
                    impact ? 9 : 4,
                    radius(),
                    radius(),
                    radius(),
                    0.02D
            );
        }
        // The bolt is removed whether or not a ServerLevel was available for particles.
        m_146870_();
    }

    public int color() {
        return f_19804_.m_135370_(COLOR);
    }

    public float radius() {
        return f_19804_.m_135370_(RADIUS);
    }

    public int effectFlags() {
        return f_19804_.m_135370_(EFFECT_FLAGS);
    }

    private boolean hasEffect(int flag) {
        return (effectFlags() & flag) != 0;
    }

    /**
     * Splits a 0xRRGGBB int into channels in 0..1. For example, 0x804020 gives roughly 0.502,
     * 0.251 and 0.125.
     */
    static Vector3f rgbVector(int rgb) {
        return new Vector3f(
                ((rgb >> 16) & 0xFF) / 255.0F,
                ((rgb >> 8) & 0xFF) / 255.0F,
                (rgb & 0xFF) / 255.0F
        );
    }

    @Override
    protected float m_7139_() {
        return 0F;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Synced values are written from their accessors. Fields are written directly, including
        // pierceRemaining as it stands and the raw targetId.
        tag.m_128405_("TogColor", color());
        tag.m_128350_("TogRadius", radius());
        tag.m_128405_("TogEffects", effectFlags());
        tag.m_128350_("TogDamage", damage);
        tag.m_128350_("TogSpeed", speed);
        tag.m_128350_("TogHoming", homing);
        tag.m_128350_("TogSplash", splashRadius);
        tag.m_128405_("TogLifetime", lifetimeTicks);
        tag.m_128405_("TogPierce", pierceRemaining);
        tag.m_128405_("TogTarget", targetId);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        f_19804_.m_135381_(COLOR, tag.m_128451_("TogColor"));
        // RADIUS, damage, speed, homing and splash are read back with the same bounds create
        // passes. Lifetime is read with the bounds 20 to 200 and pierce with 0 to 2.
        f_19804_.m_135381_(RADIUS, Mth.m_14036_(tag.m_128457_("TogRadius"), 0.18F, 0.9F));
        f_19804_.m_135381_(EFFECT_FLAGS, tag.m_128451_("TogEffects"));
        damage = Mth.m_14036_(tag.m_128457_("TogDamage"), 1.0F, 12.0F);
        speed = Mth.m_14036_(tag.m_128457_("TogSpeed"), 0.45F, 1.8F);
        homing = Mth.m_14036_(tag.m_128457_("TogHoming"), 0.02F, 0.3F);
        splashRadius = Mth.m_14036_(tag.m_128457_("TogSplash"), 0.35F, 3.0F);
        lifetimeTicks = Mth.m_14045_(tag.m_128451_("TogLifetime"), 20, 200);
        pierceRemaining = Mth.m_14045_(tag.m_128451_("TogPierce"), 0, 2);
        // The stored target id is taken as is. steerTowardTarget clears it on the first tick if it
        // no longer resolves to a hurtable living entity.
        targetId = tag.m_128451_("TogTarget");
        m_6210_();
    }
}
