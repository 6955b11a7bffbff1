/*
 * Runs remote-view sessions in which a player steers a lighthouse entity while the player's body
 * is held at a fixed anchor, kept in static maps keyed by player UUID. start resolves the
 * lighthouse, ends any earlier session, stores a Session with a fresh per-player nonce and sends a
 * start instruction. applyControl stores the latest clamped input when the nonce matches. tick
 * checks each session, moves the lighthouse from that input and pins the player to the anchor.
 * stop removes the session, sets the lighthouse hovering unless the reason is OUT_OF_RANGE, and
 * sends a stop instruction with the same nonce.
 */
package br.com.zalrerix.tog.skill.lighthouse;

import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.skill.SkillMechanic;
import br.com.zalrerix.tog.skill.SkillService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class LighthouseSessionService {
	/**
	 * At most one session per player; a new start replaces the old one.
	 */
	private static final Map<UUID, Session> SESSIONS = new LinkedHashMap<>();
	/**
	 * Outlives sessions so a new session never reuses a previous nonce until clearPlayer or
	 * clearAll resets the counter.
	 */
	private static final Map<UUID, Long> NEXT_NONCE = new LinkedHashMap<>();

	private LighthouseSessionService() {
	}

	public static StartResult start(ServerPlayer player) {
		if (!player.m_6084_() || player.m_5833_() || player.m_20159_() || player.m_5803_())
			return StartResult.UNAVAILABLE;
		var lighthouse = LighthouseService.resolveForRemoteView(player);
		if (lighthouse == null)
			return StartResult.UNAVAILABLE;
		// Ends any current session first with MANUAL, so the client gets a stop for the old nonce
		// before the start for the new one.
		stop(player, LighthouseCameraEndReason.MANUAL);
		long nonce = nextNonce(player.m_20148_());
		SESSIONS.put(player.m_20148_(), new Session(
				nonce,
				lighthouse.m_20148_(),
				lighthouse.m_9236_().m_46472_(),
				player.m_20182_()));
		lighthouse.beginControl();
		player.m_20256_(Vec3.f_82478_);
		TogNetwork.sendLighthouseCamera(player, new LighthouseCameraInstruction(
				true,
				nonce,
				lighthouse.m_19879_(),
				lighthouse.m_20148_(),
				LighthouseCameraEndReason.STARTED));
		return StartResult.STARTED;
	}

	public static boolean isViewing(ServerPlayer player) {
		return SESSIONS.containsKey(player.m_20148_());
	}

	public static boolean requestStop(ServerPlayer player, long nonce) {
		Session session = SESSIONS.get(player.m_20148_());
		// The nonce check ignores stop requests that belong to an earlier session.
		if (session == null || session.nonce != nonce)
			return false;
		stop(player, LighthouseCameraEndReason.CLIENT_ABORT);
		return true;
	}

	public static void stop(ServerPlayer player, LighthouseCameraEndReason reason) {
		Session removed = SESSIONS.remove(player.m_20148_());
		if (removed == null)
			return;
		// tick calls returnToOwnerAndDrop before stopping with OUT_OF_RANGE, so in that case the
		// lighthouse is not set to hover.
		if (reason != LighthouseCameraEndReason.OUT_OF_RANGE) {
			ServerLevel level = player.m_20194_().m_129880_(removed.dimension);
			Entity entity = level == null ? null : level.m_8791_(removed.entityId);
			if (entity instanceof LighthouseEntity lighthouse && !lighthouse.isFallingPhysically()) {
				lighthouse.hover();
			}
		}
		TogNetwork.sendLighthouseCamera(player, new LighthouseCameraInstruction(
				false,
				removed.nonce,
				-1,
				removed.entityId,
				reason));
	}

	public static boolean applyControl(
			ServerPlayer player,
			long nonce,
			float strafe,
			float vertical,
			float forward,
			float yaw,
			float pitch,
			long gameTime) {
		Session session = SESSIONS.get(player.m_20148_());
		if (session == null || session.nonce != nonce || !Float.isFinite(strafe)
				|| !Float.isFinite(vertical)
				|| !Float.isFinite(forward)
				|| !Float.isFinite(yaw)
				|| !Float.isFinite(pitch)) {
			return false;
		}
		// Movement axes are clamped to -1..1 and pitch to -90..90, while yaw is kept as sent;
		// gameTime stamps the input for the freshness check in moveLighthouse.
		session.control = new ControlInput(
				clamp(strafe),
				clamp(vertical),
				clamp(forward),
				yaw,
				Math.max(-90.0F, Math.min(90.0F, pitch)),
				gameTime);
		return true;
	}

	public static void stopForEntity(MinecraftServer server, UUID entityId,
			LighthouseCameraEndReason reason) {
		// Iterates over a copy because stop removes entries from SESSIONS during the loop.
		new ArrayList<>(SESSIONS.entrySet()).forEach(entry -> {
			if (!entry.getValue().entityId.equals(entityId))
				return;
			ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
			if (player != null) {
				stop(player, reason);
			} else {
				// With no online player there is no one to notify, so the entry is just dropped.
				SESSIONS.remove(entry.getKey());
			}
		});
	}

	public static void tick(MinecraftServer server) {
		// A copy again, since stop and remove change SESSIONS while the loop runs.
		new ArrayList<>(SESSIONS.entrySet()).forEach(entry -> {
			ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
			Session session = entry.getValue();
			LighthouseCameraEndReason invalid = invalidReason(server, player, session);
			if (invalid != null) {
				if (player != null) {
					if (invalid == LighthouseCameraEndReason.OUT_OF_RANGE) {
						var lighthouse = resolveEntity(server, session);
						if (lighthouse != null)
							LighthouseService.returnToOwnerAndDrop(player, lighthouse);
					}
					stop(player, invalid);
				} else {
					SESSIONS.remove(entry.getKey());
				}
				return;
			}
			var lighthouse = resolveEntity(server, session);
			if (lighthouse == null || !moveLighthouse(player, lighthouse, session,
					server.m_129783_().m_46467_())) {
				if (lighthouse != null)
					LighthouseService.returnToOwnerAndDrop(player, lighthouse);
				stop(player, LighthouseCameraEndReason.OUT_OF_RANGE);
				return;
			}
			// Teleports the body back only once it drifts more than 0.05 blocks (0.0025 squared)
			// from the position captured at start.
			if (player.m_20182_().m_82557_(session.bodyAnchor) > 0.0025)
				player.m_6021_(session.bodyAnchor.f_82479_, session.bodyAnchor.f_82480_, session.bodyAnchor.f_82481_);
			player.m_20256_(Vec3.f_82478_);
			player.f_19864_ = true;
		});
	}

	public static void clearPlayer(UUID playerId) {
		SESSIONS.remove(playerId);
		NEXT_NONCE.remove(playerId);
	}

	public static void clearAll() {
		SESSIONS.clear();
		NEXT_NONCE.clear();
	}

	private static LighthouseCameraEndReason invalidReason(MinecraftServer server, ServerPlayer player, Session session) {
		// Checks run in a fixed order and the first failure names the end reason; an absent or
		// dead player reports DIED.
		if (player == null || !player.m_6084_())
			return LighthouseCameraEndReason.DIED;
		if (!player.m_284548_().m_46472_().equals(session.dimension))
			return LighthouseCameraEndReason.DIMENSION_CHANGED;
		if (!SkillService.INSTANCE.hasEquippedMechanic(player, SkillMechanic.LIGHT_REMOTE_VIEW)) {
			return LighthouseCameraEndReason.SKILL_UNAVAILABLE;
		}
		ServerLevel level = server.m_129880_(session.dimension);
		Entity raw = level == null ? null : level.m_8791_(session.entityId);
		if (!(raw instanceof LighthouseEntity lighthouse) || lighthouse.m_213877_()
				|| !LighthouseService.isCurrentForOwner(player, lighthouse)) {
			return LighthouseCameraEndReason.ENTITY_UNAVAILABLE;
		}
		if (LighthouseSessionPolicy.exceedsControlRange(
				player.m_20280_(lighthouse), lighthouse.isGrand())) {
			return LighthouseCameraEndReason.OUT_OF_RANGE;
		}
		return null;
	}

	private static boolean moveLighthouse(
			ServerPlayer player,
			LighthouseEntity lighthouse,
			Session session,
			long gameTime) {
		ControlInput input = session.control;
		// Input counts as held for 4 ticks: sent at tick 100, it still moves at 104 but not at
		// 105. After that the axes fall to 0 while the last yaw and pitch stay, so the view keeps
		// facing the same way.
		boolean fresh = input != null && gameTime - input.receivedAt <= 4L;
		float strafe = fresh ? input.strafe : 0.0F;
		float vertical = fresh ? input.vertical : 0.0F;
		float forward = fresh ? input.forward : 0.0F;
		float yaw = input == null ? lighthouse.m_146908_() : input.yaw;
		float pitch = input == null ? lighthouse.m_146909_() : input.pitch;
		double radians = Math.toRadians(yaw);
		// Minecraft yaw convention: yaw 0 faces +Z, and yaw 90 faces -X; the viewer's right is
		// then -X at yaw 0.
		Vec3 forwardAxis = new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
		Vec3 rightAxis = new Vec3(-Math.cos(radians), 0.0, -Math.sin(radians));
		Vec3 intent = forwardAxis.m_82490_(forward)
				.m_82549_(rightAxis.m_82490_(strafe))
				.m_82520_(0.0, vertical, 0.0);
		// Normalised only when longer than 1, so diagonal input (1, 0, 1) of length about 1.41
		// becomes unit length while a partial stick keeps its smaller magnitude.
		if (intent.m_82556_() > 1.0)
			intent = intent.m_82541_();
		// Top speed per tick is 0.42 for a normal lighthouse and 0.34 for a grand one.
		Vec3 desired = intent.m_82490_(LighthouseSessionPolicy.controlSpeed(lighthouse.isGrand()));
		Vec3 current = lighthouse.m_20184_();
		Vec3 delta = desired.m_82546_(current);
		// Squared length compared against the squared acceleration cap
		if (delta.m_82556_() > 0.0144) {
			// 0.0144 is 0.12 squared, so the change in velocity per tick is capped at
			// CONTROL_ACCELERATION.
			delta = delta.m_82541_().m_82490_(LighthouseSessionPolicy.CONTROL_ACCELERATION);
		}
		Vec3 velocity = current.m_82549_(delta);
		// With no intent, velocity is scaled by 0.62 each tick so the lighthouse slows to a stop.
		if (intent.m_82556_() < 0.0001)
			velocity = velocity.m_82490_(0.62);
		Vec3 projected = lighthouse.m_20182_().m_82549_(velocity);
		BlockPos projectedBlock = BlockPos.m_274446_(projected);
		// A step that would end outside control range returns false, and tick then recalls the
		// lighthouse and ends the session.
		if (LighthouseSessionPolicy.exceedsControlRange(
				player.m_20182_().m_82557_(projected), lighthouse.isGrand())) {
			return false;
		}
		// An unloaded chunk, a spot outside the world border or outside build height cancels this
		// tick's move but keeps the session.
		if (!player.m_284548_().m_46805_(projectedBlock)
				|| !player.m_284548_().m_6857_().m_61937_(projectedBlock)
				|| projected.f_82480_ < player.m_284548_().m_141937_()
				|| projected.f_82480_ >= player.m_284548_().m_151558_()) {
			velocity = Vec3.f_82478_;
		}
		lighthouse.m_146922_(yaw);
		lighthouse.m_146926_(pitch);
		lighthouse.m_6478_(MoverType.SELF, velocity);
		// Stores 0.90 of the applied velocity; this becomes the current velocity on the next tick.
		lighthouse.m_20256_(velocity.m_82490_(0.90));
		// Range is checked again after the move, because the position actually reached can differ
		// from the projected one.
		return !LighthouseSessionPolicy.exceedsControlRange(
				player.m_20280_(lighthouse), lighthouse.isGrand());
	}

	private static LighthouseEntity resolveEntity(MinecraftServer server, Session session) {
		ServerLevel level = server.m_129880_(session.dimension);
		Entity raw = level == null ? null : level.m_8791_(session.entityId);
		return raw instanceof LighthouseEntity lighthouse && !lighthouse.m_213877_() ? lighthouse : null;
	}

	private static float clamp(float value) {
		return Math.max(-1.0F, Math.min(1.0F, value));
	}

	private static long nextNonce(UUID playerId) {
		long previous = NEXT_NONCE.getOrDefault(playerId, 0L);
		// Wraps from Long.MAX_VALUE to 1, so a nonce is never 0 or negative.
		long next = previous == Long.MAX_VALUE ? 1L : previous + 1L;
		NEXT_NONCE.put(playerId, next);
		return next;
	}

	private static final class Session {
		private final long nonce;
		private final UUID entityId;
		private final ResourceKey<Level> dimension;
		private final Vec3 bodyAnchor;
		/**
		 * The only mutable field: applyControl replaces it and tick reads it.
		 */
		private ControlInput control;

		private Session(long nonce, UUID entityId, ResourceKey<Level> dimension, Vec3 bodyAnchor) {
			this.nonce = nonce;
			this.entityId = entityId;
			this.dimension = dimension;
			this.bodyAnchor = bodyAnchor;
		}
	}

	private record ControlInput(
			float strafe,
			float vertical,
			float forward,
			float yaw,
			float pitch,
			long receivedAt) {
	}

	public enum StartResult {
		STARTED,
		UNAVAILABLE
	}
}
