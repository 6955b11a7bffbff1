package br.com.zalrerix.tog.tower.floor;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hooks preload into server start and the builds it leaves into every tick, and releases chat
 * throttle state on stop and on logout so the map does not keep departed players.
 */
@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TowerFloorPreloadEvents {
    private TowerFloorPreloadEvents() {
    }

    @SubscribeEvent
    public static void serverStarted(ServerStartedEvent event) {
        TowerFloorPreloadService.start(event.getServer());
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // What the preload left unfinished, or a command started or retried, goes on one slice per
        // tick; floor one's arena is ticked by its transfer service.
        if (event.phase == TickEvent.Phase.END && !TowerFloorPreloadService.suppressPhysicalPreload(event.getServer())) {
            TowerFloorBuildTarget.FLOOR_TWO.tick(event.getServer());
            TowerFloorBuildTarget.FLOOR_THREE.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void serverStopping(ServerStoppingEvent event) {
        TowerFloorLoadingChat.clearAll();
    }

    @SubscribeEvent
    public static void playerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        TowerFloorLoadingChat.clearPlayer(event.getEntity().m_20148_());
    }
}
