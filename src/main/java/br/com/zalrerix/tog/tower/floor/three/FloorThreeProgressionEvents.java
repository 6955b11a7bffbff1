/*
 * Forwards Forge events to FloorThreeProgressionService: each server tick's END phase drives the
 * service, login, respawn and dimension change all hand the player back through onPlayerAvailable,
 * and death and logout pause them with a recovery reason. The class holds no state of its own.
 * Because several events share onPlayerAvailable, it can run more than once for the same player,
 * for example after a death and the respawn that follows.
 */
package br.com.zalrerix.tog.tower.floor.three;

import br.com.zalrerix.tog.tower.floor.progression.SequentialTestSavedData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Routes Forge game events into the floor-three service.
 */
@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FloorThreeProgressionEvents {
    /**
     * Never instantiated; the subscriber annotation registers the static handlers.
     */
    private FloorThreeProgressionEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Server ticks fire at START and END; checking END runs the service exactly once per tick.
        if (event.phase == TickEvent.Phase.END) {
            FloorThreeProgressionService.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            FloorThreeProgressionService.onPlayerAvailable(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            FloorThreeProgressionService.onPlayerAvailable(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Leaving the floor is paused by the service's own reconciliation (LEFT_FLOOR).
        if (event.getEntity() instanceof ServerPlayer player) {
            // Called for every dimension change, whether into the floor or out of it.
            FloorThreeProgressionService.onPlayerAvailable(player);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Death and logout pass different recovery reasons to the same pause call.
            FloorThreeProgressionService.pauseFor(player, SequentialTestSavedData.RecoveryReason.DEATH);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            FloorThreeProgressionService.pauseFor(player, SequentialTestSavedData.RecoveryReason.LOGOUT);
        }
    }
}
