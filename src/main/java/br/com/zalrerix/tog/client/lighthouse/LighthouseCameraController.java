/*
 * Lets the player view and steer a remote lighthouse entity on the client, driven by start and
 * stop instructions queued in LighthouseClientInbox. Each end-of-tick handler drains the inbox,
 * validates the session against the player, dimension and entity, switches the view to the
 * lighthouse, and periodically sends captured movement and rotation to the server. Movement
 * handlers capture the player's input into pending fields and zero it, so the player stands still
 * while the lighthouse is steered. restore() returns the view to the player and clears all session
 * state, optionally reporting an abort to the server.
 */
package br.com.zalrerix.tog.client.lighthouse;

import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.skill.lighthouse.LighthouseCameraEndReason;
import br.com.zalrerix.tog.skill.lighthouse.LighthouseCameraInstruction;
import br.com.zalrerix.tog.skill.lighthouse.LighthouseClientInbox;
import br.com.zalrerix.tog.skill.lighthouse.LighthouseEntity;
import br.com.zalrerix.tog.skill.lighthouse.LighthouseSessionPolicy;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LighthouseCameraController {
	/**
	 * Ticks a missing lighthouse entity is tolerated before the session gives up.
	 */
	private static final int RESOLVE_TIMEOUT_TICKS = 60;

	private static ActiveCamera session;
	/**
	 * Numbers each control packet; it is reset at logout so a new connection starts again at 1.
	 */
	private static final AtomicLong CONTROL_SEQUENCE = new AtomicLong();
	/**
	 * Consecutive ticks the entity has been missing; reset when it is found or a session starts or
	 * ends.
	 */
	private static int pendingTicks;
	private static boolean restorePending;
	/**
	 * Latest movement input captured by freezeClientInput, each in the range -1 to 1, sent with
	 * control packets.
	 */
	private static float pendingStrafe;
	private static float pendingVertical;
	private static float pendingForward;

	private LighthouseCameraController() {}

	/**
	 * Input is only blocked once the lighthouse entity has been found, not while the session is
	 * still waiting for it.
	 */
	public static boolean isRemoteViewing() {
		return session != null && session.resolved;
	}

	public static SignalSnapshot signalSnapshot() {
		Minecraft minecraft = Minecraft.m_91087_();
		if (!isRemoteViewing() || minecraft.f_91074_ == null || minecraft.f_91073_ == null) return SignalSnapshot.INACTIVE;
		Entity entity = minecraft.f_91073_.m_6815_(session.entityNetworkId);
		if (!(entity instanceof LighthouseEntity lighthouse) || !entity.m_20148_().equals(session.entityUuid)) return SignalSnapshot.INACTIVE;
		// The distance from the local player to the lighthouse is compared against the range,
		// which depends on whether the lighthouse is grand.
		double distance = minecraft.f_91074_.m_20270_(lighthouse);
		double maximum = LighthouseSessionPolicy.controlRange(lighthouse.isGrand());
		return new SignalSnapshot(true, distance, maximum,
				LighthouseSessionPolicy.signalWarning(distance, lighthouse.isGrand()), lighthouse.isGrand());
	}

	@SubscribeEvent
	public static void clientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft minecraft = Minecraft.m_91087_();
		LighthouseClientInbox.poll().ifPresent(instruction -> apply(minecraft, instruction));
		while (LighthouseClientInbox.poll().map(instruction -> {
			apply(minecraft, instruction);
			return true;
		}).orElse(false)) {}

		if (session == null) {
			// Without a session, a view left on a lighthouse is still returned to the player.
			if (minecraft.f_91074_ != null && (restorePending || minecraft.m_91288_() instanceof LighthouseEntity)) {
				minecraft.m_91118_(minecraft.f_91074_);
				restorePending = false;
			}
			return;
		}

		if (minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_() || minecraft.f_91073_ == null
				|| !minecraft.f_91073_.m_46472_().equals(session.dimension)) {
			restore(minecraft, true);
			return;
		}
		Entity entity = minecraft.f_91073_.m_6815_(session.entityNetworkId);
		if (!(entity instanceof LighthouseEntity) || !entity.m_20148_().equals(session.entityUuid) || entity.m_213877_()) {
			// After 61 unfound ticks the session ends; once resolved, a single missing tick ends
			// it.
			if (++pendingTicks > RESOLVE_TIMEOUT_TICKS || session.resolved) restore(minecraft, true);
			return;
		}
		pendingTicks = 0;
		if (!session.resolved) session = session.markResolved();
		// The lighthouse copies the player's yaw and pitch, so mouse look aims the remote view,
		// and these angles go into the control packet.
		entity.m_146922_(minecraft.f_91074_.m_146908_());
		entity.m_146926_(minecraft.f_91074_.m_146909_());
		if (minecraft.m_91288_() != entity) minecraft.m_91118_(entity);
		// Control state is sent on every other game tick.
		if ((minecraft.f_91073_.m_46467_() & 1L) == 0L) {
			TogNetwork.sendLighthouseControl(session.nonce, CONTROL_SEQUENCE.incrementAndGet(),
					pendingStrafe, pendingVertical, pendingForward, entity.m_146908_(), entity.m_146909_());
		}
	}

	@SubscribeEvent
	public static void blockRemoteInteractions(InputEvent.InteractionKeyMappingTriggered event) {
		if (!isRemoteViewing()) return;
		event.setSwingHand(false);
		event.setCanceled(true);
	}

	@SubscribeEvent
	public static void freezeClientInput(MovementInputUpdateEvent event) {
		if (!isRemoteViewing()) return;
		Input input = event.getInput();
		// Strafe is negated before clamping, so an input of 0.5 is sent as -0.5.
		pendingStrafe = Math.max(-1.0F, Math.min(1.0F, -input.f_108566_));
		pendingForward = Math.max(-1.0F, Math.min(1.0F, input.f_108567_));
		// The first of these two flags gives 1, the second -1, and the first wins if both are set.
		pendingVertical = input.f_108572_ ? 1.0F : input.f_108573_ ? -1.0F : 0.0F;
		// Zeroed after capture so the local player does not move while steering.
		input.f_108566_ = 0.0F;
		input.f_108567_ = 0.0F;
		input.f_108568_ = false;
		input.f_108569_ = false;
		input.f_108570_ = false;
		input.f_108571_ = false;
		input.f_108572_ = false;
		input.f_108573_ = false;
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		restore(Minecraft.m_91087_(), false);
		CONTROL_SEQUENCE.set(0L);
		LighthouseClientInbox.clear();
	}

	private static void apply(Minecraft minecraft, LighthouseCameraInstruction instruction) {
		if (instruction.active()) {
			// Nonces only move forward: a start with a nonce at or below the current one is stale
			// and ignored.
			if (session != null && instruction.nonce() <= session.nonce) return;
			// Without a world a new start is dropped while any current session is left running.
			if (minecraft.f_91073_ == null) return;
			restore(minecraft, session != null);
			session = new ActiveCamera(instruction.nonce(), instruction.entityNetworkId(), instruction.entityUuid(),
					minecraft.f_91073_.m_46472_(), false);
			pendingTicks = 0;
			return;
		}
		// A stop for the current nonce ends the session without reporting back, since the server
		// ended it.
		if (session != null && instruction.nonce() == session.nonce) {
			restore(minecraft, false);
			// Ends the player caused or that come from disconnection or shutdown get no chat
			// message.
			if (minecraft.f_91074_ != null && shouldNotify(instruction.reason())) {
				minecraft.f_91074_.m_5661_(Component.m_237115_(
						"message.tog_ascension.lighthouse.camera_end." + instruction.reason().id())
						.m_130940_(ChatFormatting.DARK_AQUA), true);
			}
		} else if (session == null && minecraft.m_91288_() instanceof LighthouseEntity
				&& minecraft.f_91074_ != null) {
			minecraft.m_91118_(minecraft.f_91074_);
		}
	}

	private static boolean shouldNotify(LighthouseCameraEndReason reason) {
		return reason != LighthouseCameraEndReason.MANUAL
				&& reason != LighthouseCameraEndReason.CLIENT_ABORT
				&& reason != LighthouseCameraEndReason.LOGOUT
				&& reason != LighthouseCameraEndReason.SERVER_STOPPED;
	}

	/**
	 * Resets the captured input too, so a later session does not start by sending stale movement.
	 */
	private static void restore(Minecraft minecraft, boolean notifyServer) {
		ActiveCamera previous = session;
		session = null;
		pendingTicks = 0;
		pendingStrafe = 0.0F;
		pendingVertical = 0.0F;
		pendingForward = 0.0F;
		if (minecraft.f_91074_ != null) {
			minecraft.m_91118_(minecraft.f_91074_);
			restorePending = false;
		} else {
			restorePending = true;
		}
		if (notifyServer && previous != null && minecraft.m_91403_() != null) {
			TogNetwork.sendLighthouseCameraAbort(previous.nonce);
		}
	}

	private record ActiveCamera(long nonce, int entityNetworkId, UUID entityUuid,
			ResourceKey<Level> dimension, boolean resolved) {
		/**
		 * Returns the same record when already resolved, avoiding a new instance each tick.
		 */
		private ActiveCamera markResolved() {
			return resolved ? this : new ActiveCamera(nonce, entityNetworkId, entityUuid, dimension, true);
		}
	}

	public record SignalSnapshot(boolean active, double distance, double maximum, boolean warning, boolean grand) {
		/**
		 * Inactive snapshots keep a nonzero maximum, so fraction() gives 0 rather than dividing by
		 * zero.
		 */
		private static final SignalSnapshot INACTIVE = new SignalSnapshot(false, 0.0D, 48.0D, false, false);

		public double fraction() {
			// Distance 36 with maximum 48 gives 0.75; results are held between 0 and 1.
			return maximum <= 0.0D ? 0.0D : Math.max(0.0D, Math.min(1.0D, distance / maximum));
		}
	}
}
