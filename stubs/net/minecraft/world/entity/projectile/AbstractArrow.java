// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow: not the class itself; only what this mod uses.
package net.minecraft.world.entity.projectile;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An arrow-like projectile: flies by its velocity (drag 0.99, gravity 0.05), damages the entities it
 * meets by speed times base damage (piercing through up to pierceLevel of them), sticks in the block
 * it hits, and can then be picked up by a touching player according to its pickup rule.
 */
public abstract class AbstractArrow extends Projectile {
    protected boolean f_36703_; // inGround
    protected int f_36704_; // inGroundTime
    public Pickup f_36705_ = Pickup.DISALLOWED; // pickup
    public int f_36706_; // shakeTime
    private int life;
    private double baseDamage = 2.0;
    private int knockback;
    private boolean critArrow;
    private byte pierceLevel;
    @Nullable
    private BlockPos lastBlock;
    @Nullable
    private Set<Integer> piercedIds;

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

    protected float m_6882_() { return 0.6F; } // getWaterInertia

    private void playSoundHere(@Nullable SoundEvent sound, float volume, float pitch) {
        if (sound != null) this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), sound, SoundSource.NEUTRAL, volume, pitch);
    }

    @Override
    public void m_8119_() { // tick
        super.m_8119_();
        if (this.f_36706_ > 0) this.f_36706_--;
        if (this.f_36703_) {
            if (this.lastBlock != null && this.m_9236_().m_8055_(this.lastBlock).m_60795_()) {
                // The block holding it is gone: it falls again.
                this.f_36703_ = false;
                this.life = 0;
                this.m_20256_(new Vec3(this.m_217043_().m_188501_() * 0.2, -0.05, this.m_217043_().m_188501_() * 0.2));
            } else {
                this.f_36704_++;
                if (!this.m_9236_().f_46443_) {
                    if (++this.life >= 1200) {
                        this.m_146870_();
                        return;
                    }
                    this.touchPlayers();
                }
                return;
            }
        }
        this.f_36704_ = 0;
        Vec3 from = this.m_20182_();
        Vec3 motion = this.m_20184_();
        Vec3 to = from.m_82549_(motion);
        HitResult blockHit = this.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (blockHit.m_6662_() != HitResult.Type.MISS) to = blockHit.m_82450_();
        Set<Integer> skipped = new HashSet<>();
        // Entities along the path are hit nearest first; a piercing arrow goes on to the next one.
        for (int pass = 0; pass <= this.pierceLevel + 1 && !this.m_213877_(); pass++) {
            EntityHitResult entityHit = ProjectileUtil.m_37304_(this.m_9236_(), this, from, to,
                    this.m_20191_().m_82369_(motion).m_82400_(1.0), e -> !skipped.contains(e.m_19879_()) && this.m_5603_(e));
            HitResult hit = entityHit != null ? entityHit : blockHit;
            if (entityHit != null) skipped.add(entityHit.m_82443_().m_19879_());
            if (hit != null && hit.m_6662_() != HitResult.Type.MISS && !this.f_19794_) {
                this.hitOrImpact(hit);
                this.f_19812_ = true;
            }
            if (entityHit == null || this.pierceLevel <= 0) break;
            blockHit = null;
        }
        if (this.m_213877_()) return;
        motion = this.m_20184_();
        this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
        if (!this.f_36703_) this.updateRotationFrom(motion);
        float inertia = this.m_20069_() ? this.m_6882_() : 0.99F;
        motion = motion.m_82490_(inertia);
        if (!this.m_20068_() && !this.f_19794_) motion = motion.m_82520_(0.0, -0.05, 0.0);
        this.m_20256_(this.f_36703_ ? Vec3.f_82478_ : motion);
    }

    private void touchPlayers() {
        if (this.f_36706_ > 0) return;
        for (Player player : this.m_9236_().m_6443_(Player.class, this.m_20191_().m_82400_(0.5), Player::m_6084_)) {
            this.m_6123_(player);
            if (this.m_213877_()) return;
        }
    }

    /** A player touching a landed arrow picks it up when the pickup rule allows. */
    public void m_6123_(Player player) { // playerTouch
        if (this.m_9236_().f_46443_ || (!this.f_36703_ && !this.f_19794_) || this.f_36706_ > 0) return;
        boolean taken = switch (this.f_36705_) {
            case ALLOWED -> player.m_150109_().m_36054_(this.m_7941_());
            case CREATIVE_ONLY -> player.m_150110_().f_35937_;
            default -> false;
        };
        if (taken) this.m_146870_();
    }

    @Override
    protected boolean m_5603_(Entity target) { // canHitEntity
        return super.m_5603_(target) && (this.piercedIds == null || !this.piercedIds.contains(target.m_19879_()));
    }

    @Override
    protected void m_5790_(EntityHitResult hit) { // onHitEntity
        Entity target = hit.m_82443_();
        Vec3 motion = this.m_20184_();
        int damage = (int) Math.ceil(Math.max(0.0, Math.min(motion.m_82553_() * this.baseDamage, Integer.MAX_VALUE)));
        if (this.pierceLevel > 0) {
            if (this.piercedIds == null) this.piercedIds = new HashSet<>();
            if (this.piercedIds.size() >= this.pierceLevel + 1) {
                this.m_146870_();
                return;
            }
            this.piercedIds.add(target.m_19879_());
        }
        if (this.critArrow) damage = (int) Math.min((long) this.m_217043_().m_188503_(damage / 2 + 2) + damage, Integer.MAX_VALUE);
        Entity owner = this.m_19749_();
        DamageSource source = this.m_269291_().m_269418_(this, owner == null ? this : owner);
        if (target.m_6469_(source, damage)) {
            if (target instanceof LivingEntity living) {
                if (this.knockback > 0) {
                    double resist = Math.max(0.0, 1.0 - living.m_21133_(Attributes.f_22278_));
                    Vec3 push = new Vec3(motion.f_82479_, 0.0, motion.f_82481_);
                    if (push.m_82556_() > 0.0) {
                        push = push.m_82541_().m_82490_(this.knockback * 0.6 * resist);
                        living.m_5997_(push.f_82479_, 0.1, push.f_82481_);
                    }
                }
                this.m_7761_(living);
            }
            this.playSoundHere(this.m_7239_(), 1.0F, 1.2F / (this.m_217043_().m_188501_() * 0.2F + 0.9F));
            if (this.pierceLevel <= 0) this.m_146870_();
        } else {
            // Deflected: it bounces back, and a nearly still arrow is gone.
            this.m_20256_(motion.m_82490_(-0.1));
            this.m_146922_(this.m_146908_() + 180.0F);
            if (!this.m_9236_().f_46443_ && this.m_20184_().m_82556_() < 1.0E-7) this.m_146870_();
        }
    }

    @Override
    protected void m_8060_(BlockHitResult hit) { // onHitBlock
        super.m_8060_(hit);
        this.lastBlock = hit.m_82425_();
        // Sticks just short of the hit point: this tick's move carries it there.
        Vec3 toHit = hit.m_82450_().m_82546_(this.m_20182_());
        this.m_20256_(toHit);
        Vec3 back = toHit.m_82556_() > 0.0 ? toHit.m_82541_().m_82490_(0.05) : Vec3.f_82478_;
        this.m_6034_(this.m_20185_() - back.f_82479_, this.m_20186_() - back.f_82480_, this.m_20189_() - back.f_82481_);
        this.playSoundHere(this.m_7239_(), 1.0F, 1.2F / (this.m_217043_().m_188501_() * 0.2F + 0.9F));
        this.f_36703_ = true;
        this.f_36706_ = 7;
        this.critArrow = false;
        this.pierceLevel = 0;
        this.piercedIds = null;
    }

    protected void m_7761_(LivingEntity target) {} // doPostHurtEffects

    @Override
    public void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        super.m_7380_(tag);
        tag.m_128376_("life", (short) this.life);
        if (this.lastBlock != null) tag.m_128356_("inBlock", this.lastBlock.m_121878_());
        tag.m_128344_("shake", (byte) this.f_36706_);
        tag.m_128379_("inGround", this.f_36703_);
        tag.m_128344_("pickup", (byte) this.f_36705_.ordinal());
        tag.m_128347_("damage", this.baseDamage);
        tag.m_128379_("crit", this.critArrow);
        tag.m_128344_("PierceLevel", this.pierceLevel);
        tag.m_128405_("Knockback", this.knockback);
    }

    @Override
    public void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        super.m_7378_(tag);
        this.life = tag.m_128448_("life");
        this.lastBlock = tag.m_128425_("inBlock", 4) ? BlockPos.m_122022_(tag.m_128454_("inBlock")) : null;
        this.f_36706_ = tag.m_128445_("shake") & 255;
        this.f_36703_ = tag.m_128471_("inGround");
        if (tag.m_128425_("damage", 99)) this.baseDamage = tag.m_128459_("damage");
        this.f_36705_ = Pickup.m_36778_(tag.m_128445_("pickup"));
        this.critArrow = tag.m_128471_("crit");
        this.pierceLevel = tag.m_128445_("PierceLevel");
        this.knockback = tag.m_128451_("Knockback");
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY;

        public static Pickup m_36778_(int ordinal) { // byOrdinal
            return ordinal < 0 || ordinal >= values().length ? DISALLOWED : values()[ordinal];
        }
    }
}
