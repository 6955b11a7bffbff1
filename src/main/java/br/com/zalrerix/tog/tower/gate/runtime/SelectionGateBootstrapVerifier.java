/*
 * Self-checks the fixed-origin selection gate singleton without a running world, collecting
 * readable failure messages instead of throwing. One group drives the bootstrap policy with varied
 * spawns, distances, heights and world borders. It then feeds the resulting plan into the
 * bootstrap journal, the build queue, the queue tick guard and the anchor index, to confirm that
 * only one canonical BUILD can exist, including across a save and reload. The other group loads a
 * hand-built legacy queue and journal fixture at the old anchor and checks that only an unmutated,
 * blocked job is rebound in place to the origin under its original UUID. Every check appends to a
 * shared list, so a single run reports every broken rule at once.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

import br.com.zalrerix.tog.tower.gate.GateBounds;
import br.com.zalrerix.tog.tower.gate.GateBuildMode;
import br.com.zalrerix.tog.tower.gate.GateBuildQueueSavedData;
import br.com.zalrerix.tog.tower.gate.GateBuildRequest;
import br.com.zalrerix.tog.tower.gate.GateConflictReason;
import br.com.zalrerix.tog.tower.gate.GateJobPhase;
import br.com.zalrerix.tog.tower.gate.GateJobSnapshot;
import br.com.zalrerix.tog.tower.gate.SelectionGateSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.Level;

public final class SelectionGateBootstrapVerifier {
    /**
     * Height range handed to the policy and guards as the standard dimension; the canonical bounds
     * of 56..319 must fit inside -64..320.
     */
    private static final int OVERWORLD_MIN_Y = -64;
    private static final int OVERWORLD_MAX_Y = 320;
    /**
     * Identity of the legacy fixture job, written into both the queue and journal tags; relocation
     * must keep this exact UUID. It is also reused as an ordinary job UUID for the first anchor
     * candidate.
     */
    private static final UUID REAL_LEGACY_JOB_ID =
            UUID.fromString("1ab7a21b-3b50-30dd-a56b-dac83c0e7908");
    /**
     * Seed stored in the legacy fixture request and expected unchanged after loading.
     */
    private static final long REAL_LEGACY_SEED = -8658471153087390578L;
    /**
     * Seed of the replacement request; after relocation the job must carry this seed while keeping
     * the legacy UUID.
     */
    private static final long REAL_CANONICAL_SEED = -4950030923758009194L;

    /**
     * Holds only static checks, so no instance is created.
     */
    private SelectionGateBootstrapVerifier() {
    }

    /**
     * Runs both check groups and merges their messages; the result is valid only when neither
     * group reported anything. Each group can also be called alone, and each builds its own list.
     */
    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        failures.addAll(verifyCanonicalSingleton().failures());
        failures.addAll(verifyRealLegacyMigration().failures());
        return new Verification(failures.isEmpty(), failures);
    }

    /**
     * Policy checks come first because the journal and uniqueness checks need the plan they
     * return. A null plan means the standard range produced no plan, so the dependent checks are
     * skipped.
     */
    public static Verification verifyCanonicalSingleton() {
        List<String> failures = new ArrayList<>();
        SelectionGateBootstrapPolicy.Plan canonical = verifyFixedOriginPolicy(failures);
        if (canonical != null) {
            verifyFreshJournalRestart(canonical, failures);
            verifyGlobalBuildAndAnchorUniqueness(canonical, failures);
        }
        return new Verification(failures.isEmpty(), failures);
    }

    /**
     * Takes its plan from a plain decide call rather than from the fixed-origin checks, so
     * migration results are still reported when the policy group has its own failures, as long as
     * a plan is produced.
     */
    public static Verification verifyRealLegacyMigration() {
        List<String> failures = new ArrayList<>();
        SelectionGateBootstrapPolicy.Plan canonical = standardPlan(failures);
        if (canonical != null) {
            verifyRealBlockedWorldFixture(canonical, failures);
            verifyUnsafeLegacyRelocationIsRejected(canonical, failures);
        }
        return new Verification(failures.isEmpty(), failures);
    }

    /**
     * Asserts the rules of the bootstrap decision and returns the canonical plan, or null when the
     * standard range yields none. Both decide calls pass true with far-apart spawns and different
     * legacy distances (512 vs 2048); equal decisions prove that neither input reaches the plan.
     */
    private static SelectionGateBootstrapPolicy.Plan verifyFixedOriginPolicy(List<String> failures) {
        BlockPos firstSpawn = new BlockPos(37, 91, -22);
        BlockPos unrelatedSpawn = new BlockPos(-8000, 12, 6400);
        SelectionGateBootstrapPolicy.Decision first = SelectionGateBootstrapPolicy.decide(
                true,
                firstSpawn,
                512,
                OVERWORLD_MIN_Y,
                OVERWORLD_MAX_Y);
        SelectionGateBootstrapPolicy.Decision second = SelectionGateBootstrapPolicy.decide(
                true,
                unrelatedSpawn,
                2048,
                OVERWORLD_MIN_Y,
                OVERWORLD_MAX_Y);
        require(first.equals(second),
                "spawn position or deprecated distance changed the fixed-origin plan",
                failures);
        require(first.outcome() == SelectionGateBootstrapPolicy.Outcome.READY,
                "standard Overworld height did not accept the singleton",
                failures);
        // Without a plan the remaining checks have nothing to inspect, so the method stops with
        // only the failures recorded so far.
        if (first.plan().isEmpty()) {
            return null;
        }

        SelectionGateBootstrapPolicy.Plan plan = first.plan().orElseThrow();
        BlockPos expectedAnchor = new BlockPos(0, 64, 0);
        require(plan.anchor().equals(expectedAnchor),
                "singleton anchor moved away from (0,64,0)",
                failures);
        require(plan.entranceFacing() == Direction.NORTH,
                "singleton entrance no longer faces north",
                failures);
        // Both the plan's distance and the decision's effective distance must be 0, even though
        // 512 was passed in.
        require(plan.distanceBlocks() == 0 && first.effectiveDistanceBlocks() == 0,
                "legacy distance leaked into the fixed-origin decision",
                failures);
        // The expected box spans x and z -80..79 (160 blocks) and y 56..319 (319 - 56 + 1 = 264
        // blocks), starting 8 blocks below the anchor Y of 64.
        require(plan.bounds().equals(new GateBounds(
                        new BlockPos(-80, 56, -80),
                        new BlockPos(79, 319, 79))),
                "canonical 160x160x264 build bounds changed",
                failures);
        require(GateGeometry.portalFor(plan.anchor(), plan.entranceFacing())
                        .equals(new BlockPos(0, 67, -65)),
                "canonical north portal moved away from (0,67,-65)",
                failures);
        // The plan must pass the singleton identity test, while the m_7918_(0, 0, 1) variant of
        // the anchor and a SOUTH facing must each fail it.
        require(SelectionGateSingleton.matchesHorizontalIdentity(plan.anchor(), plan.entranceFacing()),
                "canonical plan does not satisfy the singleton identity",
                failures);
        require(!SelectionGateSingleton.matchesHorizontalIdentity(plan.anchor().m_7918_(0, 0, 1), plan.entranceFacing())
                        && !SelectionGateSingleton.matchesHorizontalIdentity(plan.anchor(), Direction.SOUTH),
                "off-origin or wrong-facing identity was accepted",
                failures);

        // The job UUID must depend on the world seed: the same seed and plan give the same UUID,
        // and seeds 12345 and 12346 must give different ones.
        UUID firstId = SelectionGateBootstrapPolicy.stableJobId(12345L, plan);
        require(firstId.equals(SelectionGateBootstrapPolicy.stableJobId(12345L, plan)),
                "fresh-world singleton job UUID is not deterministic",
                failures);
        require(!firstId.equals(SelectionGateBootstrapPolicy.stableJobId(12346L, plan)),
                "different world seeds produced the same singleton job UUID",
                failures);

        // With a height range of 0 and 264 the expected anchor Y is 8. The canonical box starts 8
        // below the anchor and is 264 tall, so that places it at 0..263. One less in the upper
        // value must be refused as UNSAFE_BUILD_HEIGHT.
        SelectionGateBootstrapPolicy.Decision clamped = SelectionGateBootstrapPolicy.decide(
                true,
                BlockPos.f_121853_,
                512,
                0,
                264);
        require(clamped.plan().filter(candidate -> candidate.anchor().equals(new BlockPos(0, 8, 0))).isPresent(),
                "canonical Y was not safely clamped in a 0..263 dimension",
                failures);
        require(SelectionGateBootstrapPolicy.decide(true, BlockPos.f_121853_, 512, 0, 263).outcome()
                        == SelectionGateBootstrapPolicy.Outcome.UNSAFE_BUILD_HEIGHT,
                "dimension shorter than the complete blueprint was accepted",
                failures);
        // Only the first of the four border values is tightened, from -80 to -79, so the border
        // cuts one edge of the -80..79 box; that must be refused even though the height range is
        // standard.
        require(SelectionGateBootstrapPolicy.decide(
                        true,
                        BlockPos.f_121853_,
                        512,
                        OVERWORLD_MIN_Y,
                        OVERWORLD_MAX_Y,
                        -79.0,
                        -80.0,
                        80.0,
                        80.0).outcome()
                        == SelectionGateBootstrapPolicy.Outcome.OUTSIDE_CONFIGURED_WORLD_BORDER,
                "world border cutting one canonical edge was accepted",
                failures);
        // Passing false must yield DISABLED and nothing else.
        require(SelectionGateBootstrapPolicy.decide(
                        false,
                        BlockPos.f_121853_,
                        512,
                        OVERWORLD_MIN_Y,
                        OVERWORLD_MAX_Y).outcome()
                        == SelectionGateBootstrapPolicy.Outcome.DISABLED,
                "legacy explicit policy-disable input did not stay a pure no-op",
                failures);
        // Returned so the journal and uniqueness checks run against the same plan the policy
        // produced.
        return plan;
    }

    /**
     * Checks that the journal reserves one logical attempt and that a save and reload keeps both
     * the reservation and its lock. The first reserve must succeed and a later one, even with a
     * fresh UUID, must fail.
     */
    private static void verifyFreshJournalRestart(
            SelectionGateBootstrapPolicy.Plan plan,
            List<String> failures) {
        UUID jobId = SelectionGateBootstrapPolicy.stableJobId(12345L, plan);
        SelectionGateBootstrapSavedData journal = new SelectionGateBootstrapSavedData();
        require(journal.reserve(jobId, plan, 10L),
                "fresh singleton attempt was not reserved before enqueue",
                failures);
        require(!journal.reserve(UUID.randomUUID(), plan, 11L),
                "journal accepted a second logical singleton attempt",
                failures);

        // Round trip: the journal is written into an empty CompoundTag with m_7176_ and read back
        // with load, so the checks below inspect persisted state, not the live object.
        SelectionGateBootstrapSavedData restored =
                SelectionGateBootstrapSavedData.load(journal.m_7176_(new CompoundTag()));
        SelectionGateBootstrapSavedData.Snapshot state = restored.snapshot();
        // After reload the schema must read 3 and the fixed-origin marker must read 1.
        require(state.schemaVersion() == 3,
                "bootstrap schema did not round-trip at v3",
                failures);
        require(state.singletonLocationVersion() == 1,
                "fixed-origin marker did not persist",
                failures);
        require(state.jobId().filter(jobId::equals).isPresent()
                        && state.anchor().filter(plan.anchor()::equals).isPresent()
                        && state.entranceFacing() == plan.entranceFacing(),
                "restart changed the singleton UUID or location",
                failures);
        // A reloaded journal must still refuse a new UUID; otherwise a restart could create a
        // second singleton.
        require(!restored.reserve(UUID.randomUUID(), plan, 12L),
                "restart reopened reservation and could create a duplicate",
                failures);
    }

    /**
     * Exercises three separate guards against a second or misplaced BUILD: the queue tick
     * predicate, the queue's own enqueue checks and the anchor index. The predicate takes the
     * dimension, anchor, facing, height range and a count of persisted BUILD jobs; only the
     * canonical values with a count of 1 may pass.
     */
    private static void verifyGlobalBuildAndAnchorUniqueness(
            SelectionGateBootstrapPolicy.Plan plan,
            List<String> failures) {
        require(SelectionGateSingleton.isSoleCanonicalBuild(
                        Level.f_46428_,
                        plan.anchor(),
                        plan.entranceFacing(),
                        OVERWORLD_MIN_Y,
                        OVERWORLD_MAX_Y,
                        1L),
                "queue tick guard rejected the sole canonical BUILD",
                failures);
        // Each following call changes one input from the accepted case, so a wrongly accepted call
        // pinpoints which rule gave way.
        require(!SelectionGateSingleton.isSoleCanonicalBuild(
                        Level.f_46428_,
                        SelectionGateSingleton.LEGACY_V1_ANCHOR,
                        Direction.NORTH,
                        OVERWORLD_MIN_Y,
                        OVERWORLD_MAX_Y,
                        1L),
                "queue tick guard accepted the legacy off-origin BUILD",
                failures);
        require(!SelectionGateSingleton.isSoleCanonicalBuild(
                        Level.f_46428_,
                        plan.anchor().m_7494_(),
                        Direction.NORTH,
                        OVERWORLD_MIN_Y,
                        OVERWORLD_MAX_Y,
                        1L),
                "queue tick guard accepted a wrong-Y BUILD",
                failures);
        require(!SelectionGateSingleton.isSoleCanonicalBuild(
                        Level.f_46428_,
                        plan.anchor(),
                        Direction.SOUTH,
                        OVERWORLD_MIN_Y,
                        OVERWORLD_MAX_Y,
                        1L),
                "queue tick guard accepted a wrong-facing BUILD",
                failures);
        require(!SelectionGateSingleton.isSoleCanonicalBuild(
                        Level.f_46429_,
                        plan.anchor(),
                        Direction.NORTH,
                        OVERWORLD_MIN_Y,
                        OVERWORLD_MAX_Y,
                        1L),
                "queue tick guard accepted a non-Overworld BUILD",
                failures);
        // The canonical site with a count of 2 persisted BUILD jobs must be refused.
        require(!SelectionGateSingleton.isSoleCanonicalBuild(
                        Level.f_46428_,
                        plan.anchor(),
                        Direction.NORTH,
                        OVERWORLD_MIN_Y,
                        OVERWORLD_MAX_Y,
                        2L),
                "queue tick guard accepted two persisted BUILD jobs",
                failures);

        // The same UUID is enqueued twice with different game times (1 and 2); the queue must
        // treat the repeat as idempotent and keep one BUILD.
        GateBuildQueueSavedData queue = new GateBuildQueueSavedData();
        UUID buildId = UUID.fromString("2a6df254-f2c0-3ac8-977e-10fe6e815bf1");
        GateBuildRequest canonicalBuild = new GateBuildRequest(
                Level.f_46428_,
                plan.anchor(),
                plan.entranceFacing(),
                31L,
                GateBuildMode.BUILD);
        queue.enqueue(buildId, canonicalBuild, 1L);
        queue.enqueue(buildId, canonicalBuild, 2L);
        require(queue.snapshots().stream().filter(job -> job.mode() == GateBuildMode.BUILD).count() == 1L,
                "idempotent enqueue duplicated the canonical BUILD",
                failures);
        // A different UUID with the same canonical request must throw IllegalArgumentException or
        // IllegalStateException, since a BUILD already exists.
        requireThrows(() -> queue.enqueue(
                        UUID.randomUUID(),
                        canonicalBuild,
                        3L),
                "queue accepted a second canonical BUILD",
                failures);
        // Each bad request goes into a new, empty queue, so a rejection can only come from the
        // request itself and not from the canonical BUILD already held by queue.
        requireThrows(() -> new GateBuildQueueSavedData().enqueue(
                        UUID.randomUUID(),
                        new GateBuildRequest(
                                Level.f_46428_,
                                new BlockPos(0, 64, 512),
                                Direction.NORTH,
                                32L,
                                GateBuildMode.BUILD),
                        4L),
                "queue accepted an off-origin BUILD",
                failures);
        requireThrows(() -> new GateBuildQueueSavedData().enqueue(
                        UUID.randomUUID(),
                        new GateBuildRequest(
                                Level.f_46428_,
                                plan.anchor(),
                                Direction.SOUTH,
                                33L,
                                GateBuildMode.BUILD),
                        5L),
                "queue accepted a wrong-facing BUILD",
                failures);
        requireThrows(() -> new GateBuildQueueSavedData().enqueue(
                        UUID.randomUUID(),
                        new GateBuildRequest(
                                Level.f_46429_,
                                plan.anchor(),
                                Direction.NORTH,
                                34L,
                                GateBuildMode.BUILD),
                        6L),
                "queue accepted a non-Overworld BUILD",
                failures);
        // A DRY_RUN at a non-origin position and facing is added to the queue that already holds
        // the BUILD; it must be accepted and leave the BUILD count at one.
        GateBuildRequest remoteDryRun = new GateBuildRequest(
                Level.f_46428_,
                new BlockPos(512, 64, 0),
                Direction.SOUTH,
                35L,
                GateBuildMode.DRY_RUN);
        queue.enqueue(UUID.fromString("8d5096e1-513c-33f2-9939-bace0c06a19c"), remoteDryRun, 7L);
        require(queue.snapshots().stream().filter(job -> job.mode() == GateBuildMode.BUILD).count() == 1L
                        && queue.snapshots().stream().filter(job -> job.mode() == GateBuildMode.DRY_RUN).count() == 1L,
                "non-mutating DRY_RUN broke the one-BUILD invariant",
                failures);

        // Anchor index checks use COMPLETE records built by anchorRecord. An empty index must
        // accept the canonical candidate, an index already holding it must refuse another UUID at
        // the same site, and the legacy anchor must be refused even when the index is empty.
        GateAnchor candidate = anchorRecord(REAL_LEGACY_JOB_ID, plan.anchor(), plan.entranceFacing());
        require(GateAnchorSavedData.acceptsSingletonCandidateForVerification(List.of(), candidate, OVERWORLD_MIN_Y, OVERWORLD_MAX_Y),
                "empty anchor index rejected the canonical singleton",
                failures);
        require(!GateAnchorSavedData.acceptsSingletonCandidateForVerification(
                        List.of(candidate),
                        anchorRecord(UUID.randomUUID(), plan.anchor(), plan.entranceFacing()),
                        OVERWORLD_MIN_Y,
                        OVERWORLD_MAX_Y),
                "anchor index accepted a second singleton",
                failures);
        require(!GateAnchorSavedData.acceptsSingletonCandidateForVerification(
                        List.of(),
                        anchorRecord(UUID.randomUUID(), SelectionGateSingleton.LEGACY_V1_ANCHOR, Direction.NORTH),
                        OVERWORLD_MIN_Y,
                        OVERWORLD_MAX_Y),
                "anchor index accepted the legacy off-origin site",
                failures);
        // Same anchor, facing and bounds as a canonical record, but the portal is
        // BlockPos.f_121853_ instead of the GateGeometry.portalFor result, so only the portal
        // field differs.
        GateAnchor wrongPortal = new GateAnchor(
                Level.f_46428_,
                plan.anchor(),
                BlockPos.f_121853_,
                UUID.randomUUID(),
                GateAnchorStatus.COMPLETE,
                plan.entranceFacing(),
                plan.bounds());
        require(!GateAnchorSavedData.acceptsSingletonCandidateForVerification(
                        List.of(),
                        wrongPortal,
                        OVERWORLD_MIN_Y,
                        OVERWORLD_MAX_Y),
                "anchor index accepted a mismatched portal",
                failures);
    }

    /**
     * Walks the full migration of the blocked legacy fixture: load, policy approval, queue
     * relocation, journal rebinding, a save and reload of both stores, and a repeated enqueue.
     * Game times 200, 201 and 202 keep the steps in order.
     */
    private static void verifyRealBlockedWorldFixture(
            SelectionGateBootstrapPolicy.Plan canonical,
            List<String> failures) {
        // Fixture in BLOCKED phase with build evaluations, placed blocks and cleared blocks all
        // zero, the shape the policy is expected to relocate.
        GateBuildQueueSavedData queue =
                GateBuildQueueSavedData.loadForVerification(realLegacyQueueTag(GateJobPhase.BLOCKED, 0L, 0L, 0L));
        require(queue.snapshots().size() == 1,
                "real legacy fixture did not load as exactly one job",
                failures);
        // Later steps read get(0) from this queue, so they run only when the fixture loaded as
        // exactly one job.
        if (queue.snapshots().size() != 1) {
            return;
        }

        GateJobSnapshot legacy = queue.snapshots().get(0);
        require(legacy.jobId().equals(REAL_LEGACY_JOB_ID)
                        && legacy.anchor().equals(SelectionGateSingleton.LEGACY_V1_ANCHOR)
                        && legacy.entranceFacing() == Direction.NORTH,
                "real legacy UUID/anchor/facing fixture changed",
                failures);
        require(legacy.phase() == GateJobPhase.BLOCKED
                        && legacy.placementPolicyVersion() == 1
                        && legacy.moduleIndex() == 400
                        && legacy.cellIndex() == 0,
                "real legacy blocked cursor/policy fixture changed",
                failures);
        require(legacy.seed() == REAL_LEGACY_SEED
                        && legacy.validationEvaluations() == 6_348_800L
                        && legacy.plannedBlocks() == 765_035L
                        && legacy.predictedMutations() == 750_025L
                        && legacy.validationUnchanged() == 14_893L
                        && legacy.conflictCount() == 117L,
                "real legacy preflight counters changed",
                failures);
        // The 64 samples come from realLegacyConflictSamples (43 + 12 + 4 + 2 + 1 + 1 + 1), each
        // tagged NON_REPLACEABLE.
        require(legacy.conflictSamples().size() == 64
                        && legacy.conflictSamples().stream()
                        .allMatch(conflict -> conflict.reason() == GateConflictReason.NON_REPLACEABLE),
                "real legacy conflict sample contract changed",
                failures);
        // The zero build counters are what make relocation acceptable; the unsafe checks vary
        // exactly these.
        require(legacy.buildEvaluations() == 0L
                        && legacy.placedBlocks() == 0L
                        && legacy.clearedBlocks() == 0L,
                "real fixture is no longer safe for zero-mutation relocation",
                failures);
        require(SelectionGateBootstrapPolicy.migrationOutcome(legacy, canonical)
                        == SelectionGateBootstrapPolicy.MigrationOutcome.RELOCATE_UNMUTATED,
                "real blocked-world fixture was not approved for in-place relocation",
                failures);

        // The replacement keeps BUILD mode but switches to the canonical anchor, facing and seed;
        // relocateUnmutatedBuild must rebind it under REAL_LEGACY_JOB_ID rather than add a second
        // job.
        GateBuildRequest replacement = new GateBuildRequest(
                Level.f_46428_,
                canonical.anchor(),
                canonical.entranceFacing(),
                REAL_CANONICAL_SEED,
                GateBuildMode.BUILD);
        require(queue.relocateUnmutatedBuild(REAL_LEGACY_JOB_ID, replacement, 200L),
                "queue did not rebind the real legacy UUID to the origin",
                failures);
        requireCanonicalReplacement(queue, canonical, failures);

        // The legacy journal tag has schema 2 and no singletonLocationVersion key; loading it must
        // report version 0, so only relocateToCanonical sets the fixed-origin marker.
        SelectionGateBootstrapSavedData journal =
                SelectionGateBootstrapSavedData.load(realLegacyJournalTag());
        require(journal.snapshot().singletonLocationVersion() == 0,
                "legacy journal unexpectedly claimed fixed-origin migration",
                failures);
        require(journal.relocateToCanonical(
                        REAL_LEGACY_JOB_ID,
                        canonical,
                        "legacy_fixed_origin_rebound",
                        201L),
                "legacy journal did not rebind to the canonical attempt",
                failures);

        // Both stores are written and reloaded so that the marker, the identity and the reset job
        // are checked as persisted state.
        SelectionGateBootstrapSavedData restartedJournal =
                SelectionGateBootstrapSavedData.load(journal.m_7176_(new CompoundTag()));
        GateBuildQueueSavedData restartedQueue =
                GateBuildQueueSavedData.loadForVerification(queue.m_7176_(new CompoundTag()));
        SelectionGateBootstrapSavedData.Snapshot journalState = restartedJournal.snapshot();
        require(journalState.singletonLocationVersion() == 1
                        && journalState.jobId().filter(REAL_LEGACY_JOB_ID::equals).isPresent()
                        && journalState.anchor().filter(canonical.anchor()::equals).isPresent(),
                "restart lost the fixed-origin migration marker/identity",
                failures);
        requireCanonicalReplacement(restartedQueue, canonical, failures);

        // The preserved job is captured before a repeated enqueue of the same UUID and request;
        // afterwards the queue must still hold one job with that UUID.
        GateJobSnapshot restartedJob = restartedQueue.snapshots().get(0);
        restartedQueue.enqueue(
                REAL_LEGACY_JOB_ID,
                new GateBuildRequest(
                        Level.f_46428_,
                        canonical.anchor(),
                        canonical.entranceFacing(),
                        REAL_CANONICAL_SEED,
                        GateBuildMode.BUILD),
                202L);
        require(restartedQueue.snapshots().size() == 1
                        && restartedQueue.snapshots().get(0).jobId().equals(restartedJob.jobId()),
                "restart/idempotent enqueue duplicated or replaced the preserved UUID",
                failures);
    }

    /**
     * Shows that the policy and the queue both refuse relocation when the legacy job may have
     * touched the world. A BUILDING fixture with one build evaluation and a COMPLETE fixture with
     * all build counters zero are both expected as REJECT_WORLD_MUTATION_RISK, so the phase as
     * well as the counters blocks relocation.
     */
    private static void verifyUnsafeLegacyRelocationIsRejected(
            SelectionGateBootstrapPolicy.Plan canonical,
            List<String> failures) {
        GateBuildRequest replacement = new GateBuildRequest(
                Level.f_46428_,
                canonical.anchor(),
                canonical.entranceFacing(),
                REAL_CANONICAL_SEED,
                GateBuildMode.BUILD);

        GateBuildQueueSavedData started =
                GateBuildQueueSavedData.loadForVerification(realLegacyQueueTag(GateJobPhase.BUILDING, 1L, 0L, 0L));
        GateJobSnapshot startedSnapshot = started.snapshots().get(0);
        require(SelectionGateBootstrapPolicy.migrationOutcome(startedSnapshot, canonical)
                        == SelectionGateBootstrapPolicy.MigrationOutcome.REJECT_WORLD_MUTATION_RISK,
                "legacy job with build work was approved for relocation",
                failures);
        // A refused relocation must return false and leave the single job at the legacy anchor.
        require(!started.relocateUnmutatedBuild(REAL_LEGACY_JOB_ID, replacement, 300L)
                        && started.snapshots().size() == 1
                        && started.snapshots().get(0).anchor().equals(SelectionGateSingleton.LEGACY_V1_ANCHOR),
                "unsafe relocation mutated or duplicated the started legacy job",
                failures);

        GateBuildQueueSavedData complete =
                GateBuildQueueSavedData.loadForVerification(realLegacyQueueTag(GateJobPhase.COMPLETE, 0L, 0L, 0L));
        require(SelectionGateBootstrapPolicy.migrationOutcome(complete.snapshots().get(0), canonical)
                        == SelectionGateBootstrapPolicy.MigrationOutcome.REJECT_WORLD_MUTATION_RISK
                        && !complete.relocateUnmutatedBuild(REAL_LEGACY_JOB_ID, replacement, 301L),
                "completed legacy job was approved for automatic relocation",
                failures);
    }

    /**
     * Shared by the live and the reloaded queue. It expects one job that keeps the legacy UUID and
     * carries the canonical anchor, facing and seed. The job must restart in VALIDATING under
     * placement policy 2 from module and cell 0, with every checked counter back at zero.
     */
    private static void requireCanonicalReplacement(
            GateBuildQueueSavedData queue,
            SelectionGateBootstrapPolicy.Plan canonical,
            List<String> failures) {
        require(queue.snapshots().size() == 1, "relocation created more than one queue entry", failures);
        // Returns early so the get(0) below only runs on a single-entry queue.
        if (queue.snapshots().size() != 1) {
            return;
        }
        GateJobSnapshot migrated = queue.snapshots().get(0);
        require(migrated.jobId().equals(REAL_LEGACY_JOB_ID)
                        && migrated.anchor().equals(canonical.anchor())
                        && migrated.entranceFacing() == canonical.entranceFacing()
                        && migrated.seed() == REAL_CANONICAL_SEED,
                "relocation did not preserve UUID while replacing anchor/facing/seed",
                failures);
        require(migrated.phase() == GateJobPhase.VALIDATING
                        && migrated.placementPolicyVersion() == 2
                        && migrated.moduleIndex() == 0
                        && migrated.cellIndex() == 0,
                "relocated job did not restart a fresh current-policy preflight",
                failures);
        require(migrated.validationEvaluations() == 0L
                        && migrated.conflictCount() == 0L
                        && migrated.buildEvaluations() == 0L
                        && migrated.placedBlocks() == 0L
                        && migrated.clearedBlocks() == 0L,
                "relocated job retained legacy counters or world mutations",
                failures);
    }

    /**
     * Builds the plan for the migration group from the same decide arguments as the fixed-origin
     * check, adding its own message and returning null when no plan comes back.
     */
    private static SelectionGateBootstrapPolicy.Plan standardPlan(List<String> failures) {
        SelectionGateBootstrapPolicy.Decision decision = SelectionGateBootstrapPolicy.decide(
                true,
                BlockPos.f_121853_,
                512,
                OVERWORLD_MIN_Y,
                OVERWORLD_MAX_Y);
        if (decision.plan().isEmpty()) {
            failures.add("standard Overworld did not produce a canonical migration plan");
            return null;
        }
        return decision.plan().orElseThrow();
    }

    /**
     * Builds a COMPLETE anchor record whose portal and bounds come from GateGeometry.portalFor and
     * GateBounds.around, so records differ only in the given UUID, anchor and facing.
     */
    private static GateAnchor anchorRecord(UUID jobId, BlockPos anchor, Direction facing) {
        return new GateAnchor(
                Level.f_46428_,
                anchor,
                GateGeometry.portalFor(anchor, facing),
                jobId,
                GateAnchorStatus.COMPLETE,
                facing,
                GateBounds.around(anchor, facing));
    }

    /**
     * Writes the legacy queue fixture as NBT: queue data version 2 with one BUILD job at
     * SelectionGateSingleton.LEGACY_V1_ANCHOR facing NORTH. Phase and the three build counters are
     * parameters, so the same fixture serves both the safe and the unsafe migration checks. The
     * preflight counters are fixed and must match what verifyRealBlockedWorldFixture asserts.
     */
    private static CompoundTag realLegacyQueueTag(
            GateJobPhase phase,
            long buildEvaluations,
            long placedBlocks,
            long clearedBlocks) {
        CompoundTag queue = new CompoundTag();
        queue.m_128405_("dataVersion", 2);
        queue.m_128405_("roundRobinCursor", 0);
        CompoundTag job = new CompoundTag();
        job.m_128362_("id", REAL_LEGACY_JOB_ID);
        CompoundTag request = new CompoundTag();
        request.m_128359_("dimension", Level.f_46428_.m_135782_().toString());
        request.m_128356_("anchor", SelectionGateSingleton.LEGACY_V1_ANCHOR.m_121878_());
        request.m_128359_("entranceFacing", Direction.NORTH.m_122433_());
        request.m_128356_("seed", REAL_LEGACY_SEED);
        request.m_128359_("mode", GateBuildMode.BUILD.name());
        job.m_128365_("request", request);
        job.m_128405_("blueprintVersion", 2);
        job.m_128359_("phase", phase.name());
        job.m_128356_("createdGameTime", 1L);
        job.m_128356_("lastProgressGameTime", 2L);
        // Module index 400 is written only for BLOCKED, matching the blocked cursor check; other
        // phases start at 0.
        job.m_128405_("moduleIndex", phase == GateJobPhase.BLOCKED ? 400 : 0);
        job.m_128405_("cellIndex", 0);
        job.m_128356_("validationEvaluations", 6_348_800L);
        job.m_128356_("plannedBlocks", 765_035L);
        job.m_128356_("predictedMutations", 750_025L);
        job.m_128356_("validationUnchanged", 14_893L);
        job.m_128356_("conflictCount", 117L);
        job.m_128356_("buildEvaluations", buildEvaluations);
        job.m_128356_("placedBlocks", placedBlocks);
        job.m_128356_("clearedBlocks", clearedBlocks);
        job.m_128356_("buildUnchanged", 0L);
        job.m_128365_("conflictSamples", realLegacyConflictSamples());
        ListTag jobs = new ListTag();
        jobs.add(job);
        queue.m_128365_("jobs", jobs);
        return queue;
    }

    /**
     * Seven block kinds with counts 43, 12, 4, 2, 1, 1 and 1 add up to the 64 samples the fixture
     * check expects; changing any count breaks it.
     */
    private static ListTag realLegacyConflictSamples() {
        ListTag samples = new ListTag();
        addConflictSamples(samples, "minecraft:sandstone", 43);
        addConflictSamples(samples, "minecraft:dandelion", 12);
        addConflictSamples(samples, "minecraft:magma_block", 4);
        addConflictSamples(samples, "minecraft:poppy", 2);
        addConflictSamples(samples, "minecraft:azure_bluet", 1);
        addConflictSamples(samples, "minecraft:oxeye_daisy", 1);
        addConflictSamples(samples, "minecraft:cornflower", 1);
        return samples;
    }

    /**
     * Each sample's ordinal is the list size before it is added, so numbering continues across
     * calls. The two values passed to m_7918_ run -4..3 for ordinals 0..63; for example, ordinal
     * 10 gives 10 % 8 - 4 = -2 and 10 / 8 - 4 = -3.
     */
    private static void addConflictSamples(ListTag samples, String foundBlock, int count) {
        for (int index = 0; index < count; index++) {
            int ordinal = samples.size();
            CompoundTag conflict = new CompoundTag();
            conflict.m_128356_(
                    "position",
                    SelectionGateSingleton.LEGACY_V1_ANCHOR
                            .m_7918_((ordinal % 8) - 4, 0, (ordinal / 8) - 4)
                            .m_121878_());
            conflict.m_128359_("foundBlock", foundBlock);
            conflict.m_128359_("reason", GateConflictReason.NON_REPLACEABLE.name());
            samples.add(conflict);
        }
    }

    /**
     * Journal in its older shape: schema 2, BLOCKED status, the legacy UUID at the legacy anchor
     * facing NORTH, and placement policy migration version 0.
     */
    private static CompoundTag realLegacyJournalTag() {
        CompoundTag legacy = new CompoundTag();
        legacy.m_128405_("schemaVersion", 2);
        legacy.m_128359_("status", SelectionGateBootstrapSavedData.Status.BLOCKED.name());
        legacy.m_128362_("jobId", REAL_LEGACY_JOB_ID);
        legacy.m_128356_("anchor", SelectionGateSingleton.LEGACY_V1_ANCHOR.m_121878_());
        legacy.m_128359_("entranceFacing", Direction.NORTH.m_122433_());
        legacy.m_128359_("detail", "build_preflight_blocked");
        legacy.m_128356_("decisionGameTime", 100L);
        legacy.m_128405_("placementPolicyMigrationVersion", 0);
        return legacy;
    }

    /**
     * Runs the action and records the failure only when it returns normally.
     * IllegalArgumentException and IllegalStateException count as the expected rejection; any
     * other exception escapes and ends the verification run.
     */
    private static void requireThrows(
            Runnable action,
            String failure,
            List<String> failures) {
        try {
            action.run();
            failures.add(failure);
        } catch (IllegalArgumentException | IllegalStateException expected) {
            // The singleton boundary rejected the invalid input.
        }
    }

    /**
     * Adds the message when the condition is false and never throws, so one broken rule does not
     * stop the remaining checks.
     */
    private static void require(
            boolean condition,
            String failure,
            List<String> failures) {
        if (!condition) {
            failures.add(failure);
        }
    }

    /**
     * Result of a verification group; callers set valid to whether failures is empty, and the
     * record does not recompute it.
     */
    public record Verification(boolean valid, List<String> failures) {
        /**
         * Copies the list into an unmodifiable one so later changes to the caller's list do not
         * show; List.copyOf throws on a null list or a null element.
         */
        public Verification {
            failures = Collections.unmodifiableList(List.copyOf(failures));
        }
    }
}
