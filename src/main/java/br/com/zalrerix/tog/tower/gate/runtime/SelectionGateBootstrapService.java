/*
 * Brings up exactly one Selection Gate build at the canonical spot during server start, and keeps
 * a persistent journal (SelectionGateBootstrapSavedData) in step with the builder's job and the
 * anchor index (GateAnchorSavedData). start checks that both saved-data stores are writable and
 * asks SelectionGateBootstrapPolicy for a plan. It then reconciles any indexed anchor, and finds,
 * adopts, relocates or reserves a single BUILD job before ticking it in a bounded loop. reconcile
 * re-reads the journal later and either restarts that path from PENDING or re-enqueues and syncs
 * the journal status from the job phase. Every status change goes through block or
 * transitionAndLog, and a new job id is always written to the journal before the builder is asked
 * to enqueue it.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

import br.com.zalrerix.tog.tower.gate.GateBuildBudget;
import br.com.zalrerix.tog.tower.gate.GateBuildMode;
import br.com.zalrerix.tog.tower.gate.GateJobPhase;
import br.com.zalrerix.tog.tower.gate.GateJobSnapshot;
import br.com.zalrerix.tog.tower.gate.GateQueueTickReport;
import br.com.zalrerix.tog.tower.gate.SelectionGateBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static entry points and helpers; the private constructor keeps it from being
 * instantiated.
 */
final class SelectionGateBootstrapService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SelectionGateBootstrapService.class);
    /**
     * Per-slice budget handed to SelectionGateBuilder.tickJob on every iteration of the startup
     * loop in completeBeforeLogins.
     */
    private static final GateBuildBudget STARTUP_BUDGET =
            new GateBuildBudget(65_536, 2_048, 64);
    /**
     * The startup loop checks this slice cap and the three limits below before each slice and
     * stops at whichever is hit first. Evaluations and mutations are summed after a slice, so one
     * last slice can take a total past its cap.
     */
    private static final int MAX_STARTUP_SLICES = 2_304;
    private static final long MAX_STARTUP_EVALUATIONS = 20_000_000L;
    private static final long MAX_STARTUP_MUTATIONS = 4_000_000L;
    private static final long MAX_STARTUP_NANOS = TimeUnit.MINUTES.toNanos(5L);
    /**
     * Minimum gap between startup progress log lines; the deadline moves forward from the time the
     * last line was logged, not from the start.
     */
    private static final long PROGRESS_LOG_NANOS = TimeUnit.SECONDS.toNanos(5L);

    private SelectionGateBootstrapService() {
    }

    /**
     * Both start and reconcile return at once for a GameTestServer, so game tests never build or
     * touch the journal.
     */
    static boolean suppressPhysicalBootstrap(MinecraftServer server) {
        return server instanceof GameTestServer;
    }

    static void start(MinecraftServer server) {
        if (suppressPhysicalBootstrap(server)) {
            LOGGER.info("Selection Gate physical bootstrap is suppressed in GameTestServer; pure contract tests remain active.");
            return;
        }
        ServerLevel overworld = server.m_129783_();
        SelectionGateBootstrapSavedData journal =
                SelectionGateBootstrapSavedData.get(server);
        GateAnchorSavedData anchors = GateAnchorSavedData.get(server);
        // If either store cannot be written, the method returns before any block call or world
        // change, so neither stored state is altered.
        if (!journal.writable() || !anchors.writable()) {
            LOGGER.error("Selection Gate singleton bootstrap is blocked by unsupported future SavedData; bytes are preserved.");
            return;
        }

        // Any outcome other than READY is recorded through block, with detail "singleton_policy_"
        // followed by the lowercased outcome name.
        SelectionGateBootstrapPolicy.Decision decision = canonicalDecision(overworld);
        if (decision.outcome() != SelectionGateBootstrapPolicy.Outcome.READY) {
            block(server, journal, "singleton_policy_" + decision.outcome().name().toLowerCase());
            LOGGER.error("Selection Gate singleton cannot occupy X/Z 0/0: {}.", decision.outcome());
            return;
        }

        // A READY decision is expected to carry a plan; orElseThrow fails loudly if it does not.
        SelectionGateBootstrapPolicy.Plan plan = decision.plan().orElseThrow();
        // false covers both a blocked state and a gate that already exists; in either case no job
        // is created here.
        if (!reconcileAnchorIndex(server, journal, anchors, plan)) {
            return;
        }
        // Empty means there is nothing to drive now: the attempt was blocked, the job is already
        // complete or blocked, or enqueueing left no builder snapshot.
        Optional<UUID> jobId = ensureCanonicalAttempt(server, journal, plan);
        if (jobId.isEmpty()) {
            return;
        }
        completeBeforeLogins(server, journal, plan, jobId.orElseThrow());
    }

    /**
     * Later sync pass. A PENDING journal reruns the whole start path. Otherwise it needs both a
     * job id and an anchor. A job missing from the builder is re-enqueued only while the status is
     * RESERVED or QUEUED. A present job whose anchor or facing differs from the journal is
     * blocked. Any other job has its status taken from its phase.
     */
    static void reconcile(MinecraftServer server) {
        if (suppressPhysicalBootstrap(server)) {
            return;
        }
        SelectionGateBootstrapSavedData journal =
                SelectionGateBootstrapSavedData.get(server);
        if (!journal.writable()) {
            return;
        }
        SelectionGateBootstrapSavedData.Snapshot state = journal.snapshot();
        if (state.status() == SelectionGateBootstrapSavedData.Status.PENDING) {
            start(server);
            return;
        }
        if (state.jobId().isEmpty() || state.anchor().isEmpty()) {
            return;
        }
        Optional<GateJobSnapshot> job =
                SelectionGateBuilder.snapshot(server, state.jobId().orElseThrow());
        if (job.isEmpty()) {
            if (state.status() == SelectionGateBootstrapSavedData.Status.RESERVED
                    || state.status() == SelectionGateBootstrapSavedData.Status.QUEUED) {
                // Covers a job reserved or queued in the journal that the builder no longer holds;
                // enqueueReserved recreates it under the same id.
                enqueueReserved(server, journal);
            }
            return;
        }
        GateJobSnapshot snapshot = job.orElseThrow();
        if (!snapshot.anchor().equals(state.anchor().orElseThrow())
                || snapshot.entranceFacing() != state.entranceFacing()) {
            block(server, journal, "job_identity_mismatch");
            return;
        }
        // A true return means the legacy recovery already wrote the journal, so updateFromJob is
        // skipped to avoid overwriting that detail.
        if (!recoverLegacyPreflightBlock(server, journal, snapshot)) {
            updateFromJob(server, journal, snapshot);
        }
    }

    /**
     * Asks the policy where the singleton may go. It passes the literal true and 0 together with
     * values read from the level and from the object m_6857_ returns; decide defines how they are
     * used.
     */
    private static SelectionGateBootstrapPolicy.Decision canonicalDecision(ServerLevel overworld) {
        return SelectionGateBootstrapPolicy.decide(
                true,
                overworld.m_220360_(),
                0,
                overworld.m_141937_(),
                overworld.m_151558_(),
                overworld.m_6857_().m_61955_(),
                overworld.m_6857_().m_61956_(),
                overworld.m_6857_().m_61957_(),
                overworld.m_6857_().m_61958_());
    }

    /**
     * Returns true only when the index is empty or its single anchor was withdrawn for a blueprint
     * upgrade; only then does start go on to create or adopt a job. Every other path returns
     * false, including the success case where a canonical gate already stands.
     */
    private static boolean reconcileAnchorIndex(
            MinecraftServer server,
            SelectionGateBootstrapSavedData journal,
            GateAnchorSavedData anchors,
            SelectionGateBootstrapPolicy.Plan plan) {
        List<GateAnchor> indexed = anchors.anchors();
        if (indexed.size() > 1) {
            block(server, journal, "multiple_gate_anchors_require_admin_recovery");
            LOGGER.error("Selection Gate singleton found {} indexed anchors; no world mutation was attempted.",
                    indexed.size());
            return false;
        }
        if (indexed.isEmpty()) {
            return true;
        }
        GateAnchor existing = indexed.get(0);
        Optional<GateJobSnapshot> indexedJob =
                SelectionGateBuilder.snapshot(server, existing.jobId());
        // Matches only a runnable indexed job with the plan's anchor, facing and bounds.
        // Withdrawing that anchor lets the same job id continue instead of being treated as a
        // finished gate.
        if (indexedJob.filter(snapshot ->
                snapshot.phase().isRunnable()
                        && snapshot.anchor().equals(plan.anchor())
                        && snapshot.entranceFacing() == plan.entranceFacing()
                        && snapshot.bounds().equals(plan.bounds())).isPresent()) {
            if (!anchors.withdrawForBlueprintUpgrade(existing.jobId())) {
                block(server, journal, "blueprint_upgrade_anchor_withdraw_failed");
                return false;
            }
            LOGGER.warn("Selection Gate anchor {} was withdrawn while same job {} upgrades blueprint v1 to v2.",
                    existing.anchor(), existing.jobId());
            return true;
        }
        // An anchor counts as canonical only if it is in the Level.f_46428_ dimension and matches
        // the plan on anchor, facing and bounds. Anything else blocks and needs manual cleanup, so
        // a second physical tower is never started.
        boolean canonical = existing.dimension().equals(Level.f_46428_)
                && existing.anchor().equals(plan.anchor())
                && existing.entranceFacing() == plan.entranceFacing()
                && existing.bounds().equals(plan.bounds());
        if (!canonical) {
            block(server, journal, "legacy_physical_gate_requires_manual_cleanup");
            LOGGER.error("Selection Gate anchor {} is outside canonical X/Z 0/0. A second physical tower will not be created; manual cleanup/relocation is required.",
                    existing.anchor());
            return false;
        }

        // A PENDING journal adopts the existing anchor directly as COMPLETE. A journal already
        // naming the same job is moved to COMPLETE. A journal naming a different job is blocked as
        // a mismatch.
        SelectionGateBootstrapSavedData.Snapshot state = journal.snapshot();
        if (state.status() == SelectionGateBootstrapSavedData.Status.PENDING) {
            journal.adopt(existing.jobId(), existing.anchor(),
                    existing.entranceFacing(),
                    SelectionGateBootstrapSavedData.Status.COMPLETE,
                    "adopted_canonical_anchor", server.m_129783_().m_46467_());
        } else if (state.jobId().filter(existing.jobId()::equals).isPresent()) {
            transitionAndLog(server, journal,
                    SelectionGateBootstrapSavedData.Status.COMPLETE,
                    "canonical_anchor_reconciled");
        } else {
            block(server, journal, "canonical_anchor_journal_mismatch");
            return false;
        }
        LOGGER.info("Selection Gate singleton already exists at {} as job {}.",
                existing.anchor(), existing.jobId());
        // Deliberately false even though the gate exists, so start stops before
        // ensureCanonicalAttempt.
        return false;
    }

    /**
     * Chooses the job to run. The candidate is the journal's job if the builder still has it, else
     * the single BUILD job if one exists. For example, if the journal names A but the builder lost
     * A and holds one BUILD job B, B is the candidate. Two or more BUILD jobs block before any
     * choice.
     */
    private static Optional<UUID> ensureCanonicalAttempt(
            MinecraftServer server,
            SelectionGateBootstrapSavedData journal,
            SelectionGateBootstrapPolicy.Plan plan) {
        List<GateJobSnapshot> builds = buildJobs(server);
        if (builds.size() > 1) {
            block(server, journal, "multiple_build_jobs_require_admin_recovery");
            LOGGER.error("Selection Gate singleton found {} BUILD jobs; no additional job was created.",
                    builds.size());
            return Optional.empty();
        }

        SelectionGateBootstrapSavedData.Snapshot state = journal.snapshot();
        GateJobSnapshot candidate = state.jobId()
                .flatMap(id -> SelectionGateBuilder.snapshot(server, id))
                .orElseGet(() -> builds.isEmpty() ? null : builds.get(0));
        // What happens to an existing candidate depends on migrationOutcome: a world-mutation risk
        // or a non-BUILD job blocks, and an unmutated job in the wrong place is relocated while
        // keeping its UUID.
        if (candidate != null) {
            SelectionGateBootstrapPolicy.MigrationOutcome migration =
                    SelectionGateBootstrapPolicy.migrationOutcome(candidate, plan);
            if (migration == SelectionGateBootstrapPolicy.MigrationOutcome.REJECT_WORLD_MUTATION_RISK) {
                block(server, journal, "legacy_build_has_world_mutations");
                LOGGER.error("Selection Gate job {} at {} already mutated the world; refusing to create a duplicate at X/Z 0/0.",
                        candidate.jobId(), candidate.anchor());
                return Optional.empty();
            }
            if (migration == SelectionGateBootstrapPolicy.MigrationOutcome.NOT_A_BUILD) {
                block(server, journal, "non_build_job_in_singleton_journal");
                return Optional.empty();
            }
            if (migration
                    == SelectionGateBootstrapPolicy.MigrationOutcome.RELOCATE_UNMUTATED) {
                // For a non-PENDING journal, the journal is moved to the canonical plan before the
                // builder relocates the job. If either step fails the attempt is blocked and the
                // journal records why.
                if (state.status() != SelectionGateBootstrapSavedData.Status.PENDING
                        && !journal.relocateToCanonical(
                                candidate.jobId(), plan,
                                "singleton_location_v1_migration_reserved",
                                server.m_129783_().m_46467_())) {
                    block(server, journal, "singleton_location_migration_reserve_failed");
                    return Optional.empty();
                }
                // The seed comes from the plan's anchor, the same way enqueueReserved derives it,
                // so a relocated job and a freshly enqueued one at the same anchor get the same
                // seed.
                long canonicalSeed = SelectionGateBuilder.deterministicSeed(
                        server.m_129783_(), plan.anchor());
                if (!SelectionGateBuilder.relocateUnmutatedBuild(
                        server, server.m_129783_(), candidate.jobId(), plan.anchor(),
                        plan.entranceFacing(), canonicalSeed)) {
                    block(server, journal, "singleton_location_migration_queue_failed");
                    return Optional.empty();
                }
                if (state.status() == SelectionGateBootstrapSavedData.Status.PENDING) {
                    journal.adopt(candidate.jobId(), plan.anchor(),
                            plan.entranceFacing(),
                            SelectionGateBootstrapSavedData.Status.QUEUED,
                            "singleton_location_v1_migrated",
                            server.m_129783_().m_46467_());
                } else {
                    transitionAndLog(server, journal,
                            SelectionGateBootstrapSavedData.Status.QUEUED,
                            "singleton_location_v1_migrated");
                }
                LOGGER.warn("Selection Gate legacy job {} was relocated transactionally from {} to {} with zero prior world mutations; UUID preserved and validation restarted.",
                        candidate.jobId(), candidate.anchor(), plan.anchor());
                return Optional.of(candidate.jobId());
            }
            // A PENDING journal adopts the candidate with a status mapped from its phase. A
            // non-PENDING journal whose anchor differs from the plan is re-pointed to the
            // canonical plan, and a failure there blocks.
            if (state.status() == SelectionGateBootstrapSavedData.Status.PENDING) {
                journal.adopt(candidate.jobId(), candidate.anchor(),
                        candidate.entranceFacing(),
                        statusFor(candidate.phase()),
                        "adopted_canonical_build_" + candidate.phase().name().toLowerCase(),
                        server.m_129783_().m_46467_());
            } else if (state.anchor().filter(plan.anchor()::equals).isEmpty()
                    && !journal.relocateToCanonical(
                            candidate.jobId(), plan,
                            "canonical_job_journal_reconciled",
                            server.m_129783_().m_46467_())) {
                block(server, journal, "canonical_job_journal_reconciliation_failed");
                return Optional.empty();
            }
            // A finished job only needs its anchor registered and status synced; empty stops start
            // from ticking it.
            if (candidate.phase() == GateJobPhase.COMPLETE) {
                updateFromJob(server, journal, candidate);
                return Optional.empty();
            }
            // A blocked job continues only if the legacy placement-policy recovery took it over;
            // otherwise its blocked status is written and start stops.
            if (candidate.phase() == GateJobPhase.BLOCKED
                    && !recoverLegacyPreflightBlock(server, journal, candidate)) {
                updateFromJob(server, journal, candidate);
                return Optional.empty();
            }
            return Optional.of(candidate.jobId());
        }

        // No candidate exists but the journal still names a job. A COMPLETE journal here has lost
        // both its job and its anchor, so it blocks. Any other status rebinds the same UUID to the
        // canonical plan and enqueues it again.
        if (state.jobId().isPresent()) {
            if (state.status() == SelectionGateBootstrapSavedData.Status.COMPLETE) {
                block(server, journal, "complete_job_and_anchor_missing");
                return Optional.empty();
            }
            UUID preservedId = state.jobId().orElseThrow();
            if (!journal.relocateToCanonical(preservedId, plan,
                    "missing_legacy_job_rebound_canonical",
                    server.m_129783_().m_46467_())) {
                block(server, journal, "missing_legacy_job_rebind_failed");
                return Optional.empty();
            }
            enqueueReserved(server, journal);
            // The id is returned only if enqueueing really produced a builder snapshot;
            // enqueueReserved may have blocked instead.
            return SelectionGateBuilder.snapshot(server, preservedId).isPresent()
                    ? Optional.of(preservedId) : Optional.empty();
        }

        // A fresh id from stableJobId over m_7328_ and the plan. It is reserved in the journal
        // before enqueueing, so an interruption in between leaves a RESERVED entry that reconcile
        // or enqueueReserved can enqueue under the same id. A failed reservation returns empty
        // without blocking.
        UUID jobId = SelectionGateBootstrapPolicy.stableJobId(
                server.m_129783_().m_7328_(), plan);
        if (!journal.reserve(jobId, plan, server.m_129783_().m_46467_())) {
            return Optional.empty();
        }
        LOGGER.info("Selection Gate singleton reserved job {} at {} facing NORTH before enqueue.",
                jobId, plan.anchor());
        enqueueReserved(server, journal);
        return SelectionGateBuilder.snapshot(server, jobId).isPresent()
                ? Optional.of(jobId) : Optional.empty();
    }

    /**
     * Ticks the job on the server thread until it leaves a runnable phase or a startup limit is
     * hit. The job is read again after every tick because tickJob changes it.
     */
    private static void completeBeforeLogins(
            MinecraftServer server,
            SelectionGateBootstrapSavedData journal,
            SelectionGateBootstrapPolicy.Plan plan,
            UUID jobId) {
        Optional<GateJobSnapshot> initial = SelectionGateBuilder.snapshot(server, jobId);
        if (initial.isEmpty()) {
            block(server, journal, "startup_job_missing");
            return;
        }
        // COMPLETE and BLOCKED jobs need no ticking; their state is only copied into the journal.
        if (initial.orElseThrow().phase() == GateJobPhase.COMPLETE) {
            updateFromJob(server, journal, initial.orElseThrow());
            return;
        }
        if (initial.orElseThrow().phase() == GateJobPhase.BLOCKED) {
            updateFromJob(server, journal, initial.orElseThrow());
            return;
        }

        ServerLevel overworld = server.m_129783_();
        long started = System.nanoTime();
        int chunkCount = 0;
        Set<ChunkPos> requiredChunks = SelectionGateBuilder.requiredChunks(plan.bounds());
        // Calls m_6325_ once for every chunk position that requiredChunks reports for the plan's
        // bounds, before the first slice.
        for (ChunkPos chunk : requiredChunks) {
            overworld.m_6325_(chunk.f_45578_, chunk.f_45579_);
            chunkCount++;
        }
        LOGGER.info("Selection Gate startup loaded {}/{} canonical chunks at X/Z 0/0; beginning bounded pre-login build.",
                chunkCount, requiredChunks.size());
        long evaluations = 0L;
        long mutations = 0L;
        long nextProgressLog = System.nanoTime() + PROGRESS_LOG_NANOS;
        int slices = 0;
        while (slices < MAX_STARTUP_SLICES && evaluations < MAX_STARTUP_EVALUATIONS
                && mutations < MAX_STARTUP_MUTATIONS
                && System.nanoTime() - started < MAX_STARTUP_NANOS) {
            GateJobSnapshot before =
                    SelectionGateBuilder.snapshot(server, jobId).orElse(null);
            // Stops if the job vanished or finished in an earlier slice.
            if (before == null || !before.phase().isRunnable()) {
                break;
            }
            GateQueueTickReport report = SelectionGateBuilder.tickJob(
                    server, jobId, STARTUP_BUDGET);
            slices++;
            evaluations += report.evaluations();
            mutations += report.mutations();
            // When a slice reports it is waiting, m_6325_ is called for the chunk coordinates the
            // job records so the next slice can move on.
            if (report.waitingForChunk()) {
                GateJobSnapshot waiting =
                        SelectionGateBuilder.snapshot(server, jobId).orElseThrow();
                overworld.m_6325_(waiting.waitingChunkX(), waiting.waitingChunkZ());
            }
            long now = System.nanoTime();
            if (now >= nextProgressLog) {
                GateJobSnapshot progress =
                        SelectionGateBuilder.snapshot(server, jobId).orElseThrow();
                // passProgress is shown as a whole percentage; for example 0.4567 times 100 is
                // 45.67, which Math.round turns into 46.
                LOGGER.info("Selection Gate startup progress: phase={}, pass={}%, evaluations={}, mutations={}, elapsed={} ms.",
                        progress.phase(),
                        Math.round(progress.passProgress() * 100.0D),
                        evaluations, mutations,
                        TimeUnit.NANOSECONDS.toMillis(now - started));
                nextProgressLog = now + PROGRESS_LOG_NANOS;
            }
            GateJobSnapshot after =
                    SelectionGateBuilder.snapshot(server, jobId).orElse(null);
            if (after == null || !after.phase().isRunnable()) {
                break;
            }
            // Stall guard: a slice with no evaluations, no mutations, no chunk wait, and the same
            // phase, module and cell index before and after would repeat forever, so the loop
            // stops and logs the position.
            if (report.evaluations() == 0 && report.mutations() == 0
                    && !report.waitingForChunk()
                    && before.phase() == after.phase()
                    && before.moduleIndex() == after.moduleIndex()
                    && before.cellIndex() == after.cellIndex()) {
                LOGGER.error("Selection Gate startup made no progress at phase {} module {}/{}; bounded loop stopped.",
                        after.phase(), after.moduleIndex(), after.moduleCount());
                break;
            }
        }
        GateJobSnapshot result =
                SelectionGateBuilder.snapshot(server, jobId).orElse(null);
        long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
        if (result == null) {
            block(server, journal, "startup_job_disappeared");
            return;
        }
        // updateFromJob runs first so COMPLETE registers the anchor and BLOCKED records its
        // detail. For a job still runnable, the QUEUED detail it wrote is then replaced with the
        // hard-budget detail.
        updateFromJob(server, journal, result);
        if (result.phase() == GateJobPhase.COMPLETE) {
            LOGGER.info("Selection Gate singleton completed before logins: anchor={}, chunks={}, slices={}, evaluations={}, mutations={}, elapsed={} ms.",
                    result.anchor(), chunkCount, slices, evaluations, mutations, elapsedMillis);
        } else if (result.phase().isRunnable()) {
            transitionAndLog(server, journal,
                    SelectionGateBootstrapSavedData.Status.QUEUED,
                    "startup_hard_budget_exhausted_async_resume");
            LOGGER.error("Selection Gate startup reached a hard bound after {} ms (phase={}, slices={}, evaluations={}, mutations={}); the same persisted job will continue incrementally without player proximity.",
                    elapsedMillis, result.phase(), slices, evaluations, mutations);
        } else {
            LOGGER.error("Selection Gate startup ended in {} after {} ms with {} conflicts; no duplicate job will be created.",
                    result.phase(), elapsedMillis, result.conflictCount());
        }
    }

    /**
     * Retries a job blocked under placement policy versions below 2. A new migration is reserved
     * only when the journal's BLOCKED detail is exactly "build_preflight_blocked" and the job is
     * BLOCKED, below version 2 and marked eligible. A migration already pending in the journal
     * from an earlier call also counts. Returns false only when no migration is pending; otherwise
     * it has already written the journal, either QUEUED after a successful retry or synced from
     * the job's current state.
     */
    private static boolean recoverLegacyPreflightBlock(
            MinecraftServer server,
            SelectionGateBootstrapSavedData journal,
            GateJobSnapshot snapshot) {
        int targetVersion = 2;
        SelectionGateBootstrapSavedData.Snapshot state =
                journal.snapshot();
        boolean legacyBlock = state.status()
                        == SelectionGateBootstrapSavedData.Status.BLOCKED
                && "build_preflight_blocked".equals(state.detail())
                && snapshot.phase() == GateJobPhase.BLOCKED
                && snapshot.placementPolicyVersion() < targetVersion
                && snapshot.placementPolicyMigrationEligible();
        if (legacyBlock) {
            journal.reservePlacementPolicyMigration(
                    targetVersion, server.m_129783_().m_46467_());
        }
        if (!journal.hasPendingPlacementPolicyMigration(targetVersion)) {
            return false;
        }
        if (SelectionGateBuilder.retryBlockedForPlacementPolicyMigration(
                server, snapshot.jobId())) {
            transitionAndLog(server, journal,
                    SelectionGateBootstrapSavedData.Status.QUEUED,
                    SelectionGateBootstrapSavedData.placementPolicyRetryQueuedDetail(
                            targetVersion));
            return true;
        }
        SelectionGateBuilder.snapshot(server, snapshot.jobId())
                .ifPresent(current -> updateFromJob(server, journal, current));
        return true;
    }

    /**
     * Enqueues the journal's own job only when the journal holds both a job id and an anchor and
     * its status is RESERVED or QUEUED; any other state returns without change. Calling it again
     * for the same id goes through enqueueBuildIdempotent.
     */
    private static void enqueueReserved(
            MinecraftServer server,
            SelectionGateBootstrapSavedData journal) {
        SelectionGateBootstrapSavedData.Snapshot state = journal.snapshot();
        if (state.jobId().isEmpty() || state.anchor().isEmpty()
                || (state.status() != SelectionGateBootstrapSavedData.Status.RESERVED
                && state.status() != SelectionGateBootstrapSavedData.Status.QUEUED)) {
            return;
        }
        UUID ownJobId = state.jobId().orElseThrow();
        // Any BUILD job with a different id blocks the journal, so the singleton never runs next
        // to a foreign build.
        boolean foreignBuildExists = buildJobs(server).stream()
                .anyMatch(snapshot -> !snapshot.jobId().equals(ownJobId));
        if (foreignBuildExists) {
            block(server, journal, "another_build_job_exists");
            return;
        }
        try {
            ServerLevel overworld = server.m_129783_();
            SelectionGateBuilder.enqueueBuildIdempotent(
                    server, overworld, ownJobId, state.anchor().orElseThrow(),
                    state.entranceFacing(),
                    SelectionGateBuilder.deterministicSeed(overworld, state.anchor().orElseThrow()));
            transitionAndLog(server, journal,
                    SelectionGateBootstrapSavedData.Status.QUEUED,
                    "build_enqueued");
        } catch (RuntimeException exception) {
            block(server, journal, "enqueue_rejected");
            LOGGER.error("Selection Gate singleton job {} was rejected before world mutation.",
                    ownJobId, exception);
        }
    }

    /**
     * Copies a job's phase into the journal. COMPLETE is recorded only if the anchor index accepts
     * the job; an empty result or an exception gives BLOCKED. BLOCKED uses a versioned detail from
     * version 2 upward and "build_preflight_blocked" below it. A runnable phase gives QUEUED with
     * "build_" and the lowercased phase name. Any other phase leaves the journal unchanged.
     */
    private static void updateFromJob(
            MinecraftServer server,
            SelectionGateBootstrapSavedData journal,
            GateJobSnapshot snapshot) {
        if (snapshot.phase() == GateJobPhase.COMPLETE) {
            boolean registered;
            try {
                registered = GateAnchorSavedData.get(server)
                        .registerCompleted(server, snapshot).isPresent();
            } catch (RuntimeException exception) {
                block(server, journal, "complete_anchor_reconciliation_failed");
                LOGGER.error("Completed Selection Gate singleton {} could not be indexed.",
                        snapshot.jobId(), exception);
                return;
            }
            transitionAndLog(server, journal,
                    registered
                            ? SelectionGateBootstrapSavedData.Status.COMPLETE
                            : SelectionGateBootstrapSavedData.Status.BLOCKED,
                    registered ? "build_complete_anchor_registered"
                            : "complete_anchor_reconciliation_failed");
        } else if (snapshot.phase() == GateJobPhase.BLOCKED) {
            int policyVersion = snapshot.placementPolicyVersion();
            transitionAndLog(server, journal,
                    SelectionGateBootstrapSavedData.Status.BLOCKED,
                    policyVersion >= 2
                            ? SelectionGateBootstrapSavedData.placementPolicyBlockedDetail(
                                    policyVersion)
                            : "build_preflight_blocked");
        } else if (snapshot.phase().isRunnable()) {
            transitionAndLog(server, journal,
                    SelectionGateBootstrapSavedData.Status.QUEUED,
                    "build_" + snapshot.phase().name().toLowerCase());
        }
    }

    /**
     * Used only when a PENDING journal adopts an existing job. DRY_RUN_COMPLETE maps to BLOCKED
     * along with BLOCKED itself, and every other phase is treated as QUEUED.
     */
    private static SelectionGateBootstrapSavedData.Status statusFor(GateJobPhase phase) {
        if (phase == GateJobPhase.COMPLETE) {
            return SelectionGateBootstrapSavedData.Status.COMPLETE;
        }
        if (phase == GateJobPhase.BLOCKED || phase == GateJobPhase.DRY_RUN_COMPLETE) {
            return SelectionGateBootstrapSavedData.Status.BLOCKED;
        }
        return SelectionGateBootstrapSavedData.Status.QUEUED;
    }

    /**
     * Keeps only BUILD-mode jobs, ordered by the string form of their UUID so the result order
     * does not depend on the builder's iteration order.
     */
    private static List<GateJobSnapshot> buildJobs(MinecraftServer server) {
        return SelectionGateBuilder.snapshots(server).stream()
                .filter(snapshot -> snapshot.mode() == GateBuildMode.BUILD)
                .sorted(Comparator.comparing(snapshot -> snapshot.jobId().toString()))
                .toList();
    }

    /**
     * A PENDING journal records the detail through blockPolicy; any other status goes through the
     * normal BLOCKED transition.
     */
    private static void block(
            MinecraftServer server,
            SelectionGateBootstrapSavedData journal,
            String detail) {
        SelectionGateBootstrapSavedData.Snapshot state = journal.snapshot();
        if (state.status() == SelectionGateBootstrapSavedData.Status.PENDING) {
            journal.blockPolicy(detail, server.m_129783_().m_46467_());
        } else {
            transitionAndLog(server, journal,
                    SelectionGateBootstrapSavedData.Status.BLOCKED, detail);
        }
    }

    private static void transitionAndLog(
            MinecraftServer server,
            SelectionGateBootstrapSavedData journal,
            SelectionGateBootstrapSavedData.Status status,
            String detail) {
        // Logs only when transition returns true, so repeated syncs that report no change do not
        // flood the log.
        if (journal.transition(status, detail, server.m_129783_().m_46467_())) {
            LOGGER.info("Selection Gate singleton is now {} ({}).", status, detail);
        }
    }
}
