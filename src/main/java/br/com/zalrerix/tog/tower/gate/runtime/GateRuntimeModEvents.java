/*
 * Registers the gate chunk ticket validation callback during common setup on the mod bus.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GateRuntimeModEvents {

    private GateRuntimeModEvents() {
    }

    @SubscribeEvent
    public static void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the registration to the main thread instead of running it during
        // Forge's parallel setup dispatch.
        event.enqueueWork(GateChunkTicketController::registerValidationCallback);
    }
}
