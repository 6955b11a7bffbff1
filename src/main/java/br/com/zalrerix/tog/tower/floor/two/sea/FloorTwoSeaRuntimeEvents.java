/*
 * Hooks the sea build into the server lifecycle on the Forge event bus. When the server starts,
 * the build is asked to become ready. After that it advances once per server tick. Both steps are
 * skipped whenever TowerFloorPreloadService says physical preload is suppressed.
 */
package br.com.zalrerix.tog.tower.floor.two.sea;

import br.com.zalrerix.tog.tower.floor.TowerFloorPreloadService;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FloorTwoSeaRuntimeEvents {
    private FloorTwoSeaRuntimeEvents() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!TowerFloorPreloadService.suppressPhysicalPreload(event.getServer())) {
            FloorTwoSeaBuilder.ensureReady(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase passes, so the build advances once per server tick rather than twice.
        if (event.phase == TickEvent.Phase.END
                && !TowerFloorPreloadService.suppressPhysicalPreload(event.getServer())) {
            FloorTwoSeaBuilder.tick(event.getServer());
        }
    }
}
