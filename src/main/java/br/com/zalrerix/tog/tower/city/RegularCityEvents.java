/*
 * Forge server-side event hooks that guard the Regular City. Server ticks, player arrivals and
 * server shutdown are forwarded to RegularCityService. Block breaking, placing, tool use,
 * right-clicks and bucket use are checked against RegularCityService.canModify; when refused, the
 * event is cancelled and deny shows a red protected-plot message. Mob block destruction, explosion
 * block damage, pistons and natural or chunk-generation spawns are suppressed in the city
 * outright, with no plot check. A city pass cannot be dropped by the player it is bound to.
 */
package br.com.zalrerix.tog.tower.city;

import br.com.zalrerix.tog.item.RegularCityPassItem;
import br.com.zalrerix.tog.registry.TogRegistries;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RegularCityEvents {
	private RegularCityEvents() {
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Only the END phase is handled, so the service ticks once per server tick rather than
		// twice.
		if (event.phase == TickEvent.Phase.END) {
			RegularCityService.tick(event.getServer());
		}
	}

	/**
	 * Login, respawn and dimension change all lead to the same onPlayerAvailable call, so whatever
	 * the service does for a player runs again after each of them; non-ServerPlayer entities are
	 * ignored.
	 */
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			RegularCityService.onPlayerAvailable(player);
		}
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			RegularCityService.onPlayerAvailable(player);
		}
	}

	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			RegularCityService.onPlayerAvailable(player);
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		RegularCityService.clearRuntimeState();
	}

	@SubscribeEvent
	public static void onBreak(BlockEvent.BreakEvent event) {
		if (!RegularCityService.isCityDimension(event.getLevel())) {
			return;
		}
		// Breaks by sources that are not a ServerPlayer fall through untouched; a break is
		// cancelled, with a message, only for a player who lacks rights at that position.
		if (event.getPlayer() instanceof ServerPlayer player && !RegularCityService.canModify(player, event.getPos())) {
			event.setCanceled(true);
			deny(player);
		}
	}

	@SubscribeEvent
	public static void onPlace(BlockEvent.EntityPlaceEvent event) {
		if (!RegularCityService.isCityDimension(event.getLevel())) {
			return;
		}
		if (event.getEntity() instanceof ServerPlayer player) {
			boolean denied = !RegularCityService.canModify(player, event.getPos());
			// Multi-block placements are also checked at every replaced snapshot position, so a
			// placement is refused if any one of its blocks lands where the player may not build,
			// even when the clicked position is allowed.
			if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
				denied |= multi.getReplacedBlockSnapshots().stream()
						.map(BlockSnapshot::getPos)
						.anyMatch(position -> !RegularCityService.canModify(player, position));
			}
			if (denied) {
				event.setCanceled(true);
				deny(player);
			}
		}
	}

	@SubscribeEvent
	public static void onToolModification(BlockEvent.BlockToolModificationEvent event) {
		// Tool modification, such as stripping or tilling in place, follows the same rule as
		// breaking.
		if (RegularCityService.isCityDimension(event.getLevel())
				&& event.getPlayer() instanceof ServerPlayer player
				&& !RegularCityService.canModify(player, event.getPos())) {
			event.setCanceled(true);
			deny(player);
		}
	}

	@SubscribeEvent
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !RegularCityService.isCity(player.m_284548_())) {
			return;
		}
		// A successful claim consumes the click, so the block's own interaction does not also run,
		// and no deny message is sent.
		if (RegularCityService.claimPlot(player, event.getPos())) {
			event.setCanceled(true);
			return;
		}
		// Only positions inside a plot are guarded here; right-clicks on roads or outside the
		// district pass through.
		if (RegularCityPlots.at(event.getPos()).isPresent() && !RegularCityService.canModify(player, event.getPos())) {
			event.setCanceled(true);
			deny(player);
		}
	}

	@SubscribeEvent
	public static void onBucket(FillBucketEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| !RegularCityService.isCity(player.m_284548_())
				|| !(event.getTarget() instanceof BlockHitResult hit)) {
			return;
		}
		// The fluid ends up in the block next to the clicked face.
		BlockPos target = hit.m_82425_().m_121945_(hit.m_82434_());
		// Permission is judged at the adjacent target rather than the clicked block, so a bucket
		// aimed at a plot edge is checked against the neighbouring cell.
		if (!RegularCityService.canModify(player, target)) {
			event.setCanceled(true);
			deny(player);
		}
	}

	@SubscribeEvent
	public static void onLivingDestroyBlock(LivingDestroyBlockEvent event) {
		// Any living entity destroying blocks in the city is cancelled, whatever plot the block is
		// in.
		if (RegularCityService.isCity(event.getEntity().m_9236_())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onExplosion(ExplosionEvent.Detonate event) {
		if (RegularCityService.isCity(event.getLevel())) {
			// Clearing the affected list keeps the explosion event going but removes every block
			// from it, so it destroys no block in the city.
			event.getAffectedBlocks().clear();
		}
	}

	@SubscribeEvent
	public static void onPiston(PistonEvent.Pre event) {
		// Pistons are cancelled everywhere in the city dimension, including on a player's own
		// plot.
		if (RegularCityService.isCityDimension(event.getLevel())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onNaturalMob(MobSpawnEvent.FinalizeSpawn event) {
		MobSpawnType reason = event.getSpawnType();
		// Only NATURAL and CHUNK_GENERATION spawns are cancelled; other spawn types in the city
		// proceed.
		if (RegularCityService.isCityDimension(event.getLevel())
				&& (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION)) {
			event.setSpawnCancelled(true);
		}
	}

	@SubscribeEvent
	public static void onPassToss(ItemTossEvent event) {
		// Only a pass bound to the tossing player's own id is kept; a pass bound to anyone else
		// drops normally.
		if (event.getPlayer() instanceof ServerPlayer player
				&& event.getEntity().m_32055_().m_150930_(TogRegistries.REGULAR_CITY_PASS.get())
				&& RegularCityPassItem.isBoundTo(event.getEntity().m_32055_(), player.m_20148_())) {
			// Cancelling the toss stops the drop, so the next call hands the stack back to the
			// player, and a soulbound notice follows.
			event.setCanceled(true);
			player.m_150109_().m_150079_(event.getEntity().m_32055_());
			player.m_5661_(Component.m_237115_(
					"message.tog_ascension.regular_city.pass_soulbound")
					.m_130940_(ChatFormatting.LIGHT_PURPLE),
					true);
		}
	}

	/**
	 * Shared refusal feedback: a translated protected-plot message in red.
	 */
	private static void deny(ServerPlayer player) {
		player.m_5661_(Component.m_237115_("message.tog_ascension.regular_city.plot.protected")
				.m_130940_(ChatFormatting.RED), true);
	}
}
