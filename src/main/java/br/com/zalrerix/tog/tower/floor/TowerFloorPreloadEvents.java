package br.com.zalrerix.tog.tower.floor;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hooks preload into server start, and releases chat throttle state on stop and on logout so the
 * map does not keep departed players.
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
    public static void serverStopping(ServerStoppingEvent event) {
        TowerFloorLoadingChat.clearAll();
    }

    @SubscribeEvent
    public static void playerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        TowerFloorLoadingChat.clearPlayer(event.getEntity().m_20148_());
    }
}
