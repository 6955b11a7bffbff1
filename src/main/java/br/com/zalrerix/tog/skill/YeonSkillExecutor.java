/*
 * Routes a skill definition's mechanic to one of ten Yeon handlers. Each handler applies effects,
 * motion, healing or damage around the casting player and returns OBSERVABLE, or FAILED when a
 * precondition fails or the mechanic is not one of the ten. Mantle, temper, domain and awakening
 * register expiries in YeonRuntimeState, whose tick runs the domain's later pulses. The
 * destructive flame consumes the awakening there and seeds burns on its targets. loadedEnemies,
 * areAllies and isBoss are shared with YeonRuntimeState, so targeting and boss damage reduction
 * follow the same rules in both.
 */
package br.com.zalrerix.tog.skill;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Executes every Yeon mechanic with authoritative filters, bounds, and state. */
final class YeonSkillExecutor {
	private YeonSkillExecutor() {
	}

	static SkillExecutionEngine.ExecutionResult execute(ServerPlayer player, SkillDefinition definition) {
		return switch (definition.mechanic()) {
			case YEON_SPARK_GUARD -> sparkGuard(player);
			case YEON_INCANDESCENT_PULSE -> incandescentPulse(player);
			case YEON_FLAME_STEP -> flameStep(player);
			case YEON_BODY_MANTLE -> bodyMantle(player);
			case YEON_WEAPON_TEMPER -> weaponTemper(player);
			case YEON_BURNING_WINGS -> burningWings(player);
			case YEON_HEART_KILN -> heartKiln(player);
			case YEON_HWAYEOMSA_DOMAIN -> hwayeomsaDomain(player);
			case YEON_PRIMEVAL_AWAKENING -> primevalAwakening(player);
			case YEON_PRIMEVAL_DESTRUCTIVE_FLAME -> primevalDestructiveFlame(player);
			// Any mechanic outside the ten Yeon cases yields FAILED with no side effects.
			default -> SkillExecutionEngine.ExecutionResult.FAILED;
		};
	}

	private static SkillExecutionEngine.ExecutionResult sparkGuard(ServerPlayer player) {
		// Both effects last 120 ticks at amplifier 0; the particles and sound change no game
		// state.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 120, 0, false, true, true));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 120, 0, false, true, true));
		particles(player, ParticleTypes.f_123744_, 18, 0.45, 0.02);
		sound(player, SoundEvents.f_11874_, 0.55F, 1.35F);
		return SkillExecutionEngine.ExecutionResult.OBSERVABLE;
	}

	private static SkillExecutionEngine.ExecutionResult incandescentPulse(ServerPlayer player) {
		// Facing is normalized so the later dot product is the cosine of the angle to each target.
		Vec3 facing = player.m_20154_().m_82541_();
		List<LivingEntity> targets = loadedEnemies(player, 7.0, 12).stream()
				.filter(target -> {
					Vec3 direction = target.m_20191_().m_82399_()
							.m_82546_(player.m_146892_());
					// Keeps targets whose direction from the eye to their bounding-box center has
					// a cosine of at least 0.55 with facing, a cone of about 57 degrees each side.
					// The squared-length check skips targets centered at the eye, where
					// normalizing would be undefined.
					return direction.m_82556_() > 0.0001
							&& direction.m_82541_().m_82526_(facing) >= 0.55;
				})
				.limit(12L).toList();
		targets.forEach(target -> {
			// Fire is applied only when the damage call returns true.
			if (target.m_6469_(player.m_269291_().m_269104_(player, player), 4.0F)) {
				target.m_20254_(3);
			}
		});
		// The particle burst is centered 2.5 blocks ahead of the eye along the facing.
		Vec3 center = player.m_146892_().m_82549_(facing.m_82490_(2.5));
		player.m_284548_().m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_, center.f_82481_,
				28, 1.2, 0.8, 1.2, 0.035);
		sound(player, SoundEvents.f_11705_, 0.75F, 1.2F);
		return SkillExecutionEngine.ExecutionResult.OBSERVABLE;
	}

	private static SkillExecutionEngine.ExecutionResult flameStep(ServerPlayer player) {
		Vec3 look = player.m_20154_();
		Vec3 horizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
		// Looking almost straight up or down leaves no horizontal direction to dash along, so the
		// cast fails instead of normalizing a near-zero vector.
		if (horizontal.m_82556_() < 0.0001) {
			return SkillExecutionEngine.ExecutionResult.FAILED;
		}
		// The dash speed is 1.35 whatever the pitch, and the vertical component keeps any faster
		// upward motion but is at least 0.12.
		Vec3 impulse = horizontal.m_82541_().m_82490_(1.35);
		player.m_20334_(impulse.f_82479_, Math.max(0.12, player.m_20184_().f_82480_), impulse.f_82481_);
		player.f_19864_ = true;
		particles(player, ParticleTypes.f_123744_, 24, 0.35, 0.045);
		sound(player, SoundEvents.f_11874_, 0.65F, 1.65F);
		return SkillExecutionEngine.ExecutionResult.OBSERVABLE;
	}

	private static SkillExecutionEngine.ExecutionResult bodyMantle(ServerPlayer player) {
		// The runtime mantle and the effect both last 160 ticks, so they run for the same span.
		YeonRuntimeState.beginMantle(player, gameTime(player), 160);
		player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 160, 0,
				false, true, true));
		particles(player, ParticleTypes.f_123745_, 24, 0.55, 0.015);
		sound(player, SoundEvents.f_11679_, 0.65F, 1.25F);
		return SkillExecutionEngine.ExecutionResult.OBSERVABLE;
	}

	private static SkillExecutionEngine.ExecutionResult weaponTemper(ServerPlayer player) {
		YeonRuntimeState.beginTemper(player, gameTime(player), 240);
		particles(player, ParticleTypes.f_123744_, 20, 0.30, 0.010);
		sound(player, SoundEvents.f_12471_, 0.70F, 1.4F);
		return SkillExecutionEngine.ExecutionResult.OBSERVABLE;
	}

	private static SkillExecutionEngine.ExecutionResult burningWings(ServerPlayer player) {
		Vec3 look = player.m_20154_();
		// Horizontal speed is 0.42 times the look vector, and vertical speed is at least 0.72
		// while keeping a faster existing rise.
		player.m_20334_(look.f_82479_ * 0.42, Math.max(0.72, player.m_20184_().f_82480_),
				look.f_82481_ * 0.42);
		player.f_19864_ = true;
		player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 160, 0, false, true, true));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 160, 0, false,
				false, true));
		particles(player, ParticleTypes.f_123745_, 32, 0.8, 0.035);
		sound(player, SoundEvents.f_11886_, 0.6F, 1.3F);
		return SkillExecutionEngine.ExecutionResult.OBSERVABLE;
	}

	private static SkillExecutionEngine.ExecutionResult heartKiln(ServerPlayer player) {
		SkillPlayerSavedData.get(player.m_20194_()).restoreResources(player.m_20148_(), 24, 12);
		// The m_5634_ amount is m_21233_ minus m_21223_ clamped to 0–4; for example 20 and 18 give
		// 2, and equal values give 0.
		player.m_5634_(Math.max(0.0F, Math.min(4.0F, player.m_21233_() - player.m_21223_())));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 0,
				false, true, true));
		particles(player, ParticleTypes.f_123750_, 12, 0.45, 0.01);
		sound(player, SoundEvents.f_11739_, 0.55F, 1.35F);
		return SkillExecutionEngine.ExecutionResult.OBSERVABLE;
	}

	private static SkillExecutionEngine.ExecutionResult hwayeomsaDomain(ServerPlayer player) {
		// The 120-tick duration and the damage pulses come from YeonRuntimeState, not from this
		// handler.
		YeonRuntimeState.beginDomain(player, gameTime(player));
		player.m_284548_().m_8767_(ParticleTypes.f_123744_, player.m_20185_(),
				player.m_20186_() + 0.25, player.m_20189_(), 42, 3.8, 0.25, 3.8, 0.02);
		sound(player, SoundEvents.f_11736_, 0.70F, 0.8F);
		return SkillExecutionEngine.ExecutionResult.OBSERVABLE;
	}

	private static SkillExecutionEngine.ExecutionResult primevalAwakening(ServerPlayer player) {
		// Opens a 300-tick window in which primevalDestructiveFlame can fire exactly once.
		YeonRuntimeState.beginAwakening(player, gameTime(player), 300);
		player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 300, 0, false, true, true));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 300, 0, false,
				true, true));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 300, 1,
				false, true, true));
		particles(player, ParticleTypes.f_123745_, 48, 0.9, 0.045);
		sound(player, SoundEvents.f_12376_, 0.85F, 0.75F);
		return SkillExecutionEngine.ExecutionResult.OBSERVABLE;
	}

	private static SkillExecutionEngine.ExecutionResult primevalDestructiveFlame(ServerPlayer player) {
		long gameTime = gameTime(player);
		// An expired awakening is still removed by this call, and the cast fails.
		if (!YeonRuntimeState.consumeAwakening(player, gameTime)) {
			return SkillExecutionEngine.ExecutionResult.FAILED;
		}
		ServerLevel level = player.m_284548_();
		// Selects at most the 24 nearest qualifying constructs within 10 blocks of the player's
		// box.
		List<Entity> constructs = level.m_6249_(player, player.m_20191_()
				.m_82400_(10.0), entity -> isExplicitLoadedConstruct(player, entity)).stream()
				.sorted(Comparator.comparingDouble(player::m_20280_)).limit(24L).toList();
		// Constructs are handled before the enemy damage loop.
		constructs.forEach(Entity::m_146870_);
		loadedEnemies(player, 10.0, 16).forEach(target -> {
			// Bosses take 6 instead of 12, and a burn is seeded only when the damage call returns
			// true.
			float damage = isBoss(target) ? 6.0F : 12.0F;
			if (target.m_6469_(player.m_269291_().m_269104_(player, player), damage)) {
				target.m_20254_(5);
				YeonRuntimeState.applyPrimevalBurn(target, player, gameTime);
			}
		});
		level.m_8767_(ParticleTypes.f_123745_, player.m_20185_(), player.m_20186_() + 1.0,
				player.m_20189_(), 64, 4.5, 1.4, 4.5, 0.055);
		level.m_8767_(ParticleTypes.f_123744_, player.m_20185_(), player.m_20186_() + 1.0,
				player.m_20189_(), 64, 4.8, 1.5, 4.8, 0.06);
		sound(player, SoundEvents.f_11913_, 1.0F, 0.62F);
		return SkillExecutionEngine.ExecutionResult.OBSERVABLE;
	}

	static List<LivingEntity> loadedEnemies(ServerPlayer owner, double radius, int maximumTargets) {
		// Radius clamps to 0.5–10 and the count to 1–16, so a request of 12 blocks searches 10.
		// The search area is the owner's box inflated by that radius, not a sphere.
		double boundedRadius = Math.max(0.5, Math.min(radius, 10.0));
		int boundedMaximum = Math.max(1, Math.min(maximumTargets, 16));
		return owner.m_284548_().m_6443_(LivingEntity.class,
				owner.m_20191_().m_82400_(boundedRadius), target -> target != owner
				&& target.m_6084_() && !areAllies(owner, target)).stream()
				.sorted(Comparator.comparingDouble(owner::m_20280_))
				.limit(boundedMaximum).toList();
	}

	static boolean areAllies(ServerPlayer owner, LivingEntity target) {
		// Treats as allied the owner itself, any target where m_7307_ holds in either direction,
		// and any Player for which m_7500_ or m_5833_ is true.
		return target == owner || owner.m_7307_(target) || target.m_7307_(owner)
				|| target instanceof Player player && (player.m_7500_() || player.m_5833_());
	}

	static boolean isBoss(LivingEntity target) {
		// A boss is an Ender Dragon, a Wither, or any entity whose m_21233_ is at least 100.
		return target instanceof EnderDragon || target instanceof WitherBoss
				|| target.m_21233_() >= 100.0F;
	}

	private static boolean isExplicitLoadedConstruct(ServerPlayer owner, Entity entity) {
		boolean explicitlyTagged = entity.m_19880_().stream()
				.anyMatch(YeonEffectBounds.REMOVABLE_CONSTRUCT_TAGS::contains);
		// Only entities carrying a tag from REMOVABLE_CONSTRUCT_TAGS qualify, and only if they are
		// not players, have no m_7307_ relation with the owner either way, and are not boss-level
		// living entities.
		return explicitlyTagged && !(entity instanceof Player) && !owner.m_7307_(entity)
				&& !entity.m_7307_(owner)
				&& (!(entity instanceof LivingEntity living) || !isBoss(living));
	}

	private static long gameTime(ServerPlayer player) {
		// Time is read from the server's m_129783_ level rather than the player's own, so all
		// expiries use one clock whatever dimension the caster is in.
		return player.m_20194_().m_129783_().m_46467_();
	}

	private static void particles(ServerPlayer player, SimpleParticleType type,
			int count, double spread, double speed) {
		// Particles rise 1.0 above the player's y, the count is clamped to 1–64, and the vertical
		// spread is fixed at 0.7.
		player.m_284548_().m_8767_(type, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
				Math.min(64, Math.max(1, count)), spread,
				0.7, spread, speed);
	}

	private static void sound(ServerPlayer player, SoundEvent sound,
			float volume, float pitch) {
		player.m_284548_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS,
				volume, pitch);
	}
}
