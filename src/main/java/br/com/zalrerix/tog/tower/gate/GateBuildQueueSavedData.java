/*
 * Keeps a bounded, insertion-ordered ledger of Selection Gate jobs in world saved data and
 * advances them one job per call. Callers enqueue requests, then call tick (round-robin over
 * runnable jobs) or tickJob (one chosen job); the chosen job runs inside its own level and the
 * data is marked dirty whenever it progresses or changes phase. Snapshots, retries, relocation and
 * removal all work on the same job map. When stored data has a dataVersion newer than
 * DATA_VERSION, the tag is kept verbatim, mutators refuse or report idle, and saving writes that
 * tag back unchanged.
 */
package br.com.zalrerix.tog.tower.gate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GateBuildQueueSavedData extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(GateBuildQueueSavedData.class);
    private static final String DATA_NAME = "tog_ascension_selection_gate_jobs";
    static final int DATA_VERSION = 2;
    /**
     * Caps the ledger both in enqueue and in load; on load, list entries past index 4095 are not
     * read at all and no warning is logged for them.
     */
    private static final int MAX_PERSISTED_JOBS = 4096;

    /**
     * A LinkedHashMap keeps insertion order, so snapshots, the saved list and the runnable list
     * that tick builds come out in a stable order; replacing an existing key with put keeps that
     * key's position.
     */
    private final Map<UUID, GateBuildJob> jobs = new LinkedHashMap<>();
    /**
     * Indexes the filtered runnable list, not the whole map, so the job it points at changes as
     * jobs enter or leave the runnable set.
     */
    private int roundRobinCursor;
    /**
     * Fresh data starts at the current version; load overwrites it with the stored value, or 0 if
     * none is stored.
     */
    private int loadedDataVersion = DATA_VERSION;
    /**
     * Set only when load sees a newer schema; save then returns a copy of it in place of the live
     * state.
     */
    private CompoundTag preservedFutureData;

    /**
     * Fetches the queue from the server's saved-data storage under DATA_NAME, loading it with load
     * or creating an empty queue when nothing is stored.
     */
    public static GateBuildQueueSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                GateBuildQueueSavedData::load, GateBuildQueueSavedData::new, DATA_NAME);
    }

    public GateBuildHandle enqueue(GateBuildRequest request, long gameTime) {
        // A fresh random id is used, so each call adds a separate job rather than hitting the
        // same-id branch of the overload.
        return enqueue(UUID.randomUUID(), request, gameTime);
    }

    public GateBuildHandle enqueue(
            UUID id, GateBuildRequest request, long gameTime) {
        // Checks run in this order: writable schema, non-null id, BUILD identity, reuse of an
        // existing id, the single-BUILD rule, capacity.
        ensureWritable();
        if (id == null) {
            throw new IllegalArgumentException("Selection Gate job id cannot be null");
        }
        // A BUILD must target the dimension Level.f_46428_ and pass the singleton
        // horizontal-identity check; DRY_RUN requests skip both conditions.
        if (request.mode() == GateBuildMode.BUILD
                && (!request.dimension().equals(Level.f_46428_)
                        || !SelectionGateSingleton.matchesHorizontalIdentity(
                                request.anchor(), request.entranceFacing()))) {
            throw new IllegalArgumentException(
                    "BUILD jobs are restricted to the canonical Overworld X/Z 0/0 singleton");
        }
        // Same id with an equal request returns the existing job's handle without adding a job or
        // marking dirty. Because this runs before the single-BUILD and capacity checks,
        // resubmitting the current BUILD or resubmitting at full capacity still succeeds.
        GateBuildJob sameId = jobs.get(id);
        if (sameId != null) {
            if (!sameId.request().equals(request)) {
                throw new IllegalStateException(
                        "Selection Gate job id is already bound to another request: " + id);
            }
            return new GateBuildHandle(id, sameId.bounds());
        }
        // Counts BUILD jobs in every phase, so a finished or BLOCKED BUILD still in the ledger
        // stops a new BUILD until it is removed or relocated.
        if (request.mode() == GateBuildMode.BUILD
                && jobs.values().stream().anyMatch(existing ->
                        existing.request().mode() == GateBuildMode.BUILD)) {
            throw new IllegalStateException(
                    "The world already owns its sole Selection Gate BUILD job");
        }
        GateBuildJob job = new GateBuildJob(id, request, gameTime);
        // The job is built before this check; at 4096 entries it is discarded and nothing is
        // stored.
        if (jobs.size() >= MAX_PERSISTED_JOBS) {
            throw new IllegalStateException("Selection Gate job ledger reached its bounded capacity");
        }
        jobs.put(id, job);
        // Marks the saved data dirty so the new job is written on the next save.
        m_77762_();
        return new GateBuildHandle(id, job.bounds());
    }

    public GateQueueTickReport tick(MinecraftServer server, GateBuildBudget budget) {
        if (!schemaWritable()) {
            return GateQueueTickReport.idle();
        }
        // Runnable jobs are served one per call in round-robin order.
        long buildCount = buildJobCount();
        List<GateBuildJob> runnable = jobs.values().stream()
                .filter(candidate -> candidate.phase().isRunnable()
                        && canAdvance(server, candidate, buildCount))
                .toList();
        if (runnable.isEmpty()) {
            return GateQueueTickReport.idle();
        }
        // The runnable list is rebuilt on each call and may have shrunk, e.g. cursor 2 with only
        // two runnable jobs resets to 0, serves index 0 and leaves the cursor at 1; with three
        // runnable jobs and cursor 2 it serves index 2 and wraps to 0.
        if (roundRobinCursor >= runnable.size()) {
            roundRobinCursor = 0;
        }
        GateBuildJob job = runnable.get(roundRobinCursor);
        roundRobinCursor = (roundRobinCursor + 1) % runnable.size();
        return tickSelected(server, budget, job);
    }

    /**
     * Advances one named job outside the round-robin and leaves the cursor alone. An unknown id
     * yields idle; a job that is not runnable or cannot advance yields a report with its id, zero
     * counts, no chunk wait and its current phase.
     */
    public GateQueueTickReport tickJob(
            MinecraftServer server, UUID id, GateBuildBudget budget) {
        if (!schemaWritable()) {
            return GateQueueTickReport.idle();
        }
        GateBuildJob job = jobs.get(id);
        if (job != null && job.phase().isRunnable()
                && canAdvance(server, job, buildJobCount())) {
            return tickSelected(server, budget, job);
        }
        return job == null
                ? GateQueueTickReport.idle()
                : new GateQueueTickReport(Optional.of(id), 0, 0, false, job.phase());
    }

    public Optional<GateJobSnapshot> snapshot(UUID id) {
        GateBuildJob job = jobs.get(id);
        return job == null ? Optional.empty() : Optional.of(job.snapshot());
    }

    public List<GateJobSnapshot> snapshots() {
        return jobs.values().stream().map(GateBuildJob::snapshot).toList();
    }

    /**
     * Delegates to the job's retryValidation and marks dirty only when that returns true; unknown
     * ids and newer-schema data return false.
     */
    public boolean retryBlocked(UUID id) {
        if (!schemaWritable()) {
            return false;
        }
        GateBuildJob job = jobs.get(id);
        if (job != null && job.retryValidation()) {
            m_77762_();
            return true;
        }
        return false;
    }

    /**
     * Package-private twin of retryBlocked for the placement-policy migration path, with the same
     * return and dirty rules.
     */
    boolean retryBlockedForPlacementPolicyMigration(UUID id) {
        if (!schemaWritable()) {
            return false;
        }
        GateBuildJob job = jobs.get(id);
        if (job != null && job.retryValidationForPlacementPolicyMigration()) {
            m_77762_();
            return true;
        }
        return false;
    }

    public boolean relocateUnmutatedBuild(
            UUID id, GateBuildRequest replacement, long gameTime) {
        // The replacement must meet the same BUILD conditions enqueue enforces, but every failure
        // here returns false instead of throwing.
        if (!schemaWritable() || id == null || replacement == null
                || replacement.mode() != GateBuildMode.BUILD
                || !replacement.dimension().equals(Level.f_46428_)
                || !SelectionGateSingleton.matchesHorizontalIdentity(
                        replacement.anchor(), replacement.entranceFacing())) {
            return false;
        }
        GateBuildJob existing = jobs.get(id);
        // Only a job that reports it can relocate without world mutation is replaced; the
        // single-BUILD check below ignores that job itself.
        if (existing == null || !existing.canRelocateWithoutWorldMutation()) {
            return false;
        }
        if (jobs.values().stream().anyMatch(other ->
                other != existing && other.request().mode() == GateBuildMode.BUILD)) {
            return false;
        }
        // A new job under the same id and the new gameTime replaces the old one in place, whatever
        // mode the old one had.
        jobs.put(id, new GateBuildJob(id, replacement, gameTime));
        // Reset because replacing the job can change which jobs are runnable and so what the
        // cursor indexes.
        roundRobinCursor = 0;
        m_77762_();
        return true;
    }

    public boolean removeFinished(UUID id) {
        if (!schemaWritable()) {
            return false;
        }
        GateBuildJob job = jobs.get(id);
        // Removes only DRY_RUN_COMPLETE or COMPLETE jobs; runnable and BLOCKED jobs stay, where
        // retryBlocked can still act on a BLOCKED one.
        if (job != null && !job.phase().isRunnable() && job.phase() != GateJobPhase.BLOCKED) {
            jobs.remove(id);
            m_77762_();
            return true;
        }
        return false;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // For a newer schema the passed tag is ignored and a copy of the preserved tag is
        // returned; otherwise version, cursor and jobs are written in map order.
        if (!schemaWritable() && preservedFutureData != null) {
            return preservedFutureData.m_6426_();
        }
        tag.m_128405_("dataVersion", DATA_VERSION);
        tag.m_128405_("roundRobinCursor", roundRobinCursor);
        ListTag serializedJobs = new ListTag();
        for (GateBuildJob job : jobs.values()) {
            serializedJobs.add(job.save());
        }
        tag.m_128365_("jobs", serializedJobs);
        return tag;
    }

    private static GateBuildQueueSavedData load(CompoundTag tag) {
        return load(tag, true);
    }

    private static GateBuildQueueSavedData load(
            CompoundTag tag, boolean logFutureSchema) {
        GateBuildQueueSavedData data = new GateBuildQueueSavedData();
        // 99: any numeric tag type
        data.loadedDataVersion = tag.m_128425_("dataVersion", 99)
                ? Math.max(0, tag.m_128451_("dataVersion"))
                : 0;
        // E.g. stored version 3 keeps a copy of the whole tag and returns with no jobs loaded, so
        // nothing in it is ticked or rewritten.
        if (data.loadedDataVersion > DATA_VERSION) {
            data.preservedFutureData = tag.m_6426_();
            if (logFutureSchema) {
                LOGGER.error(
                        "Selection Gate queue dataVersion {} is newer than supported {}; "
                                + "preserving it without processing or mutation.",
                        data.loadedDataVersion,
                        DATA_VERSION);
            }
            return data;
        }
        // Negative stored cursors clamp to 0 here and are bounded by job count after the list is
        // read.
        data.roundRobinCursor = Math.max(0, tag.m_128451_("roundRobinCursor"));
        // 10: compound tag type
        ListTag serializedJobs = tag.m_128437_("jobs", 10);
        for (int index = 0; index < Math.min(serializedJobs.size(), MAX_PERSISTED_JOBS); index++) {
            // Each entry is parsed inside its own try, so a RuntimeException from one malformed
            // job is logged and the remaining entries still load.
            try {
                CompoundTag serializedJob = serializedJobs.m_128728_(index);
                if (!serializedJob.m_128403_("id") || !serializedJob.m_128425_("request", 10)) {
                    LOGGER.warn(
                            "Ignoring malformed Selection Gate job at list index {}: "
                                    + "missing id or request.",
                            index);
                    continue;
                }
                GateBuildJob job = GateBuildJob.load(serializedJob);
                // On duplicate ids the first entry in list order wins and later ones are dropped.
                if (data.jobs.putIfAbsent(job.id(), job) != null) {
                    LOGGER.warn(
                            "Ignoring duplicate persisted Selection Gate job id {}.",
                            job.id());
                }
            } catch (RuntimeException exception) {
                LOGGER.warn(
                        "Ignoring malformed Selection Gate job at list index {}.",
                        index,
                        exception);
            }
        }
        // E.g. stored cursor 7 with three loaded jobs becomes 2; tick applies a further bound
        // against the runnable list.
        data.roundRobinCursor =
                data.jobs.isEmpty() ? 0 : Math.min(data.roundRobinCursor, data.jobs.size() - 1);
        return data;
    }

    /** Loads the queue without logging a newer-schema error. */
    public static GateBuildQueueSavedData loadForVerification(CompoundTag tag) {
        // Parses exactly as the registered loader does, so the result reflects the same schema and
        // job handling.
        return load(tag, false);
    }

    private GateQueueTickReport tickSelected(
            MinecraftServer server, GateBuildBudget budget, GateBuildJob job) {
        ServerLevel level = server.m_129880_(job.request().dimension());
        // With no loaded level for the job's dimension the job is not ticked and the report
        // carries zero counts.
        if (level == null) {
            return new GateQueueTickReport(Optional.of(job.id()), 0, 0, false, job.phase());
        }
        GateBuildJob.TickResult result = job.tick(level, budget);
        if (result.progressed() || result.transitioned()) {
            m_77762_();
        }
        // The snapshot is taken after the tick, so the reported phase and chunk-wait flag reflect
        // the step just run.
        GateJobSnapshot snapshot = job.snapshot();
        return new GateQueueTickReport(Optional.of(job.id()), result.evaluations(),
                result.mutations(), snapshot.waitingForChunk(), snapshot.phase());
    }

    private boolean canAdvance(
            MinecraftServer server, GateBuildJob job, long buildCount) {
        // DRY_RUN jobs are always eligible, regardless of dimension or level availability.
        if (job.request().mode() == GateBuildMode.DRY_RUN) {
            return true;
        }
        ServerLevel level = server.m_129880_(job.request().dimension());
        // A BUILD advances only while it is the world's sole canonical gate build.
        return level != null && SelectionGateSingleton.isSoleCanonicalBuild(
                job.request().dimension(),
                job.request().anchor(),
                job.request().entranceFacing(),
                level.m_141937_(),
                level.m_151558_(),
                buildCount);
    }

    private long buildJobCount() {
        return jobs.values().stream()
                .filter(candidate -> candidate.request().mode() == GateBuildMode.BUILD)
                .count();
    }

    /**
     * True for versions 0 through DATA_VERSION; only a newer stored version makes the data
     * read-only.
     */
    private boolean schemaWritable() {
        return loadedDataVersion <= DATA_VERSION;
    }

    /**
     * Used by enqueue, which throws on newer data, while the other mutators quietly return false
     * or idle.
     */
    private void ensureWritable() {
        if (!schemaWritable()) {
            throw new IllegalStateException(
                    "Selection Gate queue data is newer than this runtime");
        }
    }
}
