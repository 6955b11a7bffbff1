/*
 * Runs a scripted check of the floor three relay ledger and returns every broken expectation as a
 * message. verify builds fresh FloorThreeTestSavedData instances and walks them through route
 * reservation, the explicit start, ordered relay advances, completion, a bounded transfer-retry
 * cycle across a save and reload, timeout recovery and a future-schema load. It also checks the
 * static transfer and orphan-recovery policies and the authored-bounds check. Every expectation
 * goes through require, which collects a message instead of throwing, so one failed step does not
 * hide later ones.
 */
package br.com.zalrerix.tog.tower.floor.three;

import br.com.zalrerix.tog.tower.floor.progression.SequentialTestSavedData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class FloorThreeProgressionVerifier {
    private FloorThreeProgressionVerifier() {
    }

    /**
     * Three fixed identities are used: owner runs the route, intruder tries to take the start and
     * later drives a separate timeout ledger, and transferOwner exercises retries on the same
     * ledger without any route session.
     */
    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        UUID owner = UUID.fromString("dd46bd56-f664-4114-b728-0c04c75a421e");
        UUID intruder = UUID.fromString("1d57395a-ec77-45fe-a95d-c73725846033");
        UUID transferOwner = UUID.fromString("15318fdb-2848-43a0-be36-ab9012e7c37d");
        long start = 5_000L;
        FloorThreeTestSavedData ledger = new FloorThreeTestSavedData();
        // The ledger is sized from RELAY_NODES and the loop below walks every index, so eight
        // distinct relays are checked before anything else.
        require(FloorThreeBlueprint.RELAY_NODES.size() == 8
                && new HashSet<>(FloorThreeBlueprint.RELAY_NODES).size() == 8,
                "F3 must expose eight distinct deterministic relays", failures);
        require(ledger.ensureSession(owner, 0, start), "owner could not reserve F3 route", failures);
        require(ledger.status(owner).map(status -> status.phase() == SequentialTestSavedData.Phase.WAITING_START)
                .orElse(false), "F3 route bypassed its explicit start", failures);
        // A reserved route sits in WAITING_START, so even relay 0 at tick 5001 must come back
        // NOT_ACTIVE until begin succeeds.
        require(ledger.advance(owner, 0, start + 1L)
                == SequentialTestSavedData.AdvanceResult.NOT_ACTIVE,
                "relay advanced before the start node", failures);
        // The intruder's begin runs first and must fail; only then may the owner's begin at the
        // same tick succeed.
        require(!ledger.begin(intruder, start + 1L)
                        && ledger.begin(owner, start + 1L),
                "F3 start ownership guard failed", failures);
        // Relay 2 offered before relay 0 must be OUT_OF_ORDER without consuming progress, because
        // the loop below still expects relay 0 to be accepted.
        require(ledger.advance(owner, 2, start + 2L)
                == SequentialTestSavedData.AdvanceResult.OUT_OF_ORDER,
                "F3 relay order was bypassed", failures);
        // Relays 0 to 7 go in at ticks 5002 to 5009; the last one may report ROUTE_FINISHED
        // instead of ADVANCED, which isAccepted allows.
        for (int index = 0; index < FloorThreeBlueprint.RELAY_NODES.size(); index++) {
            require(isAccepted(ledger.advance(owner, index, start + index + 2L)),
                    "F3 relay " + index + " was rejected", failures);
        }
        require(ledger.readyToFinish(owner), "F3 finish did not unlock after relay 8", failures);
        // The second complete must return false, so a finished route cannot be completed twice.
        require(ledger.complete(owner) && ledger.completed(owner) && !ledger.complete(owner),
                "F3 completion was not idempotent", failures);

        require(ledger.queueTransfer(transferOwner), "F3 transfer retry could not be queued", failures);
        long attemptTime = start;
        SequentialTestSavedData.TransferRetryState saturated = null;
        // Nine attempts are recorded, each at the previous result's nextAttemptGameTime; the final
        // state must show the counter held at 4, a 160-tick gap and the arrival flag kept.
        for (int index = 0; index < 9; index++) {
            saturated = ledger.recordTransferAttempt(transferOwner, attemptTime, true);
            attemptTime = saturated.nextAttemptGameTime();
        }
        require(saturated != null && saturated.attempts() == 4
                        && saturated.physicallyArrived()
                        && saturated.nextAttemptGameTime() - saturated.lastAttemptGameTime()
                        == 160L,
                "F3 transfer retry counters/delay were not bounded", failures);
        // The tag produced by m_7176_ is read back through loadForVerification to simulate a
        // restart; the restored exhausted state must not be due just before or long after its next
        // time.
        CompoundTag transferSaved = ledger.m_7176_(new CompoundTag());
        FloorThreeTestSavedData transferRestored = FloorThreeTestSavedData.loadForVerification(transferSaved);
        require(transferRestored.transferRetryState(transferOwner).equals(saturated)
                        && !transferRestored.transferAttemptDue(transferOwner,
                        saturated.nextAttemptGameTime() - 1L)
                        && !transferRestored.transferAttemptDue(transferOwner,
                        saturated.nextAttemptGameTime() + 10_000L),
                "F3 exhausted retry was not terminal after restart", failures);
        // The one-argument rearm must be refused, while the overload with true resets attempts to
        // 0 and makes an attempt due at the old last-attempt tick.
        require(!transferRestored.rearmTransfer(transferOwner)
                        && transferRestored.rearmTransfer(transferOwner, true)
                        && transferRestored.transferRetryState(transferOwner).attempts() == 0
                        && transferRestored.transferAttemptDue(transferOwner,
                        saturated.lastAttemptGameTime()),
                "F3 eligible relog did not start exactly one fresh bounded cycle", failures);
        // The pure policy functions are pinned without ledger state: the all-true flags give
        // CONFIRM_ONLY and both mixed flag sets must give WAIT.
        require(SequentialTestSavedData.transferAction(true, true, true, true)
                        == SequentialTestSavedData.TransferAction.CONFIRM_ONLY
                        && SequentialTestSavedData.transferAction(false, false, true, false)
                        == SequentialTestSavedData.TransferAction.WAIT
                        && SequentialTestSavedData.transferAction(false, true, true, true)
                        == SequentialTestSavedData.TransferAction.WAIT,
                "F3 transfer policy can reteleport an arrived/departed/backed-off player", failures);
        require(SequentialTestSavedData.canRecoverOrphanedTransfer(true, false, true, true)
                        && !SequentialTestSavedData.canRecoverOrphanedTransfer(false, false, true, true)
                        && !SequentialTestSavedData.canRecoverOrphanedTransfer(true, true, true, true)
                        && !SequentialTestSavedData.canRecoverOrphanedTransfer(true, false, false, true)
                        && !SequentialTestSavedData.canRecoverOrphanedTransfer(true, false, true, false),
                "F3 orphan recovery did not require predecessor/bounds/build and empty queue", failures);
        require(FloorThreeProgressionService.insideAuthoredBounds(0, 13, 0)
                        && !FloorThreeProgressionService.insideAuthoredBounds(-82.01d, 13, 0)
                        && !FloorThreeProgressionService.insideAuthoredBounds(0, -2.01d, 0),
                "F3 authored-bounds guard accepted coordinates outside the archive", failures);
        require(transferRestored.completeTransfer(transferOwner),
                "F3 confirmed retry could not be consumed", failures);

        // Timeout uses its own ledger: begin at 5001, timedOut at 12201 (5001 + 7200), reset at
        // 12202 and resume at 12203 must end in WAITING_START.
        FloorThreeTestSavedData timeout = new FloorThreeTestSavedData();
        require(timeout.ensureSession(intruder, 0, start)
                        && timeout.begin(intruder, start + 1L)
                        && timeout.timedOut(intruder, start + 1L
                        + FloorThreeTestSavedData.TEST_TIMEOUT_TICKS)
                        && timeout.resetAfterTimeout(intruder, start + 2L
                        + FloorThreeTestSavedData.TEST_TIMEOUT_TICKS)
                        && timeout.resume(intruder, start + 3L
                        + FloorThreeTestSavedData.TEST_TIMEOUT_TICKS)
                        && timeout.status(intruder)
                        .map(status -> status.phase() == SequentialTestSavedData.Phase.WAITING_START)
                        .orElse(false),
                "F3 timeout did not recover at its explicit start", failures);

        // A tag holding only schemaVersion 3 must load as a blocked ledger that refuses new
        // sessions.
        CompoundTag future = new CompoundTag();
        future.m_128405_("schemaVersion", 3);
        FloorThreeTestSavedData futureLedger = FloorThreeTestSavedData.loadForVerification(future);
        require(futureLedger.blocked() && !futureLedger.ensureSession(owner, 0, start),
                "future F3 ledger schema did not fail closed", failures);
        return new Verification(failures.isEmpty(), List.copyOf(failures));
    }

    /**
     * Either ADVANCED or ROUTE_FINISHED counts as an accepted relay.
     */
    private static boolean isAccepted(SequentialTestSavedData.AdvanceResult result) {
        return result == SequentialTestSavedData.AdvanceResult.ADVANCED
                || result == SequentialTestSavedData.AdvanceResult.ROUTE_FINISHED;
    }

    private static void require(boolean condition, String message, List<String> failures) {
        if (!condition) failures.add(message);
    }

    /**
     * valid is true exactly when failures is empty; failures is an immutable copy.
     */
    public record Verification(boolean valid, List<String> failures) {
    }
}
