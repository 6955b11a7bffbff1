/*
 * Runs a self-check of the Floor One Ball test and reports every failed expectation instead of
 * stopping at the first. It first checks where the layout places the entry, the Ball and the
 * checkpoint relative to the aquarium. It then drives FloorOneBallTestSavedData ledgers through a
 * scripted lifecycle: Needle issuance, reservation, activation, timeout, completion, return
 * consumption, crash recovery, a tag round trip and a newer-schema tag. Steps on the same ledger
 * depend on the state left by earlier steps, so reordering them changes what is being tested.
 */
package br.com.zalrerix.tog.tower.floor.one.test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class FloorOneBallTestVerifier {
    private FloorOneBallTestVerifier() {}

    /**
     * Failure messages are collected in check order; the result is valid only when none were
     * added, and the list is handed out as an unmodifiable copy.
     */
    public static Verification verify() {
        List<String> failures = new ArrayList<>();

        require(FloorOneBallTestLayout.insideAquarium(FloorOneBallTestLayout.testEntry()),
                "test entry must be inside the aquarium", failures);
        require(FloorOneBallTestLayout.insideAquarium(FloorOneBallTestLayout.testBall()),
                "attackable Ball must be inside the aquarium", failures);
        require(!FloorOneBallTestLayout.insideAquarium(FloorOneBallTestLayout.checkpoint()),
                "completion checkpoint must be outside the aquarium", failures);

        // Fixed identities and a base time of 1000 keep every run deterministic, so the tick
        // arithmetic below gives the same numbers each time.
        UUID owner = UUID.fromString("2a5e87b1-2c34-4e9d-95c7-7911123954b1");
        UUID intruder = UUID.fromString("7725b381-ce9f-4f87-9f4d-e8fc3e7bdac4");
        UUID ball = UUID.fromString("1036efbe-41a7-4893-a759-c60c25f19030");
        UUID recoveredBall = UUID.fromString("9add1543-e172-46c6-9263-59252697b2ba");
        long startTime = 1_000L;

        FloorOneBallTestSavedData data = new FloorOneBallTestSavedData();
        require(data.schemaVersion() == 1, "new ledger uses an unexpected schema", failures);
        // Issuance must be idempotent per player: the first call returns true and a repeat for the
        // same owner returns false.
        require(data.recordNeedleIssued(owner), "first Needle issuance was rejected", failures);
        require(!data.recordNeedleIssued(owner), "Needle issuance was accepted twice", failures);

        FloorOneBallTestSavedData.Reservation reservation = data.reserve(owner, startTime);
        require(reservation.status() == FloorOneBallTestSavedData.ReservationStatus.RESERVED && reservation.sessionId() != null,
                "owner could not reserve the global session", failures);
        UUID session = reservation.sessionId();
        // While the owner holds the global reservation, another player gets BUSY and the owner
        // asking again gets ALREADY_OWNED rather than a second session.
        require(data.reserve(intruder, startTime).status() == FloorOneBallTestSavedData.ReservationStatus.BUSY,
                "a second player bypassed the global reservation", failures);
        require(data.reserve(owner, startTime).status() == FloorOneBallTestSavedData.ReservationStatus.ALREADY_OWNED,
                "the current owner was not identified", failures);
        // Knowing the session ID is not enough; activation must also come from the player who
        // reserved it.
        require(!data.activate(intruder, session, ball, startTime + 1L), "an intruder activated the reserved session", failures);
        require(data.activate(owner, session, ball, startTime + 1L), "the owner could not activate the reserved session", failures);
        require(data.isActive(owner, session, ball), "active owner/session/Ball identity was not retained", failures);

        // The session was activated at 1001, so 1000 + 6000 = 7000 must not count as timed out,
        // while 1001 + 6000 = 7001 must, placing the deadline 6000 ticks after activation.
        require(!data.timedOut(startTime + 6000L), "session timed out one tick early", failures);
        require(data.timedOut(startTime + 1L + 6000L), "session did not time out at its deadline", failures);
        // After the Ball identity is replaced, isActive must match the new Ball ID.
        require(data.updateRecoveredBall(owner, session, recoveredBall)
                && data.isActive(owner, session, recoveredBall), "recovered Ball identity was not committed", failures);
        require(!data.complete(intruder, session, recoveredBall), "an intruder completed the session", failures);
        require(data.complete(owner, session, recoveredBall), "the owner could not complete the session", failures);
        // One successful completion must return the arena to IDLE and mark the owner completed
        // with the checkpoint unlocked; a repeat completion is then rejected.
        require(data.phase() == FloorOneBallTestSavedData.Phase.IDLE
                && data.completed(owner) && data.checkpointUnlocked(owner),
                "completion did not atomically release and mark the session", failures);
        require(!data.complete(owner, session, recoveredBall), "completion was accepted twice", failures);
        require(data.pendingReturnReason(owner).filter(reason -> reason == FloorOneBallTestSavedData.AbortReason.COMPLETED).isPresent(),
                "completion checkpoint return was not persisted", failures);
        // The queued COMPLETED return is consumed once: the first markReturned succeeds and the
        // second fails, and later reconciliation must neither succeed nor queue it again.
        require(data.markReturned(owner) && !data.markReturned(owner), "checkpoint return was not consumed exactly once", failures);
        require(!data.recordCommittedCompletion(owner) && data.pendingReturnReason(owner).isEmpty(),
                "later-floor reconciliation recreated a consumed Floor One return", failures);

        // A separate ledger covers recordCommittedCompletion on a still-active session, where it
        // must succeed, release to IDLE and queue exactly one COMPLETED return, unlike the
        // already-consumed case above.
        FloorOneBallTestSavedData interrupted = new FloorOneBallTestSavedData();
        FloorOneBallTestSavedData.Reservation interruptedReservation = interrupted.reserve(owner, startTime);
        UUID interruptedSession = interruptedReservation.sessionId();
        require(interruptedSession != null
                && interrupted.activate(owner, interruptedSession, ball, startTime + 1L)
                && interrupted.recordCommittedCompletion(owner)
                && interrupted.phase() == FloorOneBallTestSavedData.Phase.IDLE
                && interrupted.pendingReturnReason(owner).filter(reason -> reason == FloorOneBallTestSavedData.AbortReason.COMPLETED).isPresent(),
                "capability-ahead crash recovery did not retain its one required return", failures);

        // The tag produced by m_7176_ is fed straight to load, and the reloaded ledger must keep
        // issuance, completion and checkpoint flags.
        CompoundTag saved = data.m_7176_(new CompoundTag());
        FloorOneBallTestSavedData restored = FloorOneBallTestSavedData.load(saved);
        require(restored.phase() == FloorOneBallTestSavedData.Phase.IDLE
                        && restored.needleIssued(owner)
                        && restored.completed(owner)
                        && restored.checkpointUnlocked(owner),
                "schema-v1 round trip lost idempotency state", failures);

        // After the reload the arena is free, so a different player can reserve at 11000 and
        // activate at 11001.
        FloorOneBallTestSavedData.Reservation retry = restored.reserve(intruder, startTime + 10000L);
        UUID retrySession = retry.sessionId();
        require(retry.status() == FloorOneBallTestSavedData.ReservationStatus.RESERVED
                        && retrySession != null
                        && restored.activate(intruder, retrySession, ball, startTime + 10001L),
                "released arena could not host a later solo session", failures);
        // Aborting is limited to the current holder: the former owner's abort fails and the new
        // holder's succeeds.
        require(!restored.abortOwned(owner, FloorOneBallTestSavedData.AbortReason.TIMEOUT)
                        && restored.abortOwned(intruder, FloorOneBallTestSavedData.AbortReason.TIMEOUT),
                "abort ownership guard failed", failures);

        // A tag carrying schemaVersion 2 and an extra futureSentinel entry must load as BLOCKED,
        // refuse reservations, issuance and queued returns, and be written back with both the
        // unknown entry and version 2 intact.
        CompoundTag future = new CompoundTag();
        future.m_128405_("schemaVersion", 2);
        future.m_128359_("futureSentinel", "keep-me");
        FloorOneBallTestSavedData futureData = FloorOneBallTestSavedData.load(future);
        CompoundTag preservedFuture = futureData.m_7176_(new CompoundTag());
        require(futureData.phase() == FloorOneBallTestSavedData.Phase.BLOCKED
                        && futureData.reserve(owner, 0L).status() == FloorOneBallTestSavedData.ReservationStatus.BLOCKED
                        && !futureData.recordNeedleIssued(owner)
                        && !futureData.queueReturn(owner, FloorOneBallTestSavedData.AbortReason.INVALID_STATE)
                        && "keep-me".equals(preservedFuture.m_128461_("futureSentinel"))
                        && preservedFuture.m_128451_("schemaVersion") == 2,
                "future SavedData schema was not preserved fail-closed", failures);

        return new Verification(failures.isEmpty(), List.copyOf(failures));
    }

    /**
     * Records a failure instead of throwing, so every later check still runs and the report lists
     * all problems at once.
     */
    private static void require(boolean condition, String message, List<String> failures) {
        if (!condition) {
            failures.add(message);
        }
    }

    /**
     * valid is true exactly when failures is empty.
     */
    public record Verification(boolean valid, List<String> failures) {
    }
}
