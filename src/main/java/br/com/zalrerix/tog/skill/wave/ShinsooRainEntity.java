/*
 * Sets up an entity that stays at its owner's position and, on a schedule driven by the counter
 * f_19797_, plays a sound, spawns dust particles and hurts nearby living entities. The owner UUID,
 * colour and radius live in synced entity data, while pulse damage and effect flags are plain
 * fields. Its life ends through m_146870_ once the counter reaches DURATION_TICKS or the owner
 * check fails. create fills every value from a WavePowerProfile, and m_7380_ and m_7378_ write and
 * read the same fields under the Tog tag keys.
 */
package br.com.zalrerix.tog.skill.wave;

import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.skill.SkillService;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class ShinsooRainEntity extends Entity {
    /**
     * Default radius, and the value create adds the profile-based offset to.
     */
    public static final float BASE_RADIUS = 8.0F;
    public static final int DURATION_TICKS = 160;
    public static final int PULSE_INTERVAL_TICKS = 12;
    /**
     * Upper bound on how many entities a single damage pulse may hit.
     */
    public static final int TARGET_CAP = 8;

    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID = SynchedEntityData.m_135353_(
            ShinsooRainEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.m_135353_(
            ShinsooRainEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.m_135353_(
            ShinsooRainEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Overwritten by create and by m_7378_, both of which pass it through bounds 1.0 and 3.2.
     */
    private float pulseDamage = 1.25F;
    private int effectFlags;

    public ShinsooRainEntity(EntityType<? extends ShinsooRainEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        m_20242_(true);
    }

    public static ShinsooRainEntity create(ServerLevel level, ServerPlayer owner, WavePowerProfile profile) {
        ShinsooRainEntity rain = new ShinsooRainEntity(TogRegistries.SHINSOO_RAIN.get(), level);
        rain.f_19804_.m_135381_(OWNER_UUID, Optional.of(owner.m_20148_()));
        rain.f_19804_.m_135381_(COLOR, profile.color());
        // A splash radius of 1.3 gives 8.0 + 0.5 * 1.2 = 8.6, inside the 7.5 and 10 bounds passed
        // to Mth.m_14036_.
        rain.f_19804_.m_135381_(RADIUS, Mth.m_14036_(BASE_RADIUS + (profile.splashRadius() - 0.8F) * 1.2F, 7.5F, 10.0F));
        // A profile damage of 8 gives 8 * 0.24 = 1.92 per pulse, inside the 1.0 and 3.2 bounds.
        rain.pulseDamage = Mth.m_14036_(profile.damage() * 0.24F, 1.0F, 3.2F);
        rain.effectFlags = profile.effectFlags();
        rain.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        rain.m_6210_();
        return rain;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(COLOR, 0x28E7FF);
        this.f_19804_.m_135372_(RADIUS, BASE_RADIUS);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> accessor) {
        super.m_7350_(accessor);
        if (RADIUS.equals(accessor)) {
            m_6210_();
        }
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Width spans the whole circle (radius 8 gives 16), and height is a fixed 7.
        return EntityDimensions.m_20395_(radius() * 2.0F, 7.0F);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        ServerPlayer owner = ownerPlayer();
        // ownerPlayer yields null whenever the level is not a ServerLevel. In that case the branch
        // runs, but m_146870_ is only called when f_46443_ is false.
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != m_9236_() || !SkillService.inTower(owner)) {
            if (!m_9236_().f_46443_) {
                m_146870_();
            }
            return;
        }
        m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        if (m_9236_().f_46443_) {
            return;
        }
        // With DURATION_TICKS at 160 and PULSE_INTERVAL_TICKS at 12, pulses happen at counter
        // values 12, 24 and so on up to 156.
        if (this.f_19797_ >= DURATION_TICKS) {
            m_146870_();
            return;
        }
        // The sound plays at counter value 1 and at each multiple of 32.
        if (this.f_19797_ == 1 || this.f_19797_ % 32 == 0) {
            m_9236_().m_6263_(null, m_20185_(), m_20186_() + 1.0, m_20189_(),
                    SoundEvents.f_12541_, SoundSource.WEATHER, 1.35F, 1.12F);
        }
        if (this.f_19797_ % PULSE_INTERVAL_TICKS == 0) {
            damagePulse(owner);
        }
        if (this.f_19797_ % 6 == 0 && m_9236_() instanceof ServerLevel serverLevel) {
            // Taking the square root of the random value spreads the points evenly over the
            // circle's area instead of crowding them toward the centre.
            double angle = this.f_19796_.m_188500_() * ((float) Math.PI * 2.0F);
            double distance = Math.sqrt(this.f_19796_.m_188500_()) * radius();
            serverLevel.m_8767_(new DustParticleOptions(ShinsooBaangEntity.rgbVector(color()), 0.72F),
                    m_20185_() + Math.cos(angle) * distance, m_20186_() + 0.08,
                    m_20189_() + Math.sin(angle) * distance, 4, 0.18, 0.035, 0.18, 0.018);
        }
    }

    private void damagePulse(ServerPlayer owner) {
        // The box reaches 2 blocks below and 6.5 blocks above the entity. Its square corners are
        // then cut down to the circle by horizontalDistanceSqr.
        AABB area = new AABB(m_20185_() - radius(), m_20186_() - 2.0, m_20189_() - radius(),
                m_20185_() + radius(), m_20186_() + 6.5, m_20189_() + radius());
        m_9236_().m_6443_(LivingEntity.class, area,
                        target -> horizontalDistanceSqr(target) <= radius() * radius()
                                && WaveTargeting.canHurt(owner, target)).stream()
                .sorted(Comparator.comparingDouble(this::m_20280_))
                .limit(TARGET_CAP)
                .forEach(target -> {
                    // Shinsoo effects and f_19864_ apply only to targets for which m_6469_
                    // returned true.
                    if (target.m_6469_(owner.m_269291_().m_269333_(owner), pulseDamage)) {
                        ShinsooBaangEntity.applyShinsooEffects(target, effectFlags);
                        target.f_19864_ = true;
                    }
                });
    }

    /**
     * Height is ignored here, so vertical reach comes only from the box in damagePulse.
     */
    private double horizontalDistanceSqr(Entity target) {
        double dx = target.m_20185_() - m_20185_();
        double dz = target.m_20189_() - m_20189_();
        return dx * dx + dz * dz;
    }

    private ServerPlayer ownerPlayer() {
        UUID ownerId = ownerUuid().orElse(null);
        // The owner is looked up by UUID through the server's player list, so null means either no
        // UUID or a level that is not a ServerLevel.
        return ownerId != null && m_9236_() instanceof ServerLevel serverLevel
                ? serverLevel.m_7654_().m_6846_().m_11259_(ownerId) : null;
    }

    public Optional<UUID> ownerUuid() {
        return this.f_19804_.m_135370_(OWNER_UUID);
    }

    public int color() {
        return this.f_19804_.m_135370_(COLOR);
    }

    public float radius() {
        // The bounds 4 to 12 are applied on each read, whatever value was stored in the synced
        // data.
        return Mth.m_14036_(this.f_19804_.m_135370_(RADIUS), 4.0F, 12.0F);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    public boolean m_142391_() {
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // When the tag has no TogOwner entry, the owner becomes empty, and m_8119_ then reaches
        // its owner-null branch.
        this.f_19804_.m_135381_(OWNER_UUID, Optional.ofNullable(
                tag.m_128403_("TogOwner") ? tag.m_128342_("TogOwner") : null));
        this.f_19804_.m_135381_(COLOR, tag.m_128451_("TogColor"));
        this.f_19804_.m_135381_(RADIUS, Mth.m_14036_(tag.m_128457_("TogRadius"), 4.0F, 12.0F));
        this.pulseDamage = Mth.m_14036_(tag.m_128457_("TogDamage"), 1.0F, 3.2F);
        this.effectFlags = tag.m_128451_("TogEffects");
        m_6210_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // TogOwner is written only when an owner is present, which matches the presence check in
        // m_7378_.
        ownerUuid().ifPresent(uuid -> tag.m_128362_("TogOwner", uuid));
        tag.m_128405_("TogColor", color());
        tag.m_128350_("TogRadius", radius());
        tag.m_128350_("TogDamage", this.pulseDamage);
        tag.m_128405_("TogEffects", this.effectFlags);
    }
}
