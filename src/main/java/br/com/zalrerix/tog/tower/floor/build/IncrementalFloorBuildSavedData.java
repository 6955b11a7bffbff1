/*
 * Runs a saved, tick-budgeted pass over the blueprint's cells for one anchor in one dimension.
 * Preflight counts planned blocks and collects conflicts, build writes the desired states, and
 * verify rechecks them, ending in READY or BLOCKED. Callers start a run with ensureReady, restart
 * a blocked one with retry, and call tick once per server tick. One cursor indexes the cells and
 * rewinds to zero between passes. Before a cell with a desired state is touched, forced-chunk
 * tickets are taken for a window of chunks around it and released when the run ends or blocks.
 */
package br.com.zalrerix.tog.tower.floor.build;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.world.ForgeChunkManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared, bounded construction/verification state machine. All floor-specific generation is
 * supplied by an {@link IncrementalFloorBlueprint}; this class owns persistence, chunk tickets,
 * placement budgets, conflict policy, blocking, and strict verification.
 */
public abstract class IncrementalFloorBuildSavedData extends SavedData {
    /**
     * Written into every save. A loaded dataVersion above this freezes the instance, and one below
     * it is rewritten at this version on the next save.
     */
    public static final int DATA_VERSION = 2;

    /**
     * In every pass at most 8,192 cells are examined per tick, and the build pass also stops after
     * 512 block writes, so a large floor spreads over many ticks.
     */
    private static final int MAX_EVALUATIONS_PER_TICK = 8_192;
    private static final int MAX_MUTATIONS_PER_TICK = 512;
    /**
     * Only the first 24 distinct conflict positions are kept for status; the conflicts counter
     * keeps counting past that.
     */
    private static final int MAX_CONFLICT_SAMPLES = 24;
    /**
     * Caps how many chunks are ticketed at once; chunkWindow splits a wider span into segments of
     * this many chunks.
     */
    public static final int MAX_CHUNK_WINDOW_TICKETS = 12;
    private static final Logger LOGGER = LoggerFactory.getLogger(IncrementalFloorBuildSavedData.class);

    private final IncrementalFloorBlueprint blueprint;
    private final ResourceKey<Level> dimension;
    private final BlockPos anchor;
    /**
     * Holds packed positions in insertion order, and a repeated position is stored once.
     */
    private final Set<Long> conflictSamples = new LinkedHashSet<>();
    /**
     * Holds packed chunk keys forced by this instance. They are not saved, so after loading the
     * set is empty and the current window is requested again when a pass next needs it.
     */
    private final Set<Long> ownedChunkTickets = new LinkedHashSet<>();

    private FloorBuildPhase phase = FloorBuildPhase.IDLE;
    /**
     * The cursor advances only once a cell's chunk window is ready, so a cell that had to wait is
     * retried on a later tick.
     */
    private int cursor;
    private long plannedBlocks;
    private long placedBlocks;
    private long verifiedBlocks;
    private long conflicts;
    private String detail = "idle";
    /**
     * New instances start at DATA_VERSION. loadState overwrites it, and only a value above
     * DATA_VERSION makes schemaWritable false.
     */
    private int loadedDataVersion = DATA_VERSION;
    /**
     * Keeps a copy of the full tag of a too-new save, which the save method returns unchanged.
     */
    private CompoundTag preservedFutureData;

    protected IncrementalFloorBuildSavedData(IncrementalFloorBlueprint blueprint, ResourceKey<Level> dimension, BlockPos anchor) {
        this.blueprint = blueprint;
        this.dimension = dimension;
        // The anchor is stored in immutable form, because every cell position and chunk bound is
        // derived from it.
        this.anchor = anchor.m_7949_();
    }

    /** Prepares the explicit construction prerequisite. */
    public final boolean ensureReady() {
        // Returns true while a run is in progress or READY, so a finished build is not restarted.
        // Only IDLE starts a new preflight, and BLOCKED needs retry.
        if (!schemaWritable() || phase == FloorBuildPhase.BLOCKED) return false;
        if (phase == FloorBuildPhase.IDLE) resetForPreflight();
        return true;
    }

    /** Restarts a blocked build from preflight. */
    public final boolean retry() {
        // Works only from BLOCKED. This includes a block from a blueprint version mismatch, since
        // the reset clears every counter and the run starts over against the current blueprint.
        if (!schemaWritable() || phase != FloorBuildPhase.BLOCKED) return false;
        resetForPreflight();
        return true;
    }

    public final void tick(MinecraftServer server) {
        if (!schemaWritable() || phase == FloorBuildPhase.IDLE) return;

        ServerLevel level = server.m_129880_(dimension);
        // With no loaded dimension, an active run is blocked but its tickets stay listed until a
        // later tick that has the level reaches the release branch below.
        if (level == null) {
            if (phase.active()) blockWithoutLevel("dimension_unavailable");
            return;
        }
        // Finished or blocked runs only drop leftover tickets, such as those kept by
        // blockWithoutLevel.
        if (phase == FloorBuildPhase.READY || phase == FloorBuildPhase.BLOCKED) {
            releaseChunks(level);
            return;
        }
        // Checked on every active tick before any pass, so a floor whose vertical extent leaves
        // the level's build limits blocks instead of being placed in part.
        if (!fitsBuildHeight(level)) {
            block(level, "outside_build_height");
            return;
        }

        switch (phase) {
            case PREFLIGHT -> tickPreflight(level);
            case BUILDING -> tickBuild(level);
            case VERIFYING -> tickVerify(level);
            default -> {}
        }
        // Marks the data dirty after every processed tick, because the cursor, counters or detail
        // may have changed even when a pass paused.
        m_77762_();
    }

    public final FloorBuildStatus status() {
        List<BlockPos> samples = new ArrayList<>(conflictSamples.size());
        conflictSamples.forEach(packed -> samples.add(BlockPos.m_122022_(packed)));
        return new FloorBuildStatus(
                phase, blueprint.blueprintVersion(), cursor, blueprint.cellCount(), plannedBlocks,
                placedBlocks, verifiedBlocks, conflicts, samples, requiredChunkCount(), ownedChunkTickets.size(), detail);
    }

    public final BlockPos anchor() { return anchor; }

    /**
     * Counts the full chunk rectangle of the blueprint's X/Z bounds. For example, chunks 2 to 4 by
     * 7 to 8 give 3 * 2 = 6, and this count can be larger than the at most 12 tickets held at
     * once.
     */
    public final int requiredChunkCount() {
        ChunkPos min = minimumChunk();
        ChunkPos max = maximumChunk();
        return (max.f_45578_ - min.f_45578_ + 1) * (max.f_45579_ - min.f_45579_ + 1);
    }

    protected final void loadState(CompoundTag tag) {
        // 99 matches any numeric tag type
        int savedVersion = tag.m_128425_("dataVersion", 99) ? Math.max(0, tag.m_128451_("dataVersion")) : 0;
        // A missing or negative dataVersion is read as 0, which is legacy data.
        loadedDataVersion = savedVersion;
        // Too-new saves are kept whole and pinned as BLOCKED. With loadedDataVersion above
        // DATA_VERSION, tick, ensureReady and retry all refuse, and saving writes back the
        // preserved tag.
        if (savedVersion > DATA_VERSION) {
            preservedFutureData = tag.m_6426_();
            phase = FloorBuildPhase.BLOCKED;
            detail = "future_saved_data_version";
            LOGGER.error("Floor build dataVersion {} is newer than supported {}; preserving it without processing or mutation.",
                    savedVersion, DATA_VERSION);
            return;
        }
        // From here, older versions are treated as current, so the next save upgrades them.
        loadedDataVersion = DATA_VERSION;
        int savedBlueprint = tag.m_128451_("blueprintVersion");
        boolean compatible = savedBlueprint == blueprint.blueprintVersion();
        // A mismatch blocks the run, but the counters below still load, so status shows where the
        // earlier run stopped.
        if (!compatible) {
            phase = FloorBuildPhase.BLOCKED;
            detail = "blueprint_version_mismatch";
        } else {
            // An unrecognised saved phase name falls back to BLOCKED with its own reason.
            try { phase = FloorBuildPhase.valueOf(tag.m_128461_("phase")); }
            catch (IllegalArgumentException ignored) {
                phase = FloorBuildPhase.BLOCKED;
                detail = "invalid_saved_phase";
            }
            // For a loaded phase other than BLOCKED, the saved detail is used, or the lowercase
            // phase name when none was saved.
            if (phase != FloorBuildPhase.BLOCKED) detail = tag.m_128441_("detail") ? tag.m_128461_("detail") : phase.name().toLowerCase();
        }
        // The cursor is clamped to 0..cellCount so it cannot point past the current blueprint's
        // cells. The counters are floored at zero.
        cursor = clampCursor(tag.m_128451_("cursor"));
        plannedBlocks = Math.max(0L, tag.m_128454_("plannedBlocks"));
        placedBlocks = Math.max(0L, tag.m_128454_("placedBlocks"));
        verifiedBlocks = Math.max(0L, tag.m_128454_("verifiedBlocks"));
        conflicts = Math.max(0L, tag.m_128454_("conflicts"));
        for (long position : tag.m_128467_("conflictSamples")) {
            if (conflictSamples.size() >= MAX_CONFLICT_SAMPLES) break;
            conflictSamples.add(position);
        }
        // Tickets from older saves are only reported and never adopted; the current window is
        // requested afresh.
        if (savedVersion < DATA_VERSION && tag.m_128467_("ownedChunkTickets").length > 0) {
            LOGGER.warn("Legacy floor build data contains global forced chunks. They were not adopted because ownership cannot be proven safely; version 2 will use scoped tickets.");
        }
    }

    @Override
    public final CompoundTag m_7176_(CompoundTag tag) {
        // A too-new save is written back unchanged from its preserved copy instead of being
        // re-encoded in this format.
        if (!schemaWritable() && preservedFutureData != null) {
            return preservedFutureData.m_6426_();
        }
        tag.m_128405_("dataVersion", DATA_VERSION);
        tag.m_128405_("blueprintVersion", blueprint.blueprintVersion());
        tag.m_128359_("phase", phase.name());
        tag.m_128405_("cursor", cursor);
        tag.m_128356_("plannedBlocks", plannedBlocks);
        tag.m_128356_("placedBlocks", placedBlocks);
        tag.m_128356_("verifiedBlocks", verifiedBlocks);
        tag.m_128356_("conflicts", conflicts);
        tag.m_128359_("detail", detail);
        // Chunk tickets are not part of the saved tag, so ticket ownership is rebuilt from empty
        // after loading.
        tag.m_128388_("conflictSamples", conflictSamples.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    private void tickPreflight(ServerLevel level) {
        int evaluated = 0;
        // Preflight never changes the world. Every cell with a non-null desired state counts
        // toward plannedBlocks and is checked for a conflict.
        while (cursor < blueprint.cellCount() && evaluated < MAX_EVALUATIONS_PER_TICK) {
            FloorBuildCell cell = blueprint.cellAt(cursor);
            BlockState desired = blueprint.desiredStateAt(cell.x(), cell.y(), cell.z());
            BlockPos position = anchor.m_7918_(cell.x(), cell.y(), cell.z());
            // When the chunk window isn't ready, the method returns before the cursor advances, so
            // the same cell is checked again next tick.
            if (desired != null && !prepareChunkWindow(level, position)) return;
            cursor++;
            evaluated++;
            if (desired == null) continue;
            plannedBlocks++;
            // The run blocks as soon as the count passes the cap. With a cap of 1000, that happens
            // on the 1001st non-null cell.
            if (plannedBlocks > blueprint.maxPlannedBlocks()) {
                block(level, "placement_budget_exceeded");
                return;
            }

            BlockState current = level.m_8055_(position);
            // A cell conflicts only when it differs from the desired state and canReplace rejects
            // it. Conflicts are collected across the whole pass instead of stopping at the first.
            if (!blueprint.matchesDesiredState(current, desired) && !canReplace(level, position, current)) {
                recordConflict(position);
            }
        }
        // Only after every cell has been seen does preflight decide: any conflict blocks the run,
        // and otherwise the cursor rewinds for the build pass.
        if (cursor >= blueprint.cellCount()) {
            if (conflicts > 0) block(level, "preflight_conflict");
            else {
                phase = FloorBuildPhase.BUILDING;
                cursor = 0;
                detail = "building";
            }
        }
    }

    private void tickBuild(ServerLevel level) {
        int evaluated = 0;
        int mutated = 0;
        // The build pass stops the tick at whichever cap it reaches first. Cells that already
        // match use up evaluations but not mutations.
        while (cursor < blueprint.cellCount() && evaluated < MAX_EVALUATIONS_PER_TICK && mutated < MAX_MUTATIONS_PER_TICK) {
            FloorBuildCell cell = blueprint.cellAt(cursor);
            BlockState desired = blueprint.desiredStateAt(cell.x(), cell.y(), cell.z());
            BlockPos position = anchor.m_7918_(cell.x(), cell.y(), cell.z());
            if (desired != null && !prepareChunkWindow(level, position)) return;
            cursor++;
            evaluated++;
            if (desired == null) continue;

            BlockState current = level.m_8055_(position);
            // Cells that are already correct, whether from earlier ticks or from the world, are
            // left alone and not added to placedBlocks.
            if (blueprint.matchesDesiredState(current, desired)) continue;
            // The world may have changed since preflight, so replaceability is checked again and
            // the first conflict blocks the run at once.
            if (!canReplace(level, position, current)) {
                recordConflict(position);
                block(level, "build_conflict");
                return;
            }
            // flag 2: send the change to clients
            if (!level.m_7731_(position, desired, 2)) {
                recordConflict(position);
                block(level, "placement_failed");
                return;
            }
            placedBlocks++;
            mutated++;
        }
        // verifiedBlocks is reset here so that it counts only this verification pass.
        if (cursor >= blueprint.cellCount()) {
            phase = FloorBuildPhase.VERIFYING;
            cursor = 0;
            verifiedBlocks = 0;
            detail = "verifying";
        }
    }

    private void tickVerify(ServerLevel level) {
        int evaluated = 0;
        // Verification reads back every non-null cell under the same chunk-window handling, blocks
        // on the first mismatch, and never writes blocks.
        while (cursor < blueprint.cellCount() && evaluated < MAX_EVALUATIONS_PER_TICK) {
            FloorBuildCell cell = blueprint.cellAt(cursor);
            BlockState desired = blueprint.desiredStateAt(cell.x(), cell.y(), cell.z());
            BlockPos position = anchor.m_7918_(cell.x(), cell.y(), cell.z());
            if (desired != null && !prepareChunkWindow(level, position)) return;
            cursor++;
            evaluated++;
            if (desired == null) continue;

            if (!blueprint.matchesDesiredState(level.m_8055_(position), desired)) {
                recordConflict(position);
                block(level, "verification_mismatch");
                return;
            }
            verifiedBlocks++;
        }
        if (cursor >= blueprint.cellCount()) {
            phase = FloorBuildPhase.READY;
            detail = "ready";
            // Tickets are released as soon as the last cell verifies, without waiting for the
            // READY branch of tick.
            releaseChunks(level);
        }
    }

    private boolean canReplace(ServerLevel level, BlockPos position, BlockState current) {
        // A block is replaceable only if it has no block entity, is not the one excluded Blocks
        // constant, and has a non-negative destroy speed (unbreakable blocks report a negative
        // one). It must also be air, a replaceable block, or one of the blueprint's owned blocks.
        return level.m_7702_(position) == null
                && !current.m_60713_(Blocks.f_50752_)
                && current.m_60800_(level, position) >= 0.0F
                && (current.m_60795_() || current.m_247087_() || blueprint.ownedBlocks().contains(current.m_60734_()));
    }

    private boolean fitsBuildHeight(ServerLevel level) {
        // Uses only the blueprint's Y bounds. For example, anchor y 64 with minY -5 and maxY 40
        // needs 59 at or above the level minimum and 104 below the level maximum.
        int minimum = anchor.m_123342_() + blueprint.minY();
        int maximum = anchor.m_123342_() + blueprint.maxY();
        return minimum >= level.m_141937_() && maximum < level.m_151558_();
    }

    private void resetForPreflight() {
        phase = FloorBuildPhase.PREFLIGHT;
        cursor = 0;
        // Counters and samples are cleared, but chunk tickets are kept, and prepareChunkWindow
        // adjusts them to the first cell's window.
        plannedBlocks = placedBlocks = verifiedBlocks = conflicts = 0;
        conflictSamples.clear();
        detail = "preflight";
        m_77762_();
    }

    private void recordConflict(BlockPos position) {
        conflicts++;
        if (conflictSamples.size() < MAX_CONFLICT_SAMPLES) conflictSamples.add(position.m_121878_());
    }

    private void block(ServerLevel level, String reason) {
        phase = FloorBuildPhase.BLOCKED;
        detail = reason;
        // Blocking releases the tickets at once, so a stopped run doesn't keep chunks forced.
        releaseChunks(level);
        m_77762_();
    }

    private void blockWithoutLevel(String reason) {
        phase = FloorBuildPhase.BLOCKED;
        detail = reason;
        // With no level, tickets can't be released here. Conflicts is incremented so status shows
        // a non-zero count for this block.
        conflicts++;
        m_77762_();
    }

    /**
     * Adds only the missing chunks of the current window and removes tickets that are no longer
     * needed. Returns true once the window is ticketed and the target position is loaded.
     */
    private boolean prepareChunkWindow(ServerLevel level, BlockPos targetPosition) {
        ChunkPos target = new ChunkPos(targetPosition);
        Set<Long> desired = chunkWindow(target);
        // When the owned set differs from the target's window, stale tickets are dropped and
        // missing ones requested. False is returned even when all requests succeed, so the cell
        // waits at least one tick for the chunks to load.
        if (!ownedChunkTickets.equals(desired)) {
            // The set is copied before iterating because releaseOwnedTicket removes from it.
            for (long ticket : List.copyOf(ownedChunkTickets)) if (!desired.contains(ticket)) releaseOwnedTicket(level, ticket);

            for (long key : desired) {
                if (ownedChunkTickets.contains(key)) continue;
                ChunkPos chunk = new ChunkPos(key);
                // The same mod id and anchor owner are passed on release, so a request and its
                // release refer to the same ticket.
                boolean accepted = ForgeChunkManager.forceChunk(level, "tog_ascension", anchor,
                        chunk.f_45578_, chunk.f_45579_, true, false);
                // A rejected request blocks the run, and block releases the tickets already taken.
                if (!accepted) {
                    block(level, "chunk_ticket_rejected");
                    return false;
                }
                ownedChunkTickets.add(key);
            }
            detail = "waiting_for_chunk_window";
            m_77762_();
            return false;
        }
        // With the window in place, the cell proceeds only once its own chunk reports loaded; the
        // waiting detail then goes back to the phase name.
        if (level.m_46805_(targetPosition)) {
            if ("waiting_for_chunk_window".equals(detail)) detail = phase.name().toLowerCase(Locale.ROOT);
            return true;
        }
        detail = "waiting_for_chunk_window";
        return false;
    }

    private Set<Long> chunkWindow(ChunkPos target) {
        ChunkPos minimum = minimumChunk();
        ChunkPos maximum = maximumChunk();
        // Counts the chunk span along the f_45578_ coordinate, the same one passed as x to
        // forceChunk. If it fits in 12 chunks the whole span is used. Otherwise it is cut into
        // 12-wide segments from the minimum: for a min of 0, a max of 30 and a target of 25,
        // segment 2 covers 24 to 30.
        int zCount = maximum.f_45578_ - minimum.f_45578_ + 1;
        int minX;
        int maxX;
        if (zCount <= MAX_CHUNK_WINDOW_TICKETS) {
            minX = minimum.f_45578_;
            maxX = maximum.f_45578_;
        } else {
            int segmentIndex = Math.floorDiv(target.f_45578_ - minimum.f_45578_, MAX_CHUNK_WINDOW_TICKETS);
            minX = minimum.f_45578_ + segmentIndex * MAX_CHUNK_WINDOW_TICKETS;
            maxX = Math.min(maximum.f_45578_, minX + MAX_CHUNK_WINDOW_TICKETS - 1);
        }
        // The target's other chunk coordinate is clamped into the blueprint's range, so the window
        // is a single row of chunks.
        int z = Math.max(minimum.f_45579_, Math.min(maximum.f_45579_, target.f_45579_));
        Set<Long> window = new LinkedHashSet<>();
        for (int x = minX; x <= maxX; x++) window.add(ChunkPos.m_45589_(x, z));
        return window;
    }

    private void releaseChunks(ServerLevel level) {
        // Returning when nothing is owned keeps READY and BLOCKED ticks from marking the data
        // dirty again.
        if (ownedChunkTickets.isEmpty()) return;
        for (long ticket : List.copyOf(ownedChunkTickets)) releaseOwnedTicket(level, ticket);
        m_77762_();
    }

    private void releaseOwnedTicket(ServerLevel level, long ticket) {
        // The ticket is dropped from the owned set first, so it is forgotten locally even if Forge
        // refuses the release.
        if (!ownedChunkTickets.remove(ticket)) return;
        ChunkPos chunk = new ChunkPos(ticket);
        boolean removed = ForgeChunkManager.forceChunk(level, "tog_ascension", anchor,
                chunk.f_45578_, chunk.f_45579_, false, false);
        if (!removed) {
            LOGGER.warn("Forge rejected release of floor-build ticket {} in {}; the mod validation callback will discard stale tickets on reload.",
                    chunk, dimension.m_135782_());
        }
    }

    /**
     * False only for a save whose version is newer than DATA_VERSION.
     */
    private boolean schemaWritable() { return loadedDataVersion <= DATA_VERSION; }

    /**
     * The chunk bounds come from the blueprint's X/Z extent offset by the anchor; Y has no effect
     * on the chunk.
     */
    private ChunkPos minimumChunk() { return new ChunkPos(anchor.m_7918_(blueprint.minX(), 0, blueprint.minZ())); }
    private ChunkPos maximumChunk() { return new ChunkPos(anchor.m_7918_(blueprint.maxX(), 0, blueprint.maxZ())); }
    /**
     * Keeps a saved cursor within 0..cellCount. For example, a saved 5000 with 3000 cells becomes
     * 3000, which ends the current pass on its next tick.
     */
    private int clampCursor(int saved) { return Math.max(0, Math.min(blueprint.cellCount(), saved)); }
}
