/*
 * Routes Forge server events into the floor-two services. The end of each server tick drives
 * progression, while deaths, logouts, dimension changes, logins and respawns cancel or resume a
 * player's dialogue, Khun game and test progress. Attacks can be cancelled for the shinsoo test or
 * between battle participants, and server shutdown clears the services' static state.
 */
package br.com.zalrerix.tog.tower.floor.two;

import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.progression.SequentialTestSavedData;
import br.com.zalrerix.tog.tower.floor.two.dialogue.FloorTwoDialogueService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "tog_ascension", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FloorTwoProgressionEvents {
    private FloorTwoProgressionEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so progression ticks once per server tick rather than
        // twice.
        if (event.phase == TickEvent.Phase.END) {
            FloorTwoProgressionService.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof RegularEntity regular) {
            FloorTwoProgressionService.onRegularDeath(regular);
        } else if (event.getEntity() instanceof ServerPlayer player) {
            FloorTwoDialogueService.cancel(player.m_20148_());
            FloorTwoKhunService.cancel(player);
            FloorTwoProgressionService.pauseFor(player, SequentialTestSavedData.RecoveryReason.DEATH);
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // The shinsoo test check runs first and returns at once; the PvP rule only sees hits the
        // test did not already cancel.
        if (FloorTwoShinsooTestService.shouldBlockDamage(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        // Both the target and whatever getSource().m_7639_() returns must be ServerPlayer
        // instances, or the hit is left alone.
        if (!(event.getEntity() instanceof ServerPlayer target)
                || !(event.getSource().m_7639_() instanceof ServerPlayer attacker)) {
            return;
        }
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(target.f_8924_);
        if (shouldBlockParticipantPvp(target.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO),
                attacker.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO),
                target.m_9236_() == attacker.m_9236_(), battle.phase(),
                battle.containsParticipant(target.m_20148_()), battle.containsParticipant(attacker.m_20148_()))) {
            event.setCanceled(true);
        }
    }

    static boolean shouldBlockParticipantPvp(boolean targetInFloorTwo, boolean attackerInFloorTwo,
                                             boolean sameLevel, FloorTwoBattleSavedData.Phase phase,
                                             boolean targetParticipant, boolean attackerParticipant) {
        // Decides from plain values, with no level or entity needed. Two participants in the same
        // floor-two level during a phase whose testRunning is true are blocked. A non-participant
        // attacker, or the same pair in another phase, is not.
        return targetInFloorTwo && attackerInFloorTwo && sameLevel && phase.testRunning()
                && targetParticipant && attackerParticipant;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            FloorTwoDialogueService.cancel(player.m_20148_());
            // Uses the UUID overload of cancel, which sends nothing to the departing player.
            FloorTwoKhunService.cancel(player.m_20148_());
            FloorTwoProgressionService.pauseFor(player, SequentialTestSavedData.RecoveryReason.LOGOUT);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            FloorTwoProgressionService.onPlayerAvailable(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            FloorTwoProgressionService.onPlayerAvailable(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            FloorTwoDialogueService.cancel(player.m_20148_());
            // The player overload sends CLOSED. Progression then hears of the dimension change
            // before it is paused with LEFT_FLOOR.
            FloorTwoKhunService.cancel(player);
            FloorTwoProgressionService.onPlayerChangedDimension(player);
            FloorTwoProgressionService.pauseFor(player, SequentialTestSavedData.RecoveryReason.LEFT_FLOOR);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static maps in the dialogue and Khun services outlive one server run in the same
        // JVM, so they are emptied after progression has handled the stop.
        FloorTwoProgressionService.onServerStopped(event.getServer());
        FloorTwoDialogueService.clearAll();
        FloorTwoKhunService.clearAll();
    }
}
