/*
 * Runs a client-side cutscene that moves the view to a server-chosen camera entity for a fixed
 * number of ticks. Server instructions arrive through KhunCutsceneClientInbox and are applied at
 * the end of each client tick, which then ages the session and checks that it is still valid.
 * While a session exists, interaction and movement input are suppressed and a letterboxed overlay
 * with fades is drawn. restore() is the single exit path: it resets the camera type and view and,
 * when asked, tells the server the cutscene was abandoned.
 */
package br.com.zalrerix.tog.client.khun;

import br.com.zalrerix.tog.client.screen.KhunTicTacToeScreen;
import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.tower.floor.two.khun.KhunCutsceneClientInbox;
import br.com.zalrerix.tog.tower.floor.two.khun.KhunCutsceneInstruction;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "tog_ascension", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KhunCutsceneCameraController {
	/**
	 * Ticks the camera entity may stay unfound before the cutscene gives up, counted only while
	 * still unresolved.
	 */
	private static final int RESOLVE_TIMEOUT_TICKS = 60;
	/**
	 * Length of both the opening fade-in and the closing fade-out, in ticks.
	 */
	private static final int FADE_TICKS = 12;

	/**
	 * Current cutscene, or null when none runs; it is replaced as a whole each tick because the
	 * record is immutable.
	 */
	private static ActiveCutscene session;
	/**
	 * Set when the view must return to the player but no local player exists yet, so the next tick
	 * retries.
	 */
	private static boolean restorePending;

	private KhunCutsceneCameraController() {}

	public static boolean isActive() {
		return session != null;
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft minecraft = Minecraft.m_91087_();
		// Together with the loop below, this drains every queued instruction before the session is
		// checked this tick.
		KhunCutsceneClientInbox.poll().ifPresent(instruction -> apply(minecraft, instruction));
		while (KhunCutsceneClientInbox.poll().map(instruction -> {
			apply(minecraft, instruction);
			return true;
		}).orElse(false)) {}

		if (session == null) {
			if (restorePending && minecraft.f_91074_ != null) {
				minecraft.m_91118_(minecraft.f_91074_);
				restorePending = false;
			}
			return;
		}
		// Aged before the checks, so elapsedTicks is already 1 on the first tick a session is
		// seen.
		session = session.nextTick();
		if (minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_() || minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().equals(session.dimension)) {
			restore(minecraft, true);
			return;
		}
		// With durationTicks 100 the cutscene ends on the tick elapsedTicks reaches 101.
		if (session.elapsedTicks > session.durationTicks) {
			restore(minecraft, true);
			return;
		}

		Entity camera = minecraft.f_91073_.m_6815_(session.entityNetworkId);
		if (camera == null || !camera.m_20148_().equals(session.entityUuid) || camera.m_213877_()) {
			// The camera entity may arrive after the instruction, so a missing entity is tolerated
			// for up to 60 ticks. Once it has been found, losing it ends the cutscene at once.
			if (session.resolveTicks >= RESOLVE_TIMEOUT_TICKS || session.resolved) {
				restore(minecraft, true);
			}
			return;
		}
		if (!session.resolved) session = session.markResolved();
		// Re-applied every tick so the player cannot switch perspective mid-cutscene.
		minecraft.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
		if (minecraft.m_91288_() != camera) minecraft.m_91118_(camera);
	}

	@SubscribeEvent
	public static void blockInteractions(InputEvent.InteractionKeyMappingTriggered event) {
		if (!isActive()) return;
		event.setSwingHand(false);
		event.setCanceled(true);
	}

	@SubscribeEvent
	public static void freezeMovement(MovementInputUpdateEvent event) {
		if (!isActive()) return;
		Input input = event.getInput();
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
	public static void abortOnEscape(InputEvent.Key event) {
		// Only a fresh Escape press during a cutscene aborts it, and the server is notified.
		if (!isActive() || event.getKey() != GLFW.GLFW_KEY_ESCAPE || event.getAction() != GLFW.GLFW_PRESS) return;
		restore(Minecraft.m_91087_(), true);
	}

	@SubscribeEvent
	public static void renderLetterbox(RenderGuiEvent.Post event) {
		if (session == null) return;
		GuiGraphics graphics = event.getGuiGraphics();
		int width = graphics.m_280182_();
		int height = graphics.m_280206_();
		// A 270-pixel-high screen gives bars of 30, while 180 would give 20 and is raised to 24.
		int barHeight = Math.max(24, height / 9);
		graphics.m_280509_(0, 0, width, barHeight, 0xEA020609);
		graphics.m_280509_(0, height - barHeight, width, height, 0xEA020609);
		graphics.m_280509_(0, barHeight - 1, width, barHeight, 0xFF17636D);
		graphics.m_280509_(0, height - barHeight, width, height - barHeight + 1, 0xFF71572A);
		// Fade alpha is capped at 235, so at elapsedTicks 6 the fade is 0.5 and the overlay alpha
		// is 117.
		float fade = fullScreenFade(session.elapsedTicks, session.durationTicks);
		if (fade > 0.0F) {
			int alpha = Mth.m_14045_((int) (fade * 235.0F), 0, 235);
			graphics.m_280509_(0, 0, width, height, alpha << 24);
		}
		// Text alpha drops by 4 per tick, e.g. 175 at tick 20, and the text is hidden from tick
		// 55.
		if (session.elapsedTicks < 55) {
			int alpha = Mth.m_14045_(255 - session.elapsedTicks * 4, 0, 255);
			int titleColor = (alpha << 24) | 0xF0D27A;
			int hintColor = (alpha << 24) | 0xA8B6BF;
			graphics.m_280653_(Minecraft.m_91087_().f_91062_, Component.m_237115_("screen.tog_ascension.khun_cutscene.title"), width / 2, height - barHeight + 8, titleColor);
			graphics.m_280653_(Minecraft.m_91087_().f_91062_, Component.m_237115_("screen.tog_ascension.khun_cutscene.abort_hint"), width / 2, height - 13, hintColor);
		}
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		// On logout the server is not notified, and queued instructions are dropped so none
		// replays in the next session.
		restore(Minecraft.m_91087_(), false);
		KhunCutsceneClientInbox.clear();
	}

	private static void apply(Minecraft minecraft, KhunCutsceneInstruction instruction) {
		if (instruction.active()) {
			// A repeat of the current cutscene's nonce is ignored, so a duplicate start does not
			// restart it.
			if (session != null && session.nonce.equals(instruction.nonce())) return;
			// Ending a different running cutscene notifies the server about it before the new one
			// takes over.
			restore(minecraft, session != null);
			if (minecraft.f_91073_ == null) return;
			// An open tic-tac-toe screen is closed so the cutscene is not hidden behind it.
			if (minecraft.f_91080_ instanceof KhunTicTacToeScreen) minecraft.m_91152_(null);
			// The current camera type is saved here so restore() can put it back.
			session = new ActiveCutscene(
					instruction.nonce(), instruction.cameraEntityNetworkId(), instruction.cameraEntityUuid(),
					minecraft.f_91073_.m_46472_(), instruction.durationTicks(), 0, 0, false,
					minecraft.f_91066_.m_92176_());
		} else if (session != null && session.nonce.equals(instruction.nonce())) {
			restore(minecraft, false);
		}
	}

	private static void restore(Minecraft minecraft, boolean notifyServer) {
		ActiveCutscene previous = session;
		// Cleared first so isActive() is false before the view and input return to normal.
		session = null;
		if (previous != null) minecraft.f_91066_.m_92157_(previous.previousCameraType);
		if (minecraft.f_91074_ != null) {
			minecraft.m_91118_(minecraft.f_91074_);
			restorePending = false;
		} else {
			restorePending = true;
		}
		// Abort is only sent for a real session and while a connection exists.
		if (notifyServer && previous != null && minecraft.m_91403_() != null) {
			TogNetwork.sendKhunCutsceneAbort(previous.nonce);
		}
	}

	private static float fullScreenFade(int elapsedTicks, int durationTicks) {
		// Ramps from 1 at tick 0 to 0 at tick 12; with duration 100 it ramps up again after tick
		// 88, reaching 1 at tick 100.
		if (elapsedTicks < FADE_TICKS) return 1.0F - elapsedTicks / (float) FADE_TICKS;
		if (elapsedTicks > durationTicks - FADE_TICKS) {
			return (elapsedTicks - (durationTicks - FADE_TICKS)) / (float) FADE_TICKS;
		}
		return 0.0F;
	}

	private record ActiveCutscene(UUID nonce, int entityNetworkId, UUID entityUuid, ResourceKey<Level> dimension,
			int durationTicks, int elapsedTicks, int resolveTicks, boolean resolved, CameraType previousCameraType) {
		/**
		 * resolveTicks stops counting once resolved, so the timeout only measures waiting for the
		 * entity.
		 */
		private ActiveCutscene nextTick() {
			return new ActiveCutscene(
					nonce, entityNetworkId, entityUuid, dimension, durationTicks, elapsedTicks + 1,
					resolved ? resolveTicks : resolveTicks + 1, resolved, previousCameraType);
		}

		private ActiveCutscene markResolved() {
			return new ActiveCutscene(
					nonce, entityNetworkId, entityUuid, dimension, durationTicks, elapsedTicks,
					resolveTicks, true, previousCameraType);
		}
	}
}
