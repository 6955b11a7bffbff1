/*
 * Persists each player's progress through a fixed-length ordered route of nodes under a tick time
 * limit, along with a queue of player transfers that retry with bounded backoff. A session starts
 * WAITING_START or ACTIVE and moves one node at a time through advance(). It can be paused with a
 * reason and resumed with its remaining ticks, and it ends in complete() or
 * recordCommittedCompletion(), which add the player to a completed set that refuses new sessions.
 * Transfers are queued, polled with transferAttemptDue(), counted with recordTransferAttempt() and
 * removed by completeTransfer(). loadState() and m_7176_ move the whole state to and from a
 * CompoundTag; a tag with a newer schema version blocks every change and is kept for saving in
 * place of the current format.
 */
package br.com.zalrerix.tog.tower.floor.progression;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Subclasses supply the node count, time limit and start mode through the constructor, and
 * loadState() is protected for them to call with a stored tag; every state change goes through the
 * final methods here.
 */
public abstract class SequentialTestSavedData extends SavedData {
    public static final int CURRENT_SCHEMA_VERSION = 2;
    /**
     * Caps sessions, pending transfers and completed players when adding at runtime and when
     * loading or saving.
     */
    public static final int MAX_TRACKED_PLAYERS = 4096;
    /**
     * After this many recorded attempts, transferAttemptDue() stays false until rearmTransfer(id,
     * true) restarts the cycle.
     */
    public static final int MAX_TRANSFER_ATTEMPTS = 4;
    public static final long INITIAL_TRANSFER_RETRY_TICKS = 20L;
    public static final long MAX_TRANSFER_RETRY_TICKS = 160L;
    private final int nodeCount;
    private final long timeoutTicks;
    private final boolean explicitStart;
    /**
     * Insertion order is kept, so saving and the cap on save keep the earliest sessions.
     */
    private final Map<UUID, Session> sessions = new LinkedHashMap<>();
    /**
     * Retry state exists only for players in this set. queueTransfer() adds both;
     * completeTransfer(), abort() and recordCommittedCompletion() remove both; loading drops retry
     * entries that have no pending transfer.
     */
    private final Set<UUID> pendingTransfers = new LinkedHashSet<>();
    private final Map<UUID, TransferRetryState> transferRetries = new LinkedHashMap<>();
    /**
     * ensureSession() refuses players in this set, and abort() does not remove them.
     */
    private final Set<UUID> completedPlayers = new LinkedHashSet<>();
    private int schemaVersion = CURRENT_SCHEMA_VERSION;
    /**
     * Only loadState() sets this. While it is true, every method that changes state returns false
     * or the current value and changes nothing.
     */
    private boolean blocked;
    /**
     * Tag loaded with a newer schema version, kept so m_7176_ can write it back instead of the
     * current format.
     */
    private CompoundTag preservedFutureData;

    protected SequentialTestSavedData(int nodeCount, long timeoutTicks, boolean explicitStart) {
        // Valid limits are 1 to 128 nodes and a time limit of at least 20 ticks; anything else
        // fails at construction.
        if (nodeCount < 1 || nodeCount > 128 || timeoutTicks < 20L) throw new IllegalArgumentException("Invalid sequential test limits");
        this.nodeCount = nodeCount;
        this.timeoutTicks = timeoutTicks;
        this.explicitStart = explicitStart;
    }

    public final int schemaVersion() { return this.schemaVersion; }
    public final boolean blocked() { return this.blocked; }
    public final int nodeCount() { return this.nodeCount; }
    public final long timeoutTicks() { return this.timeoutTicks; }

    public final boolean queueTransfer(UUID playerId) {
        // A player already queued is refused, so queuing twice does not reset the retry state of a
        // running transfer.
        if (this.blocked || playerId == null || this.pendingTransfers.contains(playerId)) return false;
        if (this.pendingTransfers.size() >= MAX_TRACKED_PLAYERS) return false;
        this.pendingTransfers.add(playerId);
        // A new entry starts with zero attempts, which transferAttemptDue() treats as due at once.
        this.transferRetries.put(playerId, TransferRetryState.initial());
        this.m_77762_();
        return true;
    }

    /**
     * Returns an unmodifiable copy, so callers may iterate while transfers are completed.
     */
    public final Set<UUID> pendingTransfers() { return Set.copyOf(this.pendingTransfers); }

    public final boolean completeTransfer(UUID playerId) {
        if (this.blocked) return false;
        // Returns false for a player not queued, including null, before retry state is touched.
        if (!this.pendingTransfers.remove(playerId)) return false;
        this.transferRetries.remove(playerId);
        this.m_77762_();
        return true;
    }

    public final TransferRetryState transferRetryState(UUID playerId) {
        // Players with no pending transfer get the initial state rather than null, so callers can
        // read attempts without a check.
        if (playerId == null || !this.pendingTransfers.contains(playerId)) {
            return TransferRetryState.initial();
        }
        return this.transferRetries.getOrDefault(playerId, TransferRetryState.initial());
    }

    /**
     * Clears the retry backoff of a pending transfer so its next attempt is due at once.
     */
    public final boolean rearmTransfer(UUID playerId) {
        return this.rearmTransfer(playerId, false);
    }

    /**
     * Clears the retry backoff of a pending transfer so its next attempt is due at once.
     * When restartExhaustedCycle is set, a transfer that used up its attempts starts
     * a fresh retry cycle instead.
     */
    public final boolean rearmTransfer(UUID playerId, boolean restartExhaustedCycle) {
        if (this.blocked || playerId == null || !this.pendingTransfers.contains(playerId)) return false;
        TransferRetryState current = this.transferRetryState(playerId);
        // An exhausted cycle cannot be rearmed plainly. A restart zeroes attempts and times but
        // keeps the arrival flag.
        if (current.attempts() >= MAX_TRANSFER_ATTEMPTS) {
            if (!restartExhaustedCycle) return false;
            this.transferRetries.put(playerId, new TransferRetryState(0, 0L, 0L, current.physicallyArrived()));
            this.m_77762_();
            return true;
        }
        // The attempt is already due with no time scheduled, so nothing is written and the call
        // still reports success.
        if (current.nextAttemptGameTime() == 0L) return true;
        // Keeps the attempts and last attempt time and clears only the next time, which makes
        // transferAttemptDue() true on the next check.
        this.transferRetries.put(playerId, new TransferRetryState(
                current.attempts(), current.lastAttemptGameTime(), 0L, current.physicallyArrived()));
        this.m_77762_();
        return true;
    }

    public final boolean transferAttemptDue(UUID playerId, long gameTime) {
        if (this.blocked || gameTime < 0L || playerId == null || !this.pendingTransfers.contains(playerId)) return false;
        TransferRetryState state = this.transferRetryState(playerId);
        if (state.attempts() >= MAX_TRANSFER_ATTEMPTS) return false;
        // Due when no attempt was made yet, the schedule was cleared, the scheduled time has come,
        // or the game time is earlier than the last attempt, so a clock that went backwards does
        // not stall the retry. Example: last attempt at 500 and next at 540; at 530 it is not due,
        // at 540 it is, and at 100 it is as well.
        return state.attempts() == 0
                || state.nextAttemptGameTime() == 0L
                || gameTime >= state.nextAttemptGameTime()
                || gameTime < state.lastAttemptGameTime();
    }

    public final TransferRetryState recordTransferAttempt(UUID playerId, long gameTime, boolean physicallyArrived) {
        if (this.blocked || gameTime < 0L || playerId == null || !this.pendingTransfers.contains(playerId)) {
            return this.transferRetryState(playerId);
        }
        TransferRetryState current = this.transferRetryState(playerId);
        if (current.attempts() >= MAX_TRANSFER_ATTEMPTS) return current;
        // Example: attempts recorded at ticks 100, 120 and 160 schedule the next at 120, 160 and
        // 240. The fourth raises attempts to 4, after which transferAttemptDue() is false whatever
        // the schedule.
        int attempts = Math.min(MAX_TRANSFER_ATTEMPTS, current.attempts() + 1);
        long nextAttempt = safeAdd(gameTime, transferRetryDelayTicks(attempts));
        TransferRetryState updated = new TransferRetryState(
                attempts, gameTime, nextAttempt, physicallyArrived || current.physicallyArrived());
        this.transferRetries.put(playerId, updated);
        this.m_77762_();
        return updated;
    }

    public final boolean markTransferPhysicallyArrived(UUID playerId) {
        if (this.blocked || playerId == null || !this.pendingTransfers.contains(playerId)) return false;
        TransferRetryState current = this.transferRetryState(playerId);
        // Already marked: returns true without rewriting the entry.
        if (current.physicallyArrived()) return true;
        this.transferRetries.put(playerId, new TransferRetryState(
                current.attempts(), current.lastAttemptGameTime(), current.nextAttemptGameTime(), true));
        this.m_77762_();
        return true;
    }

    /**
     * Exponential backoff after the given attempt, starting at INITIAL_TRANSFER_RETRY_TICKS
     * and capped at MAX_TRANSFER_RETRY_TICKS, so the delay stays positive and bounded.
     */
    public static long transferRetryDelayTicks(int attempt) {
        // The attempt is clamped to 1..4 and the delay doubles from 20, so attempts 1, 2, 3 and 4
        // give 20, 40, 80 and 160 ticks. Attempt 0 or below gives 20, and anything above 4 gives
        // 160.
        int safeAttempt = Math.max(1, Math.min(MAX_TRANSFER_ATTEMPTS, attempt));
        int shift = Math.min(5, safeAttempt - 1);
        return Math.min(MAX_TRANSFER_RETRY_TICKS, INITIAL_TRANSFER_RETRY_TICKS << shift);
    }

    /**
     * Physical arrival wins over the persisted arrival marker; nothing happens without
     * an authorized source stage and a due retry.
     */
    public static TransferAction transferAction(boolean physicallyAtDestination,
                                                boolean previouslyArrived,
                                                boolean sourceStageAuthorized,
                                                boolean retryDue) {
        if (!sourceStageAuthorized || !retryDue) return TransferAction.WAIT;
        // Example: with the retry due and the stage authorized, a player away from the destination
        // who was marked as arrived earlier gets WAIT rather than a second teleport, while the
        // same player standing at the destination gets CONFIRM_ONLY.
        if (physicallyAtDestination) return TransferAction.CONFIRM_ONLY;
        return previouslyArrived ? TransferAction.WAIT : TransferAction.TELEPORT_THEN_CONFIRM;
    }

    /**
     * Recovery needs an authorized source stage, no queued transfer, a player already
     * inside the destination and a finished destination build.
     */
    public static boolean canRecoverOrphanedTransfer(boolean sourceStageAuthorized,
                                                     boolean transferQueued,
                                                     boolean insideAuthoredDestination,
                                                     boolean destinationBuildReady) {
        return sourceStageAuthorized && !transferQueued && insideAuthoredDestination && destinationBuildReady;
    }

    public final boolean ensureSession(UUID ownerId, int startingNode, long gameTime) {
        // Completed players and negative game times are refused. An owner who already has a
        // session gets true with no change, so repeated calls are harmless.
        if (this.blocked || ownerId == null || gameTime < 0L || this.completedPlayers.contains(ownerId)) return false;
        Session existing = this.sessions.get(ownerId);
        if (existing != null) return true;
        if (this.sessions.size() >= MAX_TRACKED_PLAYERS) return false;
        // The start node is clamped to 0..nodeCount and the checkpoint is set one below it.
        // Example: with 5 nodes, startingNode 7 gives next 5 and checkpoint 4, a route already
        // finished; startingNode -2 gives next 0 and checkpoint -1.
        int safeStart = Math.max(0, Math.min(this.nodeCount, startingNode));
        Session session = new Session();
        session.phase = this.explicitStart ? Phase.WAITING_START : Phase.ACTIVE;
        session.nextNode = safeStart;
        session.checkpointNode = safeStart - 1;
        session.remainingTicks = this.timeoutTicks;
        session.lastObservedGameTime = gameTime;
        // With an explicit start the clock does not run until begin(), and a deadline of 0 stands
        // for none set.
        session.deadlineGameTime = this.explicitStart ? 0L : safeAdd(gameTime, this.timeoutTicks);
        this.sessions.put(ownerId, session);
        this.m_77762_();
        return true;
    }

    public final boolean begin(UUID ownerId, long gameTime) {
        Session session = this.sessions.get(ownerId);
        // Only a session waiting to start can begin, and it always gets the full time limit, not
        // any remainder kept from before.
        if (this.blocked || session == null || session.phase != Phase.WAITING_START || gameTime < 0L) return false;
        session.phase = Phase.ACTIVE;
        session.remainingTicks = this.timeoutTicks;
        session.deadlineGameTime = safeAdd(gameTime, this.timeoutTicks);
        session.lastObservedGameTime = gameTime;
        session.recoveryReason = RecoveryReason.NONE;
        this.m_77762_();
        return true;
    }

    public final AdvanceResult advance(UUID ownerId, int requestedNode, long gameTime) {
        Session session = this.sessions.get(ownerId);
        if (this.blocked || session == null || session.phase != Phase.ACTIVE || gameTime < 0L) return AdvanceResult.NOT_ACTIVE;
        // The deadline tick itself counts as expired.
        if (gameTime >= session.deadlineGameTime) return AdvanceResult.TIMED_OUT;
        // The order of checks matters: an expired session reports TIMED_OUT even for the correct
        // node, and a wrong node is rejected before the range check.
        if (requestedNode != session.nextNode) return AdvanceResult.OUT_OF_ORDER;
        // Reached only when requestedNode equals nextNode, so this fires once nextNode is already
        // nodeCount: a finished route reports COMPLETE on any further advance.
        if (requestedNode < 0 || requestedNode >= this.nodeCount) return AdvanceResult.COMPLETE;
        session.checkpointNode = requestedNode;
        // The deadline is not moved, so advancing adds no time. Example with 3 nodes: advancing 0,
        // 1 and 2 in order returns ADVANCED, ADVANCED and ROUTE_FINISHED, leaving nextNode 3 and
        // checkpoint 2.
        session.nextNode++;
        session.lastObservedGameTime = gameTime;
        this.m_77762_();
        return session.nextNode == this.nodeCount ? AdvanceResult.ROUTE_FINISHED : AdvanceResult.ADVANCED;
    }

    public final boolean pause(UUID ownerId, RecoveryReason reason, long gameTime) {
        Session session = this.sessions.get(ownerId);
        if (this.blocked || session == null || reason == null || reason == RecoveryReason.NONE) return false;
        // Pausing an already paused session only replaces the reason and keeps its stored
        // remaining time.
        if (session.phase == Phase.PAUSED) {
            if (session.recoveryReason != reason) {
                session.recoveryReason = reason;
                this.m_77762_();
            }
            return true;
        }
        if (session.phase == Phase.ACTIVE) {
            // Only an active session has a running clock. The remainder is at least 1 tick, so a
            // pause on or after the deadline still leaves 1. Example: deadline 1200 and paused at
            // 1000 keeps 200 ticks. A session waiting to start keeps its remaining ticks
            // unchanged.
            session.remainingTicks = Math.max(1L, session.deadlineGameTime - gameTime);
        }
        session.phase = Phase.PAUSED;
        session.deadlineGameTime = 0L;
        session.lastObservedGameTime = Math.max(0L, gameTime);
        session.recoveryReason = reason;
        this.m_77762_();
        return true;
    }

    public final boolean resume(UUID ownerId, long gameTime) {
        Session session = this.sessions.get(ownerId);
        if (this.blocked || session == null || session.phase != Phase.PAUSED || gameTime < 0L) return false;
        // With an explicit start, a session paused for a timeout, or one that has reached no node,
        // goes back to WAITING_START, where begin() grants a full time limit; otherwise it resumes
        // active.
        session.phase = this.explicitStart
                && (session.recoveryReason == RecoveryReason.TIMEOUT
                || session.nextNode == 0 && session.checkpointNode < 0)
                ? Phase.WAITING_START : Phase.ACTIVE;
        // An active resume restarts the clock from the stored remainder. Example: 200 ticks left
        // and resumed at 5000 gives a deadline of 5200.
        session.deadlineGameTime = session.phase == Phase.ACTIVE
                ? safeAdd(gameTime, Math.max(1L, session.remainingTicks)) : 0L;
        session.lastObservedGameTime = gameTime;
        session.recoveryReason = RecoveryReason.NONE;
        this.m_77762_();
        return true;
    }

    /**
     * Records the latest observed game time of an active session; a game time earlier
     * than the last observed one is ignored.
     */
    public final boolean observe(UUID ownerId, long gameTime) {
        Session session = this.sessions.get(ownerId);
        if (this.blocked || session == null || session.phase != Phase.ACTIVE
                || gameTime < session.lastObservedGameTime) return false;
        // readSession() uses this value together with the deadline to work out the time left when
        // an active session is reloaded, so an older value gives back more time, up to
        // timeoutTicks.
        session.lastObservedGameTime = gameTime;
        this.m_77762_();
        return true;
    }

    /**
     * Checks against the stored deadline; the deadline tick counts as expired,
     * matching advance().
     */
    public final boolean timedOut(UUID ownerId, long gameTime) {
        Session session = this.sessions.get(ownerId);
        // Does not check blocked or a negative time, and a session that is not active is never
        // reported as timed out.
        return session != null && session.phase == Phase.ACTIVE && gameTime >= session.deadlineGameTime;
    }

    public final boolean resetAfterTimeout(UUID ownerId, long gameTime) {
        Session session = this.sessions.get(ownerId);
        if (this.blocked || session == null) return false;
        // Sends the route back to node 0 with a full time limit and leaves it paused with reason
        // TIMEOUT. resume() then either waits for begin() or, without an explicit start, restarts
        // active. Works from any phase.
        session.nextNode = 0;
        session.checkpointNode = -1;
        session.phase = Phase.PAUSED;
        session.deadlineGameTime = 0L;
        session.remainingTicks = this.timeoutTicks;
        session.lastObservedGameTime = Math.max(0L, gameTime);
        session.recoveryReason = RecoveryReason.TIMEOUT;
        this.m_77762_();
        return true;
    }

    public final boolean readyToFinish(UUID ownerId) {
        Session session = this.sessions.get(ownerId);
        // Needs an active session, unlike complete(), which checks only the node cursor.
        return session != null && session.phase == Phase.ACTIVE && session.nextNode == this.nodeCount;
    }

    /**
     * Ends a session whose route is finished and records the player as completed.
     */
    public final boolean complete(UUID ownerId) {
        Session session = this.sessions.get(ownerId);
        // Does not require the ACTIVE phase and leaves the player's pending transfer and retry
        // entry in place, unlike recordCommittedCompletion().
        if (this.blocked || ownerId == null || session == null || session.nextNode != this.nodeCount) return false;
        this.sessions.remove(ownerId);
        // At the cap the session is still removed and true is returned, but the player is not
        // added to the completed set.
        if (this.completedPlayers.size() < MAX_TRACKED_PLAYERS) this.completedPlayers.add(ownerId);
        this.m_77762_();
        return true;
    }

    /**
     * Records a completion that was committed elsewhere. Unlike complete(), this does
     * not require the route cursor to be at the final node. Pending transfer and retry
     * entries of the player are cleared too.
     */
    public final boolean recordCommittedCompletion(UUID ownerId) {
        if (this.blocked || ownerId == null) return false;
        // Returns true if removing the session, recording the completion or clearing the transfer
        // changed anything. A player already completed, with no session and nothing queued, gives
        // false.
        boolean changed = this.sessions.remove(ownerId) != null;
        if (!this.completedPlayers.contains(ownerId) && this.completedPlayers.size() < MAX_TRACKED_PLAYERS) {
            this.completedPlayers.add(ownerId);
            changed = true;
        }
        changed |= this.pendingTransfers.remove(ownerId);
        changed |= this.transferRetries.remove(ownerId) != null;
        if (changed) this.m_77762_();
        return changed;
    }

    public final boolean abort(UUID ownerId) {
        // Removes the session and transfer entries but leaves any completion record in place;
        // returns false when there was nothing to remove.
        if (this.blocked || ownerId == null) return false;
        boolean changed = this.sessions.remove(ownerId) != null;
        changed |= this.pendingTransfers.remove(ownerId);
        changed |= this.transferRetries.remove(ownerId) != null;
        if (changed) this.m_77762_();
        return changed;
    }

    public final boolean completed(UUID ownerId) { return ownerId != null && this.completedPlayers.contains(ownerId); }

    public final Optional<SessionStatus> status(UUID ownerId) {
        // The snapshot leaves out lastObservedGameTime, and an unknown owner, including null,
        // gives empty.
        Session session = this.sessions.get(ownerId);
        if (session == null) return Optional.empty();
        return Optional.of(new SessionStatus(session.phase, session.nextNode, session.checkpointNode,
                session.deadlineGameTime, session.remainingTicks, session.recoveryReason));
    }

    public final Set<UUID> sessionOwners() {
        return Set.copyOf(this.sessions.keySet());
    }

    protected final void loadState(CompoundTag tag) {
        // When the check on the schemaVersion key fails, the version is taken as 0, and a negative
        // stored value also becomes 0; both are then read in the current format.
        int storedVersion = tag.m_128425_("schemaVersion", 99) ? Math.max(0, tag.m_128451_("schemaVersion")) : 0;
        // A newer version blocks this object and keeps the tag; nothing else is loaded.
        if (storedVersion > CURRENT_SCHEMA_VERSION) {
            this.schemaVersion = storedVersion;
            this.blocked = true;
            this.preservedFutureData = tag.m_6426_();
            return;
        }
        // Older and current versions are both loaded and marked current, so the next save writes
        // the current format.
        this.schemaVersion = CURRENT_SCHEMA_VERSION;
        this.blocked = tag.m_128471_("blocked");
        // Entries are added to the existing collections, which are not cleared first. Pending
        // transfers must be read before retries, because loadTransferRetries() skips players who
        // are not pending.
        loadUuidSet(tag, "pendingTransfers", this.pendingTransfers);
        loadUuidSet(tag, "completedPlayers", this.completedPlayers);
        loadTransferRetries(tag);
        // Every pending player gets a retry entry, defaulting to the initial state, and stray
        // retry entries are dropped, so both collections hold the same players.
        this.pendingTransfers.forEach(playerId ->
                this.transferRetries.putIfAbsent(playerId, TransferRetryState.initial()));
        this.transferRetries.keySet().removeIf(playerId -> !this.pendingTransfers.contains(playerId));
        ListTag serializedSessions = tag.m_128437_("sessions", 10);
        // Loading stops at 4096 sessions. Entries with no owner id, nodes out of range or an
        // unknown phase are skipped, and a duplicate owner id keeps the later entry.
        for (int index = 0; index < serializedSessions.size() && this.sessions.size() < MAX_TRACKED_PLAYERS; index++) {
            CompoundTag value = serializedSessions.m_128728_(index);
            if (!value.m_128403_("ownerId")) continue;
            Session session = readSession(value);
            if (session != null) this.sessions.put(value.m_128342_("ownerId"), session);
        }
    }

    @Override
    public final CompoundTag m_7176_(CompoundTag tag) {
        // A blocked future-version state ignores the given tag and returns the result of m_6426_
        // on the stored one.
        if (this.schemaVersion > CURRENT_SCHEMA_VERSION && this.preservedFutureData != null) {
            return this.preservedFutureData.m_6426_();
        }
        tag.m_128405_("schemaVersion", CURRENT_SCHEMA_VERSION);
        tag.m_128379_("blocked", this.blocked);
        tag.m_128365_("pendingTransfers", saveUuidSet(this.pendingTransfers));
        tag.m_128365_("transferRetries", this.saveTransferRetries());
        tag.m_128365_("completedPlayers", saveUuidSet(this.completedPlayers));
        ListTag serializedSessions = new ListTag();
        // Sessions are written in insertion order and cut at 4096, matching the cap on load.
        this.sessions.entrySet().stream().limit(MAX_TRACKED_PLAYERS).forEach(entry -> {
            CompoundTag value = new CompoundTag();
            value.m_128362_("ownerId", entry.getKey());
            Session session = entry.getValue();
            value.m_128359_("phase", session.phase.name());
            value.m_128405_("nextNode", session.nextNode);
            value.m_128405_("checkpointNode", session.checkpointNode);
            value.m_128356_("deadlineGameTime", session.deadlineGameTime);
            value.m_128356_("remainingTicks", session.remainingTicks);
            value.m_128356_("lastObservedGameTime", session.lastObservedGameTime);
            value.m_128359_("recoveryReason", session.recoveryReason.name());
            serializedSessions.add(value);
        });
        tag.m_128365_("sessions", serializedSessions);
        return tag;
    }

    private Session readSession(CompoundTag tag) {
        // Node cursors outside 0..nodeCount and checkpoints outside -1..nodeCount-1 reject the
        // entry, keeping advance() and complete() within route bounds.
        int nextNode = tag.m_128451_("nextNode");
        int checkpointNode = tag.m_128451_("checkpointNode");
        if (nextNode < 0 || nextNode > this.nodeCount || checkpointNode < -1 || checkpointNode >= this.nodeCount) return null;
        Session session = new Session();
        // An unknown phase rejects the whole entry, but an unknown recovery reason is kept as
        // INVALID_STATE.
        try { session.phase = Phase.valueOf(tag.m_128461_("phase")); }
        catch (IllegalArgumentException exception) { return null; }
        try { session.recoveryReason = RecoveryReason.valueOf(tag.m_128461_("recoveryReason")); }
        catch (IllegalArgumentException exception) { session.recoveryReason = RecoveryReason.INVALID_STATE; }
        session.nextNode = nextNode;
        session.checkpointNode = checkpointNode;
        session.deadlineGameTime = Math.max(0L, tag.m_128454_("deadlineGameTime"));
        // Remaining time is clamped to 1..timeoutTicks, and times below zero become 0.
        session.remainingTicks = Math.max(1L, Math.min(this.timeoutTicks, tag.m_128454_("remainingTicks")));
        session.lastObservedGameTime = Math.max(0L, tag.m_128454_("lastObservedGameTime"));
        // A session saved while active comes back paused, keeping only the time it had left.
        if (session.phase == Phase.ACTIVE) {
            // Example: timeout 1200, saved deadline 6000 and last observed 5500 leave 500 ticks; a
            // last observed time past the deadline leaves 1.
            session.remainingTicks = Math.max(1L, Math.min(
                    this.timeoutTicks, session.deadlineGameTime - session.lastObservedGameTime));
            session.phase = Phase.PAUSED;
            session.deadlineGameTime = 0L;
            session.recoveryReason = RecoveryReason.RESTART_RECOVERY;
        }
        return session;
    }

    private static ListTag saveUuidSet(Set<UUID> values) {
        ListTag result = new ListTag();
        // UUIDs are stored as strings in insertion order and cut at 4096.
        values.stream().limit(MAX_TRACKED_PLAYERS).map(UUID::toString).map(StringTag::m_129297_).forEach(result::add);
        return result;
    }

    private static void loadUuidSet(CompoundTag tag, String key, Set<UUID> destination) {
        ListTag values = tag.m_128437_(key, 8);
        for (int index = 0; index < values.size() && destination.size() < MAX_TRACKED_PLAYERS; index++) {
            // A string that does not parse as a UUID is skipped, so one bad entry does not stop
            // the rest from loading.
            try { destination.add(UUID.fromString(values.m_128778_(index))); }
            catch (IllegalArgumentException ignored) {}
        }
    }

    private ListTag saveTransferRetries() {
        ListTag result = new ListTag();
        this.transferRetries.entrySet().stream()
                .filter(entry -> this.pendingTransfers.contains(entry.getKey()))
                .limit(MAX_TRACKED_PLAYERS)
                .forEach(entry -> {
                    CompoundTag value = new CompoundTag();
                    value.m_128362_("playerId", entry.getKey());
                    TransferRetryState state = entry.getValue();
                    value.m_128405_("attempts", state.attempts());
                    value.m_128356_("lastAttemptGameTime", state.lastAttemptGameTime());
                    value.m_128356_("nextAttemptGameTime", state.nextAttemptGameTime());
                    value.m_128379_("physicallyArrived", state.physicallyArrived());
                    result.add(value);
                });
        return result;
    }

    private void loadTransferRetries(CompoundTag tag) {
        ListTag values = tag.m_128437_("transferRetries", 10);
        for (int index = 0; index < values.size() && this.transferRetries.size() < MAX_TRACKED_PLAYERS; index++) {
            CompoundTag value = values.m_128728_(index);
            if (!value.m_128403_("playerId")) continue;
            UUID playerId = value.m_128342_("playerId");
            if (!this.pendingTransfers.contains(playerId)) continue;
            // Stored attempts are clamped to 0..4 and times below zero become 0, so a bad entry
            // cannot give a negative schedule or more than the maximum attempts.
            int attempts = Math.max(0, Math.min(MAX_TRANSFER_ATTEMPTS, value.m_128451_("attempts")));
            long lastAttempt = Math.max(0L, value.m_128454_("lastAttemptGameTime"));
            long nextAttempt = Math.max(0L, value.m_128454_("nextAttemptGameTime"));
            this.transferRetries.put(playerId, new TransferRetryState(
                    attempts, lastAttempt, nextAttempt, value.m_128471_("physicallyArrived")));
        }
    }

    /**
     * Saturating addition: a sum that would pass Long.MAX_VALUE returns Long.MAX_VALUE, so a far
     * deadline never wraps negative. Example: Long.MAX_VALUE - 5 plus 20 gives Long.MAX_VALUE.
     * Every caller passes a right side of zero or more.
     */
    private static long safeAdd(long left, long right) { return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right; }

    public enum Phase { WAITING_START, ACTIVE, PAUSED }
    public enum RecoveryReason { NONE, DEATH, LOGOUT, RESTART_RECOVERY, LEFT_FLOOR, FALL, TIMEOUT, INVALID_STATE, ADMIN_ABORT }
    /**
     * COMPLETE is returned when advancing a route whose cursor already equals nodeCount, and
     * ROUTE_FINISHED when the step that reaches it succeeds.
     */
    public enum AdvanceResult { ADVANCED, ROUTE_FINISHED, OUT_OF_ORDER, NOT_ACTIVE, TIMED_OUT, COMPLETE }
    public enum TransferAction { WAIT, CONFIRM_ONLY, TELEPORT_THEN_CONFIRM }
    public record SessionStatus(Phase phase, int nextNode, int checkpointNode, long deadlineGameTime, long remainingTicks,
                                RecoveryReason recoveryReason) {}

    /** Retry bookkeeping of one pending transfer. */
    public record TransferRetryState(int attempts, long lastAttemptGameTime, long nextAttemptGameTime,
                                     boolean physicallyArrived) {
        private static TransferRetryState initial() {
            return new TransferRetryState(0, 0L, 0L, false);
        }
    }

    /**
     * nextNode runs 0..nodeCount, and checkpointNode is the last node reached or -1.
     * deadlineGameTime is set to 0 whenever the code moves a session out of ACTIVE, while
     * remainingTicks holds the time left when the clock is not running.
     */
    private static final class Session {
        private Phase phase;
        private int nextNode;
        private int checkpointNode;
        private long deadlineGameTime;
        private long remainingTicks;
        private long lastObservedGameTime;
        private RecoveryReason recoveryReason = RecoveryReason.NONE;
    }
}
