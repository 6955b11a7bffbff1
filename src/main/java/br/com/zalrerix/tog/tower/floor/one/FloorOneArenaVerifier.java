/*
 * Runs the arena contract checks in one call. It first walks every blueprint cell through cellAt
 * and elementAt, tallying non-NONE, water and shell cells, and compares those counts and two fixed
 * probes with thresholds. It then builds hand-written NBT tags, loads them through
 * FloorOneArenaSavedData.loadForVerification and drives the transfer methods in sequence. Those
 * steps check migration, save round-trips, deferral, recovery, bounded list sizes and
 * FloorOneTransferRetryPolicy results. Each failed check appends a message to one shared list
 * instead of throwing, so a single run reports every failure.
 */
package br.com.zalrerix.tog.tower.floor.one;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/** Self-test for the first-floor arena contract. */
public final class FloorOneArenaVerifier {
    /**
     * Holds the result of one verify() run. The three counts come from the full blueprint scan,
     * and failures holds one message per failed check, with valid true only when it is empty.
     */
    public record Verification(
        boolean valid,
        long structureBlocks,
        long waterBlocks,
        long shellBlocks,
        List<String> failures) {
    }

    private FloorOneArenaVerifier() {}

    public static Verification verify() {
        FloorOneArenaBlueprint blueprint = new FloorOneArenaBlueprint();
        List<String> failures = new ArrayList<>();
        long structureBlocks = 0L;
        long waterBlocks = 0L;
        long shellBlocks = 0L;

        // Scans all 460800 cells, so each call costs one elementAt evaluation per cell.
        for (int index = 0; index < FloorOneArenaBlueprint.CELL_COUNT; index++) {
            FloorOneArenaBlueprint.Cell cell = blueprint.cellAt(index);
            FloorOneArenaBlueprint.Element element =
                blueprint.elementAt(cell.x(), cell.y(), cell.z());
            if (element != FloorOneArenaBlueprint.Element.NONE) {
                structureBlocks++;
            }
            if (element == FloorOneArenaBlueprint.Element.AQUARIUM_WATER) {
                waterBlocks++;
            }
            // Frame and glass both count toward the shell total.
            if (element == FloorOneArenaBlueprint.Element.AQUARIUM_GLASS
                || element == FloorOneArenaBlueprint.Element.AQUARIUM_FRAME) {
                shellBlocks++;
            }
        }

        // Sets lower bounds for water and shell, and an upper bound of 120000 on all non-NONE
        // cells across the whole volume.
        require(waterBlocks > 20_000L, "aquarium water volume is too small", failures);
        require(shellBlocks > 2_000L, "aquarium shell is incomplete", failures);
        require(structureBlocks < 120_000L, "arena exceeds the initial placement budget", failures);
        // elementAt resolves (0, 15, 0) through the aquarium branch to water, since it lies inside
        // radius 18 and between y = 3 and 31.
        require(
            blueprint.elementAt(
                FloorOneArenaBlueprint.EEL_X,
                FloorOneArenaBlueprint.EEL_Y,
                FloorOneArenaBlueprint.EEL_Z)
                == FloorOneArenaBlueprint.Element.AQUARIUM_WATER,
            "aquarium center must contain water, never a structural Ball",
            failures);
        // (47, 20, 0) has squared radius 2256.5, which lies between 44² = 1936 and 48² = 2304. y =
        // 20 is neither a mural nor a light row, so the blueprint puts plain WALL here.
        require(
            blueprint.elementAt(47, 20, 0) != FloorOneArenaBlueprint.Element.NONE,
            "outer hall wall is missing",
            failures);

        // This tag carries dataVersion 4, higher than the versions 1 and 3 used by the other cases
        // here, plus an unrecognised key. After loading, queueTransfer must leave pendingTransfers
        // empty, the phase must be BLOCKED, and m_7176_ must write back a tag equal to the input.
        CompoundTag futureArenaTag = new CompoundTag();
        futureArenaTag.m_128405_("dataVersion", 4);
        futureArenaTag.m_128359_("futurePayload", "preserve-exactly");
        FloorOneArenaSavedData futureArena = FloorOneArenaSavedData.loadForVerification(futureArenaTag);
        futureArena.queueTransfer(UUID.fromString("424307bb-a3af-42b4-80cc-765eeefca7a2"));
        require(futureArena.phase() == FloorOneArenaSavedData.Phase.BLOCKED
                && futureArena.pendingTransfers().isEmpty(),
            "future first-floor arena schema did not fail closed",
            failures);
        require(futureArenaTag.equals(futureArena.m_7176_(new CompoundTag())),
            "future first-floor arena NBT was not preserved exactly",
            failures);

        // A version-3 tag in IDLE with no transfers must let ensureReady return true and move the
        // phase to VALIDATING without queuing anyone.
        CompoundTag preloadTag = new CompoundTag();
        preloadTag.m_128405_("dataVersion", 3);
        preloadTag.m_128359_("phase", FloorOneArenaSavedData.Phase.IDLE.name());
        FloorOneArenaSavedData preloadOnly = FloorOneArenaSavedData.loadForVerification(preloadTag);
        require(preloadOnly.ensureReady()
                && preloadOnly.phase() == FloorOneArenaSavedData.Phase.VALIDATING
                && preloadOnly.pendingTransfers().isEmpty(),
            "physical first-floor preload queued gameplay or failed to start independently",
            failures);

        verifyTransferRecoveryContract(failures);

        // List.copyOf returns an unmodifiable snapshot, so the caller cannot alter the recorded
        // failures.
        return new Verification(
            failures.isEmpty(),
            structureBlocks,
            waterBlocks,
            shellBlocks,
            List.copyOf(failures));
    }

    /**
     * Walks one player through the full transfer lifecycle on the same data objects, so each step
     * depends on the state the previous one left. The later cases build fresh tags.
     */
    private static void verifyTransferRecoveryContract(List<String> failures) {
        UUID legacyPlayer = UUID.fromString("431991b4-5844-4b30-90f6-66734e8b0b3e");
        // Builds a version-1 tag with phase READY and a pending list, but no retry entries.
        CompoundTag legacyTag = new CompoundTag();
        legacyTag.m_128405_("dataVersion", 1);
        legacyTag.m_128359_("phase", FloorOneArenaSavedData.Phase.READY.name());
        ListTag legacyPending = new ListTag();
        legacyPending.add(StringTag.m_129297_(legacyPlayer.toString()));
        legacyTag.m_128365_("pendingTransfers", legacyPending);

        FloorOneArenaSavedData migrated =
            FloorOneArenaSavedData.loadForVerification(legacyTag);
        FloorOneArenaSavedData.TransferRetryState migratedRetry =
            migrated.transferRetryState(legacyPlayer);
        // Migration must keep the pending player with zeroed counters and set the legacy Ball
        // cleanup flag.
        require(migrated.pendingTransfers().contains(legacyPlayer)
                && migratedRetry.teleportAttempts() == 0
                && migratedRetry.confirmationAttempts() == 0
                && migrated.legacyBallCleanupPending(),
            "v1 state was not preserved with a clean retry state and legacy Ball cleanup",
            failures);

        // Records one arrival and one confirmation failure scheduled for tick 105, then saves and
        // reloads. The reloaded retry state must show the arrival, one confirmation attempt and
        // tick 105.
        migrated.recordPhysicalArrival(legacyPlayer);
        migrated.recordConfirmationFailure(legacyPlayer, 105L);
        CompoundTag roundTripTag = migrated.m_7176_(new CompoundTag());
        FloorOneArenaSavedData roundTrip =
            FloorOneArenaSavedData.loadForVerification(roundTripTag);
        FloorOneArenaSavedData.TransferRetryState restored =
            roundTrip.transferRetryState(legacyPlayer);
        require(roundTrip.pendingTransfers().contains(legacyPlayer)
                && restored.physicallyArrived()
                && restored.confirmationAttempts() == 1
                && restored.nextAttemptGameTime() == 105L,
            "active transfer retry state did not survive a save round-trip",
            failures);

        // Deferral must move the player out of the pending queue and into the deferred set.
        roundTrip.deferTransfer(legacyPlayer, true);
        require(!roundTrip.pendingTransfers().contains(legacyPlayer)
                && roundTrip.deferredTransfers().contains(legacyPlayer),
            "exhausted transfer remained in the active per-tick queue",
            failures);

        // Re-queuing a deferred player must bring it back to pending with confirmationAttempts
        // reset to 0. physicallyArrived must stay true from the earlier arrival.
        roundTrip.queueTransfer(legacyPlayer);
        FloorOneArenaSavedData.TransferRetryState resumed =
            roundTrip.transferRetryState(legacyPlayer);
        require(roundTrip.pendingTransfers().contains(legacyPlayer)
                && !roundTrip.deferredTransfers().contains(legacyPlayer)
                && resumed.confirmationAttempts() == 0
                && resumed.physicallyArrived(),
            "login/request recovery did not reset retries while preserving physical arrival",
            failures);

        // After completion the player is in neither collection, and transferRetryState must report
        // a value equal to TransferRetryState.initial().
        roundTrip.completeTransfer(legacyPlayer);
        require(!roundTrip.pendingTransfers().contains(legacyPlayer)
                && !roundTrip.deferredTransfers().contains(legacyPlayer)
                && roundTrip.transferRetryState(legacyPlayer)
                    .equals(FloorOneArenaSavedData.TransferRetryState.initial()),
            "completed transfer retained active or deferred retry state",
            failures);

        // Builds a version-3 tag where the player is still pending but its retry entry already
        // shows 4 confirmation attempts, the count that confirmationAttemptsExhausted(4) must
        // treat as exhausted below. Loading must place this player in deferred, not pending.
        UUID exhaustedPlayer = UUID.fromString("f26076f0-5f02-4dcf-90ec-7c403a56c849");
        CompoundTag interruptedExhaustion = new CompoundTag();
        interruptedExhaustion.m_128405_("dataVersion", 3);
        interruptedExhaustion.m_128359_(
            "phase", FloorOneArenaSavedData.Phase.READY.name());
        ListTag exhaustedPending = new ListTag();
        exhaustedPending.add(StringTag.m_129297_(exhaustedPlayer.toString()));
        interruptedExhaustion.m_128365_("pendingTransfers", exhaustedPending);
        ListTag exhaustedRetries = new ListTag();
        CompoundTag exhaustedRetry = new CompoundTag();
        exhaustedRetry.m_128362_("playerId", exhaustedPlayer);
        exhaustedRetry.m_128405_("confirmationAttempts", 4);
        exhaustedRetry.m_128379_("physicallyArrived", true);
        exhaustedRetries.add(exhaustedRetry);
        interruptedExhaustion.m_128365_("transferRetries", exhaustedRetries);
        FloorOneArenaSavedData recoveredExhaustion =
            FloorOneArenaSavedData.loadForVerification(interruptedExhaustion);
        require(!recoveredExhaustion.pendingTransfers().contains(exhaustedPlayer)
                && recoveredExhaustion.deferredTransfers().contains(exhaustedPlayer),
            "restart restored an exhausted transfer to the active per-tick queue",
            failures);

        // The loop runs from 0 to 4096 inclusive, so it builds 4097 pending entries and 4097 retry
        // entries with UUIDs (0, 1) to (0, 4097). Load must keep exactly 4096 pending, and save
        // must write 4096 pending and at most 4096 retries.
        CompoundTag oversized = new CompoundTag();
        oversized.m_128405_("dataVersion", 3);
        oversized.m_128359_("phase", FloorOneArenaSavedData.Phase.READY.name());
        ListTag oversizedPending = new ListTag();
        ListTag oversizedRetries = new ListTag();
        for (int index = 0; index <= 4096; index++) {
            // Ids taken from the loop counter are all distinct, so any drop in size comes from the
            // cap rather than from duplicate removal.
            UUID playerId = new UUID(0L, index + 1L);
            oversizedPending.add(StringTag.m_129297_(playerId.toString()));
            CompoundTag retry = new CompoundTag();
            retry.m_128362_("playerId", playerId);
            oversizedRetries.add(retry);
        }
        oversized.m_128365_("pendingTransfers", oversizedPending);
        oversized.m_128365_("transferRetries", oversizedRetries);
        FloorOneArenaSavedData bounded =
            FloorOneArenaSavedData.loadForVerification(oversized);
        CompoundTag boundedSave = bounded.m_7176_(new CompoundTag());
        // 8 = string tag list, 10 = compound tag list
        require(bounded.pendingTransfers().size() == 4096
                && boundedSave.m_128437_(
                    "pendingTransfers", 8).size()
                    == 4096
                && boundedSave.m_128437_("transferRetries", 10).size()
                    <= 4096,
            "malformed transfer NBT exceeded the bounded load/save capacity",
            failures);

        // With both boolean arguments false, a teleport is allowed at 0 attempts but not at 2.
        // Setting either flag to true blocks it.
        require(!FloorOneTransferRetryPolicy.shouldAttemptTeleport(true, false, 0)
                && !FloorOneTransferRetryPolicy.shouldAttemptTeleport(false, true, 0)
                && FloorOneTransferRetryPolicy.shouldAttemptTeleport(false, false, 0)
                && !FloorOneTransferRetryPolicy.shouldAttemptTeleport(
                    false, false, 2),
            "retry policy permits a repeated or unbounded teleport",
            failures);

        // Backoff scheduled from tick 100 must grow strictly with each attempt number.
        long confirmationOne =
            FloorOneTransferRetryPolicy.nextConfirmationAttemptGameTime(100L, 1);
        long confirmationTwo =
            FloorOneTransferRetryPolicy.nextConfirmationAttemptGameTime(100L, 2);
        long confirmationThree =
            FloorOneTransferRetryPolicy.nextConfirmationAttemptGameTime(100L, 3);
        // The first confirmation must not be due at tick 104, but must be due when both arguments
        // equal its own scheduled tick.
        require(confirmationOne > 100L
                && confirmationTwo > confirmationOne
                && confirmationThree > confirmationTwo
                && !FloorOneTransferRetryPolicy.isDue(104L, confirmationOne)
                && FloorOneTransferRetryPolicy.isDue(confirmationOne, confirmationOne)
                && FloorOneTransferRetryPolicy.confirmationAttemptsExhausted(4),
            "arrival confirmations are not bounded by increasing persisted backoff",
            failures);
    }

    /**
     * Records the failure rather than throwing, so the later checks still run after one fails.
     */
    private static void require(boolean condition, String message, List<String> failures) {
        if (!condition) {
            failures.add(message);
        }
    }
}
