/*
 * Runs a server-side tic-tac-toe challenge against a Khun icon entity on floor two. A first
 * interaction starts the cutscene instruction from FloorTwoShinsooTestService.beginKhunCarry, and
 * a timed game whose qualifying result starts that cutscene again. Every public entry point that
 * touches state is static synchronized, so all calls share one lock over five static maps keyed by
 * player UUID: live sessions, per-battle reservation leases that carry the loss count and deadline
 * across reopened games, and three rate-limit windows for move, cancel and cutscene-abort packets.
 * The admit methods only gate and count packets. move and cancel do the work and repeat the
 * identity checks themselves.
 */
package br.com.zalrerix.tog.tower.floor.two;

import br.com.zalrerix.tog.network.TogNetwork;
import br.com.zalrerix.tog.npc.icon.TowerIconEntity;
import br.com.zalrerix.tog.npc.icon.TowerIconProfile;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.two.dialogue.FloorTwoDialogueService;
import br.com.zalrerix.tog.tower.floor.two.khun.KhunCutsceneInstruction;
import br.com.zalrerix.tog.tower.floor.two.khun.KhunTicTacToePolicy;
import br.com.zalrerix.tog.tower.floor.two.khun.KhunTicTacToeSessionPolicy;
import br.com.zalrerix.tog.tower.floor.two.khun.network.KhunTicTacToeCancelC2S;
import br.com.zalrerix.tog.tower.floor.two.khun.network.KhunTicTacToeMoveC2S;
import br.com.zalrerix.tog.tower.floor.two.khun.network.KhunTicTacToeStateS2C;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class FloorTwoKhunService {
    public static final long SESSION_MILLIS = 45_000L;
    /**
     * Upper bound for player.m_20280_(khun) in validInteraction; the comparison is inclusive, so a
     * value of exactly 36 still passes.
     */
    public static final double MAX_INTERACTION_DISTANCE_SQUARED = 36.0D;
    /**
     * Holds at most one entry: openGame adds a session only when no other player has one, and move
     * only replaces the caller's own entry.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Outlives single sessions, so closing and reopening the game within the same battle keeps the
     * loss count and the original deadline. Entries are dropped on qualification, on expiry in
     * pruneExpiredSessions, or when replaced for a different battle.
     */
    private static final Map<UUID, ReservationLease> RESERVATION_LEASES = new HashMap<>();
    /**
     * Per-player packet budgets, one map per packet kind; all three are cleared together whenever
     * a session is created or removed.
     */
    private static final Map<UUID, IntentWindow> MOVE_INTENT_WINDOWS = new HashMap<>();
    private static final Map<UUID, IntentWindow> CANCEL_INTENT_WINDOWS = new HashMap<>();
    private static final Map<UUID, IntentWindow> CUTSCENE_ABORT_INTENT_WINDOWS = new HashMap<>();
    private FloorTwoKhunService() {
    }

    /**
     * Passes null as the expected battle id, so any current battle the player takes part in is
     * accepted. Dialogue is closed and Khun marked as spoken to only once beginKhunCarry has
     * returned an instruction, so a refused carry leaves the player's state untouched and returns
     * false.
     */
    public static synchronized boolean tryInteract(TowerIconEntity khun, ServerPlayer player) {
        // Runs first so that an expired session held by another player no longer blocks this one.
        pruneExpiredSessions(player);
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(player.f_8924_);
        if (reservedByAnotherPlayer(player.m_20148_()) || !validInteraction(player, khun, battle, null)) {
            return false;
        }
        KhunCutsceneInstruction instruction = FloorTwoShinsooTestService.beginKhunCarry(player, khun);
        if (instruction == null) {
            return false;
        }
        FloorTwoDialogueService.closeActive(player);
        FloorTwoShinsooTestService.markKhunSpoken(player);
        TogNetwork.sendKhunCutscene(player, instruction);
        return true;
    }

    /**
     * Either resends the state of the caller's existing session or creates a new one, and returns
     * false without sending a packet when any check fails. resolveKhun may return null, which
     * validInteraction rejects.
     */
    public static synchronized boolean openGame(ServerPlayer player, UUID khunId) {
        pruneExpiredSessions(player);
        TowerIconEntity khun = resolveKhun(player, khunId);
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(player.f_8924_);
        UUID battleId = battle.battleId();
        Session existing = SESSIONS.get(player.m_20148_());
        if (existing != null) {
            // A reopen must name the same Khun and still match the battle the session began in.
            // The resend uses statusFor, so a finished losing board shows as RETRY again.
            if (reservedByAnotherPlayer(player.m_20148_()) || !existing.khunId().equals(khunId)
                    || !validInteraction(player, khun, battle, existing.battleId())
                    || !FloorTwoShinsooTestService.canOfferKhunGame(player, khun)) {
                return false;
            }
            sendState(player, existing, statusFor(existing), -1, -1);
            return true;
        }
        if (reservedByAnotherPlayer(player.m_20148_()) || !validInteraction(player, khun, battle, battleId)
                || !FloorTwoShinsooTestService.canOfferKhunGame(player, khun)) {
            return false;
        }
        // A new session inherits the lease's deadline and loss count instead of starting a fresh
        // clock. A player who lost twice and closed the window resumes with two losses and
        // whatever time the lease has left.
        ReservationLease lease = reservationLease(player.m_20148_(), battleId, Util.m_137550_());
        // canStartAttempt decides from completed losses alone; a lease whose attempts are used up
        // blocks new sessions until it expires or the battle changes.
        if (!KhunTicTacToeSessionPolicy.canStartAttempt(lease.completedLosses())) {
            return false;
        }
        // The random nonce tells this session apart from any earlier one, so packets carrying an
        // older nonce fail matchesIdentity; revision starts at 0.
        Session session = new Session(UUID.randomUUID(), khunId, battleId, KhunTicTacToePolicy.emptyBoard(), 0,
                lease.completedLosses(), lease.expiresAt());
        clearIntentWindows(player.m_20148_());
        SESSIONS.put(player.m_20148_(), session);
        sendState(player, session, KhunTicTacToeStateS2C.Status.ACTIVE, -1, -1);
        return true;
    }

    /**
     * Checks that a move packet targets the live session at its current revision and before the
     * deadline, then spends one of 10 intents in the caller's move window. move repeats the
     * identity, expiry and revision checks when it runs.
     */
    public static synchronized boolean admitMoveIntent(UUID playerId, KhunTicTacToeMoveC2S request) {
        Session session = SESSIONS.get(playerId);
        if (!matchesIdentity(session, request.nonce(), request.khunId())
                || request.revision() != session.revision()
                || KhunTicTacToeSessionPolicy.expired(Util.m_137550_(), session.expiresAt())) {
            return false;
        }
        return consumeIntent(MOVE_INTENT_WINDOWS, playerId, System.nanoTime(), 10);
    }

    /**
     * Cancel packets need a matching nonce and Khun id but no matching revision, and get a budget
     * of 2 per window.
     */
    public static synchronized boolean admitCancelIntent(UUID playerId, KhunTicTacToeCancelC2S request) {
        Session session = SESSIONS.get(playerId);
        return matchesIdentity(session, request.nonce(), request.khunId())
                && consumeIntent(CANCEL_INTENT_WINDOWS, playerId, System.nanoTime(), 2);
    }

    /**
     * There is no session to match against here, so only the rate limit of 2 per window applies.
     */
    public static synchronized boolean admitCutsceneAbortIntent(UUID playerId) {
        return consumeIntent(CUTSCENE_ABORT_INTENT_WINDOWS, playerId, System.nanoTime(), 2);
    }

    /**
     * Applies one player move and Khun's reply and advances revision by one. Stale or illegal
     * input returns without a packet, while expiry or a broken interaction closes the session and
     * notifies the client.
     */
    public static synchronized void move(ServerPlayer player, KhunTicTacToeMoveC2S request) {
        Session session = SESSIONS.get(player.m_20148_());
        if (!matchesIdentity(session, request.nonce(), request.khunId())) {
            return;
        }
        // Expiry is checked before the revision, so even a late packet with an old revision closes
        // a timed-out session.
        if (KhunTicTacToeSessionPolicy.expired(Util.m_137550_(), session.expiresAt())) {
            removeSession(player.m_20148_());
            sendClosed(player, session);
            return;
        }
        // A revision mismatch means the client acted on an older board; dropping it keeps two
        // quick clicks from being applied twice.
        if (request.revision() != session.revision()) {
            return;
        }
        FloorTwoBattleSavedData battle = FloorTwoBattleSavedData.get(player.f_8924_);
        TowerIconEntity khun = resolveKhun(player, session.khunId());
        if (!validInteraction(player, khun, battle, session.battleId())) {
            removeSession(player.m_20148_());
            sendClosed(player, session);
            return;
        }
        // When the stored board ended in a result that allows a retry, this move starts on an
        // empty board. The first click after a loss therefore both clears the board and plays.
        KhunTicTacToePolicy.Board startingBoard = KhunTicTacToePolicy.allowsRetry(KhunTicTacToePolicy.outcome(session.board()))
                ? KhunTicTacToePolicy.emptyBoard()
                : session.board();
        KhunTicTacToePolicy.TurnResult result;
        // playPlayerMove rejects an illegal cell with IllegalArgumentException; the session stays
        // unchanged and no reply is sent.
        try {
            result = KhunTicTacToePolicy.playPlayerMove(startingBoard, request.cellIndex());
        } catch (IllegalArgumentException rejected) {
            return;
        }
        int nextRevision = session.revision() + 1;
        // Only a Khun win counts as a loss. afterLoss supplies the new loss count, the absolute
        // deadline to keep and whether another attempt is allowed.
        KhunTicTacToeSessionPolicy.LossDecision lossDecision =
                result.outcome() == KhunTicTacToePolicy.Outcome.KHUN_WIN
                        ? KhunTicTacToeSessionPolicy.afterLoss(session.expiresAt(), session.retriesUsed())
                        : null;
        int retriesUsed = lossDecision == null ? session.retriesUsed() : lossDecision.completedLosses();
        long absoluteDeadline = lossDecision == null ? session.expiresAt() : lossDecision.absoluteDeadlineMillis();
        Session updated = new Session(session.nonce(), session.khunId(), session.battleId(), result.board(),
                nextRevision, retriesUsed, absoluteDeadline);
        // The session is removed before the instruction is checked, so it ends either way, but the
        // lease is dropped only when the cutscene can start. QUALIFIED is sent before the cutscene
        // so the client receives the final board first.
        if (KhunTicTacToePolicy.qualifies(result.outcome())) {
            KhunCutsceneInstruction instruction = FloorTwoShinsooTestService.beginKhunCarry(player, khun);
            removeSession(player.m_20148_());
            if (instruction == null) {
                sendClosed(player, updated);
                return;
            }
            RESERVATION_LEASES.remove(player.m_20148_());
            sendState(player, updated, KhunTicTacToeStateS2C.Status.QUALIFIED, result.playerMove(), result.khunMove());
            TogNetwork.sendKhunCutscene(player, instruction);
            return;
        }
        // The lease is updated even when no retry remains, so a reopen within the same battle
        // stays blocked by canStartAttempt until the lease expires.
        if (lossDecision != null) {
            RESERVATION_LEASES.put(player.m_20148_(), new ReservationLease(session.battleId(),
                    lossDecision.absoluteDeadlineMillis(), lossDecision.completedLosses()));
        }
        // With no retry left the session closes here, and the CLOSED packet still carries the
        // losing board.
        if (lossDecision != null && !lossDecision.retryAllowed()) {
            removeSession(player.m_20148_());
            sendClosed(player, updated);
            return;
        }
        SESSIONS.put(player.m_20148_(), updated);
        // RETRY marks a board that shows a finished loss; it pairs with the empty-board reset near
        // the top of this method.
        KhunTicTacToeStateS2C.Status status = result.outcome() == KhunTicTacToePolicy.Outcome.KHUN_WIN
                ? KhunTicTacToeStateS2C.Status.RETRY
                : KhunTicTacToeStateS2C.Status.ACTIVE;
        sendState(player, updated, status, result.playerMove(), result.khunMove());
    }

    /**
     * Client-requested cancel: removes the session only when nonce and Khun id both match, and
     * sends no CLOSED packet back.
     */
    public static synchronized void cancel(ServerPlayer player, KhunTicTacToeCancelC2S request) {
        Session session = SESSIONS.get(player.m_20148_());
        if (session != null && session.nonce().equals(request.nonce()) && session.khunId().equals(request.khunId())) {
            removeSession(player.m_20148_());
        }
    }

    /**
     * Server-side cancel for a reachable player: removes any session and sends CLOSED only if one
     * existed.
     */
    public static synchronized void cancel(ServerPlayer player) {
        Session session = removeSession(player.m_20148_());
        if (session != null) {
            sendClosed(player, session);
        }
    }

    /**
     * Removes the session without sending any packet.
     */
    public static synchronized void cancel(UUID playerId) {
        removeSession(playerId);
    }

    /**
     * Empties every static map, so leases and rate-limit windows are lost as well, then resets
     * FloorTwoKhunController.
     */
    public static synchronized void clearAll() {
        SESSIONS.clear();
        RESERVATION_LEASES.clear();
        MOVE_INTENT_WINDOWS.clear();
        CANCEL_INTENT_WINDOWS.clear();
        CUTSCENE_ABORT_INTENT_WINDOWS.clear();
        FloorTwoKhunController.resetRuntime();
    }

    public static UUID identityFor(UUID battleId) {
        return FloorTwoKhunController.identityFor(battleId);
    }

    public static boolean isCanonical(TowerIconEntity khun, UUID battleId) {
        return FloorTwoKhunController.isCanonical(khun, battleId);
    }

    private static boolean matchesIdentity(@Nullable Session session, UUID nonce, UUID khunId) {
        return session != null && session.nonce().equals(nonce) && session.khunId().equals(khunId);
    }

    /**
     * Returns null unless the player is in the FLOOR_TWO ServerLevel and the UUID names a
     * TowerIconEntity with the KHUN_AGUERO_AGNIS profile in that level.
     */
    private static @Nullable TowerIconEntity resolveKhun(ServerPlayer player, UUID khunId) {
        if (!(player.m_9236_() instanceof ServerLevel level)
                || !level.m_46472_().equals(TowerFloorKeys.FLOOR_TWO)) {
            return null;
        }
        Entity entity = level.m_8791_(khunId);
        return entity instanceof TowerIconEntity khun
                && khun.profile() == TowerIconProfile.KHUN_AGUERO_AGNIS ? khun : null;
    }

    /**
     * Every condition must hold. A null expectedBattleId skips only the battle-id match, and
     * isCanonical ties the entity to the current battle id.
     */
    private static boolean validInteraction(ServerPlayer player, @Nullable TowerIconEntity khun,
                                            FloorTwoBattleSavedData battle, @Nullable UUID expectedBattleId) {
        UUID battleId = battle.battleId();
        return khun != null
                && player.m_6084_()
                && !player.m_5833_()
                && khun.m_6084_()
                && player.m_9236_() == khun.m_9236_()
                && player.m_9236_().m_46472_().equals(TowerFloorKeys.FLOOR_TWO)
                && player.m_20280_(khun) <= MAX_INTERACTION_DISTANCE_SQUARED
                && !battle.blocked()
                && battle.phase() == FloorTwoBattleSavedData.Phase.HALL
                && battleId != null
                && (expectedBattleId == null || expectedBattleId.equals(battleId))
                && battle.containsParticipant(player.m_20148_())
                && FloorTwoKhunController.isCanonical(khun, battleId);
    }

    /**
     * Remaining time is clamped to at least 1 so a live state never carries 0, the value
     * sendClosed uses. If remainingMillis returns 0 or less for a deadline already passed, the
     * client still receives 1.
     */
    private static void sendState(ServerPlayer player, Session session, KhunTicTacToeStateS2C.Status status,
                                  int lastPlayerMove, int lastKhunMove) {
        TogNetwork.sendKhunTicTacToeState(player, new KhunTicTacToeStateS2C(session.nonce(), session.khunId(),
                session.revision(), Math.max(1L,
                KhunTicTacToeSessionPolicy.remainingMillis(Util.m_137550_(), session.expiresAt())), session.board(),
                status, lastPlayerMove, lastKhunMove));
    }

    private static void sendClosed(ServerPlayer player, Session session) {
        TogNetwork.sendKhunTicTacToeState(player, new KhunTicTacToeStateS2C(session.nonce(), session.khunId(),
                session.revision(), 0L, session.board(), KhunTicTacToeStateS2C.Status.CLOSED, -1, -1));
    }

    private static KhunTicTacToeStateS2C.Status statusFor(Session session) {
        return KhunTicTacToePolicy.allowsRetry(KhunTicTacToePolicy.outcome(session.board()))
                ? KhunTicTacToeStateS2C.Status.RETRY
                : KhunTicTacToeStateS2C.Status.ACTIVE;
    }

    /**
     * True when any session belongs to a different player, which keeps the game to one player at a
     * time.
     */
    private static boolean reservedByAnotherPlayer(UUID playerId) {
        return SESSIONS.keySet().stream().anyMatch(id -> !id.equals(playerId));
    }

    private static boolean retryBudgetExhausted(UUID playerId, @Nullable UUID battleId) {
        ReservationLease lease = RESERVATION_LEASES.get(playerId);
        return battleId != null
                && lease != null
                && battleId.equals(lease.battleId())
                && !KhunTicTacToeSessionPolicy.expired(Util.m_137550_(), lease.expiresAt())
                && !KhunTicTacToeSessionPolicy.canStartAttempt(lease.completedLosses());
    }

    /**
     * Reuses the stored lease only for the same battle and before its deadline. Otherwise a lease
     * with zero losses and a deadline from deadlineFrom(nowMillis) replaces it, so a new battle or
     * an expired lease resets both the count and the clock.
     */
    private static ReservationLease reservationLease(UUID playerId, UUID battleId, long nowMillis) {
        ReservationLease existing = RESERVATION_LEASES.get(playerId);
        if (existing != null && battleId.equals(existing.battleId())
                && !KhunTicTacToeSessionPolicy.expired(nowMillis, existing.expiresAt())) {
            return existing;
        }
        ReservationLease created = new ReservationLease(battleId,
                KhunTicTacToeSessionPolicy.deadlineFrom(nowMillis), 0);
        RESERVATION_LEASES.put(playerId, created);
        return created;
    }

    /**
     * Removal goes through the iterator because removing from SESSIONS while looping over its
     * entry set would throw ConcurrentModificationException. Owners who are offline are skipped,
     * and expired leases are dropped afterwards.
     */
    private static void pruneExpiredSessions(ServerPlayer requester) {
        long now = Util.m_137550_();
        Iterator<Map.Entry<UUID, Session>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Session> entry = iterator.next();
            if (!KhunTicTacToeSessionPolicy.expired(now, entry.getValue().expiresAt())) {
                continue;
            }
            iterator.remove();
            clearIntentWindows(entry.getKey());
            // The owner is looked up through the requester's server, since the expired session may
            // belong to another player.
            ServerPlayer owner = requester.f_8924_.m_6846_().m_11259_(entry.getKey());
            if (owner != null) {
                sendClosed(owner, entry.getValue());
            }
        }
        RESERVATION_LEASES.entrySet().removeIf(entry ->
                KhunTicTacToeSessionPolicy.expired(now, entry.getValue().expiresAt()));
    }

    /**
     * Clears the player's rate-limit windows together with the session, so a later session starts
     * with fresh budgets.
     */
    private static @Nullable Session removeSession(UUID playerId) {
        clearIntentWindows(playerId);
        return SESSIONS.remove(playerId);
    }

    private static void clearIntentWindows(UUID playerId) {
        MOVE_INTENT_WINDOWS.remove(playerId);
        CANCEL_INTENT_WINDOWS.remove(playerId);
        CUTSCENE_ABORT_INTENT_WINDOWS.remove(playerId);
    }

    /**
     * A missing window, or one the policy says has run its course, is replaced by a new window
     * that counts this intent as the first. Otherwise withinIntentBudget judges the current count
     * against the maximum before the count rises by one. Records are immutable, so each update
     * puts a new IntentWindow.
     */
    private static boolean consumeIntent(Map<UUID, IntentWindow> windows, UUID playerId, long nowNanos, int maximum) {
        IntentWindow window = windows.get(playerId);
        if (window == null || KhunTicTacToeSessionPolicy.startsNewIntentWindow(nowNanos, window.startedAtNanos())) {
            windows.put(playerId, new IntentWindow(nowNanos, 1));
            return true;
        }
        if (!KhunTicTacToeSessionPolicy.withinIntentBudget(window.consumed(), maximum)) {
            return false;
        }
        windows.put(playerId, new IntentWindow(window.startedAtNanos(), window.consumed() + 1));
        return true;
    }

    /**
     * revision counts accepted moves across retries, retriesUsed holds completed losses, and
     * expiresAt is an absolute Util.m_137550_ deadline taken from the lease or from afterLoss.
     */
    private record Session(UUID nonce, UUID khunId, UUID battleId, KhunTicTacToePolicy.Board board, int revision,
                           int retriesUsed, long expiresAt) {
    }

    /**
     * startedAtNanos comes from System.nanoTime, so it is only meaningful against other nanoTime
     * readings, never against wall-clock time.
     */
    private record IntentWindow(long startedAtNanos, int consumed) {
    }

    /**
     * expiresAt uses the same Util.m_137550_ clock as Session.expiresAt.
     */
    private record ReservationLease(UUID battleId, long expiresAt, int completedLosses) {
    }
}
