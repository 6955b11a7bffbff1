/*
 * Implements a thrown spear projectile whose damage, gravity, knockback, pierce level, side
 * effects and visuals all come from an int of SpearModifier flags plus a spectral flag. The
 * launching constructor asks TrainingSpearBallistics for every number and stores the flags,
 * gravity and spectral state as synced entity data, so client-side trail drawing reads the same
 * values as server-side impact code. Entity hits add status effects from the flags. Block hits can
 * bounce the spear off the wall a limited number of times with an area burst, and otherwise leave
 * it in the block or remove it. A HORIZON_BREAKER burst fires at most once per spear. Save data
 * carries the synced values, the burst flag and the ricochet count.
 */
package br.com.zalrerix.tog.skill.spear;

import br.com.zalrerix.tog.registry.TogRegistries;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Thrown training spear. Uses ordinary arrow piercing, while every spear-specific consequence
 * is computed from the stored modifier flags.
 */
public final class TrainingSpearEntity extends AbstractArrow implements ItemSupplier {

  /**
   * Synced values must be registered with defaults in m_8097_ before anything reads or sets them;
   * this is the modifier bitmask tested with SpearModifier.has.
   */
  private static final EntityDataAccessor<Integer> MODIFIER_FLAGS =
      SynchedEntityData.m_135353_(TrainingSpearEntity.class, EntityDataSerializers.f_135028_);

  /**
   * Per-spear gravity fixed at launch; read each update to counter part of the 0.05 pull.
   */
  private static final EntityDataAccessor<Float> FLIGHT_GRAVITY =
      SynchedEntityData.m_135353_(TrainingSpearEntity.class, EntityDataSerializers.f_135029_);

  /**
   * Spectral spears deal lower burst values, skip ricochets and the horizon burst, and cannot be
   * picked up.
   */
  private static final EntityDataAccessor<Boolean> SPECTRAL =
      SynchedEntityData.m_135353_(TrainingSpearEntity.class, EntityDataSerializers.f_135035_);

  /**
   * Upper bound on entities hit by one horizon burst; extra candidates past the first 8 in sort
   * order are ignored.
   */
  private static final int HORIZON_TARGET_CAP = 8;
  private static final int RICOCHET_TARGET_CAP = 6;
  private static final double RICOCHET_BURST_RADIUS = 2.35D;

  /**
   * Server-only state, not synced; set before the burst runs so a second impact cannot trigger it
   * again.
   */
  private boolean horizonBurstTriggered;
  /**
   * Counts ricochets already taken; fed to canWallRicochet to limit bounces and raises the
   * ricochet sound pitch by 0.06 per bounce.
   */
  private int wallRicochets;

  public TrainingSpearEntity(EntityType<? extends TrainingSpearEntity> type, Level level) {
    super(type, level);
    // Default for entities built without an owner; the launching constructor overwrites it at the
    // end.
    this.f_36705_ = Pickup.DISALLOWED;
  }

  public TrainingSpearEntity(Level level, LivingEntity owner, int modifierFlags,
      float launchStrength, boolean spectral, InteractionHand usedHand) {
    this(TogRegistries.TRAINING_SPEAR_PROJECTILE.get(), level);
    this.m_5602_(owner);

    Vec3 eye = owner.m_146892_();
    // Picks the hand side from the used hand and the owner's m_5737_ value, so the spear leaves
    // from that side of the eye position.
    boolean rightHand =
        TrainingSpearBallistics.usesRightHand(usedHand, owner.m_5737_());
    Vec3 origin = TrainingSpearBallistics.launchOrigin(eye, owner.m_146909_(), owner.m_146908_(),
        rightHand);
    this.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);

    this.f_19804_.m_135381_(MODIFIER_FLAGS, modifierFlags);
    // Gravity is derived once from the flags here and then only read, so later flag changes would
    // not alter it.
    this.f_19804_.m_135381_(FLIGHT_GRAVITY,
        (float) TrainingSpearBallistics.gravity(modifierFlags));
    this.f_19804_.m_135381_(SPECTRAL, spectral);
    this.m_36781_(TrainingSpearBallistics.baseDamage(launchStrength, modifierFlags, spectral));
    this.m_36735_(TrainingSpearBallistics.knockback(modifierFlags));
    this.m_36767_((byte) TrainingSpearBallistics.pierceLevel(modifierFlags));
    // Passes true only when HUNTER_AIM is set and the launch is strong enough: 0.95 with the flag
    // gives true, 0.90 gives false.
    this.m_36762_(SpearModifier.has(modifierFlags, SpearModifier.HUNTER_AIM)
        && launchStrength >= 0.92F);
    // Non-spectral spears become pickable; spectral ones stay DISALLOWED.
    this.f_36705_ = recoverable(spectral) ? Pickup.ALLOWED : Pickup.DISALLOWED;
  }

  @Override
  protected void m_8097_() {
    super.m_8097_();
    this.f_19804_.m_135372_(MODIFIER_FLAGS, 0);
    // Same 0.05 fallback the load path uses when the gravity key is absent.
    this.f_19804_.m_135372_(FLIGHT_GRAVITY, 0.05F);
    this.f_19804_.m_135372_(SPECTRAL, false);
  }

  @Override
  public void m_8119_() {
    super.m_8119_();
    // Stops once the inherited update has marked the spear removed, so no trail or dissipation
    // runs afterwards.
    if (m_213877_()) return;

    float gravity = f_19804_.m_135370_(FLIGHT_GRAVITY);
    // Adds back 0.05 minus the stored gravity each update while airborne and not flagged by
    // m_20068_; a stored 0.02 gives an upward nudge of 0.03, and values of 0.05 or more get no
    // change.
    if (!m_20068_() && !f_36703_ && gravity < 0.05) {
      this.m_20256_(m_20184_().m_82520_(
          0.0, 0.05 - gravity, 0.0));
    }

    // Trail particles only on the client and only in flight; the server instead enforces the
    // 240-tick flight lifetime.
    if (m_9236_().f_46443_ && !f_36703_) {
      spawnClientTrail();
    } else if (!m_9236_().f_46443_
        && shouldDissipateInFlight(this.f_19797_, f_36703_)) {
      dissipate(m_20182_(), false);
    }
  }

  @Override
  protected boolean m_5603_(Entity target) {
    if (!super.m_5603_(target)) return false;
    Entity owner = m_19749_();
    if (owner instanceof LivingEntity livingOwner && target instanceof LivingEntity livingTarget) {
      // Rejects the owner itself and any target tied to the owner by m_7307_ in either direction;
      // non-living owners or targets fall through to true.
      if (livingTarget == livingOwner
          || livingOwner.m_7307_(livingTarget)
          || livingTarget.m_7307_(livingOwner)) return false;
      // Player targets are also skipped when m_7500_ or m_5833_ is true for them.
      return !(livingTarget instanceof Player player
          && (player.m_7500_() || player.m_5833_()));
    }
    return true;
  }

  @Override
  protected void m_7761_(LivingEntity target) {
    super.m_7761_(target);
    int flags = modifierFlags();
    // Effects stack per flag, so a spear with both HUNTER_AIM and REINFORCEMENT applies the
    // f_19619_ effect twice with durations 100 and 45.
    if (SpearModifier.has(flags, SpearModifier.HUNTER_AIM)) {
      target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0, false, true, true));
      target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0, false, true, true));
    }
    if (SpearModifier.has(flags, SpearModifier.PIERCING_LINE)) {
      target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 70, 1, false, true, true));
    }
    if (SpearModifier.has(flags, SpearModifier.REINFORCEMENT)) {
      target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 45, 0, false, false, true));
    }
    // Impact visuals are centred half the target's m_20206_ above its position.
    if (!m_9236_().f_46443_) impactEffects(target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0), target);
  }

  @Override
  protected void m_8060_(BlockHitResult result) {
    // Spectral spears never ricochet; for others the ballistics check decides from flags,
    // ricochets taken so far and the hit face.
    if (!isSpectral()
        && TrainingSpearBallistics.canWallRicochet(modifierFlags(), wallRicochets,
        result.m_82434_())) {
      // Counted before the burst so its sound pitch already reflects this bounce: the first gives
      // 1.42 + 0.06 = 1.48.
      wallRicochets++;
      Vec3 normal = Vec3.m_82528_(result.m_82434_().m_122436_());
      Vec3 redirected = TrainingSpearBallistics.ricochetVelocity(m_20184_(),
          result.m_82434_());
      // Moves the spear 0.06 off the struck face along its normal before applying the new
      // velocity, starting the next flight outside the block.
      m_146884_(result.m_82450_().m_82549_(normal.m_82490_(0.06D)));
      m_20256_(redirected);
      this.f_19812_ = true;
      if (m_9236_() instanceof ServerLevel ricochetLevel) {
        impactEffects(result.m_82450_(), null);
        ricochetBurst(ricochetLevel, result.m_82450_());
      }
      // Returning skips the inherited block-hit handling, so the spear keeps flying instead of
      // sticking.
      return;
    }

    super.m_8060_(result);
    if (!m_9236_().f_46443_) {
      impactEffects(result.m_82450_(), null);
      // Spectral spears cannot be recovered, so they are removed at the block instead of staying
      // stuck.
      if (!recoverable(isSpectral())) dissipate(result.m_82450_(), true);
    }
  }

  /** World-free recovery contract: spectral spears cannot be picked up. */
  static boolean recoverable(boolean spectral) {
    return !spectral;
  }

  /** World/dimension-free lifetime bound for flying spears; grounded spears are unaffected. */
  static boolean shouldDissipateInFlight(int ageTicks, boolean inGround) {
    return !inGround && ageTicks >= 240;
  }

  private void impactEffects(Vec3 at, LivingEntity directHit) {
    if (!(m_9236_() instanceof ServerLevel sl)) return;
    int flags = modifierFlags();
    var particle = SpearModifier.has(flags, SpearModifier.REINFORCEMENT)
        ? ParticleTypes.f_175830_ : ParticleTypes.f_123797_;
    // Spectral impacts emit 5 particles, others 13.
    sl.m_8767_(particle, at.f_82479_, at.f_82480_, at.f_82481_, isSpectral() ? 5 : 13, 0.22, 0.22, 0.22, 0.04);

    if (SpearModifier.has(flags, SpearModifier.HORIZON_BREAKER)
        && !isSpectral() && !horizonBurstTriggered) {
      horizonBurstTriggered = true;
      horizonBurst(sl, at, directHit);
    }
  }

  private void horizonBurst(ServerLevel sl, Vec3 at, LivingEntity directHit) {
    Entity owner = m_19749_();
    if (!(owner instanceof ServerPlayer player)) return;
    // Searches a box built from the spear's box, the offset from the spear's position to the
    // impact point and a 4.25 margin, excludes the entity hit directly, orders by ascending
    // m_20238_ to the impact point and keeps at most 8.
    List<LivingEntity> targets = sl.m_6443_(LivingEntity.class,
        m_20191_().m_82383_(at.m_82546_(m_20182_())).m_82400_(4.25),
        e -> e != directHit && canHurt(player, e)).stream()
        .sorted(Comparator.comparingDouble(e -> e.m_20238_(at)))
        .limit(HORIZON_TARGET_CAP).toList();
    for (LivingEntity target : targets) {
      target.m_6469_(player.m_269291_().m_269333_(player), isSpectral() ? 2.5f : 6.0f);
      Vec3 push = target.m_20182_().m_82546_(at);
      // Targets with a near-zero offset from the burst point get damage but no push.
      if (push.m_82556_() > 1.0E-4D) {
        push = push.m_82541_().m_82490_(isSpectral() ? 0.30D : 0.72D);
        // The vertical push is capped at 0.28 regardless of the horizontal strength.
        target.m_5997_(push.f_82479_, Math.min(0.28D, push.m_82553_() * 0.35D), push.f_82481_);
        target.f_19864_ = true;
      }
    }
    sl.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_, at.f_82481_,
        isSpectral() ? 4 : 12, 0.8, 0.55, 0.8, 0.05);
    sl.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_, at.f_82481_,
        isSpectral() ? 12 : 32, 1.5, 0.7, 1.5, 0.08);
    sl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS,
        isSpectral() ? 0.45f : 1.0f, isSpectral() ? 1.35f : 0.72f);
  }

  private void ricochetBurst(ServerLevel level, Vec3 at) {
    Entity owner = m_19749_();
    if (!(owner instanceof Player player)) return;
    // Unlike the horizon burst this one searches around the hit point alone with radius 2.35, does
    // not exclude anyone beyond canHurt, and keeps at most 6.
    List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
        new AABB(at, at).m_82400_(RICOCHET_BURST_RADIUS),
        target -> canHurt(player, target)).stream()
        .sorted(Comparator.comparingDouble(target -> target.m_20238_(at)))
        .limit(RICOCHET_TARGET_CAP).toList();
    for (LivingEntity target : targets) {
      target.m_6469_(player.m_269291_().m_269333_(player), 2.75f);
      Vec3 push = target.m_20182_().m_82546_(at);
      if (push.m_82556_() > 1.0E-4D) {
        push = push.m_82541_().m_82490_(0.34D);
        // Fixed upward component of 0.12 with a horizontal push scaled by 0.34.
        target.m_5997_(push.f_82479_, 0.12D, push.f_82481_);
        target.f_19864_ = true;
      }
    }
    level.m_8767_(ParticleTypes.f_175830_, at.f_82479_, at.f_82480_, at.f_82481_,
        22, 0.52, 0.52, 0.52, 0.08);
    level.m_8767_(ParticleTypes.f_175827_, at.f_82479_, at.f_82480_, at.f_82481_,
        14, 0.34, 0.34, 0.34, 0.04);
    level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_, at.f_82481_,
        2, 0.18, 0.18, 0.18, 0.01);
    level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_,
        SoundSource.PLAYERS, 0.48f, 1.42f + wallRicochets * 0.06f);
  }

  /**
   * Shared filter for both bursts: drops the thrower, targets failing m_6084_ or passing m_5833_,
   * players passing m_7500_, and allies by m_7307_ in either direction.
   */
  private static boolean canHurt(Player player, LivingEntity target) {
    return target != player && target.m_6084_() && !target.m_5833_()
        && (!(target instanceof Player other) || (!other.m_7500_() && !other.m_5833_()))
        && !player.m_7307_(target) && !target.m_7307_(player);
  }

  private void spawnClientTrail() {
    int flags = modifierFlags();
    // Spectral spears emit on even f_19797_ values only, halving the trail rate; others emit on
    // every update.
    if (f_19797_ % (isSpectral() ? 2 : 1) != 0) return;
    // HORIZON_BREAKER wins over REINFORCEMENT when both flags are set.
    var particle = SpearModifier.has(flags, SpearModifier.HORIZON_BREAKER)
        ? ParticleTypes.f_123810_
        : SpearModifier.has(flags, SpearModifier.REINFORCEMENT)
        ? ParticleTypes.f_175830_
        : ParticleTypes.f_175827_;
    Vec3 velocity = m_20184_();
    // Spawns 0.35 of a velocity step behind the spear and drifts backward at 0.035 times the
    // velocity.
    m_9236_().m_7106_(particle, m_20185_() - velocity.f_82479_ * 0.35D, m_20186_() - velocity.f_82480_ * 0.35D,
        m_20189_() - velocity.f_82481_ * 0.35D,
        -velocity.f_82479_ * 0.035D, -velocity.f_82480_ * 0.035D, -velocity.f_82481_ * 0.035D);
  }

  private void dissipate(Vec3 at, boolean fromBlock) {
    if (m_9236_() instanceof ServerLevel sl) {
      // Block dissipation shows 10 particles and no sound; in-flight expiry shows 5 particles and
      // plays a sound.
      sl.m_8767_(ParticleTypes.f_175827_, at.f_82479_, at.f_82480_, at.f_82481_,
          fromBlock ? 10 : 5, 0.18, 0.18, 0.18, 0.02);
      if (!fromBlock) {
        sl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_276532_,
            SoundSource.PLAYERS, 0.35f, 1.65f);
      }
    }
    m_146870_();
  }

  /**
   * Reads synced data, so these return the same values on client and server.
   */
  public int modifierFlags() { return f_19804_.m_135370_(MODIFIER_FLAGS); }
  public boolean isSpectral() { return f_19804_.m_135370_(SPECTRAL); }

  @Override
  public ItemStack m_7846_() {
    return new ItemStack(TogRegistries.SPEAR_BEARER_CLASS_WEAPON.get());
  }

  @Override
  protected ItemStack m_7941_() {
    return new ItemStack(TogRegistries.SPEAR_BEARER_CLASS_WEAPON.get());
  }

  @Override protected SoundEvent m_7239_() { return SoundEvents.f_12515_; }
  @Override protected float m_6882_() { return 0.92F; }
  /**
   * Returns true for any coordinates, ignoring x, y and z.
   */
  @Override public boolean m_6000_(double x, double y, double z) { return true; }

  @Override
  public void m_7380_(CompoundTag tag) {
    super.m_7380_(tag);
    // Stores the synced values plus the server-only burst flag and ricochet count, so a reloaded
    // spear cannot burst or bounce again past its limits.
    tag.m_128405_("TogModifierFlags", modifierFlags());
    tag.m_128350_("TogFlightGravity", f_19804_.m_135370_(FLIGHT_GRAVITY));
    tag.m_128379_("TogSpectral", isSpectral());
    tag.m_128379_("TogHorizonBurst", horizonBurstTriggered);
    tag.m_128405_("TogWallRicochets", wallRicochets);
  }

  @Override
  public void m_7378_(CompoundTag tag) {
    super.m_7378_(tag);
    f_19804_.m_135381_(MODIFIER_FLAGS, tag.m_128451_("TogModifierFlags"));
    // Older tags without the gravity key fall back to 0.05, matching the registered default.
    f_19804_.m_135381_(FLIGHT_GRAVITY, tag.m_128441_("TogFlightGravity")
        ? tag.m_128457_("TogFlightGravity") : 0.05F);
    f_19804_.m_135381_(SPECTRAL, tag.m_128471_("TogSpectral"));
    horizonBurstTriggered = tag.m_128471_("TogHorizonBurst");
    // Clamps the loaded count to 0 through 3, so a stored 7 reads back as 3 and a negative value
    // as 0.
    wallRicochets = Mth.m_14045_(tag.m_128451_("TogWallRicochets"), 0, 3);
  }
}
