/*
 * Routes Forge-bus server events to the gate runtime: it registers commands, starts the runtime
 * once the server has started, ticks it once per server tick, and stops it while the server is
 * stopping.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

import br.com.zalrerix.tog.command.GateCommands;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GateRuntimeForgeEvents {

    private GateRuntimeForgeEvents() {
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        GateCommands.register(event);
    }

    @SubscribeEvent
    public static void serverStarted(ServerStartedEvent event) {
        GateRuntime.start(event.getServer());
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Server tick events fire in both the START and END phases; filtering on END runs the gate
        // runtime once per tick, after the tick's other work.
        if (event.phase == TickEvent.Phase.END) {
            GateRuntime.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void serverStopping(ServerStoppingEvent event) {
        GateRuntime.stop(event.getServer());
    }
}
