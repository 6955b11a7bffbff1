/*
 * Drives each player's floor-three test. It moves an eligible player from the regular city onto
 * floor three, runs a timed route through the relay nodes to a finish point, and commits
 * completion. Per-player state lives in FloorThreeTestSavedData: queued transfers, transfer retry
 * state and test sessions. The player's story stage from TowerPlayerService gates every step. tick
 * handles queued transfers, pauses the sessions of owners who are not online, and then reconciles
 * each online player. reconcilePlayer picks recovery, start, relay activation, timeout or
 * completion from the stage and the session phase, and transfers only go ahead once
 * FloorThreeBuilder reports READY.
 */
package br.com.zalrerix.tog.tower.floor.three;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.tower.floor.TowerFloorBuildTarget;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.TowerFloorLoadingChat;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildPhase;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildStatus;
import br.com.zalrerix.tog.tower.floor.progression.SequentialTestSavedData;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class FloorThreeProgressionService {
    public static final long COMPLETION_XP = 1_250L;
    /**
     * Kept squared so near() can compare against the squared distance directly: a radius of 3.5
     * blocks gives 12.25.
     */
    private static final double NODE_RADIUS_SQUARED = 3.5D * 3.5D;
    /**
     * showTarget emits particles only on level ticks that are a multiple of this value.
     */
    private static final int PARTICLE_INTERVAL_TICKS = 10;
    private static final double ORPHAN_RECOVERY_MARGIN = 2.0D;

    private FloorThreeProgressionService() {
    }

    /**
     * Returns true once the player is queued or already pending. It returns false for any stage
     * other than REGULAR_CITY_UNLOCKED, for a blocked build or blocked saved data, and when
     * queueTransfer refuses. notify only controls the chat output; if the build is not READY yet,
     * processTransfers picks the queued player up on a later tick.
     */
    public static boolean requestTransfer(ServerPlayer player, boolean notify) {
        if (storyStage(player) != StoryStage.REGULAR_CITY_UNLOCKED) return false;
        FloorBuildStatus build = FloorThreeBuilder.status(player.f_8924_);
        if (build.phase() == FloorBuildPhase.BLOCKED) {
            if (notify) player.m_5661_(Component.m_237115_("message.tog_ascension.floor_three.build_blocked").m_130940_(ChatFormatting.RED), false);
            return false;
        }
        FloorThreeTestSavedData data = FloorThreeTestSavedData.get(player.f_8924_);
        if (data.blocked()) {
            if (notify) player.m_5661_(Component.m_237115_("message.tog_ascension.floor_three.build_blocked").m_130940_(ChatFormatting.RED), false);
            return false;
        }
        // Readiness is requested before queuing, and the phase is read again on the transfer line
        // because this call may have moved the build on.
        FloorThreeBuilder.ensureReady(player.f_8924_);
        // An already-pending player skips queueTransfer, so a repeated request still returns true.
        if (!data.pendingTransfers().contains(player.m_20148_()) && !data.queueTransfer(player.m_20148_())) return false;
        if (notify) TowerFloorLoadingChat.report(player, TowerFloorBuildTarget.FLOOR_THREE, true);
        if (FloorThreeBuilder.status(player.f_8924_).phase() == FloorBuildPhase.READY) tryTransfer(player, data);
        return true;
    }

    /** Per-tick driver: pending transfers, pausing sessions of offline owners, and player reconciliation. */
    public static void tick(MinecraftServer server) {
        FloorThreeTestSavedData data = FloorThreeTestSavedData.get(server);
        // Transfers run before pausing and reconciliation, so a player who arrives this tick is
        // reconciled in the same tick.
        processTransfers(server, data);
        long gameTime = server.m_129783_().m_46467_();
        // Sessions whose owner is not in the online player list are paused with RESTART_RECOVERY;
        // reconcilePlayer later resumes them through recoverToCheckpoint.
        for (UUID ownerId : data.sessionOwners()) {
            if (server.m_6846_().m_11259_(ownerId) == null) {
                data.pause(ownerId, SequentialTestSavedData.RecoveryReason.RESTART_RECOVERY, gameTime);
            }
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) reconcilePlayer(player);
    }

    public static void onPlayerAvailable(ServerPlayer player) {
        FloorThreeTestSavedData data = FloorThreeTestSavedData.get(player.f_8924_);
        Optional<StoryStage> knownStage = TowerPlayerService.find(player).map(
                ITowerPlayerData::storyStage);
        // The player counts as already arrived when inside the authored bounds or when the stored
        // stage is REGULAR_CITY_UNLOCKED or committed. With no stored data, only position decides.
        boolean physicallyArrived = insideAuthoredDestination(player) || knownStage
                .filter(stage -> stage == StoryStage.REGULAR_CITY_UNLOCKED
                        || transferAlreadyCommitted(stage))
                .isPresent();
        data.rearmTransfer(player.m_20148_(), physicallyArrived);
        reconcilePlayer(player);
    }

    /** Server-side reconciliation of one player's floor-three progression state. */
    public static void reconcilePlayer(ServerPlayer player) {
        StoryStage stage = storyStage(player);
        FloorThreeTestSavedData data = FloorThreeTestSavedData.get(player.f_8924_);
        // On success the player has just been committed and placed, so the rest of this pass is
        // skipped.
        if (stage == StoryStage.REGULAR_CITY_UNLOCKED && recoverOrphanedArrival(player, data)) return;
        if (stage == StoryStage.F3_PASSED) {
            data.recordCommittedCompletion(player.m_20148_());
            TowerPlayerService.completeVerticalSlice(player);
            // The stage is read again so the vertical-slice check below sees the advance if
            // completeVerticalSlice took effect.
            stage = storyStage(player);
        }
        if (stage == StoryStage.VERTICAL_SLICE_COMPLETE) {
            data.recordCommittedCompletion(player.m_20148_());
            return;
        }
        if (stage != StoryStage.F3_TEST_ACTIVE) return;

        long gameTime = player.f_8924_.m_129783_().m_46467_();
        // Creates the session at node 0 if it is missing, so a status exists for the checks below.
        data.ensureSession(player.m_20148_(), 0, gameTime);
        Optional<SequentialTestSavedData.SessionStatus> status = data.status(player.m_20148_());
        // A dead player's session is left untouched until they are alive again.
        if (status.isEmpty() || !player.m_6084_()) return;
        SequentialTestSavedData.SessionStatus session = status.get();
        if (!player.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_THREE)) {
            data.pause(player.m_20148_(), SequentialTestSavedData.RecoveryReason.LEFT_FLOOR, gameTime);
            recoverToCheckpoint(player, data);
            return;
        }
        // The session is read again after recovery so the phase set by resume is used below; if
        // recovery fails, the old snapshot stays.
        if (session.phase() == SequentialTestSavedData.Phase.PAUSED) {
            recoverToCheckpoint(player, data);
            session = data.status(player.m_20148_()).orElse(session);
        }
        // Checked after recovery so a player just moved to a checkpoint is judged at the new
        // position.
        if (fellOutOfArchive(player)) {
            data.pause(player.m_20148_(), SequentialTestSavedData.RecoveryReason.FALL, gameTime);
            recoverToCheckpoint(player, data);
            return;
        }
        if (session.phase() == SequentialTestSavedData.Phase.WAITING_START) {
            showTarget(player.m_284548_(), FloorThreeBlueprint.BROKEN_LIGHTHOUSE_TEST_START);
            if (near(player, FloorThreeBlueprint.BROKEN_LIGHTHOUSE_TEST_START)
                    && data.begin(player.m_20148_(), gameTime)) {
                player.m_6330_(SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 0.8F);
                player.m_5661_(Component.m_237115_("message.tog_ascension.floor_three.started")
                        .m_130940_(ChatFormatting.GOLD), false);
            }
            return;
        }
        if (session.phase() != SequentialTestSavedData.Phase.ACTIVE) return;
        // Timeout is checked before relay progress, so a late relay touch on the expiring tick
        // does not count.
        if (data.timedOut(player.m_20148_(), gameTime)) {
            data.resetAfterTimeout(player.m_20148_(), gameTime);
            player.m_5661_(Component.m_237115_("message.tog_ascension.floor_three.timeout")
                    .m_130940_(ChatFormatting.RED), false);
            recoverToCheckpoint(player, data);
            return;
        }
        // Progress is observed once every 20 ticks of server game time.
        if (gameTime % 20L == 0L) data.observe(player.m_20148_(), gameTime);
        // nextNode reaches RELAY_NODES.size() once every relay is done. With four relays, for
        // example, nextNode 0 to 3 target relays and 4 targets the finish.
        if (session.nextNode() < FloorThreeBlueprint.RELAY_NODES.size()) {
            BlockPos relay = FloorThreeBlueprint.RELAY_NODES.get(session.nextNode());
            showTarget(player.m_284548_(), relay);
            if (near(player, relay)) activateRelay(player, session.nextNode(), ActivationSource.PROXIMITY);
            return;
        }
        showTarget(player.m_284548_(), FloorThreeBlueprint.BROKEN_LIGHTHOUSE_TEST_FINISH);
        // Standing near the finish is not enough; the saved data must also report that the route
        // is ready to finish.
        if (data.readyToFinish(player.m_20148_())
                && near(player, FloorThreeBlueprint.BROKEN_LIGHTHOUSE_TEST_FINISH)) {
            complete(player, data);
        }
    }

    /** Relay activation entry point for a lighthouse terminal. */
    public static boolean activateRelayFromFutureLighthouse(ServerPlayer owner, int relayIndex) {
        return activateRelay(owner, relayIndex, ActivationSource.LIGHTHOUSE);
    }

    public static void pauseFor(ServerPlayer player, SequentialTestSavedData.RecoveryReason reason) {
        // Does nothing unless the player is in the active test stage.
        if (storyStage(player) != StoryStage.F3_TEST_ACTIVE) return;
        FloorThreeTestSavedData.get(player.f_8924_).pause(player.m_20148_(), reason, player.f_8924_.m_129783_().m_46467_());
    }

    /**
     * While the build is not READY, pending players only receive a loading report. Once it is
     * READY, each online pending player gets a transfer attempt, and the loading chat is cleared
     * when they leave the pending set. Offline players stay queued.
     */
    private static void processTransfers(MinecraftServer server, FloorThreeTestSavedData data) {
        if (FloorThreeBuilder.status(server).phase() != FloorBuildPhase.READY) {
            for (UUID ownerId : data.pendingTransfers()) {
                ServerPlayer player = server.m_6846_().m_11259_(ownerId);
                if (player != null) {
                    TowerFloorLoadingChat.report(player, TowerFloorBuildTarget.FLOOR_THREE, false);
                }
            }
            return;
        }
        for (UUID ownerId : data.pendingTransfers()) {
            ServerPlayer player = server.m_6846_().m_11259_(ownerId);
            if (player == null) continue;
            TowerFloorLoadingChat.report(player, TowerFloorBuildTarget.FLOOR_THREE, false);
            tryTransfer(player, data);
            if (!data.pendingTransfers().contains(ownerId)) {
                TowerFloorLoadingChat.clear(ownerId, TowerFloorBuildTarget.FLOOR_THREE);
            }
        }
    }

    /**
     * Returns true only when the player's stage is committed. That happens either because an
     * earlier attempt already committed it or because this attempt landed them inside the authored
     * bounds and activated the test.
     */
    private static boolean tryTransfer(ServerPlayer player, FloorThreeTestSavedData data) {
        ServerLevel level = player.f_8924_.m_129880_(TowerFloorKeys.FLOOR_THREE);
        if (level == null || FloorThreeBuilder.status(player.f_8924_).phase() != FloorBuildPhase.READY) return false;
        UUID playerId = player.m_20148_();
        long gameTime = player.f_8924_.m_129783_().m_46467_();
        Vec3 entry = Vec3.m_82539_(FloorThreeBlueprint.ENTRY_CHECKPOINT);
        boolean onFloorThree = insideAuthoredDestination(player);
        Optional<StoryStage> observedStage = TowerPlayerService.find(player).map(ITowerPlayerData::storyStage);
        // A stage at or past F3_TEST_ACTIVE means the commit already happened, so the pending
        // entry is dropped instead of teleporting again.
        if (observedStage.isPresent() && transferAlreadyCommitted(observedStage.get())) {
            data.completeTransfer(playerId);
            TowerFloorLoadingChat.clear(playerId, TowerFloorBuildTarget.FLOOR_THREE);
            if (observedStage.get() == StoryStage.F3_TEST_ACTIVE) data.ensureSession(playerId, 0, gameTime);
            return true;
        }
        boolean commandDue = data.transferAttemptDue(playerId, gameTime);
        boolean previouslyArrived = data.transferRetryState(playerId).physicallyArrived();
        boolean sourceAuthorized = observedStage.filter(stage -> stage == StoryStage.REGULAR_CITY_UNLOCKED).isPresent();
        // Whether to wait, teleport or only confirm is decided by transferAction from these four
        // flags.
        SequentialTestSavedData.TransferAction action = SequentialTestSavedData.transferAction(
                onFloorThree, previouslyArrived, sourceAuthorized, commandDue);
        if (action == SequentialTestSavedData.TransferAction.WAIT) {
            // A due WAIT records an attempt, which moves the retry timer on, only when the source
            // stage is not authorized or the player already arrived.
            if (commandDue && (!sourceAuthorized || previouslyArrived)) {
                data.recordTransferAttempt(playerId, gameTime, onFloorThree);
            }
            return false;
        }
        // Every non-WAIT action records the attempt before the player is moved.
        data.recordTransferAttempt(playerId, gameTime, onFloorThree);
        if (action == SequentialTestSavedData.TransferAction.TELEPORT_THEN_CONFIRM) {
            player.m_8999_(level, entry.f_82479_, entry.f_82480_, entry.f_82481_, 0.0F, 0.0F);
            // Re-checked after the teleport because landing outside the authored bounds must not
            // count as arrival.
            onFloorThree = insideAuthoredDestination(player);
        }
        if (!onFloorThree) return false;
        // Arrival is marked before the stage commit, so a failed activation is retried with
        // previouslyArrived set.
        data.markTransferPhysicallyArrived(playerId);

        // A refused activation still finishes arrival if the stage read back shows the commit
        // already happened.
        if (!TowerPlayerService.activateFloorThreeTest(player)) {
            Optional<StoryStage> afterCommit = TowerPlayerService.find(player).map(ITowerPlayerData::storyStage);
            if (afterCommit.isEmpty() || !transferAlreadyCommitted(afterCommit.get())) return false;
        }
        finishArrival(player, data, level, entry, gameTime);
        return true;
    }

    /**
     * Handles a city-stage player already standing on floor three; canRecoverOrphanedTransfer
     * decides from the stage, pending, position and build flags. If activation fails, the player
     * is queued with an attempt recorded as arrived, and false lets reconcilePlayer continue.
     */
    private static boolean recoverOrphanedArrival(ServerPlayer player, FloorThreeTestSavedData data) {
        boolean buildReady = FloorThreeBuilder.status(player.f_8924_).phase() == FloorBuildPhase.READY;
        if (!SequentialTestSavedData.canRecoverOrphanedTransfer(
                storyStage(player) == StoryStage.REGULAR_CITY_UNLOCKED,
                data.pendingTransfers().contains(player.m_20148_()), insideAuthoredDestination(player), buildReady)) {
            return false;
        }
        long gameTime = player.f_8924_.m_129783_().m_46467_();
        if (!TowerPlayerService.activateFloorThreeTest(player)) {
            if (data.queueTransfer(player.m_20148_())) {
                data.recordTransferAttempt(player.m_20148_(), gameTime, true);
            }
            return false;
        }
        ServerLevel level = player.f_8924_.m_129880_(TowerFloorKeys.FLOOR_THREE);
        if (level == null) return false;
        finishArrival(player, data, level, Vec3.m_82539_(FloorThreeBlueprint.ENTRY_CHECKPOINT), gameTime);
        return true;
    }

    /**
     * Shared end of both arrival paths. It drops the pending transfer, clears loading chat and
     * ensures a node-0 session before zeroing f_19789_ and announcing arrival.
     */
    private static void finishArrival(ServerPlayer player, FloorThreeTestSavedData data, ServerLevel level,
                                      Vec3 entry, long gameTime) {
        data.completeTransfer(player.m_20148_());
        TowerFloorLoadingChat.clear(player.m_20148_(), TowerFloorBuildTarget.FLOOR_THREE);
        data.ensureSession(player.m_20148_(), 0, gameTime);
        player.f_19789_ = 0.0F;
        player.m_5661_(Component.m_237115_("message.tog_ascension.floor_three.arrived")
                .m_130940_(ChatFormatting.GOLD), false);
        level.m_8767_(ParticleTypes.f_123745_, entry.f_82479_, entry.f_82480_ + 1.0D, entry.f_82481_, 36, 1.4D, 1.8D, 1.4D, 0.03D);
    }

    /**
     * The two sources differ only in which chat message key is used.
     */
    private enum ActivationSource { PROXIMITY, LIGHTHOUSE }

    private static boolean activateRelay(ServerPlayer player, int expectedNode, ActivationSource source) {
        // Rejects a null player, any stage but the active test, any dimension other than floor
        // three, and indices outside RELAY_NODES.
        if (player == null || storyStage(player) != StoryStage.F3_TEST_ACTIVE
                || !player.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_THREE)
                || expectedNode < 0 || expectedNode >= FloorThreeBlueprint.RELAY_NODES.size()) return false;
        FloorThreeTestSavedData data = FloorThreeTestSavedData.get(player.f_8924_);
        Optional<SequentialTestSavedData.SessionStatus> status = data.status(player.m_20148_());
        // The session must be ACTIVE and expecting exactly this node, so each relay counts once
        // and in order.
        if (status.isEmpty() || status.get().phase() != SequentialTestSavedData.Phase.ACTIVE
                || status.get().nextNode() != expectedNode) {
            return false;
        }
        SequentialTestSavedData.AdvanceResult result = data.advance(player.m_20148_(), expectedNode, player.f_8924_.m_129783_().m_46467_());
        // Only ADVANCED or ROUTE_FINISHED give feedback; any other result leaves the player
        // unchanged.
        if (result != SequentialTestSavedData.AdvanceResult.ADVANCED
                && result != SequentialTestSavedData.AdvanceResult.ROUTE_FINISHED) return false;
        BlockPos pos = FloorThreeBlueprint.RELAY_NODES.get(expectedNode);
        Vec3 center = Vec3.m_82512_(pos);
        player.m_284548_().m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_ + 1.0D, center.f_82481_, 28, 1.2D, 1.5D, 1.2D, 0.08D);
        // Pitch rises with the node: node 0 gives 0.75 and node 3 gives 0.93.
        player.m_6330_(SoundEvents.f_11739_, SoundSource.PLAYERS, 0.9F, 0.75F + (expectedNode * 0.06F));
        player.m_5661_(Component.m_237110_(
                        source == ActivationSource.LIGHTHOUSE
                                ? "message.tog_ascension.floor_three.relay_lighthouse"
                                : "message.tog_ascension.floor_three.relay",
                        expectedNode + 1, FloorThreeBlueprint.RELAY_NODES.size())
                .m_130940_(ChatFormatting.AQUA), true);
        return true;
    }

    /**
     * If the stage commit is refused, completion is recorded only when the stage already shows
     * passed or complete. On success a false data.complete still records the committed completion
     * before the vertical slice is advanced.
     */
    private static void complete(ServerPlayer player, FloorThreeTestSavedData data) {
        if (!TowerPlayerService.completeFloorThreeTest(player, COMPLETION_XP)) {
            if (storyStage(player) == StoryStage.F3_PASSED
                    || storyStage(player) == StoryStage.VERTICAL_SLICE_COMPLETE) {
                data.recordCommittedCompletion(player.m_20148_());
            }
            return;
        }
        if (!data.complete(player.m_20148_())) {
            data.recordCommittedCompletion(player.m_20148_());
        }
        TowerPlayerService.completeVerticalSlice(player);
        Vec3 center = Vec3.m_82512_(FloorThreeBlueprint.BROKEN_LIGHTHOUSE_TEST_FINISH);
        player.m_284548_().m_8767_(ParticleTypes.f_123815_, center.f_82479_, center.f_82480_ + 1.0D, center.f_82481_, 52, 2.0D, 2.0D, 2.0D, 0.10D);
        player.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0F, 1.0F);
        player.m_5661_(Component.m_237110_("message.tog_ascension.floor_three.completed",
                COMPLETION_XP).m_130940_(ChatFormatting.GOLD), false);
    }

    private static boolean recoverToCheckpoint(ServerPlayer player, FloorThreeTestSavedData data) {
        if (!player.m_6084_()) return false;
        if (FloorThreeBuilder.status(player.f_8924_).phase() != FloorBuildPhase.READY) return false;
        ServerLevel floorThree = player.f_8924_.m_129880_(TowerFloorKeys.FLOOR_THREE);
        Optional<SequentialTestSavedData.SessionStatus> status = data.status(player.m_20148_());
        if (floorThree == null || status.isEmpty()) return false;
        SequentialTestSavedData.SessionStatus session = status.get();
        boolean timedOut = session.recoveryReason() == SequentialTestSavedData.RecoveryReason.TIMEOUT;
        // A timeout or a negative checkpoint sends the player to the start; otherwise
        // checkpointNode indexes RELAY_NODES, so checkpointNode 2 returns them to the third relay.
        BlockPos checkpoint = session.checkpointNode() < 0 || timedOut
                ? FloorThreeBlueprint.BROKEN_LIGHTHOUSE_TEST_START
                : FloorThreeBlueprint.RELAY_NODES.get(session.checkpointNode());
        Vec3 position = Vec3.m_82539_(checkpoint);
        player.m_8999_(floorThree, position.f_82479_, position.f_82480_, position.f_82481_, 0.0F, 0.0F);
        boolean arrivedAtCheckpoint = player.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_THREE)
                && player.m_20182_().m_82557_(position) <= 4.0D;
        // The session resumes only after a confirmed landing; otherwise it stays paused and the
        // next reconcile retries.
        if (!arrivedAtCheckpoint || !data.resume(player.m_20148_(), player.f_8924_.m_129783_().m_46467_())) return false;
        player.f_19789_ = 0.0F;
        // The message key suffix is the reason's lower-case name, so LEFT_FLOOR gives
        // message.tog_ascension.recovery.left_floor.
        if (session.recoveryReason() != SequentialTestSavedData.RecoveryReason.NONE) {
            player.m_5661_(Component.m_237110_("message.tog_ascension.floor_three.recovered",
                            Component.m_237115_("message.tog_ascension.recovery."
                                    + session.recoveryReason().name().toLowerCase(Locale.ROOT)))
                    .m_130940_(ChatFormatting.YELLOW), false);
        }
        return true;
    }

    private static void showTarget(ServerLevel level, BlockPos pos) {
        // Throttled on the level's own game time, once every PARTICLE_INTERVAL_TICKS ticks.
        if (level.m_46467_() % PARTICLE_INTERVAL_TICKS != 0L) return;
        Vec3 center = Vec3.m_82512_(pos);
        level.m_8767_(ParticleTypes.f_123745_, center.f_82479_, center.f_82480_ + 0.7D, center.f_82481_, 6, 0.5D, 0.8D, 0.5D, 0.015D);
    }

    private static boolean near(ServerPlayer player, BlockPos pos) {
        // Squared distance from the player to the point built from pos, against 12.25.
        return player.m_20182_().m_82557_(Vec3.m_82539_(pos)) <= NODE_RADIUS_SQUARED;
    }

    private static boolean fellOutOfArchive(ServerPlayer player) {
        double localX = player.m_20185_() - FloorThreeBlueprint.BUILD_ANCHOR.m_123341_();
        double localZ = player.m_20189_() - FloorThreeBlueprint.BUILD_ANCHOR.m_123343_();
        // Counts as a fall when the player is more than 6 blocks below the anchor, or when local X
        // or Z leaves -88 to 87. These limits are wider than the authored bounds: localX 85 is
        // outside the authored bounds but not yet a fall.
        return player.m_20186_() < FloorThreeBlueprint.BUILD_ANCHOR.m_123342_() - 6.0D
                || localX < -88.0D || localX > 87.0D
                || localZ < -88.0D || localZ > 87.0D;
    }

    private static boolean insideAuthoredDestination(ServerPlayer player) {
        // Any other dimension fails at once, before the coordinates are compared.
        if (!player.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_THREE)) return false;
        double localX = player.m_20185_() - FloorThreeBlueprint.BUILD_ANCHOR.m_123341_();
        double localY = player.m_20186_() - FloorThreeBlueprint.BUILD_ANCHOR.m_123342_();
        double localZ = player.m_20189_() - FloorThreeBlueprint.BUILD_ANCHOR.m_123343_();
        return insideAuthoredBounds(localX, localY, localZ);
    }

    static boolean insideAuthoredBounds(double localX, double localY, double localZ) {
        // Inclusive bounds relative to BUILD_ANCHOR: localY -2 is inside and -2.5 is outside.
        return localX >= -82.0D && localX <= 81.0D
                && localY >= -2.0D && localY <= 65.0D
                && localZ >= -82.0D && localZ <= 81.0D;
    }

    private static StoryStage storyStage(ServerPlayer player) {
        // Players with no stored data read as SPAWNED, so they fail every stage gate in this
        // class.
        return TowerPlayerService.find(player)
                .map(ITowerPlayerData::storyStage)
                .orElse(StoryStage.SPAWNED);
    }

    private static boolean transferAlreadyCommitted(StoryStage stage) {
        // Relies on StoryStage declaration order: any stage declared at or after F3_TEST_ACTIVE
        // counts as committed.
        return stage.ordinal() >= StoryStage.F3_TEST_ACTIVE.ordinal();
    }
}
