/*
 * A floating orb tied to one player works in one of two modes. In the charged mode it sits in
 * front of the owner until releaseBaangs fires a fan of ShinsooBaangEntity projectiles and removes
 * the orb. In the orbital-core mode it hovers above the owner's head and fires volleys at the
 * aimed target, paying for each missile from its energy, until the energy runs out and it
 * collapses. The factories write owner, mode, color, radius and energy into synched data, which
 * the client reads for the aura and sizing. The server alone holds the WavePowerProfile, and that
 * profile drives shooting. State is saved and restored under Tog-prefixed tag keys.
 */
package br.com.zalrerix.tog.skill.wave;

import br.com.zalrerix.tog.registry.TogRegistries;

import java.util.Optional;
import java.util.UUID;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ShinsooOrbEntity extends Entity {
    public static final int MODE_CHARGED_BAANG = 0;
    public static final int MODE_ORBITAL_CORE = 1;
    /**
     * Number of tickCollapse calls before the orb is removed; orbitalCore also adds it to the
     * delay before the first shot.
     */
    public static final int ORB_COLLAPSE_TICKS = 8;

    /**
     * Synched entries let the client read owner, mode, color and size; m_8097_ gives them
     * defaults, and the getters below clamp several of them when read.
     */
    private static final EntityDataAccessor<Optional<UUID>> OWNER_UUID =
            SynchedEntityData.m_135353_(ShinsooOrbEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.m_135353_(ShinsooOrbEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.m_135353_(ShinsooOrbEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.m_135353_(ShinsooOrbEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DISPLAY_COUNT =
            SynchedEntityData.m_135353_(ShinsooOrbEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ENERGY =
            SynchedEntityData.m_135353_(ShinsooOrbEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> MAX_ENERGY =
            SynchedEntityData.m_135353_(ShinsooOrbEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CAST_TICKS =
            SynchedEntityData.m_135353_(ShinsooOrbEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Never synced, so it stays null on the client; it is also null after a load without a
     * TogProfile key, and the shooting and release paths then return early.
     */
    private WavePowerProfile profile;
    /**
     * Absolute gameTime value before which the core holds fire; it is compared against m_46467_ of
     * the orb's level.
     */
    private long nextShotAt;
    /**
     * -1 means no collapse is running; a value of 0 or more is the countdown, and beginCollapse
     * uses it to avoid restarting.
     */
    private int collapseTicks = -1;

    public ShinsooOrbEntity(EntityType<? extends ShinsooOrbEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Energy and max energy both start at orbEnergy, so the charge ratio starts at 1; the orb is
     * placed at the caster's x and z with m_20188_ as height.
     */
    public static ShinsooOrbEntity chargedBaang(ServerLevel level, ServerPlayer caster,
                                                WavePowerProfile profile) {
        ShinsooOrbEntity orb = new ShinsooOrbEntity(TogRegistries.SHINSOO_ORB.get(), level);
        orb.configure(caster, profile, MODE_CHARGED_BAANG);
        orb.f_19804_.m_135381_(DISPLAY_COUNT, 1);
        orb.f_19804_.m_135381_(CAST_TICKS, profile.castTicks());
        orb.f_19804_.m_135381_(ENERGY, profile.orbEnergy());
        orb.f_19804_.m_135381_(MAX_ENERGY, profile.orbEnergy());
        orb.m_6034_(caster.m_20185_(), caster.m_20188_(), caster.m_20189_());
        return orb;
    }

    /**
     * The synced cast time is raised to at least 10, but the first shot uses the profile's raw
     * castTicks plus ORB_COLLAPSE_TICKS: castTicks 20 at gameTime 1000 gives nextShotAt 1028.
     */
    public static ShinsooOrbEntity orbitalCore(ServerLevel level, ServerPlayer caster,
                                               WavePowerProfile profile) {
        ShinsooOrbEntity orb = new ShinsooOrbEntity(TogRegistries.SHINSOO_ORB.get(), level);
        orb.configure(caster, profile, MODE_ORBITAL_CORE);
        orb.f_19804_.m_135381_(DISPLAY_COUNT, profile.baangCount());
        orb.f_19804_.m_135381_(CAST_TICKS, Math.max(10, profile.castTicks()));
        orb.f_19804_.m_135381_(ENERGY, profile.orbEnergy());
        orb.f_19804_.m_135381_(MAX_ENERGY, profile.orbEnergy());
        orb.nextShotAt = level.m_46467_() + profile.castTicks() + ORB_COLLAPSE_TICKS;
        orb.m_6034_(caster.m_20185_(), caster.m_20188_() + 1.85D, caster.m_20189_());
        return orb;
    }

    /**
     * RADIUS is followed by m_6210_ here, in updateDisplayedRadius and in the load path, so the
     * size computed from the radius in m_6972_ keeps up with each change.
     */
    private void configure(ServerPlayer caster, WavePowerProfile profile, int mode) {
        this.profile = profile;
        this.f_19804_.m_135381_(OWNER_UUID, Optional.of(caster.m_20148_()));
        this.f_19804_.m_135381_(MODE, mode);
        this.f_19804_.m_135381_(COLOR, profile.color());
        this.f_19804_.m_135381_(RADIUS, profile.radius());
        this.m_6210_();
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(MODE, MODE_CHARGED_BAANG);
        this.f_19804_.m_135372_(COLOR, 0x28e7ff);
        this.f_19804_.m_135372_(RADIUS, 0.34F);
        this.f_19804_.m_135372_(DISPLAY_COUNT, 1);
        this.f_19804_.m_135372_(ENERGY, 0);
        this.f_19804_.m_135372_(MAX_ENERGY, 100);
        this.f_19804_.m_135372_(CAST_TICKS, 20);
    }

    /**
     * The owner check runs first, so an orb whose owner is missing, not alive or in another level
     * never moves. Only the server discards it; the client just returns. On the server, the
     * charged mode does nothing here and waits for releaseBaangs, and once a collapse starts the
     * countdown replaces shooting.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        Player owner = ownerPlayer();
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != this.m_9236_()) {
            if (!this.m_9236_().f_46443_) this.m_146870_();
            return;
        }
        followOwner(owner);
        if (this.m_9236_().f_46443_) {
            clientAura();
            return;
        }
        if (mode() == MODE_ORBITAL_CORE && owner instanceof ServerPlayer player) {
            if (collapseTicks >= 0) tickCollapse();
            else tickOrbitalCore(player);
        }
    }

    /**
     * bob is a sine of f_19797_ offset by m_19879_ times 0.37, so orbs with different ids drift
     * out of phase; its amplitude is 0.08.
     */
    private void followOwner(Player owner) {
        double bob = Math.sin((f_19797_ + this.m_19879_() * 0.37D) * 0.11D) * 0.08D;
        if (mode() == MODE_ORBITAL_CORE) {
            this.m_6034_(owner.m_20185_(), owner.m_20188_() + 1.8D + bob, owner.m_20189_());
            return;
        }
        Vec3 look = owner.m_20154_().m_82541_();
        // Rotating the look vector a quarter turn in the horizontal plane gives a sideways axis.
        // When the owner looks almost straight up or down this axis is near zero, so it is left
        // unnormalised and adds almost no offset.
        Vec3 side = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
        if (side.m_82556_() > 1.0E-4D) side = side.m_82541_().m_82490_(0.34D);
        // The charged orb sits 0.92 ahead along the look, 0.34 to the side and 0.32 below
        // m_146892_, plus the bob.
        Vec3 pos = owner.m_146892_()
                .m_82549_(look.m_82490_(0.92D))
                .m_82549_(side)
                .m_82520_(0.0D, -0.32D + bob, 0.0D);
        this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    private void tickOrbitalCore(ServerPlayer owner) {
        // No shots until f_19797_ reaches the synced cast time.
        if (profile == null || f_19797_ < castTicks()) return;
        long gameTime = this.m_9236_().m_46467_();
        if (gameTime < nextShotAt) return;
        LivingEntity target = WaveTargeting.aimedTarget(owner, profile.lockRange());
        // With no target, the core retries 5 later and spends nothing.
        if (target == null) {
            nextShotAt = gameTime + 5L;
            return;
        }
        // Whole missiles the energy can pay for: energy 50 at cost 15 gives 3, and the volley is
        // the smaller of that and orbVolley.
        int affordable = Math.max(0, energy() / profile.orbMissileCost());
        int volley = Math.min(profile.orbVolley(), affordable);
        // Too little energy for even one missile ends the core without firing.
        if (volley <= 0) {
            beginCollapse();
            return;
        }

        Vec3 base = target.m_146892_().m_82546_(this.m_20182_()).m_82541_();
        for (int i = 0; i < volley; i++) {
            // Offsets are centred on the aim line: a volley of 3 gives yaw offsets -0.075, 0 and
            // 0.075.
            float yawOffset = (i - (volley - 1) * 0.5F) * 0.075F;
            Vec3 direction = base.m_82524_(yawOffset);
            ShinsooBaangEntity missile = ShinsooBaangEntity.create(
                    (ServerLevel) this.m_9236_(), owner, profile, 1.0F,
                    1.0F, 1.0F, 1.0F, 1.0F, 0);
            // Missiles start 0.45 out from the orb centre along their own direction.
            missile.launch(this.m_20182_().m_82549_(direction.m_82490_(0.45D)), direction, target);
            this.m_9236_().m_7967_(missile);
        }

        int spent = volley * profile.orbMissileCost();
        // Continuing the example, 50 - 45 leaves 5, which also shrinks the displayed radius.
        int remainingEnergy = Math.max(0, energy() - spent);
        this.f_19804_.m_135381_(ENERGY, remainingEnergy);
        updateDisplayedRadius();
        nextShotAt = gameTime + profile.orbIntervalTicks();

        ServerLevel server = (ServerLevel) this.m_9236_();
        server.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_(), m_20189_(),
                7 + volley * 2, radius(), radius(), radius(), 0.035D);
        server.m_5594_(null, m_20183_(), SoundEvents.f_11739_,
                SoundSource.PLAYERS, 0.45F, 1.65F);
        // After the volley, energy below the cost (5 < 15) starts the collapse.
        if (mustCollapse(remainingEnergy, profile.orbMissileCost())) {
            beginCollapse();
        }
    }

    static boolean mustCollapse(int energy, int requiredEnergy) {
        // The requirement is raised to at least 1, so with a cost of 0 only zero energy collapses.
        return energy < Math.max(1, requiredEnergy);
    }

    /**
     * Zeroing energy shrinks the radius to 28% of the profile radius before the countdown. The
     * particles and sound play only when the level is a ServerLevel.
     */
    private void beginCollapse() {
        if (collapseTicks >= 0) return;
        this.f_19804_.m_135381_(ENERGY, 0);
        updateDisplayedRadius();
        collapseTicks = ORB_COLLAPSE_TICKS;
        if (this.m_9236_() instanceof ServerLevel server) {
            DustParticleOptions dust = new DustParticleOptions(
                    ShinsooBaangEntity.rgbVector(color()), Math.max(0.9F, radius() * 2.2F));
            server.m_8767_(dust, m_20185_(), m_20186_(), m_20189_(), 22,
                    0.28D, 0.28D, 0.28D, 0.035D);
            server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12377_.m_203334_(),
                    SoundSource.PLAYERS, 0.75F, 1.55F);
        }
    }

    private void tickCollapse() {
        // Pre-decrement from 8 removes the orb on the 8th call.
        if (--collapseTicks <= 0) this.m_146870_();
    }

    public boolean readyToRelease() {
        return mode() == MODE_CHARGED_BAANG && f_19797_ >= castTicks();
    }

    /** The selected target is sampled only when the player releases the charge. */
    public boolean releaseBaangs(ServerPlayer owner) {
        // Returns false and does nothing if the charge is incomplete, the profile is null, or the
        // caller is not the owner player looked up by UUID. The target may be null and is passed
        // to launch as is.
        if (!readyToRelease() || profile == null || ownerPlayer() != owner) return false;
        LivingEntity target = WaveTargeting.aimedTarget(owner, profile.lockRange());
        Vec3 look = owner.m_20154_().m_82541_();
        for (int i = 0; i < profile.baangCount(); i++) {
            // Fan for 4 baangs, centred on index 1.5: yaws -0.0975, -0.0325, 0.0325, 0.0975. Pitch
            // alternates in sign by index parity and grows with distance from the centre: 0.027,
            // -0.009, 0.009, -0.027. The direction is normalised afterwards.
            float yaw = (i - (profile.baangCount() - 1) * 0.5F) * 0.065F;
            float vertical = (i & 1) == 0 ? 1 : -1;
            float pitch = vertical * Math.abs(i - (profile.baangCount() - 1) * 0.5F) * 0.018F;
            Vec3 direction = look.m_82524_(yaw).m_82520_(0.0D, pitch, 0.0D).m_82541_();
            ShinsooBaangEntity baang = ShinsooBaangEntity.create(owner.m_284548_(), owner,
                    profile, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F,
                    0);
            Vec3 origin = this.m_20182_().m_82549_(direction.m_82490_(0.35D));
            baang.launch(origin, direction, target);
            owner.m_284548_().m_7967_(baang);
        }
        owner.m_284548_().m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_(), m_20189_(),
                10 + profile.baangCount() * 3, radius(), radius(), radius(), 0.05D);
        owner.m_284548_().m_5594_(null, m_20183_(), SoundEvents.f_215771_,
                SoundSource.PLAYERS, 0.55F, 1.65F);
        // A charged orb fires once and is then removed.
        this.m_146870_();
        return true;
    }

    void refreshCombatProfile(WavePowerProfile updated) {
        // Only cores accept a new profile. Color and radius follow it, but energy and max energy
        // keep their current values.
        if (mode() != MODE_ORBITAL_CORE || updated == null) return;
        this.profile = updated;
        this.f_19804_.m_135381_(COLOR, updated.color());
        updateDisplayedRadius();
    }

    private void updateDisplayedRadius() {
        // The radius scales from 28% to 100% of the profile radius with the energy ratio: radius
        // 0.5 at 25/100 energy gives 0.5 × (0.28 + 0.18) = 0.23. Without a profile it is 0.2.
        float ratio = maxEnergy() <= 0 ? 0.0F : (float) energy() / maxEnergy();
        this.f_19804_.m_135381_(RADIUS, profile == null ? 0.2F : profile.radius() * (0.28F + ratio * 0.72F));
        this.m_6210_();
    }

    private void clientAura() {
        // Charge is the cast progress for charged orbs and the energy ratio for cores, with floors
        // of 0.08 and 0.1. Below 0.35 a particle appears only when f_19797_ is a multiple of 3.
        float charge = mode() == MODE_CHARGED_BAANG
                ? Mth.m_14036_(f_19797_ / (float) Math.max(1, castTicks()), 0.08F, 1.0F)
                : Mth.m_14036_(maxEnergy() <= 0 ? 0.0F : (float) energy() / maxEnergy(), 0.1F, 1.0F);
        if (f_19797_ % (charge < 0.35F ? 3 : 1) != 0) return;
        DustParticleOptions dust = new DustParticleOptions(
                ShinsooBaangEntity.rgbVector(color()), Math.max(0.35F, radius() * charge * 1.4F));
        // Each particle is jittered within half a radius on every axis and drifts up by 0.004.
        this.m_9236_().m_7106_(dust, this.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * radius(),
                this.m_20186_() + (this.f_19796_.m_188500_() - 0.5D) * radius(),
                this.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * radius(), 0, 0.004D, 0);
    }

    private Player ownerPlayer() {
        // Resolved from the level's players on the client and from the server's player list on the
        // server; with no UUID the result is null, which removes the orb in m_8119_.
        UUID id = ownerUuid().orElse(null);
        if (id == null) return null;
        if (this.m_9236_().f_46443_) return this.m_9236_().m_46003_(id);
        return this.m_9236_() instanceof ServerLevel server ? server.m_7654_().m_6846_().m_11259_(id) : null;
    }

    public Optional<UUID> ownerUuid() {
        return this.f_19804_.m_135370_(OWNER_UUID);
    }

    public boolean m_142391_() {return false;}
    public int mode() {return this.f_19804_.m_135370_(MODE);}
    public int color() {return this.f_19804_.m_135370_(COLOR);}
    public float radius() {return this.f_19804_.m_135370_(RADIUS);}
    /**
     * The clamps keep divisors at 1 or more, so visualCharge, clientAura and updateDisplayedRadius
     * never divide by zero.
     */
    public int displayCount() {return Mth.m_14045_(this.f_19804_.m_135370_(DISPLAY_COUNT), 1, 5);}
    public int energy() {return Math.max(0, this.f_19804_.m_135370_(ENERGY));}
    public int maxEnergy() {return Math.max(1, this.f_19804_.m_135370_(MAX_ENERGY));}
    public int castTicks() {return Math.max(1, this.f_19804_.m_135370_(CAST_TICKS));}

    public float visualCharge(float partialTick) {
        // Cores always show full charge. For a charged orb with castTicks 20, f_19797_ 10 and
        // partialTick 0.5, the charge is 0.525.
        if (mode() != MODE_CHARGED_BAANG) return 1.0F;
        return Mth.m_14036_((f_19797_ + partialTick) / castTicks(), 0.08F, 1.0F);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // A core with radius 0.5 gives (0.48 + 1.325) × 1.3 ≈ 2.35, then a diameter of about 4.69
        // within [1.6, 6.7]. A charged orb of radius 0.34 is 0.68 across.
        if (mode() == MODE_ORBITAL_CORE) {
            float visualRadius = Mth.m_14036_(0.48F + radius() * 2.65F, 0.64F, 2.55F) * 1.3F;
            float diameter = Mth.m_14036_(visualRadius * 2.0F, 1.6F, 6.7F);
            return EntityDimensions.m_20395_(diameter, diameter);
        }
        float diameter = Mth.m_14036_(radius() * 2.0F, 0.30F, 1.80F);
        return EntityDimensions.m_20395_(diameter, diameter);
    }

    @Override public boolean m_6087_() {return false;}

    @Override
    protected void m_7378_(CompoundTag tag) {
        UUID owner = tag.m_128403_("TogOwner") ? tag.m_128342_("TogOwner") : null;
        this.f_19804_.m_135381_(OWNER_UUID, Optional.ofNullable(owner));
        this.f_19804_.m_135381_(MODE, Mth.m_14045_(tag.m_128451_("TogMode"), 0, 1));
        this.f_19804_.m_135381_(COLOR, tag.m_128451_("TogColor"));
        this.f_19804_.m_135381_(RADIUS, Mth.m_14036_(tag.m_128457_("TogRadius"), 0.15F, 0.90F));
        this.f_19804_.m_135381_(DISPLAY_COUNT, Mth.m_14045_(tag.m_128451_("TogCount"), 1, 5));
        this.f_19804_.m_135381_(ENERGY, Math.max(0, tag.m_128451_("TogEnergy")));
        this.f_19804_.m_135381_(MAX_ENERGY, Math.max(1, tag.m_128451_("TogMaxEnergy")));
        this.f_19804_.m_135381_(CAST_TICKS, Mth.m_14045_(tag.m_128451_("TogCast"), 1, 60));
        this.nextShotAt = Math.max(0L, tag.m_128454_("TogNextShot"));
        // Without a stored profile the orb cannot shoot or release; it only follows its owner.
        this.profile = tag.m_128441_("TogProfile")
                ? WavePowerProfile.load(tag.m_128469_("TogProfile")) : null;
        this.m_6210_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // The owner key is written only when present. The other values come from the clamping
        // getters, so a reload sees the same ranges.
        ownerUuid().ifPresent(id -> tag.m_128362_("TogOwner", id));
        tag.m_128405_("TogMode", mode());
        tag.m_128405_("TogColor", color());
        tag.m_128350_("TogRadius", radius());
        tag.m_128405_("TogCount", displayCount());
        tag.m_128405_("TogEnergy", energy());
        tag.m_128405_("TogMaxEnergy", maxEnergy());
        tag.m_128405_("TogCast", castTicks());
        tag.m_128356_("TogNextShot", nextShotAt);
        if (profile != null) tag.m_128365_("TogProfile", profile.save());
    }
}
