package br.com.zalrerix.tog.tower.floor.two.ship;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge bus by annotation, so onServerTick runs for every server tick without
 * adding a listener by hand.
 */
@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FloorTwoShipRuntimeEvents {
    private FloorTwoShipRuntimeEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Once per tick, at END only; the service itself skips the ship build while physical
        // preload is suppressed.
        if (event.phase == TickEvent.Phase.END) {
            FloorTwoShipService.tick(event.getServer());
        }
    }
}
