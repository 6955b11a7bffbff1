/*
 * Runs a GeckoLib entity on the server that carries an owner UUID plus lease and expiry numbers,
 * and switches between hovering, escorting a living target and falling under its own velocity
 * loop. Mode state lives in four synced accessors. The public mode methods write these accessors
 * together with f_19794_ and m_20242_, and m_7378_ rebuilds the same pairing from saved tags. Each
 * server tick first passes the entity to LighthouseService.validateLoadedEntity, then runs the
 * fall, escort or idle branch, then applies grand passenger effects and particles.
 */
package br.com.zalrerix.tog.skill.lighthouse;

import br.com.zalrerix.tog.registry.TogRegistries;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class LighthouseEntity extends Entity implements GeoEntity {
    /**
     * Saved compound keys; DATA_VERSION is written on every save so m_7378_ can tell version-1
     * tags, which lack escort, grand and falling, from current ones.
     */
    private static final String TAG_OWNER = "TogLighthouseOwner";
    private static final String TAG_DATA_VERSION = "TogLighthouseDataVersion";
    private static final int DATA_VERSION = 2;
    private static final String TAG_LEASE = "TogLighthouseLease";
    private static final String TAG_EXPIRES = "TogLighthouseExpiresAt";
    private static final String TAG_ESCORT = "TogLighthouseEscort";
    private static final String TAG_GRAND = "TogLighthouseGrand";
    private static final String TAG_FALLING = "TogLighthouseFalling";
    /**
     * OWNER and ESCORT are optional UUIDs, GRAND and FALLING booleans, all held in f_19804_;
     * m_8097_ gives them their starting values, and every getter and mode method reads or writes
     * them there.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(LighthouseEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> ESCORT =
            SynchedEntityData.m_135353_(LighthouseEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> GRAND =
            SynchedEntityData.m_135353_(LighthouseEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> FALLING =
            SynchedEntityData.m_135353_(LighthouseEntity.class, EntityDataSerializers.f_135035_);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.lighthouse.idle");
    private static final RawAnimation GRAND_IDLE = RawAnimation.begin().thenLoop("animation.lighthouse.grand_idle");
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    private long lease;
    private long expiresAt;

    public LighthouseEntity(EntityType<? extends LighthouseEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20331_(true);
        this.m_146915_(true);
    }

    public void bind(UUID ownerId, long lease, long expiresAt) {
        this.f_19804_.m_135381_(OWNER, Optional.of(ownerId));
        this.lease = lease;
        this.expiresAt = expiresAt;
        m_6593_(Component.m_237115_("entity.tog_ascension.lighthouse"));
    }

    public void renew(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    /**
     * Clears escort and falling and sets f_19794_ false; unlike hover, it leaves the current
     * motion as it is.
     */
    public void beginControl() {
        this.f_19804_.m_135381_(ESCORT, Optional.empty());
        this.f_19804_.m_135381_(FALLING, false);
        this.m_20242_(true);
        this.f_19794_ = false;
    }

    public void hover() {
        this.f_19804_.m_135381_(FALLING, false);
        this.m_20242_(true);
        this.f_19794_ = false;
        this.m_20256_(Vec3.f_82478_);
    }

    /**
     * Switches m_8119_ to its falling branch: escort is cleared, m_20242_ is turned off, and a
     * null impulse starts the fall from zero motion.
     */
    public void beginPhysicalFall(Vec3 impulse) {
        this.f_19804_.m_135381_(ESCORT, Optional.empty());
        this.f_19804_.m_135381_(FALLING, true);
        this.m_20242_(false);
        this.f_19794_ = false;
        this.m_20256_(impulse == null ? Vec3.f_82478_ : impulse);
        this.m_20153_();
    }

    /**
     * This is the one mode that sets f_19794_ true; m_7378_ restores that pairing by setting
     * f_19794_ exactly when an escort id is present.
     */
    public void bindEscort(UUID targetId) {
        this.f_19804_.m_135381_(ESCORT, Optional.of(targetId));
        this.f_19804_.m_135381_(FALLING, false);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.m_20153_();
    }

    public void clearEscort() {
        this.f_19804_.m_135381_(ESCORT, Optional.empty());
        this.f_19794_ = false;
    }

    @Nullable
    public UUID escortTargetId() {
        return this.f_19804_.m_135370_(ESCORT).orElse(null);
    }

    public boolean isGrand() {
        return this.f_19804_.m_135370_(GRAND);
    }

    /**
     * m_6210_ runs only on a real change of GRAND, while m_20153_ runs on every call with false,
     * even when GRAND was already false.
     */
    public void setGrand(boolean grand) {
        if (this.f_19804_.m_135370_(GRAND) != grand) {
            this.f_19804_.m_135381_(GRAND, grand);
            this.m_6210_();
        }
        if (!grand) {
            this.m_20153_();
        }
    }

    public boolean isFallingPhysically() {
        return this.f_19804_.m_135370_(FALLING);
    }

    @Nullable
    public UUID ownerId() {
        return this.f_19804_.m_135370_(OWNER).orElse(null);
    }

    public long lease() {
        return lease;
    }

    public long expiresAt() {
        return expiresAt;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(OWNER, Optional.empty());
        this.f_19804_.m_135372_(ESCORT, Optional.empty());
        this.f_19804_.m_135372_(GRAND, false);
        this.f_19804_.m_135372_(FALLING, false);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The rest of the tick, including the ServerLevel casts below, continues only when
        // m_9236_().f_46443_ is false.
        if (this.m_9236_().f_46443_) {
            return;
        }
        // Validation runs first; if m_213877_ is then true, nothing more happens this tick.
        LighthouseService.validateLoadedEntity(this);
        if (this.m_213877_()) {
            return;
        }
        // A falling entity skips escort, passenger effects and grand particles until
        // tickPhysicalFall ends the fall.
        if (isFallingPhysically()) {
            tickPhysicalFall();
            return;
        }
        UUID escortId = escortTargetId();
        if (escortId != null) {
            tickEscort(escortId);
        } else if (this.m_20184_().m_82556_() < 0.0001D) {
            this.m_20256_(Vec3.f_82478_);
        }
        // While grand, each living passenger gets both effects on every tick with a duration of 12
        // and with ambient, particles and icon all off, so they lapse soon after the passenger
        // leaves.
        if (isGrand() && !this.m_20197_().isEmpty()) {
            for (Entity passenger : this.m_20197_()) {
                if (passenger instanceof LivingEntity living) {
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 12, 1, false, false, false));
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 12, 0, false, false, false));
                }
            }
        }
        tickGrandVisuals();
    }

    /**
     * Drops the escort when the target is missing, is not a LivingEntity, or has m_6084_ false;
     * otherwise it sets the position outright on every tick and zeroes motion.
     */
    private void tickEscort(UUID escortId) {
        Entity target = this.m_9236_() instanceof ServerLevel level ? level.m_8791_(escortId) : null;
        if (!(target instanceof LivingEntity living) || !living.m_6084_()) {
            clearEscort();
            return;
        }
        Vec3 look = living.m_20154_();
        // The offset is 0.70 against the look vector on x and z, and m_20206_ plus 0.45 (1.10 when
        // grand) on y; for look (1,0,0), a target at (10,64,10) and m_20206_ 1.8, a normal
        // lighthouse goes to (9.3, 66.25, 10).
        Vec3 destination = living.m_20182_().m_82520_(
                -look.f_82479_ * 0.70D,
                living.m_20206_() + (isGrand() ? 1.10D : 0.45D),
                -look.f_82481_ * 0.70D);
        this.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, living.m_146908_(), 0F);
        this.m_20256_(Vec3.f_82478_);
        // Effects are refreshed when f_19797_ is a multiple of 20, with a duration of 45; the
        // second effect's amplifier is 1 when grand, else 0.
        if (this.f_19797_ % 20 == 0) {
            living.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 45, 0, false, true, true));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 45,
                    isGrand() ? 1 : 0, false, true, true));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 45, 0, false, true, true));
        }
        if (this.f_19797_ % 10 == 0 && this.m_9236_() instanceof ServerLevel level) {
            // Three particles with 0.10 spread appear halfway between this entity's position and
            // the target's m_146892_.
            Vec3 midpoint = this.m_20182_().m_82549_(living.m_146892_()).m_82490_(0.5D);
            level.m_8767_(ParticleTypes.f_175830_, midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_,
                    3, 0.10D, 0.10D, 0.10D, 0.01D);
        }
    }

    /**
     * Runs only when grand and f_19797_ is a multiple of 6; three particles sit 120 degrees apart
     * on a ring whose phase grows 0.18 radians per f_19797_ step.
     */
    private void tickGrandVisuals() {
        if (!isGrand() || this.f_19797_ % 6 != 0
                || !(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        double phase = this.f_19797_ * 0.18D;
        for (int i = 0; i < 3; i++) {
            // At f_19797_ 12 the phase is 2.16, so the middle particle (radius 1.35, 1.03 above
            // m_20186_) sits at an angle of about 4.25.
            double angle = phase + i * Math.PI * 2D / 3D;
            double radius = i == 1 ? 1.35D : 1.05D;
            double y = this.m_20186_() + 0.55D + i * 0.48D;
            level.m_8767_(ParticleTypes.f_123810_,
                    this.m_20185_() + Math.cos(angle) * radius,
                    y,
                    this.m_20189_() + Math.sin(angle) * radius,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private void tickPhysicalFall() {
        // Each step adds -0.075 to y and scales by 0.98: from rest, y becomes -0.0735, then
        // (-0.0735 - 0.075) * 0.98 = -0.1455.
        Vec3 velocity = this.m_20184_().m_82520_(0.0D, -0.075D, 0.0D).m_82490_(0.98D);
        this.m_6478_(MoverType.SELF, velocity);
        // When m_20096_ or f_19863_ is true, the fall ends with FALLING off, m_20242_ on and
        // motion zero, and the computed velocity is not stored.
        if (this.m_20096_() || this.f_19863_) {
            this.f_19804_.m_135381_(FALLING, false);
            this.m_20242_(true);
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        this.m_20256_(velocity);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A missing version key reads as 1 and stored values below 1 are raised to 1, so only
        // version 2 or above restores escort, grand and falling.
        int loadedDataVersion = tag.m_128441_(TAG_DATA_VERSION)
                ? Math.max(1, tag.m_128451_(TAG_DATA_VERSION))
                : 1;
        this.f_19804_.m_135381_(OWNER, tag.m_128403_(TAG_OWNER)
                ? Optional.of(tag.m_128342_(TAG_OWNER)) : Optional.empty());
        lease = Math.max(0L, tag.m_128454_(TAG_LEASE));
        expiresAt = Math.max(0L, tag.m_128454_(TAG_EXPIRES));
        // Escort, grand and falling state are only read from data version 2 onward.
        this.f_19804_.m_135381_(ESCORT, loadedDataVersion >= 2 && tag.m_128403_(TAG_ESCORT)
                ? Optional.of(tag.m_128342_(TAG_ESCORT)) : Optional.empty());
        this.f_19804_.m_135381_(GRAND, loadedDataVersion >= 2 && tag.m_128471_(TAG_GRAND));
        this.f_19804_.m_135381_(FALLING, loadedDataVersion >= 2 && tag.m_128471_(TAG_FALLING));
        // These derived flags mirror the mode methods: f_19794_ is true only with an escort, and
        // m_20242_ is off only while falling.
        this.f_19794_ = escortTargetId() != null;
        this.m_20242_(!isFallingPhysically());
        this.m_20331_(true);
        this.m_146915_(true);
        this.m_6593_(Component.m_237115_("entity.tog_ascension.lighthouse"));
        this.m_6210_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Owner and escort keys are written only when present, and m_7378_ reads their absence as
        // empty; grand and falling are always written.
        tag.m_128405_(TAG_DATA_VERSION, DATA_VERSION);
        UUID ownerId = ownerId();
        if (ownerId != null) {
            tag.m_128362_(TAG_OWNER, ownerId);
        }
        tag.m_128356_(TAG_LEASE, lease);
        tag.m_128356_(TAG_EXPIRES, expiresAt);
        UUID escortId = escortTargetId();
        if (escortId != null) {
            tag.m_128362_(TAG_ESCORT, escortId);
        }
        tag.m_128379_(TAG_GRAND, isGrand());
        tag.m_128379_(TAG_FALLING, isFallingPhysically());
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return isGrand()
                ? EntityDimensions.m_20395_(2.2F, 2.2F)
                : super.m_6972_(pose);
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Accepts a rider only while grand, with no current passengers, and only a LivingEntity,
        // so this check admits at most one.
        return isGrand()
                && m_20197_().isEmpty()
                && passenger instanceof LivingEntity;
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction moveFunction) {
        if (this.m_20363_(passenger)) {
            // A passenger for which m_20363_ is true is placed at this entity's x and z, 0.28
            // above m_20186_.
            moveFunction.m_20372_(passenger, m_20185_(), m_20186_() + 0.28D, m_20189_());
        }
    }

    /**
     * m_6469_ returns false and m_6673_ returns true for every damage source.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return true;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public ItemStack m_142340_() {
        return new ItemStack(TogRegistries.LIGHTHOUSE.get());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named idle with zero transition; the lambda picks GRAND_IDLE or IDLE each
        // time it runs, so a GRAND change switches the loop without re-registering.
        controllers.add(new AnimationController<>(this, "idle", 0, state ->
                state.setAndContinue(isGrand() ? GRAND_IDLE : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }
}
