/*
 * Runs the floor-one ball test for a single player at a time: it prepares the player, reserves and
 * starts a session, keeps it alive each server tick, and ends it by completion or abort, then
 * sends the player back to a checkpoint. Two records must stay in step: the player's profile
 * stage, changed through TowerPlayerService, and the shared FloorOneBallTestSavedData ledger,
 * which holds the one owner, session, ball id and queued returns. The server tick, interaction
 * handlers and player reconciliation all read both records and repair whichever one lags. The test
 * ball entity and the white steel eel are spawned, retargeted or stopped to match the session.
 */
package br.com.zalrerix.tog.tower.floor.one.test;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.entity.WhiteSteelEelEntity;
import br.com.zalrerix.tog.item.BlackMarchItem;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.one.FloorOneArenaSavedData;
import br.com.zalrerix.tog.tower.floor.one.FloorOneResidentSavedData;
import br.com.zalrerix.tog.tower.floor.one.cameo.FloorOneCameoService;
import br.com.zalrerix.tog.tower.floor.one.dialogue.FloorOneDialogueService;
import br.com.zalrerix.tog.tower.floor.one.dialogue.FloorOneNarrativeScheduler;

import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FloorOneBallTestService {
    /**
     * Passed to completeFloorOneTest when the ball is finished and shown as the argument of the
     * completion message.
     */
    public static final long COMPLETION_XP = 250L;
    /**
     * Any held item in this tag may damage the ball, but a BlackMarchItem in the tag counts only
     * when it is an authorized loan for that player.
     */
    public static final TagKey<Item> NEEDLES = ItemTags.create(TogAscension.id("needles"));
    private static final Logger LOGGER = LoggerFactory.getLogger(FloorOneBallTestService.class);
    /**
     * Cube reaching 6 blocks on each side of the test ball position, so 12 wide on every axis;
     * both spawnBall and recoverBall search only inside it.
     */
    private static final AABB BALL_RECOVERY_BOUNDS = new AABB(FloorOneBallTestLayout.testBall().m_82520_(-6.0,-6.0,-6.0), FloorOneBallTestLayout.testBall().m_82520_(6.0,6.0,6.0));

    private FloorOneBallTestService() {}

    /**
     * Picks the action from the story stage: POSITIONS_CHOSEN prepares, F1_TEST_READY starts, and
     * the active, passed and other stages only get a status message, the last one sent with the
     * second argument true.
     */
    public static void handleHeadonInteraction(ServerPlayer player) {
        var stage = storyStage(player);
        if (stage == StoryStage.POSITIONS_CHOSEN) prepare(player);
        else if (stage == StoryStage.F1_TEST_READY) start(player);
        else if (stage == StoryStage.F1_TEST_ACTIVE) player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.already_active").m_130940_(ChatFormatting.AQUA), false);
        else if (stage == StoryStage.F1_PASSED) player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.already_passed").m_130940_(ChatFormatting.GOLD), false);
        else player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.not_ready").m_130940_(ChatFormatting.GRAY), true);
    }

    /**
     * Runs the same preparation from the briefing path, which also accepts HEADON_INTRO; any other
     * stage is ignored without a message.
     */
    public static void prepareAfterBriefing(ServerPlayer player) {
        var stage = storyStage(player);
        if (stage == StoryStage.HEADON_INTRO || stage == StoryStage.POSITIONS_CHOSEN) prepare(player);
    }

    /**
     * Each gate returns early with a red message, so the profile stays unchanged when the floor or
     * arena check fails or the origin is unusable.
     */
    private static void prepare(ServerPlayer player) {
        if (!onReadyFloor(player) || !FloorOneArenaSavedData.get(player.f_8924_).ready()) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.arena_unavailable").m_130940_(ChatFormatting.RED), false);
            return;
        }
        // An irregular player must already carry an authorized Black March; a player who is
        // neither irregular nor towerborn, including one with no profile or origin, cannot be
        // prepared.
        if (isIrregular(player) && !FloorOneCameoService.hasAuthorizedBlackMarchInInventory(player)) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.irregular_weapon_required").m_130940_(ChatFormatting.RED), false);
            return;
        }
        if (!isIrregular(player) && !isTowerborn(player)) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.prepare_failed").m_130940_(ChatFormatting.RED), false);
            return;
        }
        var ledger = FloorOneBallTestSavedData.get(player.f_8924_);
        // The BLOCKED check comes first, so prepareFloorOneTest is not called while the ledger is
        // blocked.
        if (ledger.phase() == FloorOneBallTestSavedData.Phase.BLOCKED || !TowerPlayerService.prepareFloorOneTest(player)) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.prepare_failed").m_130940_(ChatFormatting.RED), false);
            return;
        }
        // The needle is issued only after the profile accepted preparation.
        if (!ensureNeedleIssued(player, ledger)) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.prepare_failed").m_130940_(ChatFormatting.RED), false);
            return;
        }
        player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.prepared").m_130940_(ChatFormatting.AQUA), false);
    }

    /**
     * Starts a session from F1_TEST_READY: checks the floor and weapon, reserves the ledger, moves
     * the player in, activates the profile, then spawns the ball and the eel. Every failure after
     * reservation goes through abortSession so the ledger does not keep a half-started owner.
     */
    private static void start(ServerPlayer player) {
        if (!onReadyFloor(player) || !FloorOneArenaSavedData.get(player.f_8924_).ready()) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.arena_unavailable").m_130940_(ChatFormatting.RED), false);
            return;
        }
        if (isIrregular(player) && !FloorOneCameoService.hasAuthorizedBlackMarchInInventory(player)) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.irregular_weapon_required").m_130940_(ChatFormatting.RED), false);
            return;
        }
        // Checks the needle again before reserving, since the item may have been lost between
        // preparing and starting.
        var ledger = FloorOneBallTestSavedData.get(player.f_8924_);
        if (!ensureNeedleIssued(player, ledger)) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.start_failed").m_130940_(ChatFormatting.RED), false);
            return;
        }
        // Reserves with the overworld game time, which the ledger can later use for its
        // preparation expiry.
        var reservation = ledger.reserve(player.m_20148_(), player.f_8924_.m_129783_().m_46467_());
        if (reservation.status() == FloorOneBallTestSavedData.ReservationStatus.BUSY) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.busy").m_130940_(ChatFormatting.RED), false);
            return;
        }
        // ALREADY_OWNED means the ledger still lists this player as owner of an earlier session;
        // it is torn down with INVALID_STATE and the player is asked to retry.
        if (reservation.status() == FloorOneBallTestSavedData.ReservationStatus.ALREADY_OWNED) {
            abortSession(player.f_8924_, ledger, FloorOneBallTestSavedData.AbortReason.INVALID_STATE, player, true);
            player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.recovered_retry").m_130940_(ChatFormatting.YELLOW), false);
            return;
        }
        // Any other status, or RESERVED without a session id, is reported as a start failure.
        if (reservation.status() != FloorOneBallTestSavedData.ReservationStatus.RESERVED || reservation.sessionId() == null) {
            player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.start_failed").m_130940_(ChatFormatting.RED), false);
            return;
        }
        var level = player.f_8924_.m_129880_(TowerFloorKeys.FLOOR_ONE);
        // Without the floor level there is nowhere to send the player, so the abort does not try
        // to return them.
        if (level == null) { abortSession(player.f_8924_, ledger, FloorOneBallTestSavedData.AbortReason.START_FAILURE, player, false); return; }
        var entry = FloorOneBallTestLayout.testEntry();
        // Sends the player to the test entry with yaw 90; the arrival check below confirms it
        // worked before the profile changes.
        player.m_8999_(level, entry.f_82479_, entry.f_82480_, entry.f_82481_, 90f, 0f);
        var location = player.m_284548_().m_46472_();
        // Arrival means the player is in the floor-one dimension and m_82557_ to the entry point
        // is at most 4.0.
        boolean arrived = location.equals(TowerFloorKeys.FLOOR_ONE) && player.m_20182_().m_82557_(entry) <= 4.0;
        if (!arrived || !TowerPlayerService.activateFloorOneTest(player)) {
            abortSession(player.f_8924_, ledger, FloorOneBallTestSavedData.AbortReason.START_FAILURE, player, true);
            return;
        }
        // The ball is bound to the owner and the reserved session; if the ledger refuses to
        // activate with its id, the ball is discarded so no unrecorded ball stays in the arena.
        var ball = spawnBall(level, player.m_20148_(), reservation.sessionId());
        if (ball == null || !ledger.activate(player.m_20148_(), reservation.sessionId(), ball.m_20148_(), player.f_8924_.m_129783_().m_46467_())) {
            if (ball != null) ball.m_146870_();
            abortSession(player.f_8924_, ledger, FloorOneBallTestSavedData.AbortReason.START_FAILURE, player, true);
            return;
        }
        // Engages the eel on the player and runs the same refill call on the player that the
        // active-session tick repeats.
        activateEel(level, player);
        player.m_20301_(player.m_6062_());
        FloorOneDialogueService.showBallTestStartCard(player);
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11894_, SoundSource.HOSTILE, 0.8f, 0.7f);
        player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.started").m_130940_(ChatFormatting.GOLD), false);
    }

    /**
     * Returns true when the player holds a usable needle that the ledger has recorded. An
     * authorized Black March is enough on its own; otherwise an irregular player fails, and so
     * does anyone who is not towerborn. The needle is sought in both player containers, delivered
     * when missing, and the profile's issued flag is claimed on first issue.
     */
    private static boolean ensureNeedleIssued(ServerPlayer player, FloorOneBallTestSavedData ledger) {
        if (FloorOneCameoService.hasAuthorizedBlackMarchInInventory(player)) return true;
        if (isIrregular(player)) return false;
        if (!isTowerborn(player)) return false;
        // With no profile the default is true, so the needle can be redelivered but the claim
        // branch is not reached.
        boolean issued = TowerPlayerService.find(player).map(ITowerPlayerData::floorOneTestNeedleIssued).orElse(true);
        boolean present = containsTestNeedle(player.m_150109_()) || containsTestNeedle(player.m_36327_());
        // Already issued: a missing needle is redelivered and reported as recovered, while a
        // present one is only recorded in the ledger.
        if (issued) {
            if (!present && !deliverTestNeedle(player)) return false;
            ledger.recordNeedleIssued(player.m_20148_());
            if (!present) player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.needle_recovered").m_130940_(ChatFormatting.YELLOW), false);
            return true;
        }
        if (!present && !deliverTestNeedle(player)) return false;
        // If the claim call returns false, the flag is read again and a flag that is already set
        // still counts as claimed.
        boolean claimed = TowerPlayerService.claimFloorOneTestNeedle(player)
                || TowerPlayerService.find(player).map(ITowerPlayerData::floorOneTestNeedleIssued).orElse(false);
        if (!claimed) return false;
        ledger.recordNeedleIssued(player.m_20148_());
        // A needle that was already present is reported as recovered rather than issued, even on
        // first claim.
        player.m_5661_(Component.m_237115_(present ? "message.tog_ascension.ball_test.needle_recovered" : "message.tog_ascension.ball_test.needle_issued").m_130940_(ChatFormatting.AQUA), false);
        return true;
    }

    /**
     * Linear scan over every slot of the container that stops at the first stack of the test
     * needle item.
     */
    private static boolean containsTestNeedle(Container container) {
        for (int index = 0; index < container.m_6643_(); index++) {
            if (container.m_8020_(index).m_150930_(TogRegistries.TEST_NEEDLE.get())) return true;
        }
        return false;
    }

    /**
     * Tries the inventory add first, then offers the needle to the second container and drops any
     * leftover; it fails only when a leftover remains and the drop returns null.
     */
    private static boolean deliverTestNeedle(ServerPlayer player) {
        ItemStack needle = new ItemStack(TogRegistries.TEST_NEEDLE.get());
        if (player.m_36356_(needle)) return true;
        ItemStack overflow = player.m_36327_().m_19173_(needle);
        if (!overflow.m_41619_() && player.m_36176_(overflow, false) == null) {
            LOGGER.error("The Test Needle for {} could not be placed in inventory, Ender Chest, or dropped.", player.m_36316_().getName());
            return false;
        }
        return true;
    }

    /**
     * Called with the server; checks the ledger each call. A PREPARING session ends with
     * RESTART_RECOVERY when its owner is offline or preparation has expired, returning the owner
     * only if still alive. An ACTIVE session is maintained, and queued returns are then tried for
     * every online, living player who is not the active owner.
     */
    public static void tick(MinecraftServer server) {
        var ledger = FloorOneBallTestSavedData.get(server);
        if (ledger.phase() == FloorOneBallTestSavedData.Phase.PREPARING) {
            ServerPlayer owner = ledger.ownerId().map(server.m_6846_()::m_11259_).orElse(null);
            if (owner == null || ledger.preparationExpired(server.m_129783_().m_46467_()))
                abortSession(server, ledger, FloorOneBallTestSavedData.AbortReason.RESTART_RECOVERY, owner, owner != null && owner.m_6084_());
        } else if (ledger.phase() == FloorOneBallTestSavedData.Phase.ACTIVE) {
            maintainActiveSession(server, ledger);
        }
        for (UUID playerId : ledger.pendingReturnPlayers()) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null && player.m_6084_() && !ledger.isActiveOwner(playerId)) tryReturnToCheckpoint(player, ledger);
        }
    }

    /**
     * The checks run in a set order. The committed-completion check must come before the stage
     * check, because a finished player has left F1_TEST_ACTIVE and would otherwise be aborted as
     * INVALID_STATE.
     */
    private static void maintainActiveSession(MinecraftServer server, FloorOneBallTestSavedData ledger) {
        UUID ownerId = ledger.ownerId().orElse(null);
        ServerPlayer owner = ownerId == null ? null : server.m_6846_().m_11259_(ownerId);
        if (owner == null) {
            abortSession(server, ledger, FloorOneBallTestSavedData.AbortReason.RESTART_RECOVERY, null, false);
            return;
        }
        if (hasCommittedCompletion(owner)) {
            recoverCommittedCompletion(owner, ledger);
            return;
        }
        // A dead owner is aborted without a return attempt; leaving the aquarium or the floor and
        // timing out both return the player.
        if (!owner.m_6084_() || storyStage(owner) != StoryStage.F1_TEST_ACTIVE) {
            abortSession(server, ledger, FloorOneBallTestSavedData.AbortReason.INVALID_STATE, owner, false);
            return;
        }
        if (!onReadyFloor(owner) || !FloorOneBallTestLayout.insideAquarium(owner.m_20182_())) {
            abortSession(server, ledger, FloorOneBallTestSavedData.AbortReason.LEFT_ARENA, owner, true);
            return;
        }
        if (ledger.timedOut(server.m_129783_().m_46467_())) {
            abortSession(server, ledger, FloorOneBallTestSavedData.AbortReason.TIMEOUT, owner, true);
            return;
        }
        // Repeats on every tick of the active session the call made on the owner at start.
        owner.m_20301_(owner.m_6062_());
        // Every 16 ticks, make sure the ball still exists and the eel stays engaged
        if ((owner.m_284548_().m_46467_() & 15L) == 0) {
            // With the level's game time at 48 the low four bits are 0 and the ball check runs; at
            // 49 they are 1 and it is skipped.
            var level = owner.m_284548_();
            var ball = recoverBall(level, ledger, ownerId);
            // No matching ball was found, so a new one is spawned under the same session and its
            // id is written to the ledger; if either step fails, the session is aborted.
            if (ball == null) {
                UUID sessionId = ledger.sessionId().orElse(null);
                ball = sessionId == null ? null : spawnBall(level, ownerId, sessionId);
                if (ball == null || !ledger.updateRecoveredBall(ownerId, sessionId, ball.m_20148_())) {
                    if (ball != null) ball.m_146870_();
                    abortSession(server, ledger, FloorOneBallTestSavedData.AbortReason.INVALID_STATE, owner, true);
                    return;
                }
            }
            activateEel(level, owner);
        }
    }

    /**
     * Brings one player's profile and the ledger into agreement. A committed completion is
     * recorded, along with an eel stop if this player owned the session. An active stage without
     * ledger ownership is aborted and queued for return. A ready stage gets its needle checked and
     * any leftover ownership cleared, and any queued return is tried last.
     */
    public static void reconcilePlayer(ServerPlayer player) {
        var ledger = FloorOneBallTestSavedData.get(player.f_8924_);
        var stage = storyStage(player);
        if (hasCommittedCompletion(player)) {
            // Read before recordCommittedCompletion is called, so the eel check reflects the
            // ledger owner as it stood on entry.
            boolean interruptedOwnedSession = ledger.ownerId().filter(player.m_20148_()::equals).isPresent();
            ledger.recordCommittedCompletion(player.m_20148_());
            // A stage past F1_PASSED means the player has moved on, so the return is marked done
            // instead of queued.
            if (stage.ordinal() > StoryStage.F1_PASSED.ordinal()) ledger.markReturned(player.m_20148_());
            if (interruptedOwnedSession) {
                var level = player.f_8924_.m_129880_(TowerFloorKeys.FLOOR_ONE);
                if (level != null) deactivateEel(level);
            }
        } else if (stage == StoryStage.F1_TEST_ACTIVE && !ledger.isActiveOwner(player.m_20148_())) {
            TowerPlayerService.abortFloorOneTest(player);
            ledger.queueReturn(player.m_20148_(), FloorOneBallTestSavedData.AbortReason.RESTART_RECOVERY);
        } else if (stage == StoryStage.F1_TEST_READY) {
            ensureNeedleIssued(player, ledger);
            if (ledger.isActiveOwner(player.m_20148_())) abortSession(player.f_8924_, ledger, FloorOneBallTestSavedData.AbortReason.INVALID_STATE, player, true);
        }
        if (ledger.pendingReturnReason(player.m_20148_()).isPresent() && player.m_6084_()) tryReturnToCheckpoint(player, ledger);
    }

    /**
     * Ends the test for a player with the given reason. Players past F1_PASSED only get their
     * completion and return recorded; the session owner gets a full abortSession; a player whose
     * profile alone says active is reset and queued, and returned at once if returnNow is set.
     */
    public static void abortFor(ServerPlayer player, FloorOneBallTestSavedData.AbortReason reason, boolean returnNow) {
        var ledger = FloorOneBallTestSavedData.get(player.f_8924_);
        if (storyStage(player).ordinal() > StoryStage.F1_PASSED.ordinal()) {
            ledger.recordCommittedCompletion(player.m_20148_());
            ledger.markReturned(player.m_20148_());
            return;
        }
        if (ledger.ownerId().filter(player.m_20148_()::equals).isPresent()) abortSession(player.f_8924_, ledger, reason, player, returnNow);
        else if (storyStage(player) == StoryStage.F1_TEST_ACTIVE) {
            TowerPlayerService.abortFloorOneTest(player);
            ledger.queueReturn(player.m_20148_(), reason);
            if (returnNow) tryReturnToCheckpoint(player, ledger);
        }
    }

    /**
     * True only when the player is in the floor-one dimension, the profile is F1_TEST_ACTIVE, and
     * the ledger names the player as active owner.
     */
    public static boolean isActiveOwner(ServerPlayer player) {
        return player.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_ONE)
                && storyStage(player) == StoryStage.F1_TEST_ACTIVE
                && FloorOneBallTestSavedData.get(player.f_8924_).isActiveOwner(player.m_20148_());
    }

    /**
     * A ball counts as tracked only in the floor-one server level, with both owner and session
     * set, and when the ledger's active owner, session and ball id all match it.
     */
    public static boolean isTrackedBall(FloorOneTestBallEntity ball) {
        if (!(ball.m_9236_() instanceof ServerLevel level) || !level.m_46472_().equals(TowerFloorKeys.FLOOR_ONE) || ball.ownerId() == null || ball.sessionId() == null) return false;
        return FloorOneBallTestSavedData.get(level.m_7654_()).isActive(ball.ownerId(), ball.sessionId(), ball.m_20148_());
    }

    /**
     * The main-hand item must qualify as a needle, the ball must belong to this player, the player
     * must pass isActiveOwner, and the ledger must match the owner, session and this ball's id.
     */
    public static boolean canDamageBall(FloorOneTestBallEntity ball, ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        boolean needle = stack.m_204117_(NEEDLES)
                && (!(stack.m_41720_() instanceof BlackMarchItem) || BlackMarchItem.isAuthorizedLoan(player, stack));
        return needle && ball.ownerId() != null && ball.sessionId() != null
                && ball.ownerId().equals(player.m_20148_()) && isActiveOwner(player)
                && FloorOneBallTestSavedData.get(player.f_8924_).isActive(player.m_20148_(), ball.sessionId(), ball.m_20148_());
    }

    /**
     * Commits the profile first, awarding COMPLETION_XP, and then the ledger. If the ledger does
     * not commit, the completion is still recorded there so later ticks treat the session as
     * finished rather than aborting it.
     */
    public static boolean completeFromBall(FloorOneTestBallEntity ball, ServerPlayer player) {
        if (!canDamageBall(ball, player) || !TowerPlayerService.completeFloorOneTest(player, COMPLETION_XP)) return false;
        var ledger = FloorOneBallTestSavedData.get(player.f_8924_);
        if (!ledger.complete(player.m_20148_(), ball.sessionId(), ball.m_20148_())) {
            LOGGER.error("Ball Test profile completed for {}, but its matching SavedData session did not commit.", player.m_36316_().getName());
            ledger.recordCommittedCompletion(player.m_20148_());
        }
        deactivateEel(player.m_284548_());
        // Effects and sounds play at the ball's position, not the player's.
        player.m_284548_().m_8767_(ParticleTypes.f_123769_, ball.m_20185_(), ball.m_20186_(), ball.m_20189_(), 80, 1.2, 1.2, 1.2, 0.4);
        player.m_284548_().m_8767_(ParticleTypes.f_123745_, ball.m_20185_(), ball.m_20186_(), ball.m_20189_(), 40, 0.8, 0.8, 0.8, 0.15);
        player.m_284548_().m_6263_(null, ball.m_20185_(), ball.m_20186_(), ball.m_20189_(), SoundEvents.f_11983_, SoundSource.BLOCKS, 1.2f, 0.9f);
        player.m_284548_().m_6263_(null, ball.m_20185_(), ball.m_20186_(), ball.m_20189_(), SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0f, 1.0f);
        player.m_5661_(Component.m_237110_("message.tog_ascension.ball_test.completed", COMPLETION_XP).m_130940_(ChatFormatting.GOLD), false);
        // The return is tried at once; a COMPLETED reason sends no return message, and the
        // post-ball narrative is scheduled either way.
        tryReturnToCheckpoint(player, ledger);
        FloorOneNarrativeScheduler.schedulePostBall(player);
        return true;
    }

    /**
     * Finishes a session whose profile already shows completion: the ledger's ball is removed if
     * still loaded, the completion recorded, the eel stopped, and a living owner returned.
     */
    private static void recoverCommittedCompletion(ServerPlayer owner, FloorOneBallTestSavedData ledger) {
        UUID ballId = ledger.ballId().orElse(null);
        var level = owner.f_8924_.m_129880_(TowerFloorKeys.FLOOR_ONE);
        if (level != null && ballId != null && level.m_8791_(ballId) instanceof FloorOneTestBallEntity ball) ball.m_146870_();
        ledger.recordCommittedCompletion(owner.m_20148_());
        if (level != null) deactivateEel(level);
        if (owner.m_6084_()) tryReturnToCheckpoint(owner, ledger);
    }

    /**
     * Shared teardown. The owner id comes from the ledger and falls back to the given player; with
     * neither, abortCurrent is used. The ball is removed, the profile reset only while it is still
     * F1_TEST_ACTIVE, the eel stopped, and a return tried only when restoreSpawn is set and the
     * owner is alive.
     */
    private static void abortSession(MinecraftServer server, FloorOneBallTestSavedData ledger, FloorOneBallTestSavedData.AbortReason reason, ServerPlayer owner, boolean restoreSpawn) {
        UUID ownerId = ledger.ownerId().orElse(owner == null ? null : owner.m_20148_());
        UUID ballId = ledger.ballId().orElse(null);
        var level = server.m_129880_(TowerFloorKeys.FLOOR_ONE);
        if (level != null && ballId != null && level.m_8791_(ballId) instanceof FloorOneTestBallEntity ball) ball.m_146870_();
        if (ownerId != null) ledger.abortOwned(ownerId, reason);
        else ledger.abortCurrent(reason);
        if (owner != null && storyStage(owner) == StoryStage.F1_TEST_ACTIVE) TowerPlayerService.abortFloorOneTest(owner);
        if (level != null) deactivateEel(level);
        if (owner != null && restoreSpawn && owner.m_6084_()) tryReturnToCheckpoint(owner, ledger);
    }

    /**
     * Returns true only when the player is not the active owner, the floor and arena are ready, a
     * return is queued, and the player lands at the checkpoint. In every other case the return
     * stays queued for a later tick or reconcile.
     */
    private static boolean tryReturnToCheckpoint(ServerPlayer player, FloorOneBallTestSavedData ledger) {
        if (ledger.isActiveOwner(player.m_20148_())) return false;
        var level = player.f_8924_.m_129880_(TowerFloorKeys.FLOOR_ONE);
        if (level == null || !FloorOneArenaSavedData.get(player.f_8924_).ready()) return false;
        var reason = ledger.pendingReturnReason(player.m_20148_());
        if (reason.isEmpty()) return false;
        var target = FloorOneBallTestLayout.checkpoint();
        player.m_8999_(level, target.f_82479_, target.f_82480_, target.f_82481_, 0f, 0f);
        var location = player.m_284548_().m_46472_();
        boolean arrived = location.equals(TowerFloorKeys.FLOOR_ONE) && player.m_20182_().m_82557_(target) <= 4.0;
        if (!arrived) return false;
        // Clears f_19789_ and repeats the start-time refill so the player arrives reset; only then
        // is the return marked done.
        player.f_19789_ = 0f;
        player.m_20301_(player.m_6062_());
        ledger.markReturned(player.m_20148_());
        // The message key adds the lower-cased reason name; TIMEOUT, for example, gives
        // message.tog_ascension.ball_test.returned.timeout.
        if (reason.get() != FloorOneBallTestSavedData.AbortReason.COMPLETED)
            player.m_5661_(Component.m_237115_("message.tog_ascension.ball_test.returned." + reason.get().name().toLowerCase(Locale.ROOT)).m_130940_(ChatFormatting.YELLOW), false);
        return true;
    }

    /**
     * First discards every test ball in the recovery bounds whose tag set contains the test-ball
     * tag, whatever its session, then creates one at the layout position bound to owner and
     * session. Returns null if creation or adding to the level fails.
     */
    private static FloorOneTestBallEntity spawnBall(ServerLevel level, UUID owner, UUID session) {
        for (var entity : level.m_6443_(FloorOneTestBallEntity.class, BALL_RECOVERY_BOUNDS, candidate -> candidate.m_19880_().contains("tog_ascension.floor_one.test_ball")))
            entity.m_146870_();
        var ball = TogRegistries.FLOOR_ONE_TEST_BALL.get().m_20615_(level);
        if (ball == null) return null;
        var position = FloorOneBallTestLayout.testBall();
        ball.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 0f, 0f);
        ball.bindTo(owner, session);
        return level.m_7967_(ball) ? ball : null;
    }

    /**
     * Prefers the exact ball id from the ledger when its owner and session match; otherwise scans
     * the bounds for balls with this owner and session.
     */
    private static FloorOneTestBallEntity recoverBall(ServerLevel level, FloorOneBallTestSavedData ledger, UUID owner) {
        UUID expectedSession = ledger.sessionId().orElse(null);
        UUID expectedBall = ledger.ballId().orElse(null);
        if (expectedBall != null && level.m_8791_(expectedBall) instanceof FloorOneTestBallEntity exact
                && owner.equals(exact.ownerId()) && expectedSession != null && expectedSession.equals(exact.sessionId())) {
            return exact;
        }
        var matches = level.m_6443_(FloorOneTestBallEntity.class, BALL_RECOVERY_BOUNDS,
                ball -> owner.equals(ball.ownerId()) && expectedSession != null && expectedSession.equals(ball.sessionId()));
        if (matches.isEmpty()) return null;
        // Sorting by UUID string keeps the same survivor every time; with ids starting "3a…" and
        // "9f…", the "3a…" ball is kept and the other discarded.
        matches.sort(Comparator.comparing(ball -> ball.m_20148_().toString()));
        var retained = matches.get(0);
        for (int index = 1; index < matches.size(); index++) matches.get(index).m_146870_();
        // The survivor's id replaces the ledger's ball id so the next lookup succeeds directly.
        ledger.updateRecoveredBall(owner, expectedSession, retained.m_20148_());
        return retained;
    }

    /**
     * Makes sure the residents exist, then acts only if the stored eel id resolves to a loaded
     * white steel eel. The eel is moved to a point offset 0, 15, 8 from the arena anchor when
     * m_82557_ to that point exceeds 16.0, then its health is set from m_21233_ and it targets the
     * player.
     */
    private static void activateEel(ServerLevel level, ServerPlayer player) {
        var residents = FloorOneResidentSavedData.get(level.m_7654_());
        residents.ensureResidents(level);
        UUID eelId = residents.eelUuid();
        var existing = eelId == null ? null : level.m_8791_(eelId);
        if (existing instanceof WhiteSteelEelEntity eel) {
            var center = Vec3.m_82512_(FloorOneArenaSavedData.anchor().m_7918_(0, 15, 8));
            if (eel.m_20182_().m_82557_(center) > 16.0)
                eel.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 180f, 0f);
            eel.m_21153_(eel.m_21233_());
            eel.m_6710_(player);
        }
    }

    /**
     * Clears the eel's target, stops its navigation and plays its stun animation; nothing happens
     * if the eel is not loaded.
     */
    private static void deactivateEel(ServerLevel level) {
        UUID eelId = FloorOneResidentSavedData.get(level.m_7654_()).eelUuid();
        var eel = eelId == null ? null : level.m_8791_(eelId);
        if (eel instanceof WhiteSteelEelEntity value) {
            value.m_6710_(null);
            value.m_21573_().m_26573_();
            value.triggerStunAnimation();
        }
    }

    /**
     * A player without a profile is treated as SPAWNED, so every stage-gated path here rejects
     * them.
     */
    private static StoryStage storyStage(ServerPlayer player) {
        return TowerPlayerService.find(player).map(ITowerPlayerData::storyStage).orElse(StoryStage.SPAWNED);
    }

    /**
     * Completion counts only when the stage is F1_CHARACTER_PENDING or at least F1_PASSED and both
     * the reward and checkpoint flags are set; a stage alone is not enough.
     */
    private static boolean hasCommittedCompletion(ServerPlayer player) {
        return TowerPlayerService.find(player).map(data ->
                (data.storyStage() == StoryStage.F1_CHARACTER_PENDING
                        || data.storyStage().ordinal() >= StoryStage.F1_PASSED.ordinal())
                        && data.floorOneRewardGranted()
                        && data.floorOneCheckpointUnlocked()
        ).orElse(false);
    }

    /**
     * True only when the profile's origin equals the irregular origin; a missing profile or origin
     * gives false.
     */
    private static boolean isIrregular(ServerPlayer player) {
        return TowerPlayerService.find(player).flatMap(ITowerPlayerData::originId).filter(TowerPlayerService.IRREGULAR_ORIGIN::equals).isPresent();
    }

    private static boolean isTowerborn(ServerPlayer player) {
        return TowerPlayerService.find(player).flatMap(ITowerPlayerData::originId).filter(TowerPlayerService.TOWERBORN_ORIGIN::equals).isPresent();
    }

    /**
     * Compares only the player's dimension; arena readiness is checked separately by callers.
     */
    private static boolean onReadyFloor(ServerPlayer player) {
        return player.m_284548_().m_46472_().equals(TowerFloorKeys.FLOOR_ONE);
    }
}
