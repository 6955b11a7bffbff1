// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow: not the class itself; only what this mod uses.
package net.minecraft.world.entity.projectile;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown or shot projectile that flies, hurts what it meets and then lodges in a block.
 * What the mod's TrainingSpearEntity leans on: each tick the flight pulls 0.05 down and keeps 0.99
 * of its speed in air (TrainingSpearBallistics.AIR_DRAG / DEFAULT_GRAVITY, shared with the aim
 * preview), the water factor comes from getWaterInertia, entity hits go to onHitEntity and the
 * post-hurt hook, block hits to onHitBlock (which the spear overrides to ricochet), and a lodged
 * projectile is picked up by a touching player as its pickup rule allows.
 */
public abstract class AbstractArrow extends Projectile {
    private static final double FALL_PER_TICK = 0.05;
    private static final double AIR_KEEP = 0.99;

    protected boolean f_36703_; // inGround
    public Pickup f_36705_ = Pickup.DISALLOWED; // pickup
    private double baseDamage = 2.0;
    private int knockback;
    private boolean critArrow;
    private byte pierceLevel;
    /** The block it is lodged in: when that block goes, the projectile drops free again. */
    @Nullable
    private BlockPos lodgedIn;
    /** Ids of the entities already hurt on this flight; each is hurt once. */
    private final Set<Integer> alreadyHit = new HashSet<>();

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public void m_36781_(double damage) { this.baseDamage = damage; } // setBaseDamage

    public void m_36735_(int knockback) { this.knockback = knockback; } // setKnockback

    public void m_36762_(boolean crit) { this.critArrow = crit; } // setCritArrow

    public void m_36767_(byte pierceLevel) { this.pierceLevel = pierceLevel; } // setPierceLevel

    /** The sound played on a hit; this host has no default one (null: silent). */
    @Nullable
    protected SoundEvent m_7239_() { return null; } // getDefaultHitGroundSoundEvent

    protected abstract ItemStack m_7941_(); // getPickupItem

    /** How much speed is kept per tick in water; subclasses choose. */
    protected float m_6882_() { return 0.6F; } // getWaterInertia

    @Override
    public void m_8119_() { // tick
        super.m_8119_();
        // Minecraft removes a lodged arrow after 1200 ticks; here it stays until it is picked up
        // or its block goes.
        if (this.f_36703_) {
            boolean holderGone = this.lodgedIn != null && this.m_9236_().m_8055_(this.lodgedIn).m_60795_();
            if (!holderGone) {
                if (!this.m_9236_().f_46443_) this.offerToTouchingPlayers();
                return;
            }
            this.f_36703_ = false; // nothing holds it any more: it falls from rest
            this.lodgedIn = null;
        }
        if (!this.f_19794_) this.collide();
        if (this.m_213877_() || this.f_36703_) return;
        this.fly();
    }

    /** Checks this tick's path: entities on it first (nearest first), then the block it runs into. */
    private void collide() {
        Vec3 start = this.m_20182_();
        Vec3 step = this.m_20184_();
        Vec3 end = start.m_82549_(step);
        HitResult wall = this.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (wall.m_6662_() != HitResult.Type.MISS) end = wall.m_82450_();
        Set<Integer> passed = new HashSet<>();
        while (!this.m_213877_()) {
            EntityHitResult met = ProjectileUtil.m_37304_(this.m_9236_(), this, start, end,
                    this.m_20191_().m_82369_(step).m_82400_(1.0), e -> !passed.contains(e.m_19879_()) && this.m_5603_(e));
            if (met == null) break;
            passed.add(met.m_82443_().m_19879_());
            this.hitOrImpact(met);
            this.f_19812_ = true;
            if (!this.m_20184_().equals(step)) return; // stopped or turned back by the target: the old path is void
        }
        if (!this.m_213877_() && wall.m_6662_() != HitResult.Type.MISS && this.hitOrImpact(wall)) this.f_19812_ = true;
    }

    /** Moves by the velocity, faces the way it goes, then slows and falls for the next tick. */
    private void fly() {
        Vec3 v = this.m_20184_();
        this.m_6034_(this.m_20185_() + v.f_82479_, this.m_20186_() + v.f_82480_, this.m_20189_() + v.f_82481_);
        this.updateRotationFrom(v);
        v = v.m_82490_(this.m_20069_() ? this.m_6882_() : AIR_KEEP);
        if (!this.m_20068_()) v = v.m_82520_(0.0, -FALL_PER_TICK, 0.0);
        this.m_20256_(v);
    }

    private void offerToTouchingPlayers() {
        for (Player player : this.m_9236_().m_6443_(Player.class, this.m_20191_().m_82400_(0.5), Player::m_6084_)) {
            this.m_6123_(player);
            if (this.m_213877_()) return;
        }
    }

    /** A player touching the lodged projectile takes it when the pickup rule lets them. */
    public void m_6123_(Player player) { // playerTouch
        if (this.m_9236_().f_46443_ || !this.f_36703_) return;
        boolean taken = switch (this.f_36705_) {
            case ALLOWED -> player.m_150109_().m_36054_(this.m_7941_());
            case CREATIVE_ONLY -> player.m_150110_().f_35937_;
            case DISALLOWED -> false;
        };
        if (taken) this.m_146870_();
    }

    @Override
    protected boolean m_5603_(Entity target) { // canHitEntity
        return super.m_5603_(target) && !this.alreadyHit.contains(target.m_19879_());
    }

    /**
     * Hurts the target by speed times base damage (rounded up; a critical shot adds half again).
     * It goes on through up to pierceLevel more targets; a target that takes no damage sends it
     * back, slowed, and a shot with almost no speed left is gone.
     */
    @Override
    protected void m_5790_(EntityHitResult hit) { // onHitEntity
        Entity target = hit.m_82443_();
        Vec3 v = this.m_20184_();
        double amount = v.m_82553_() * this.baseDamage;
        // Minecraft adds a random bonus from 0 to half the damage plus one; this stub always
        // multiplies by 1.5.
        if (this.critArrow) amount *= 1.5;
        float damage = (float) Math.ceil(Math.min(amount, Integer.MAX_VALUE));
        this.alreadyHit.add(target.m_19879_());
        Entity owner = this.m_19749_();
        if (!target.m_6469_(this.m_269291_().m_269418_(this, owner == null ? this : owner), damage)) {
            // Minecraft keeps only 0.1 of the speed, turns the arrow round, and drops its pickup
            // item when pickup is allowed; this stub does none of these.
            this.m_20256_(v.m_82490_(-0.2));
            if (!this.m_9236_().f_46443_ && this.m_20184_().m_82556_() < 1.0E-6) this.m_146870_();
            return;
        }
        if (target instanceof LivingEntity living) {
            if (this.knockback > 0 && v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_ > 0.0) {
                // Minecraft pushes 0.6 per knockback level with a 0.1 lift; this stub gives 0.5
                // per level.
                living.m_147240_(this.knockback * 0.5, -v.f_82479_, -v.f_82481_); // pushed along the flight
            }
            this.m_7761_(living);
        }
        this.playHitSound();
        if (this.alreadyHit.size() > this.pierceLevel) this.m_146870_();
    }

    /** Lodges at the hit point, drawn back a little out of the block, and stops. */
    @Override
    protected void m_8060_(BlockHitResult hit) { // onHitBlock
        super.m_8060_(hit);
        Vec3 at = hit.m_82450_();
        Vec3 in = this.m_20184_();
        Vec3 back = in.m_82556_() > 0.0 ? in.m_82541_().m_82490_(0.05) : Vec3.f_82478_;
        this.m_6034_(at.f_82479_ - back.f_82479_, at.f_82480_ - back.f_82480_, at.f_82481_ - back.f_82481_);
        this.m_20256_(Vec3.f_82478_);
        this.lodgedIn = hit.m_82425_();
        this.f_36703_ = true;
        this.critArrow = false;
        this.pierceLevel = 0;
        this.alreadyHit.clear();
        this.playHitSound();
    }

    private void playHitSound() {
        SoundEvent sound = this.m_7239_();
        if (sound != null) this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), sound, SoundSource.NEUTRAL, 1.0F, 1.0F);
    }

    protected void m_7761_(LivingEntity target) {} // doPostHurtEffects

    @Override
    public void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        super.m_7380_(tag);
        tag.m_128379_("Lodged", this.f_36703_);
        if (this.lodgedIn != null) tag.m_128356_("LodgedIn", this.lodgedIn.m_121878_());
        tag.m_128344_("PickupRule", (byte) this.f_36705_.ordinal());
        tag.m_128347_("BaseDamage", this.baseDamage);
        tag.m_128379_("Critical", this.critArrow);
        tag.m_128344_("Pierce", this.pierceLevel);
        tag.m_128405_("Knockback", this.knockback);
    }

    @Override
    public void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        super.m_7378_(tag);
        this.f_36703_ = tag.m_128471_("Lodged");
        this.lodgedIn = tag.m_128425_("LodgedIn", 4) ? BlockPos.m_122022_(tag.m_128454_("LodgedIn")) : null;
        this.f_36705_ = Pickup.m_36778_(tag.m_128445_("PickupRule"));
        if (tag.m_128425_("BaseDamage", 99)) this.baseDamage = tag.m_128459_("BaseDamage");
        this.critArrow = tag.m_128471_("Critical");
        this.pierceLevel = tag.m_128445_("Pierce");
        this.knockback = tag.m_128451_("Knockback");
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY;

        public static Pickup m_36778_(int ordinal) { // byOrdinal
            return ordinal < 0 || ordinal >= values().length ? DISALLOWED : values()[ordinal];
        }
    }
}
