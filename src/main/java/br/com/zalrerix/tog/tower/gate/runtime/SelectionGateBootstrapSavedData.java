/*
 * Persists one journal per server for bootstrapping the Selection Gate: its status, the job it
 * belongs to, the anchor and entrance facing, a detail string and the game time of the last
 * decision. Callers get it through get, read it through snapshot and change it only through the
 * guarded mutators, which change nothing and return false when the current state does not allow
 * the step. PENDING can be left through reserve, adopt, blockPolicy or relocateToCanonical; later
 * steps go through transition, relocateToCanonical or the placement-policy migration pair. Loading
 * repairs old or damaged data, while data from a newer schema is kept as it was and makes every
 * mutator throw.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

import br.com.zalrerix.tog.tower.gate.SelectionGateSingleton;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class SelectionGateBootstrapSavedData extends SavedData {
    /**
     * get looks the journal up by this key, so renaming it means existing saves are no longer
     * found by get.
     */
    private static final String DATA_NAME = "tog_ascension_selection_gate_bootstrap";
    /**
     * The save method always writes this version; loaded tags with a higher value are kept as they
     * were and make the journal read-only, while lower values are upgraded on the next save.
     */
    static final int SCHEMA_VERSION = 3;
    /** Singleton placement layout version recorded once a journal holds the canonical location. */
    static final int SINGLETON_LOCATION_VERSION = 1;
    /**
     * Only a BLOCKED journal whose detail is exactly this string qualifies for
     * reservePlacementPolicyMigration.
     */
    static final String LEGACY_PREFLIGHT_BLOCKED_DETAIL = "build_preflight_blocked";

    /**
     * This stays above SCHEMA_VERSION only for future-schema data, because load resets it to
     * SCHEMA_VERSION in every other case; writable depends on that.
     */
    private int loadedSchemaVersion = SCHEMA_VERSION;
    /**
     * A copy of the whole newer-schema tag, which the save method hands back unchanged while the
     * journal is not writable.
     */
    private CompoundTag preservedFutureData;
    private Status status = Status.PENDING;
    /**
     * jobId and anchor stay null until the first assign, and transition and the migration methods
     * refuse to act while either one is null.
     */
    private UUID jobId;
    private BlockPos anchor;
    private Direction entranceFacing = Direction.NORTH;
    private String detail = "not_evaluated";
    private long decisionGameTime;
    /**
     * Highest placement-policy migration target reserved so far; 0 means none, and each target can
     * be reserved only once.
     */
    private int placementPolicyMigrationVersion;
    /** Highest singleton placement layout version recorded for this journal. */
    private int singletonLocationVersion;

    /**
     * load and the no-argument constructor are passed as the two factories under DATA_NAME, so
     * with nothing stored a fresh PENDING journal results.
     */
    public static SelectionGateBootstrapSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                SelectionGateBootstrapSavedData::load, SelectionGateBootstrapSavedData::new, DATA_NAME);
    }

    /**
     * jobId and anchor are wrapped in Optional so readers never handle them as null.
     */
    public Snapshot snapshot() {
        return new Snapshot(
                loadedSchemaVersion,
                status,
                Optional.ofNullable(jobId),
                Optional.ofNullable(anchor),
                entranceFacing,
                detail,
                decisionGameTime,
                placementPolicyMigrationVersion,
                singletonLocationVersion);
    }

    public boolean writable() {
        return loadedSchemaVersion <= SCHEMA_VERSION;
    }

    /**
     * Records the planned location while the journal is still pending; returns
     * false once any decision has been made.
     */
    public boolean reserve(UUID newJobId, SelectionGateBootstrapPolicy.Plan plan, long gameTime) {
        ensureWritable();
        // Only a PENDING journal can be reserved, so a second reserve returns false and keeps the
        // first plan.
        if (status != Status.PENDING) return false;
        assign(Status.RESERVED, newJobId, plan.anchor(), plan.entranceFacing(),
                "reserved_before_enqueue", gameTime);
        return true;
    }

    /**
     * Adopts the facts of an existing job while the journal is still pending.
     * A pending or reserved status cannot be adopted.
     */
    public boolean adopt(UUID existingJobId, BlockPos existingAnchor, Direction facing,
            Status adoptedStatus, String adoptedDetail, long gameTime) {
        ensureWritable();
        if (status != Status.PENDING || adoptedStatus == Status.PENDING
                || adoptedStatus == Status.RESERVED) {
            return false;
        }
        assign(adoptedStatus, existingJobId, existingAnchor, facing, adoptedDetail, gameTime);
        return true;
    }

    public boolean transition(Status next, String nextDetail, long gameTime) {
        ensureWritable();
        // A journal blocked by blockPolicy never got a job or anchor, so it cannot be moved on
        // here.
        if (status == Status.PENDING || jobId == null || anchor == null
                || next == Status.PENDING || next == Status.RESERVED) return false;
        // Repeating the current status and detail counts as no change: it does not mark the data
        // and leaves decisionGameTime alone.
        if (status == next && detail.equals(nextDetail)) return false;
        assign(next, jobId, anchor, entranceFacing, nextDetail, gameTime);
        return true;
    }

    /**
     * Moves an incomplete journal to the canonical singleton location and
     * queues it again, keeping its original job.
     */
    public boolean relocateToCanonical(UUID existingJobId, SelectionGateBootstrapPolicy.Plan canonicalPlan,
            String nextDetail, long gameTime) {
        ensureWritable();
        Objects.requireNonNull(existingJobId, "existingJobId");
        Objects.requireNonNull(canonicalPlan, "canonicalPlan");
        // Completed journals and journals owned by another job are refused; a PENDING journal with
        // no job can still be relocated and takes existingJobId.
        if (status == Status.COMPLETE || (jobId != null && !jobId.equals(existingJobId))) return false;
        if (!SelectionGateSingleton.matchesHorizontalIdentity(
                canonicalPlan.anchor(), canonicalPlan.entranceFacing())) return false;
        singletonLocationVersion = SINGLETON_LOCATION_VERSION;
        assign(Status.QUEUED, existingJobId, canonicalPlan.anchor(), canonicalPlan.entranceFacing(),
                nextDetail, gameTime);
        return true;
    }

    /** Persists a blocked authorization fact immediately while status is still pending. */
    public boolean blockPolicy(String reason, long gameTime) {
        ensureWritable();
        if (status != Status.PENDING) return false;
        // Unlike assign, this leaves jobId and anchor unset.
        status = Status.BLOCKED;
        detail = Objects.requireNonNull(reason, "reason");
        decisionGameTime = gameTime;
        m_77762_();
        return true;
    }

    /**
     * Reserves a one-shot retry for a legacy blocked journal while retaining
     * its original job identity.
     */
    public boolean reservePlacementPolicyMigration(int targetVersion, long gameTime) {
        ensureWritable();
        // For example, a recorded version of 0 with target 1 passes, while a recorded 1 with
        // target 1 fails.
        if (targetVersion < 1 || status != Status.BLOCKED || jobId == null || anchor == null
                || !LEGACY_PREFLIGHT_BLOCKED_DETAIL.equals(detail)
                || placementPolicyMigrationVersion >= targetVersion) return false;
        placementPolicyMigrationVersion = targetVersion;
        // Moving the detail away from the legacy value also stops any later reservation; target 2
        // gives build_preflight_policy_v2_retry_reserved.
        detail = placementPolicyRetryReservedDetail(targetVersion);
        decisionGameTime = gameTime;
        m_77762_();
        return true;
    }

    /** True while the retry of the given migration is reserved or queued. */
    public boolean hasPendingPlacementPolicyMigration(int targetVersion) {
        if (targetVersion < 1 || jobId == null || anchor == null
                || this.placementPolicyMigrationVersion != targetVersion) return false;
        // Reserved means still BLOCKED with the reserved detail; queued means QUEUED with the
        // queued detail, both for the same version.
        return (status == Status.BLOCKED
                && placementPolicyRetryReservedDetail(targetVersion).equals(detail))
                || (status == Status.QUEUED
                && placementPolicyRetryQueuedDetail(targetVersion).equals(detail));
    }

    static String placementPolicyRetryReservedDetail(int version) {
        return "build_preflight_policy_v" + version + "_retry_reserved";
    }

    static String placementPolicyRetryQueuedDetail(int version) {
        return "build_preflight_policy_v" + version + "_retry_queued";
    }

    static String placementPolicyBlockedDetail(int version) {
        return "build_preflight_blocked_policy_v" + version;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Future-schema data is written back as a copy of what was loaded, ignoring both the
        // passed tag and the fields in memory.
        if (!writable() && preservedFutureData != null) return preservedFutureData.m_6426_();
        tag.m_128405_("schemaVersion", SCHEMA_VERSION);
        tag.m_128359_("status", status.name());
        // Null jobId and anchor are left out, and load reads absent keys back as null.
        if (jobId != null) tag.m_128362_("jobId", jobId);
        if (anchor != null) tag.m_128356_("anchor", anchor.m_121878_());
        tag.m_128359_("entranceFacing", entranceFacing.m_122433_());
        tag.m_128359_("detail", detail);
        tag.m_128356_("decisionGameTime", decisionGameTime);
        tag.m_128405_("placementPolicyMigrationVersion", placementPolicyMigrationVersion);
        tag.m_128405_("singletonLocationVersion", singletonLocationVersion);
        return tag;
    }

    static SelectionGateBootstrapSavedData load(CompoundTag tag) {
        SelectionGateBootstrapSavedData data = new SelectionGateBootstrapSavedData();
        // Negative stored versions are clamped to 0 and so treated as an older schema.
        data.loadedSchemaVersion = Math.max(0, tag.m_128451_("schemaVersion"));
        if (data.loadedSchemaVersion > SCHEMA_VERSION) {
            data.preservedFutureData = tag.m_6426_();
            data.status = Status.BLOCKED;
            data.detail = "future_schema_preserved";
            return data;
        }
        // Status.read turns a blank status into PENDING and an unknown name into BLOCKED.
        data.status = Status.read(tag.m_128461_("status"));
        data.jobId = tag.m_128403_("jobId") ? tag.m_128342_("jobId") : null;
        data.anchor = tag.m_128425_("anchor", 4)
                ? BlockPos.m_122022_(tag.m_128454_("anchor")) : null;
        Direction facing = Direction.m_122402_(tag.m_128461_("entranceFacing"));
        // A facing that does not parse or fails the axis check falls back to NORTH.
        data.entranceFacing = facing == null || !facing.m_122434_().m_122479_() ? Direction.NORTH : facing;
        data.detail = tag.m_128425_("detail", 8) ? tag.m_128461_("detail") : "loaded_legacy";
        data.decisionGameTime = tag.m_128454_("decisionGameTime");
        data.placementPolicyMigrationVersion = tag.m_128425_(
                "placementPolicyMigrationVersion", 99)
                ? Math.max(0, tag.m_128451_("placementPolicyMigrationVersion")) : 0;
        // Missing is read as the lowest known version.
        data.singletonLocationVersion = tag.m_128425_("singletonLocationVersion", 99)
                ? Math.max(0, tag.m_128451_("singletonLocationVersion")) : 0;
        // Any status other than PENDING or BLOCKED needs both jobId and anchor; for example, a
        // QUEUED tag without an anchor loads as BLOCKED with malformed_journal.
        if (data.status != Status.PENDING && data.status != Status.BLOCKED
                && (data.jobId == null || data.anchor == null)) {
            data.status = Status.BLOCKED;
            data.detail = "malformed_journal";
        }
        // Marks older data as current, so it is writable and gets saved in the current schema.
        data.loadedSchemaVersion = SCHEMA_VERSION;
        return data;
    }

    /**
     * Shared write path for reserve, adopt, transition and relocateToCanonical. It replaces all
     * location facts at once, passes the facing through GateGeometry.horizontal and stamps the
     * decision time.
     */
    private void assign(Status nextStatus, UUID nextJobId, BlockPos nextAnchor, Direction nextFacing,
            String nextDetail, long gameTime) {
        status = Objects.requireNonNull(nextStatus, "status");
        jobId = Objects.requireNonNull(nextJobId, "jobId");
        anchor = Objects.requireNonNull(nextAnchor, "anchor").m_7949_();
        entranceFacing = GateGeometry.horizontal(nextFacing);
        detail = Objects.requireNonNull(nextDetail, "detail");
        decisionGameTime = gameTime;
        // Raises the singleton layout version, and never lowers it, whenever the stored location
        // is the canonical one.
        if (SelectionGateSingleton.matchesHorizontalIdentity(anchor, entranceFacing)) {
            singletonLocationVersion = Math.max(singletonLocationVersion, SINGLETON_LOCATION_VERSION);
        }
        m_77762_();
    }

    private void ensureWritable() {
        if (!writable()) throw new IllegalStateException(
                "Selection Gate bootstrap data is newer than this runtime");
    }

    /**
     * Statuses are saved by name, so renaming a constant makes older saves load as BLOCKED through
     * read.
     */
    public enum Status {
        PENDING, RESERVED, QUEUED, BLOCKED, COMPLETE;

        private static Status read(String value) {
            try { return value == null || value.isBlank() ? PENDING : valueOf(value); }
            catch (IllegalArgumentException ignored) { return BLOCKED; }
        }
    }

    /**
     * Immutable view built by snapshot; schemaVersion is above SCHEMA_VERSION only for preserved
     * future data.
     */
    public record Snapshot(int schemaVersion, Status status, Optional<UUID> jobId, Optional<BlockPos> anchor,
                           Direction entranceFacing, String detail, long decisionGameTime,
                           int placementPolicyMigrationVersion, int singletonLocationVersion) {}
}
