/*
 * Forwards Forge server events to LighthouseSessionService: the END phase of each server tick
 * drives tick, and a server player's damage, death, dimension change or logout stops their session
 * with the matching end reason. Logout also clears that player, and a stopped server clears
 * everything.
 */
package br.com.zalrerix.tog.skill.lighthouse;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LighthouseRuntimeEvents {
    private LighthouseRuntimeEvents() {
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Filtering to END makes tick run once per server tick instead of in both phases.
        if (event.phase == TickEvent.Phase.END) {
            LighthouseSessionService.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void damaged(LivingHurtEvent event) {
        // Only positive damage amounts count, so a zero-damage hurt leaves the session running.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getAmount() > 0.0F) {
            LighthouseSessionService.stop(player,
                    LighthouseCameraEndReason.DAMAGED);
        }
    }

    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LighthouseSessionService.stop(player,
                    LighthouseCameraEndReason.DIED);
        }
    }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LighthouseSessionService.stop(player,
                    LighthouseCameraEndReason.DIMENSION_CHANGED);
        }
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // stop with LOGOUT is called first, then clearPlayer with the player's m_20148_.
            LighthouseSessionService.stop(player,
                    LighthouseCameraEndReason.LOGOUT);
            LighthouseSessionService.clearPlayer(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // No stop call is made here, so this class never sends SERVER_STOPPED.
        LighthouseSessionService.clearAll();
    }
}
