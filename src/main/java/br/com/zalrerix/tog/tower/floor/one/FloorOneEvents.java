package br.com.zalrerix.tog.tower.floor.one;

import br.com.zalrerix.tog.tower.floor.one.cameo.FloorOneCameoService;
import br.com.zalrerix.tog.tower.floor.one.dialogue.FloorOneDialogueService;
import br.com.zalrerix.tog.tower.floor.one.dialogue.FloorOneNarrativeScheduler;
import br.com.zalrerix.tog.tower.floor.one.test.FloorOneBallTestSavedData;
import br.com.zalrerix.tog.tower.floor.one.test.FloorOneBallTestService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Routes Forge game events into the floor-one services.
 */
@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FloorOneEvents {
    private FloorOneEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the END phase only: the arena build and transfer queue, then the
        // scheduled scenes and the ball test.
        if (event.phase == TickEvent.Phase.END) {
            // Order is fixed: the transfer queue runs before the scheduled scenes, and both before
            // the ball test.
            FloorOneTransferService.tick(event.getServer());
            FloorOneNarrativeScheduler.tick(event.getServer());
            FloorOneBallTestService.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The deferred transfer resumes before the scene schedule, the ball test and the cameo
            // loan are reconciled.
            FloorOneTransferService.resumeDeferredOnLogin(player);
            FloorOneNarrativeScheduler.resumeOnLogin(player);
            FloorOneBallTestService.reconcilePlayer(player);
            FloorOneCameoService.reconcileLoan(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A test aborted by death queued a return; the respawned player is sent back here.
        if (event.getEntity() instanceof ServerPlayer player) {
            FloorOneBallTestService.reconcilePlayer(player);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // The dead player cannot be moved now, so the return waits for the respawn.
        if (event.getEntity() instanceof ServerPlayer player) {
            // The open dialogue is cancelled before the ball test is aborted with the DEATH
            // reason.
            FloorOneDialogueService.cancel(player.m_20148_());
            FloorOneBallTestService.abortFor(player, FloorOneBallTestSavedData.AbortReason.DEATH, false);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The pending scene is dropped; resumeOnLogin schedules it again from the story stage.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logout drops both the open dialogue and the scheduled scene, then aborts the test
            // with the LOGOUT reason.
            FloorOneDialogueService.cancel(player.m_20148_());
            FloorOneNarrativeScheduler.cancel(player.m_20148_());
            FloorOneBallTestService.abortFor(player, FloorOneBallTestSavedData.AbortReason.LOGOUT, false);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears the static runtime, so nothing from a stopped server carries into the next one
        // started in the same process.
        FloorOneNarrativeScheduler.clearAll();
        FloorOneDialogueService.clearAll();
    }
}
