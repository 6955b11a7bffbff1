/*
 * Keeps the saved state of a resumable, tick-limited job that checks and then builds the Floor One
 * arena from FloorOneArenaBlueprint around a fixed anchor, together with the players waiting to be
 * moved there. tick walks one cursor through the blueprint cells three times (VALIDATING,
 * BUILDING_SHELL, FILLING_WATER). For each cell it forces a window of chunk columns and stops in
 * BLOCKED on a conflict. A one-off cleanup of a legacy ball from pre-version-3 saves runs before
 * that work. Players move between a pending set and a deferred set, with retry counters kept only
 * for tracked players. m_7176_ and load write and read all of this as NBT; a tag with a newer
 * dataVersion is kept verbatim, and every mutating method then does nothing.
 */
package br.com.zalrerix.tog.tower.floor.one;

import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.world.ForgeChunkManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent state for building the Floor One arena and tracking player
 * transfers to it. Build progress, transfer queues, retry state and conflict
 * samples are saved; forced chunk tickets are held only in memory.
 */
public final class FloorOneArenaSavedData extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(FloorOneArenaSavedData.class);
    private static final String DATA_NAME = "tog_ascension_floor_one_arena";
    static final int DATA_VERSION = 3;
    private static final BlockPos ANCHOR = new BlockPos(0, 64, 0);
    /**
     * Cap on cells examined per tick in any pass, counting skipped NONE cells and cells that
     * belong to the other build pass.
     */
    private static final int MAX_EVALUATIONS_PER_TICK = 8_192;
    /**
     * Cap on successful placements per tick; the validation pass ignores it and is bounded only by
     * the evaluation cap.
     */
    private static final int MAX_MUTATIONS_PER_TICK = 768;
    /**
     * Only the first 16 distinct conflict positions are kept as samples, while conflicts keeps
     * counting past that.
     */
    private static final int MAX_CONFLICT_SAMPLES = 16;
    /** Upper bound on chunk columns forced at once. */
    private static final int MAX_CHUNK_WINDOW_TICKETS = 12;
    /**
     * Saves older than version 3 may still contain a ball of radius 3 centred
     * 15 blocks above the anchor; it is scanned once and replaced.
     */
    private static final int LEGACY_BALL_RADIUS = 3;
    /**
     * Seven cells wide, so the cleanup scans a 7 × 7 × 7 = 343-cell cube and tests each cell
     * against the sphere.
     */
    private static final int LEGACY_BALL_SCAN_WIDTH = LEGACY_BALL_RADIUS * 2 + 1;
    private static final int LEGACY_BALL_SCAN_CELLS = LEGACY_BALL_SCAN_WIDTH * LEGACY_BALL_SCAN_WIDTH
            * LEGACY_BALL_SCAN_WIDTH;
    /**
     * At 64 of the 343 cube cells per tick, the cleanup takes six ticks unless a chunk wait pauses
     * it.
     */
    private static final int MAX_LEGACY_BALL_CLEANUP_EVALUATIONS_PER_TICK = 64;
    /**
     * Limit on pending plus deferred players together, enforced by queueTransfer and by load.
     */
    static final int MAX_TRACKED_TRANSFERS = 4_096;
    /**
     * Block types that canReplace accepts for overwriting, in addition to states passing m_60795_
     * or m_247087_.
     */
    private static final Set<Block> OWNED_BLOCKS = Set.of(Blocks.f_152555_, Blocks.f_152559_,
            Blocks.f_152507_, Blocks.f_50706_, Blocks.f_152589_, Blocks.f_50735_, Blocks.f_152593_, Blocks.f_50379_,
            Blocks.f_50386_, Blocks.f_152597_, Blocks.f_152510_, Blocks.f_50378_, Blocks.f_50058_, Blocks.f_49990_,
            Blocks.f_50505_);

    private final FloorOneArenaBlueprint blueprint = new FloorOneArenaBlueprint();
    /**
     * Insertion-ordered, so saved lists keep queue order; the methods here keep each player in at
     * most one of pendingTransfers and deferredTransfers.
     */
    private final Set<UUID> pendingTransfers = new LinkedHashSet<>();
    private final Set<UUID> deferredTransfers = new LinkedHashSet<>();
    /**
     * Holds entries only for players in one of the two sets; completeTransfer and load drop the
     * rest.
     */
    private final Map<UUID, TransferRetryState> transferRetries = new LinkedHashMap<>();
    /**
     * Positions stored as packed BlockPos longs.
     */
    private final Set<Long> conflictSamples = new LinkedHashSet<>();
    private final Set<Long> ownedChunkTickets = new LinkedHashSet<>();
    private Phase phase = Phase.IDLE;
    /**
     * Index within the current pass, from 0 to 460800; it is reset to 0 each time a pass ends and
     * the next one starts.
     */
    private int cursor;
    /**
     * Running total that is also raised when the floor level is missing or a chunk cannot be
     * forced; any nonzero value at the end of validation blocks the build.
     */
    private long conflicts;
    /**
     * Counts placements from the build passes and from the legacy cleanup.
     */
    private long placed;
    private boolean legacyBallCleanupPending;
    private int legacyBallCleanupCursor;
    /** Version read from NBT; absent means 0. Newer versions are preserved and not mutated. */
    private int loadedDataVersion = DATA_VERSION;
    /**
     * Copy of a newer-version tag, handed back by m_7176_ so that it is written out unchanged.
     */
    private CompoundTag preservedFutureData;

    /**
     * Looks the data up under DATA_NAME, using load when a saved tag exists and the no-argument
     * constructor otherwise.
     */
    public static FloorOneArenaSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                FloorOneArenaSavedData::load, FloorOneArenaSavedData::new, DATA_NAME);
    }

    public static BlockPos anchor() {
        return ANCHOR;
    }

    public Phase phase() {
        return phase;
    }

    public long placedBlocks() {
        return placed;
    }

    public long conflictCount() {
        return conflicts;
    }

    /** The validation, shell and water passes are spread across 0–100. */
    public int progressPercent() {
        // Example: in BUILDING_SHELL with cursor 230400, withinPass is floor(0.5 × 32) = 16,
        // giving 50; in validation the same cursor gives floor(230400 × 33 / 460800) = 16.
        int withinPass = (int) Math.floor((double) cursor / 460800.0 * 32.0);
        withinPass = Math.max(0, Math.min(32, withinPass));
        return switch (phase) {
            case IDLE -> 0;
            case VALIDATING -> (int) Math.floor((double) cursor * 33.0 / 460800.0);
            case BUILDING_SHELL -> 34 + withinPass;
            case FILLING_WATER -> 67 + withinPass;
            case READY -> 100;
            // A blocked build reports its cursor scaled to 0–99, so it never shows 100.
            case BLOCKED -> Math.max(0,
                    Math.min(99, (int) Math.floor((double) cursor * 99.0 / 460800.0)));
        };
    }

    /** Index of the next blueprint cell in the current pass. */
    public int buildCursor() {
        return cursor;
    }

    public Set<BlockPos> conflictSamples() {
        Set<BlockPos> result = new LinkedHashSet<>();
        // Unpacks each stored long into a BlockPos; the returned set is an unmodifiable copy.
        conflictSamples.forEach(value -> result.add(BlockPos.m_122022_(value)));
        return Set.copyOf(result);
    }

    public boolean queueTransfer(UUID playerId) {
        // Returns false for read-only data or a null id; a player who is already pending succeeds
        // without any change.
        if (!schemaWritable() || playerId == null) return false;
        if (pendingTransfers.contains(playerId)) {
            return true;
        }
        // The capacity check applies only to new players: a deferred player is moved rather than
        // added, so it is accepted even with 4096 entries tracked.
        if (!deferredTransfers.contains(playerId)
                && pendingTransfers.size() + deferredTransfers.size() >= MAX_TRACKED_TRANSFERS) {
            LOGGER.error("Refusing to track more than {} Floor One transfers.", MAX_TRACKED_TRANSFERS);
            return false;
        }
        // Starts validation if the build is idle; the result is ignored, so a player can still be
        // queued while the build is BLOCKED.
        ensureReady();
        boolean changed = deferredTransfers.remove(playerId);
        // Re-queuing a deferred player resets both attempt counters and the next-attempt time to
        // 0, so it can be retried at once, while keeping whether it already arrived.
        if (changed) {
            boolean physicallyArrived = transferRetryState(playerId).physicallyArrived();
            transferRetries.put(playerId,
                    new TransferRetryState(0, 0, 0L, physicallyArrived));
        }
        if (pendingTransfers.add(playerId)) changed = true;
        if (changed) m_77762_();
        return pendingTransfers.contains(playerId);
    }

    /**
     * Starts the validation pass when idle. Returns false when the build is
     * blocked or the saved data is read-only.
     */
    public boolean ensureReady() {
        // No method here moves the phase out of BLOCKED, so once blocked this keeps returning
        // false.
        if (!schemaWritable() || phase == Phase.BLOCKED) return false;
        if (phase == Phase.IDLE) {
            phase = Phase.VALIDATING;
            cursor = 0;
            m_77762_();
        }
        return true;
    }

    public Set<UUID> pendingTransfers() {
        return Set.copyOf(pendingTransfers);
    }

    public Set<UUID> deferredTransfers() {
        return Set.copyOf(deferredTransfers);
    }

    public boolean isDeferredTransfer(UUID playerId) {
        return deferredTransfers.contains(playerId);
    }

    TransferRetryState transferRetryState(UUID playerId) {
        // Untracked players read as the initial state (zero counts, time 0, not arrived); the
        // lookup stores nothing.
        return transferRetries.getOrDefault(playerId, TransferRetryState.initial());
    }

    void recordPhysicalArrival(UUID playerId) {
        // Only pending players are updated; deferred or unknown ids are ignored.
        if (!schemaWritable() || !pendingTransfers.contains(playerId)) return;
        TransferRetryState current = transferRetryState(playerId);
        if (!current.physicallyArrived()) {
            transferRetries.put(playerId, current.withPhysicalArrival());
            m_77762_();
        }
    }

    TransferRetryState recordTeleportAttempt(UUID playerId, long nextAttemptGameTime,
            boolean physicallyArrived) {
        // For an untracked or deferred player nothing is recorded, and the current state is
        // returned.
        if (!schemaWritable() || !pendingTransfers.contains(playerId)) {
            return transferRetryState(playerId);
        }
        TransferRetryState current = transferRetryState(playerId);
        // physicallyArrived is sticky: once true it stays true even if this call passes false. The
        // record constructor caps the counters at 64, so a 65th attempt still reads 64.
        TransferRetryState updated = new TransferRetryState(current.teleportAttempts() + 1,
                current.confirmationAttempts(),
                nextAttemptGameTime,
                current.physicallyArrived() || physicallyArrived);
        transferRetries.put(playerId, updated);
        m_77762_();
        return updated;
    }

    TransferRetryState recordConfirmationFailure(UUID playerId, long nextAttemptGameTime) {
        if (!schemaWritable() || !pendingTransfers.contains(playerId)) {
            return transferRetryState(playerId);
        }
        TransferRetryState current = transferRetryState(playerId);
        // A confirmation failure also marks the player as physically arrived.
        TransferRetryState updated = new TransferRetryState(current.teleportAttempts(),
                current.confirmationAttempts() + 1, nextAttemptGameTime, true);
        transferRetries.put(playerId, updated);
        m_77762_();
        return updated;
    }

    void deferTransfer(UUID playerId, boolean physicallyArrived) {
        // Unlike queueTransfer this has no capacity check, and an unknown player is added to the
        // deferred set as well.
        if (!schemaWritable() || playerId == null) return;
        boolean changed = pendingTransfers.remove(playerId);
        changed |= deferredTransfers.add(playerId);
        // A deferred entry is never retried, so its next attempt is pushed to the end of time.
        TransferRetryState current = transferRetryState(playerId);
        TransferRetryState deferred = new TransferRetryState(current.teleportAttempts(),
                current.confirmationAttempts(), Long.MAX_VALUE,
                current.physicallyArrived() || physicallyArrived);
        // The record's equals compares all four components, so a repeat call with identical values
        // writes nothing.
        if (!deferred.equals(current)) {
            transferRetries.put(playerId, deferred);
            changed = true;
        }
        if (changed) m_77762_();
    }

    public void completeTransfer(UUID playerId) {
        if (!schemaWritable()) return;
        // Drops the player from both sets and from the retry map; an unknown id changes nothing.
        boolean changed = pendingTransfers.remove(playerId);
        changed |= deferredTransfers.remove(playerId);
        changed |= transferRetries.remove(playerId) != null;
        if (changed) m_77762_();
    }

    public boolean ready() {
        return phase == Phase.READY;
    }

    boolean legacyBallCleanupPending() {
        return legacyBallCleanupPending;
    }

    /** Resumable server tick; does nothing while idle unless the legacy cleanup is pending. */
    public void tick(MinecraftServer server) {
        // Returns at once for read-only data, or when the build is idle and no legacy cleanup is
        // pending.
        if (!schemaWritable() || (phase == Phase.IDLE && !legacyBallCleanupPending)) return;
        ServerLevel floor = server.m_129880_(TowerFloorKeys.FLOOR_ONE);
        // A missing floor level blocks the build and counts as a conflict.
        if (floor == null) {
            phase = Phase.BLOCKED;
            conflicts++;
            m_77762_();
            return;
        }
        // The legacy cleanup must finish before any build work; each tick in which it is still
        // unfinished returns here.
        if (legacyBallCleanupPending && !cleanupLegacyStructuralBall(floor)) return;
        // After the cleanup, the idle, READY and BLOCKED phases only free any chunk tickets still
        // held.
        if (phase == Phase.IDLE) {
            releaseChunks(floor);
            return;
        }
        if (phase == Phase.READY || phase == Phase.BLOCKED) {
            releaseChunks(floor);
            return;
        }
        int evaluations = 0;
        int mutations = 0;
        // Each iteration examines one cell. Validation stops only at the evaluation cap, while the
        // build passes also stop after 768 placements.
        while (cursor < 460800
                && evaluations < MAX_EVALUATIONS_PER_TICK
                && (phase == Phase.VALIDATING || mutations < MAX_MUTATIONS_PER_TICK)) {
            FloorOneArenaBlueprint.Cell cell = blueprint.cellAt(cursor);
            FloorOneArenaBlueprint.Element element = blueprint.elementAt(cell.x(), cell.y(), cell.z());
            // Empty cells, and in each build pass the cells of the other pass, are skipped without
            // touching chunks, so they use evaluations but no tickets; the shell pass leaves water
            // cells for the water pass.
            if (element == FloorOneArenaBlueprint.Element.NONE) {
                cursor++;
                evaluations++;
                continue;
            }
            if (phase == Phase.BUILDING_SHELL && element == FloorOneArenaBlueprint.Element.AQUARIUM_WATER) {
                cursor++;
                evaluations++;
                continue;
            }
            if (phase == Phase.FILLING_WATER && element != FloorOneArenaBlueprint.Element.AQUARIUM_WATER) {
                cursor++;
                evaluations++;
                continue;
            }
            BlockPos worldPos = ANCHOR.m_7918_(cell.x(), cell.y(), cell.z());
            // Returns before advancing the cursor, so this same cell is tried again on a later
            // tick once its chunks are held and loaded.
            if (!prepareChunkWindow(floor, worldPos)) return;
            cursor++;
            evaluations++;
            BlockState desired = blueprint.blockFor(element, cell.x(), cell.y(), cell.z());
            BlockState current = floor.m_8055_(worldPos);
            // Validation only records conflicts and keeps scanning, so a single pass counts every
            // conflicting cell.
            if (phase == Phase.VALIDATING) {
                validateCell(floor, worldPos, current, desired);
                continue;
            }
            // Cells that already hold the desired state are left alone, so a resumed or repeated
            // pass places nothing there.
            if (current.equals(desired)) continue;
            // A build pass stops at the first cell it may not replace or fails to set; the cursor
            // has already moved past that cell.
            if (!canReplace(floor, worldPos, current) || !floor.m_7731_(worldPos, desired, 2)) {
                recordConflict(worldPos);
                phase = Phase.BLOCKED;
                break;
            } else {
                placed++;
                mutations++;
            }
        }
        if (phase == Phase.BLOCKED) releaseChunks(floor);
        // When a pass reaches the end, the next one starts at cursor 0. Validation leads to the
        // shell only if the conflict total is still zero, the shell leads to water, and water
        // leads to READY.
        if (cursor >= 460800) {
            if (phase == Phase.VALIDATING) {
                if (conflicts == 0) {
                    phase = Phase.BUILDING_SHELL;
                    cursor = 0;
                } else {
                    phase = Phase.BLOCKED;
                    releaseChunks(floor);
                }
            } else if (phase == Phase.BUILDING_SHELL) {
                phase = Phase.FILLING_WATER;
                cursor = 0;
            } else if (phase == Phase.FILLING_WATER) {
                phase = Phase.READY;
                releaseChunks(floor);
            }
        }
        m_77762_();
    }

    /**
     * Scans the cube centred on ANCHOR + (0, 15, 0). Inside the radius-3 sphere, each cell holding
     * f_50505_ with nothing from m_7702_ becomes f_49990_. Returns true only when the whole cube
     * is done; false means tick must stop, either to continue later or because the build is now
     * blocked.
     */
    private boolean cleanupLegacyStructuralBall(ServerLevel floor) {
        int evaluations = 0;
        while (legacyBallCleanupCursor < LEGACY_BALL_SCAN_CELLS
                && evaluations < MAX_LEGACY_BALL_CLEANUP_EVALUATIONS_PER_TICK) {
            // Splits the cursor into x, then z, then y indices from 0 to 6. Example: cursor 171
            // gives x 3, remaining 24, z 3, y 3, the sphere centre (0, 79, 0). Cursor 100 gives dx
            // −1, dy −1, dz −3, a squared distance of 11 > 9, so that cell is skipped.
            int xIndex = legacyBallCleanupCursor % LEGACY_BALL_SCAN_WIDTH;
            int remaining = legacyBallCleanupCursor / LEGACY_BALL_SCAN_WIDTH;
            int zIndex = remaining % LEGACY_BALL_SCAN_WIDTH;
            int yIndex = remaining / LEGACY_BALL_SCAN_WIDTH;
            int dx = xIndex - LEGACY_BALL_RADIUS;
            int dz = zIndex - LEGACY_BALL_RADIUS;
            int dy = yIndex - LEGACY_BALL_RADIUS;
            if (dx * dx + dy * dy + dz * dz <= LEGACY_BALL_RADIUS * LEGACY_BALL_RADIUS) {
                BlockPos worldPos = ANCHOR.m_7918_(dx, 15 + dy, dz);
                // A chunk wait leaves the cursor on this cell; the data is marked only if some
                // cells were already scanned this tick.
                if (!prepareChunkWindow(floor, worldPos)) {
                    if (evaluations > 0) m_77762_();
                    return false;
                }
                BlockState current = floor.m_8055_(worldPos);
                if (current.m_60713_(Blocks.f_50505_) && floor.m_7702_(worldPos) == null) {
                    // A failed placement blocks the whole build, not just the cleanup, and leaves
                    // the cleanup flag set.
                    if (!floor.m_7731_(worldPos, Blocks.f_49990_.m_49966_(), 2)) {
                        phase = Phase.BLOCKED;
                        recordConflict(worldPos);
                        releaseChunks(floor);
                        m_77762_();
                        return false;
                    }
                    placed++;
                }
            }
            legacyBallCleanupCursor++;
            evaluations++;
        }
        // An unfinished scan returns false, so tick does no build work in the same tick.
        if (legacyBallCleanupCursor < LEGACY_BALL_SCAN_CELLS) {
            m_77762_();
            return false;
        }
        // Resets the cursor and releases the cleanup's tickets, leaving the build passes to force
        // their own window.
        legacyBallCleanupPending = false;
        legacyBallCleanupCursor = 0;
        releaseChunks(floor);
        m_77762_();
        LOGGER.info("Removed the legacy structural Ball from the first-floor aquarium.");
        return true;
    }

    private void validateCell(ServerLevel level, BlockPos pos, BlockState current, BlockState desired) {
        // A cell passes validation if it already matches or may be overwritten.
        if (current.equals(desired) || canReplace(level, pos, current)) return;
        recordConflict(pos);
    }

    private boolean canReplace(ServerLevel level, BlockPos pos, BlockState current) {
        // The rejections come first, so even an OWNED_BLOCKS type fails when m_7702_ finds
        // something at the position, when it is f_50752_, or when its m_60800_ value is negative.
        if (level.m_7702_(pos) != null || current.m_60713_(Blocks.f_50752_)) return false;
        if (current.m_60800_(level, pos) < 0.0F) return false;
        return current.m_60795_() || current.m_247087_() || OWNED_BLOCKS.contains(current.m_60734_());
    }

    private void recordConflict(BlockPos pos) {
        conflicts++;
        // The set ignores repeats, so a position that conflicts twice takes one sample slot but
        // adds two to the count.
        if (conflictSamples.size() < MAX_CONFLICT_SAMPLES) conflictSamples.add(pos.m_121878_());
    }

    private void releaseChunks(ServerLevel floor) {
        if (ownedChunkTickets.isEmpty()) return;
        // Iterates over a copy because releaseOwnedTicket removes entries from ownedChunkTickets.
        for (long packed : List.copyOf(ownedChunkTickets)) releaseOwnedTicket(floor, packed);
        m_77762_();
    }

    /**
     * Forces at most one run of chunk columns on the current Z row. Returns
     * false when the ticket set had to change or the target is not yet loaded,
     * so the caller retries on a later tick.
     */
    private boolean prepareChunkWindow(ServerLevel level, BlockPos targetPosition) {
        ChunkPos target = new ChunkPos(targetPosition);
        Set<Long> desired = chunkWindow(target);
        // Any mismatch, including the first call with no tickets held, releases columns outside
        // the new window, forces the missing ones and returns false. The target is checked only on
        // a tick when the held tickets already match.
        if (!ownedChunkTickets.equals(desired)) {
            for (long packed : List.copyOf(ownedChunkTickets)) {
                if (!desired.contains(packed)) releaseOwnedTicket(level, packed);
            }
            for (long packed : desired) {
                if (ownedChunkTickets.contains(packed)) continue;
                ChunkPos chunk = new ChunkPos(packed);
                // A refused ticket blocks the build, counts as a conflict and releases every
                // ticket already held.
                if (!ForgeChunkManager.forceChunk(level, "tog_ascension", ANCHOR,
                        chunk.f_45578_, chunk.f_45579_, true, false)) {
                    phase = Phase.BLOCKED;
                    conflicts++;
                    releaseChunks(level);
                    m_77762_();
                    return false;
                }
                ownedChunkTickets.add(packed);
            }
            m_77762_();
            return false;
        }
        return level.m_46805_(targetPosition);
    }

    /**
     * The arena spans block offsets −48 to 47 around ANCHOR. With the anchor at (0, 64, 0) that is
     * chunk columns −3 to 2, six in all, so the window covers all six on a single Z row. Example:
     * target block (10, 64, −30) lies in chunk (0, −2), giving chunks −3 to 2 at z −2.
     */
    private static Set<Long> chunkWindow(ChunkPos target) {
        ChunkPos minimum = new ChunkPos(ANCHOR.m_7918_(-48, 0, -48));
        ChunkPos maximum = new ChunkPos(ANCHOR.m_7918_(47, 0, 47));
        int totalColumns = maximum.f_45578_ - minimum.f_45578_ + 1;
        int firstColumn = minimum.f_45578_;
        int lastColumn = maximum.f_45578_;
        if (totalColumns > MAX_CHUNK_WINDOW_TICKETS) {
            int segment = Math.floorDiv(target.f_45578_ - minimum.f_45578_, MAX_CHUNK_WINDOW_TICKETS);
            firstColumn = minimum.f_45578_ + segment * MAX_CHUNK_WINDOW_TICKETS;
            lastColumn = Math.min(maximum.f_45578_, firstColumn + MAX_CHUNK_WINDOW_TICKETS - 1);
        }
        // Z is clamped to the arena's chunk rows, so a target outside them maps to the nearest
        // edge row.
        int chunkZ = Math.max(minimum.f_45579_, Math.min(maximum.f_45579_, target.f_45579_));
        Set<Long> desired = new LinkedHashSet<>();
        for (int chunkX = firstColumn; chunkX <= lastColumn; chunkX++) desired.add(ChunkPos.m_45589_(chunkX, chunkZ));
        return desired;
    }

    private void releaseOwnedTicket(ServerLevel level, long packed) {
        // The ticket leaves the in-memory set before Forge is asked, so a refused release is
        // logged once and not retried.
        if (!ownedChunkTickets.remove(packed)) return;
        ChunkPos chunk = new ChunkPos(packed);
        if (!ForgeChunkManager.forceChunk(level, "tog_ascension", ANCHOR,
                chunk.f_45578_, chunk.f_45579_, false, false)) {
            LOGGER.warn("Forge rejected release of first-floor arena ticket {}; the mod validation callback will discard stale tickets on reload.", chunk);
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // For data read from a newer version, returns a copy of the preserved tag and ignores the
        // tag passed in, so the newer content is written back as it was.
        if (!schemaWritable() && preservedFutureData != null) return preservedFutureData.m_6426_();
        // Writable data always records DATA_VERSION, so an upgraded older save is not treated as
        // legacy on its next load.
        tag.m_128405_("dataVersion", DATA_VERSION);
        tag.m_128359_("phase", phase.name());
        tag.m_128405_("cursor", cursor);
        tag.m_128356_("conflicts", conflicts);
        tag.m_128356_("placed", placed);
        tag.m_128379_("legacyBallCleanupPending", legacyBallCleanupPending);
        tag.m_128405_("legacyBallCleanupCursor", legacyBallCleanupCursor);
        ListTag pending = new ListTag();
        // Ids are written as strings in insertion order, which keeps the queue order across saves.
        pendingTransfers.forEach(id -> pending.add(StringTag.m_129297_(id.toString())));
        tag.m_128365_("pendingTransfers", pending);
        ListTag deferred = new ListTag();
        deferredTransfers.forEach(id -> deferred.add(StringTag.m_129297_(id.toString())));
        tag.m_128365_("deferredTransfers", deferred);
        ListTag retries = new ListTag();
        transferRetries.forEach((id, state) -> {
            CompoundTag retry = new CompoundTag();
            retry.m_128362_("playerId", id);
            retry.m_128405_("teleportAttempts", state.teleportAttempts());
            retry.m_128405_("confirmationAttempts", state.confirmationAttempts());
            retry.m_128356_("nextAttemptGameTime", state.nextAttemptGameTime());
            retry.m_128379_("physicallyArrived", state.physicallyArrived());
            retries.add(retry);
        });
        tag.m_128365_("transferRetries", retries);
        // Conflict samples are written as a long array of packed positions.
        tag.m_128388_("conflictSamples", conflictSamples.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    /**
     * Rebuilds the state from a tag, clamping numbers into range and skipping entries that do not
     * parse.
     */
    private static FloorOneArenaSavedData load(CompoundTag tag) {
        FloorOneArenaSavedData data = new FloorOneArenaSavedData();
        // 99 matches any numeric tag type.
        int sourceDataVersion = tag.m_128425_("dataVersion", 99)
                ? Math.max(0, tag.m_128451_("dataVersion")) : 0;
        data.loadedDataVersion = sourceDataVersion;
        // A newer version is kept whole and marked BLOCKED; loadedDataVersion stays above
        // DATA_VERSION, which makes schemaWritable false.
        if (data.loadedDataVersion > DATA_VERSION) {
            data.preservedFutureData = tag.m_6426_();
            data.phase = Phase.BLOCKED;
            LOGGER.error("First-floor arena dataVersion {} is newer than supported {}; preserving it without processing or mutation.",
                    data.loadedDataVersion, DATA_VERSION);
            return data;
        }
        // Older versions are upgraded in memory, so the object becomes writable and saves as
        // version 3.
        data.loadedDataVersion = DATA_VERSION;
        try {
            // An unknown phase name blocks the build.
            data.phase = Phase.valueOf(tag.m_128461_("phase"));
        } catch (IllegalArgumentException ignored) {
            data.phase = Phase.BLOCKED;
        }
        // The cursor and counters are clamped, so a negative or oversized saved value cannot push
        // the pass loop out of range.
        data.cursor = Math.max(0, Math.min(460800, tag.m_128451_("cursor")));
        data.conflicts = Math.max(0L, tag.m_128454_("conflicts"));
        data.placed = Math.max(0L, tag.m_128454_("placed"));
        if (sourceDataVersion < 3) {
            // Older saves may still contain the legacy ball; schedule one
            // bounded cleanup pass if a build had already started.
            data.legacyBallCleanupPending = data.phase != Phase.IDLE;
            data.legacyBallCleanupCursor = 0;
        } else {
            data.legacyBallCleanupPending = tag.m_128471_("legacyBallCleanupPending");
            data.legacyBallCleanupCursor = Math.max(0, Math.min(LEGACY_BALL_SCAN_CELLS,
                    tag.m_128451_("legacyBallCleanupCursor")));
        }
        // Older saves stored only a global flag, which cannot tell which tickets belong to this arena.
        if (tag.m_128471_("chunksForced")) {
            LOGGER.warn("Legacy first-floor data reports global forced chunks. They were not removed because vanilla tickets do not retain enough ownership information.");
        }
        // 8 is the string tag type.
        ListTag pending = tag.m_128437_("pendingTransfers", 8);
        // Reads at most 4096 entries; strings that are not valid UUIDs are skipped.
        for (int index = 0; index < Math.min(pending.size(), MAX_TRACKED_TRANSFERS); index++) {
            try {
                data.pendingTransfers.add(UUID.fromString(pending.m_128778_(index)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        ListTag deferred = tag.m_128437_("deferredTransfers", 8);
        for (int index = 0; index < Math.min(deferred.size(), MAX_TRACKED_TRANSFERS); index++) {
            try {
                UUID playerId = UUID.fromString(deferred.m_128778_(index));
                // A player listed in both sets ends up deferred only; removing it from pending
                // first frees its slot, so it is kept even when the total is full.
                boolean replacedPending = data.pendingTransfers.remove(playerId);
                if (replacedPending || data.pendingTransfers.size() + data.deferredTransfers.size() < MAX_TRACKED_TRANSFERS) {
                    data.deferredTransfers.add(playerId);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        // 10 is the compound tag type.
        ListTag retries = tag.m_128437_("transferRetries", 10);
        for (int index = 0; index < Math.min(retries.size(), MAX_TRACKED_TRANSFERS); index++) {
            CompoundTag retry = retries.m_128728_(index);
            if (!retry.m_128403_("playerId")) continue;
            UUID playerId = retry.m_128342_("playerId");
            // Retry data for players in neither set is ignored.
            if (data.pendingTransfers.contains(playerId) || data.deferredTransfers.contains(playerId)) {
                data.transferRetries.put(playerId, new TransferRetryState(
                        retry.m_128451_("teleportAttempts"),
                        retry.m_128451_("confirmationAttempts"),
                        Math.max(0L, retry.m_128454_("nextAttemptGameTime")),
                        retry.m_128471_("physicallyArrived")));
            }
        }
        // A player is either pending or deferred, never both; pending entries
        // whose retries are exhausted become deferred.
        data.pendingTransfers.removeAll(data.deferredTransfers);
        // A pending player whose nextAttemptGameTime is Long.MAX_VALUE, the value deferTransfer
        // writes, also comes back deferred.
        for (UUID playerId : List.copyOf(data.pendingTransfers)) {
            TransferRetryState retry = data.transferRetryState(playerId);
            if (FloorOneTransferRetryPolicy.teleportAttemptsExhausted(retry.teleportAttempts())
                    || FloorOneTransferRetryPolicy.confirmationAttemptsExhausted(retry.confirmationAttempts())
                    || retry.nextAttemptGameTime() == Long.MAX_VALUE) {
                data.pendingTransfers.remove(playerId);
                data.deferredTransfers.add(playerId);
            }
        }
        // Drops retry entries for players removed above, keeping the map in step with the two
        // sets.
        data.transferRetries.keySet().removeIf(id ->
                !data.pendingTransfers.contains(id) && !data.deferredTransfers.contains(id));
        // Only the first 16 stored samples are kept.
        for (long sample : tag.m_128467_("conflictSamples")) {
            if (data.conflictSamples.size() >= MAX_CONFLICT_SAMPLES) break;
            data.conflictSamples.add(sample);
        }
        return data;
    }

    /**
     * Runs load on a tag directly, without going through get.
     */
    static FloorOneArenaSavedData loadForVerification(CompoundTag tag) {
        return load(tag);
    }

    private boolean schemaWritable() {
        // False only for data loaded from a newer version; a fresh instance and every older load
        // hold DATA_VERSION.
        return loadedDataVersion <= DATA_VERSION;
    }

    /**
     * The build moves IDLE → VALIDATING → BUILDING_SHELL → FILLING_WATER → READY, and tick can
     * switch it to BLOCKED from any phase in which it runs.
     */
    public enum Phase { IDLE, VALIDATING, BUILDING_SHELL, FILLING_WATER, READY, BLOCKED }

    record TransferRetryState(int teleportAttempts, int confirmationAttempts, long nextAttemptGameTime,
            boolean physicallyArrived) {
        private static final int MAX_PERSISTED_ATTEMPTS = 64;

        /**
         * Example: (−5, 70, −1, false) becomes (0, 64, 0, false). Long.MAX_VALUE passes through
         * unchanged, which is how load recognises deferred entries.
         */
        TransferRetryState {
            teleportAttempts = Math.max(0, Math.min(MAX_PERSISTED_ATTEMPTS, teleportAttempts));
            confirmationAttempts = Math.max(0, Math.min(MAX_PERSISTED_ATTEMPTS, confirmationAttempts));
            nextAttemptGameTime = Math.max(0L, nextAttemptGameTime);
        }

        static TransferRetryState initial() {
            return new TransferRetryState(0, 0, 0L, false);
        }

        TransferRetryState withPhysicalArrival() {
            return new TransferRetryState(teleportAttempts, confirmationAttempts, nextAttemptGameTime, true);
        }
    }
}
