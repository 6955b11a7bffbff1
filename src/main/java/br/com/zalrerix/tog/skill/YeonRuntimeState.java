/*
 * Tracks timed Yeon effects on the server in static maps keyed by UUID. Mantle, temper and
 * awakening are plain expiry timestamps per player. Each domain is a per-owner record that pulses
 * every 20 ticks, and burns are a bounded per-target table that deals damage every 20 ticks. The
 * begin methods store expiries clamped by boundedExpiry, and the active checks evict stale entries
 * lazily. tick, driven with the current game time, sweeps expired timestamps and then runs domain
 * and burn pulses, while clearPlayer, clearEntity and clearAll drop state outside normal expiry.
 */
package br.com.zalrerix.tog.skill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Server-owned expiry authority for Yeon mitigation, continuous fields, and finite-target burns. */
final class YeonRuntimeState {
	private static final Map<UUID, Long> MANTLES = new HashMap<>();
	private static final Map<UUID, Long> TEMPERED_WEAPONS = new HashMap<>();
	private static final Map<UUID, Long> AWAKENINGS = new HashMap<>();
	private static final Map<UUID, DomainState> DOMAINS = new HashMap<>();
	/**
	 * Keyed by the burning target, not the owner, so each target holds at most one burn, and
	 * tickBurns visits burns in insertion order; applyPrimevalBurn caps it at 128 entries.
	 */
	private static final LinkedHashMap<UUID, BurnState> BURNS = new LinkedHashMap<>();

	private YeonRuntimeState() {
	}

	static void beginMantle(ServerPlayer player, long gameTime, int durationTicks) {
		// put overwrites, so recasting resets rather than extends: at gameTime 1000 with 160 ticks
		// the expiry becomes 1160 even if an earlier one was later.
		MANTLES.put(player.m_20148_(), boundedExpiry(gameTime, durationTicks));
	}

	static boolean mantleActive(ServerPlayer player, long gameTime) {
		return active(MANTLES, player.m_20148_(), gameTime);
	}

	static void beginTemper(ServerPlayer player, long gameTime, int durationTicks) {
		TEMPERED_WEAPONS.put(player.m_20148_(), boundedExpiry(gameTime, durationTicks));
	}

	static boolean temperActive(ServerPlayer player, long gameTime) {
		return active(TEMPERED_WEAPONS, player.m_20148_(), gameTime);
	}

	static void beginAwakening(ServerPlayer player, long gameTime, int durationTicks) {
		AWAKENINGS.put(player.m_20148_(), boundedExpiry(gameTime, durationTicks));
	}

	static boolean awakeningActive(ServerPlayer player, long gameTime) {
		return active(AWAKENINGS, player.m_20148_(), gameTime);
	}

	/**
	 * The entry is removed whether or not it has expired, so one awakening can pay for at most one
	 * consume; the strict greater-than matches active, where equality counts as expired.
	 */
	static boolean consumeAwakening(ServerPlayer player, long gameTime) {
		Long expiresAt = AWAKENINGS.remove(player.m_20148_());
		return expiresAt != null && expiresAt > gameTime;
	}

	static void beginDomain(ServerPlayer player, long gameTime) {
		// Any existing domain of this player is replaced; nextPulseAt equals gameTime so the first
		// pulse fires on the first tick at or after the cast.
		DOMAINS.put(player.m_20148_(), new DomainState(player.m_9236_().m_46472_(),
				boundedExpiry(gameTime, 120), gameTime));
	}

	static void applyPrimevalBurn(LivingEntity target, ServerPlayer owner, long gameTime) {
		BurnState existing = BURNS.get(target.m_20148_());
		long expiresAt = boundedExpiry(gameTime, 120);
		// Reapplying a burn moves ownership and dimension, keeps the later expiry, and leaves
		// nextDamageAt alone so repeated hits cannot speed up the damage cadence.
		if (existing != null) {
			existing.ownerId = owner.m_20148_();
			existing.dimension = target.m_9236_().m_46472_();
			existing.expiresAt = Math.max(existing.expiresAt, expiresAt);
			return;
		}
		// Once 128 burns are tracked, new targets are silently ignored while existing ones can
		// still be refreshed.
		if (BURNS.size() >= 128) {
			return;
		}
		BURNS.put(target.m_20148_(), new BurnState(owner.m_20148_(), target.m_9236_().m_46472_(), expiresAt,
				gameTime + 20L));
	}

	static void tick(MinecraftServer server, long gameTime) {
		// Timestamps are swept before the pulses, though the pulses read only DOMAINS and BURNS,
		// which keep their own expiry checks.
		expire(MANTLES, gameTime);
		expire(TEMPERED_WEAPONS, gameTime);
		expire(AWAKENINGS, gameTime);
		tickDomains(server, gameTime);
		tickBurns(server, gameTime);
	}

	static void clearPlayer(UUID playerId) {
		MANTLES.remove(playerId);
		TEMPERED_WEAPONS.remove(playerId);
		AWAKENINGS.remove(playerId);
		DOMAINS.remove(playerId);
		// Drops burns on the player as a target and burns the player owns.
		BURNS.entrySet().removeIf(entry -> entry.getKey().equals(playerId)
				|| entry.getValue().ownerId.equals(playerId));
	}

	static void clearEntity(UUID entityId) {
		BURNS.remove(entityId);
	}

	static void clearAll() {
		MANTLES.clear();
		TEMPERED_WEAPONS.clear();
		AWAKENINGS.clear();
		DOMAINS.clear();
		BURNS.clear();
	}

	static int activeBurnCountForTests() {
		return BURNS.size();
	}

	private static void tickDomains(MinecraftServer server, long gameTime) {
		// Iterates a snapshot so entries can be removed inside the loop; remove(key, state)
		// deletes only if the key still maps to this same record.
		for (Map.Entry<UUID, DomainState> entry : new ArrayList<>(DOMAINS.entrySet())) {
			DomainState state = entry.getValue();
			ServerPlayer owner = server.m_6846_().m_11259_(entry.getKey());
			// A domain ends when its owner cannot be found, fails m_6084_, reaches expiry, or is
			// no longer in the dimension it started in.
			if (owner == null || !owner.m_6084_() || gameTime >= state.expiresAt
					|| !owner.m_9236_().m_46472_().equals(state.dimension)) {
				DOMAINS.remove(entry.getKey(), state);
				continue;
			}
			if (gameTime < state.nextPulseAt) {
				continue;
			}
			// Starting at 1000 with expiry 1120 and a tick every game tick, pulses land at 1000,
			// 1020, … 1100, six in all; at 1120 the entry is removed first.
			state.nextPulseAt = gameTime + 20L;
			ServerLevel level = owner.m_284548_();
			// Each pulse hits up to 12 non-allied targets near the owner for 1.5 and passes 2 to
			// m_20254_.
			YeonSkillExecutor.loadedEnemies(owner, 8.0, 12).forEach(target -> {
				target.m_6469_(owner.m_269291_().m_269104_(owner, owner), 1.5F);
				target.m_20254_(2);
			});
			level.m_8767_(ParticleTypes.f_123744_, owner.m_20185_(), owner.m_20186_() + 0.2, owner.m_20189_(), 24,
					3.5, 0.2, 3.5, 0.01);
		}
	}

	private static void tickBurns(MinecraftServer server, long gameTime) {
		for (Map.Entry<UUID, BurnState> entry : new ArrayList<>(BURNS.entrySet())) {
			BurnState state = entry.getValue();
			// Skips snapshot entries that were removed or replaced after the copy was taken.
			if (BURNS.get(entry.getKey()) != state) {
				continue;
			}
			if (gameTime >= state.expiresAt) {
				BURNS.remove(entry.getKey(), state);
				continue;
			}
			// The entity is looked up only in the burn's recorded dimension; a missing level, or
			// an entity there that is absent, not living or failing m_6084_, ends the burn.
			ServerLevel level = server.m_129880_(state.dimension);
			Entity loaded = level == null ? null : level.m_8791_(entry.getKey());
			if (!(loaded instanceof LivingEntity target) || !target.m_6084_()) {
				BURNS.remove(entry.getKey(), state);
				continue;
			}
			if (gameTime < state.nextDamageAt) {
				continue;
			}
			// The next damage time is set before the ally check, so the 20-tick cadence holds
			// whichever branch follows.
			state.nextDamageAt = gameTime + 20L;
			ServerPlayer owner = server.m_6846_().m_11259_(state.ownerId);
			// A burn ends if its owner has become an ally of the target; an owner who cannot be
			// found does not stop it.
			if (owner != null && YeonSkillExecutor.areAllies(owner, target)) {
				BURNS.remove(entry.getKey(), state);
				continue;
			}
			// Bosses take half, 1.0 instead of 2.0 per hit.
			float damage = YeonSkillExecutor.isBoss(target) ? 1.0F : 2.0F;
			// Without an online owner the damage source comes from the target's own m_269291_.
			target.m_6469_(owner == null ? target.m_269291_().m_269425_()
					: owner.m_269291_().m_269104_(owner, owner), damage);
			target.m_20254_(2);
		}
	}

	/**
	 * A timestamp counts as active only while expiresAt > gameTime, and stale entries found here
	 * are removed on the spot.
	 */
	private static boolean active(Map<UUID, Long> values, UUID playerId, long gameTime) {
		Long expiresAt = values.get(playerId);
		if (expiresAt == null) {
			return false;
		}
		if (expiresAt <= gameTime) {
			values.remove(playerId);
			return false;
		}
		return true;
	}

	private static void expire(Map<UUID, Long> values, long gameTime) {
		values.values().removeIf(expiresAt -> expiresAt <= gameTime);
	}

	/**
	 * Durations clamp to 1–1200 ticks, so 5000 gives 1200 and 0 gives 1; the sum saturates at
	 * Long.MAX_VALUE instead of wrapping.
	 */
	private static long boundedExpiry(long gameTime, int durationTicks) {
		int bounded = Math.max(1, Math.min(durationTicks, 1_200));
		return gameTime > Long.MAX_VALUE - bounded ? Long.MAX_VALUE : gameTime + bounded;
	}

	private static final class DomainState {
		private final ResourceKey<Level> dimension;
		private final long expiresAt;
		private long nextPulseAt;

		private DomainState(ResourceKey<Level> dimension, long expiresAt, long nextPulseAt) {
			this.dimension = dimension;
			this.expiresAt = expiresAt;
			this.nextPulseAt = nextPulseAt;
		}
	}

	private static final class BurnState {
		private UUID ownerId;
		private ResourceKey<Level> dimension;
		private long expiresAt;
		private long nextDamageAt;

		private BurnState(UUID ownerId, ResourceKey<Level> dimension, long expiresAt, long nextDamageAt) {
			this.ownerId = ownerId;
			this.dimension = dimension;
			this.expiresAt = expiresAt;
			this.nextDamageAt = nextDamageAt;
		}
	}
}
