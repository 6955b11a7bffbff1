/*
 * Queues players for a move to Floor One and advances each queued transfer once per server tick.
 * request and resumeDeferredOnLogin add a player to the bounded queue in FloorOneArenaSavedData.
 * Once that data reports ready, tick makes sure the residents exist and then processes each queued
 * online player. It teleports the player, confirms arrival against their invitation profile, and
 * either completes or defers the transfer. Attempt counters and next-attempt times are kept in the
 * arena data between ticks, and limits and delays come from FloorOneTransferRetryPolicy.
 */
package br.com.zalrerix.tog.tower.floor.one;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.InvitationState;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.tower.floor.TowerFloorBuildTarget;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.TowerFloorLoadingChat;
import br.com.zalrerix.tog.tower.floor.one.dialogue.FloorOneDialogueService;
import br.com.zalrerix.tog.tower.floor.one.dialogue.FloorOneNarrativeScheduler;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FloorOneTransferService {
    private static final Logger LOGGER = LoggerFactory.getLogger(FloorOneTransferService.class);

    private FloorOneTransferService() {
    }

    /**
     * Returns true only once the player is queued. A BLOCKED phase or a queue refusal shows a red
     * action-bar message and returns false.
     */
    public static boolean request(ServerPlayer player) {
        FloorOneArenaSavedData data = FloorOneArenaSavedData.get(player.f_8924_);
        if (data.phase() == FloorOneArenaSavedData.Phase.BLOCKED) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.floor_one.blocked").m_130940_(ChatFormatting.RED), true);
            return false;
        }
        if (!data.queueTransfer(player.m_20148_())) {
            LOGGER.error("Floor One transfer queue rejected {} at its bounded capacity.",
                    player.m_36316_().getName());
            player.m_5661_(Component.m_237115_("message.tog_ascension.entry.transfer_failed")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        TowerFloorLoadingChat.report(player, TowerFloorBuildTarget.FLOOR_ONE, true);
        return true;
    }

    /**
     * Acts only for players whose transfer was deferred earlier. A refusal from the queue is only
     * logged, and nothing is shown to the player.
     */
    public static void resumeDeferredOnLogin(ServerPlayer player) {
        FloorOneArenaSavedData data = FloorOneArenaSavedData.get(player.f_8924_);
        if (!data.isDeferredTransfer(player.m_20148_())) {
            return;
        }
        if (data.queueTransfer(player.m_20148_())) {
            LOGGER.info("Resuming one bounded Floor One transfer recovery cycle for {} after login.",
                    player.m_36316_().getName());
        } else {
            LOGGER.error("Could not resume deferred Floor One transfer for {} because the bounded queue rejected it.",
                    player.m_36316_().getName());
        }
    }

    public static void tick(MinecraftServer server) {
        FloorOneArenaSavedData data = FloorOneArenaSavedData.get(server);
        data.tick(server);
        // Until the arena data is ready, queued players only receive progress reports and no
        // transfer step runs.
        if (!data.ready()) {
            reportPendingPlayers(server, data);
            return;
        }
        ServerLevel floor = server.m_129880_(TowerFloorKeys.FLOOR_ONE);
        if (floor == null) {
            return;
        }
        boolean floorOccupied = server.m_6846_().m_11314_().stream()
                .anyMatch(onlinePlayer -> onlinePlayer.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_ONE));
        // Residents are ensured only when someone is queued or already on the floor, so resident
        // recovery and its chunk loading do not run on an idle server.
        if (data.pendingTransfers().isEmpty() && !floorOccupied) {
            return;
        }
        FloorOneResidentSavedData.get(server).ensureResidents(floor);
        // Game time comes from the overworld, the same clock used for every stored next-attempt
        // time.
        long gameTime = server.m_129783_().m_46467_();
        for (UUID playerId : data.pendingTransfers()) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            // Offline players are skipped but stay in the queue, so their transfer resumes on a
            // later tick once they are back online.
            if (player == null) {
                continue;
            }
            TowerFloorLoadingChat.report(player, TowerFloorBuildTarget.FLOOR_ONE, false);
            processPendingTransfer(data, floor, player, gameTime);
            // A player who is no longer queued after this step, because the transfer was completed
            // or deferred, has their loading chat cleared.
            if (!data.pendingTransfers().contains(playerId)) {
                TowerFloorLoadingChat.clear(playerId, TowerFloorBuildTarget.FLOOR_ONE);
            }
        }
    }

    private static void reportPendingPlayers(MinecraftServer server, FloorOneArenaSavedData data) {
        for (UUID playerId : data.pendingTransfers()) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) {
                TowerFloorLoadingChat.report(player, TowerFloorBuildTarget.FLOOR_ONE, false);
            }
        }
    }

    private static void processPendingTransfer(FloorOneArenaSavedData data, ServerLevel floor, ServerPlayer player,
            long gameTime) {
        UUID playerId = player.m_20148_();
        FloorOneArenaSavedData.TransferRetryState retry = data.transferRetryState(playerId);
        // An attempt whose backoff has not elapsed does nothing this tick.
        if (!FloorOneTransferRetryPolicy.isDue(gameTime, retry.nextAttemptGameTime())) {
            return;
        }

        // A player already on the floor skips teleporting and goes straight to confirmation. This
        // covers arrivals on an earlier tick or by any other route.
        boolean inFloorOne = player.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_ONE);
        if (inFloorOne) {
            data.recordPhysicalArrival(playerId);
            attemptArrivalConfirmation(data, player, gameTime);
            return;
        }

        // inFloorOne is false at this point, so the teleport is refused only when the player has
        // arrived before or has used both attempts.
        if (!FloorOneTransferRetryPolicy.shouldAttemptTeleport(false, retry.physicallyArrived(),
                retry.teleportAttempts())) {
            if (!retry.physicallyArrived()) {
                deferAfterExhaustion(data, player, false, "physical arrival");
                return;
            }
            // A player who arrived and then left is deferred with physicallyArrived true, so that
            // they are not teleported a second time.
            data.deferTransfer(playerId, true);
            LOGGER.warn("Deferred Floor One transfer recovery for {} because the player left the destination after arrival; no repeat teleport was attempted.",
                    player.m_36316_().getName());
            return;
        }

        // The target is the centre of the block 37 blocks toward negative Z from the anchor, 2
        // blocks above it.
        double x = FloorOneArenaSavedData.anchor().m_123341_() + 0.5;
        double y = FloorOneArenaSavedData.anchor().m_123342_() + 2;
        double z = FloorOneArenaSavedData.anchor().m_123343_() - 37 + 0.5;
        player.m_8999_(floor, x, y, z, 0.0F, 0.0F);
        // Arrival is checked straight after the teleport call, on this same tick.
        boolean arrived = player.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_ONE);
        int completedAttempts = retry.teleportAttempts() + 1;
        // On arrival, the next attempt is set to now so that confirmation is not delayed. On
        // failure at tick 1000, the first attempt reschedules to tick 1020, and a second failure
        // exhausts the limit and defers the transfer.
        long nextAttempt = arrived
                ? gameTime
                : FloorOneTransferRetryPolicy.nextTeleportAttemptGameTime(gameTime, completedAttempts);
        FloorOneArenaSavedData.TransferRetryState updated = data.recordTeleportAttempt(playerId, nextAttempt,
                arrived);

        if (arrived) {
            attemptArrivalConfirmation(data, player, gameTime);
        } else if (FloorOneTransferRetryPolicy.teleportAttemptsExhausted(updated.teleportAttempts())) {
            deferAfterExhaustion(data, player, false, "physical arrival");
        } else {
            LOGGER.warn("Floor One teleport attempt {}/{} for {} did not reach the destination; next attempt is deferred until game tick {}.",
                    updated.teleportAttempts(),
                    FloorOneTransferRetryPolicy.MAX_TELEPORT_ATTEMPTS,
                    player.m_36316_().getName(),
                    updated.nextAttemptGameTime());
        }
    }

    private static void attemptArrivalConfirmation(FloorOneArenaSavedData data, ServerPlayer player, long gameTime) {
        UUID playerId = player.m_20148_();
        Optional<ITowerPlayerData> profile = TowerPlayerService.find(player);
        // An already CONSUMED invitation completes the transfer without showing the arrival card
        // or scheduling the narrative again.
        if (profile.isPresent() && profile.get().invitationState() == InvitationState.CONSUMED) {
            data.completeTransfer(playerId);
            return;
        }

        // Confirmation needs an existing profile with an ACCEPTED invitation, and
        // confirmFloorOneArrival must also return true. A missing profile counts as a failure.
        boolean confirmed = profile.isPresent()
                && profile.get().invitationState() == InvitationState.ACCEPTED
                && TowerPlayerService.confirmFloorOneArrival(player);
        if (confirmed) {
            data.completeTransfer(playerId);
            FloorOneDialogueService.showFloorOneArrivalCard(player);
            FloorOneNarrativeScheduler.scheduleArrival(player);
            return;
        }

        // Failed confirmations are counted separately from teleports. From tick 2000 they
        // reschedule to ticks 2005, 2020 and 2080, and the fourth failure defers the player with
        // physicallyArrived true.
        FloorOneArenaSavedData.TransferRetryState retry = data.transferRetryState(playerId);
        int completedAttempts = retry.confirmationAttempts() + 1;
        long nextAttempt = FloorOneTransferRetryPolicy.nextConfirmationAttemptGameTime(gameTime, completedAttempts);
        FloorOneArenaSavedData.TransferRetryState updated = data.recordConfirmationFailure(playerId, nextAttempt);
        if (FloorOneTransferRetryPolicy.confirmationAttemptsExhausted(updated.confirmationAttempts())) {
            deferAfterExhaustion(data, player, true, "profile confirmation");
        } else {
            LOGGER.warn("Floor One arrival confirmation attempt {}/{} for {} failed; the player is already in the destination and will not be teleported again. Next confirmation is deferred until game tick {}.",
                    updated.confirmationAttempts(),
                    FloorOneTransferRetryPolicy.MAX_CONFIRMATION_ATTEMPTS,
                    player.m_36316_().getName(),
                    updated.nextAttemptGameTime());
        }
    }

    /**
     * Moves the player out of the active queue and records whether they had reached the floor.
     * That flag is what later stops resumeDeferredOnLogin from causing a repeat teleport.
     */
    private static void deferAfterExhaustion(FloorOneArenaSavedData data, ServerPlayer player,
            boolean physicallyArrived, String failedStep) {
        data.deferTransfer(player.m_20148_(), physicallyArrived);
        LOGGER.error("Floor One transfer for {} exhausted its bounded {} retries and was moved out of the active queue. "
                + "No story arrival was committed. A new login or explicit request can start one fresh bounded recovery cycle.",
                player.m_36316_().getName(), failedStep);
    }
}
