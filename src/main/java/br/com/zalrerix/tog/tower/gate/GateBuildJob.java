/*
 * Runs one gate build as a resumable state machine that walks the blueprint module by module and
 * cell by cell, a budgeted slice per tick. A VALIDATING pass inspects each non-empty cell against
 * the world and only counts the outcomes. finishPass then ends a dry run, blocks on any conflict,
 * or rewinds the cursor for a BUILDING pass, which places or clears blocks and stops at the first
 * conflict or refused write. The cursor, both reports and the samples are written by save and
 * restored by load. Load blocks or re-validates jobs saved under another blueprint version.
 */
package br.com.zalrerix.tog.tower.gate;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

final class GateBuildJob {
    /**
     * Passed unchanged to GatePlacementPolicy.overwrite on every write.
     */
    private static final int UPDATE_FLAGS = 18;

    private final UUID id;
    private final GateBuildRequest request;
    private final GateBounds bounds;
    private final long createdGameTime;
    private final SelectionGateBlueprint blueprint;
    private GateJobPhase phase;
    /**
     * Cursor: moduleIndex points into blueprint.modules() and cellIndex into that module's cells.
     * A moduleIndex equal to the module count means the pass is finished.
     */
    private int moduleIndex;
    private int cellIndex;
    /**
     * Validation report, cleared as a group by resetValidationReport.
     */
    private long validationEvaluations;
    private long plannedBlocks;
    private long predictedMutations;
    private long validationUnchanged;
    private long conflictCount;
    /**
     * Build report; only resetBuildReport clears it, so retryValidation keeps the counts from an
     * earlier building pass.
     */
    private long buildEvaluations;
    private long placedBlocks;
    private long clearedBlocks;
    private long buildUnchanged;
    /**
     * 2 is the current placement policy. A lower value makes tick restart validation and lets the
     * migration retry unblock the job.
     */
    private int placementPolicyVersion;
    /**
     * Set when a cell's chunk test fails, together with that chunk's coordinates for snapshot.
     * Cleared on every runnable tick before the walk starts.
     */
    private boolean waitingForChunk;
    private int waitingChunkX;
    private int waitingChunkZ;
    private long lastProgressGameTime;
    /**
     * Capped by maxConflictSamples when recording and by HARD_MAX_CONFLICT_SAMPLES when loading;
     * conflictCount keeps the full total.
     */
    private final List<GateConflict> conflictSamples = new ArrayList<>();

    /**
     * Fresh jobs start validating under policy 2 with every counter at zero.
     */
    GateBuildJob(UUID id, GateBuildRequest request, long createdGameTime) {
        this.id = id;
        this.request = request;
        this.bounds = GateBounds.around(request.anchor(), request.entranceFacing());
        this.createdGameTime = createdGameTime;
        this.lastProgressGameTime = createdGameTime;
        this.blueprint = new SelectionGateBlueprint(request.seed());
        this.phase = GateJobPhase.VALIDATING;
        this.placementPolicyVersion = 2;
    }

    private GateBuildJob(CompoundTag tag) {
        // A tag without an id gets a new random one, so the job's identity changes across that
        // load.
        this.id = tag.m_128403_("id") ? tag.m_128342_("id") : UUID.randomUUID();
        this.request = GateBuildRequest.load(tag.m_128469_("request"));
        // A missing version reads as 0, which falls through to BLOCKED below.
        int storedBlueprintVersion = tag.m_128425_("blueprintVersion", 3)
                ? tag.m_128451_("blueprintVersion") : 0;
        // Older blueprints of the singleton overworld gate are re-validated from scratch instead of blocked
        boolean blueprintUpgrade = storedBlueprintVersion > 0
                && storedBlueprintVersion < 2
                && this.request.mode() == GateBuildMode.BUILD
                && this.request.dimension().equals(Level.f_46428_)
                && SelectionGateSingleton.matchesHorizontalIdentity(
                        this.request.anchor(), this.request.entranceFacing());
        // An upgraded job recomputes its bounds from the request. Otherwise the stored bounds win,
        // and they are recomputed only when absent.
        this.bounds = blueprintUpgrade
                ? GateBounds.around(this.request.anchor(), this.request.entranceFacing())
                : tag.m_128425_("bounds", 10)
                        ? GateBounds.load(tag.m_128469_("bounds"))
                        : GateBounds.around(this.request.anchor(), this.request.entranceFacing());
        this.createdGameTime = tag.m_128454_("createdGameTime");
        this.lastProgressGameTime = tag.m_128454_("lastProgressGameTime");
        this.blueprint = new SelectionGateBlueprint(this.request.seed());
        this.phase = readPhase(tag.m_128461_("phase"));
        // Indices and counters are clamped at zero, so a damaged tag cannot leave a negative
        // cursor or count.
        this.moduleIndex = Math.max(0, tag.m_128451_("moduleIndex"));
        this.cellIndex = Math.max(0, tag.m_128451_("cellIndex"));
        this.validationEvaluations = Math.max(0, tag.m_128454_("validationEvaluations"));
        this.plannedBlocks = Math.max(0, tag.m_128454_("plannedBlocks"));
        this.predictedMutations = Math.max(0, tag.m_128454_("predictedMutations"));
        this.validationUnchanged = Math.max(0, tag.m_128454_("validationUnchanged"));
        this.conflictCount = Math.max(0, tag.m_128454_("conflictCount"));
        this.buildEvaluations = Math.max(0, tag.m_128454_("buildEvaluations"));
        this.placedBlocks = Math.max(0, tag.m_128454_("placedBlocks"));
        this.clearedBlocks = Math.max(0, tag.m_128454_("clearedBlocks"));
        this.buildUnchanged = Math.max(0, tag.m_128454_("buildUnchanged"));
        // A tag without this entry reads as 1, which marks the job as legacy for tick and for the
        // migration retry.
        this.placementPolicyVersion = tag.m_128425_("placementPolicyVersion", 99)
                ? Math.max(0, tag.m_128451_("placementPolicyVersion"))
                : 1;
        ListTag conflicts = tag.m_128437_("conflictSamples", 10);
        for (int index = 0; index < conflicts.size()
                && index < GateBuildBudget.HARD_MAX_CONFLICT_SAMPLES; index++) {
            conflictSamples.add(GateConflict.load(conflicts.m_128728_(index)));
        }
        // An upgraded job starts over with empty reports. Any version other than 2, including a
        // missing one, is blocked until retried.
        if (blueprintUpgrade) {
            this.phase = GateJobPhase.VALIDATING;
            this.placementPolicyVersion = 2;
            resetCursor();
            resetValidationReport();
            resetBuildReport();
        } else if (storedBlueprintVersion != 2) {
            this.phase = GateJobPhase.BLOCKED;
        }
        normalizeCursor();
    }

    UUID id() {
        return id;
    }

    GateBuildRequest request() {
        return request;
    }

    GateBounds bounds() {
        return bounds;
    }

    GateJobPhase phase() {
        return phase;
    }

    /**
     * True only for a BUILD job that is not COMPLETE and whose building pass has not yet evaluated
     * a cell or changed a block.
     */
    boolean canRelocateWithoutWorldMutation() {
        return request.mode() == GateBuildMode.BUILD && phase != GateJobPhase.COMPLETE
                && buildEvaluations == 0 && placedBlocks == 0 && clearedBlocks == 0;
    }

    /**
     * Only a BLOCKED job can retry. It restarts validation from the first cell with an empty
     * validation report and keeps its build counters.
     */
    boolean retryValidation() {
        if (phase != GateJobPhase.BLOCKED) {
            return false;
        }
        placementPolicyVersion = 2;
        phase = GateJobPhase.VALIDATING;
        resetCursor();
        resetValidationReport();
        return true;
    }

    /**
     * A narrower retry: it also requires a policy below 2 and at least one sampled conflict with
     * reason BLOCK_ENTITY or NON_REPLACEABLE. Conflicts beyond the sample cap are not looked at.
     */
    boolean retryValidationForPlacementPolicyMigration() {
        if (phase != GateJobPhase.BLOCKED
                || placementPolicyVersion >= 2
                || !hasLegacyPlacementPolicyConflict()) {
            return false;
        }
        placementPolicyVersion = 2;
        phase = GateJobPhase.VALIDATING;
        resetCursor();
        resetValidationReport();
        return true;
    }

    TickResult tick(ServerLevel level, GateBuildBudget budget) {
        if (!phase.isRunnable()) {
            return new TickResult(0, 0, false, false);
        }
        // A legacy policy restarts an in-progress validation. It counts as progress even when no
        // cell is evaluated, unless a player pauses the tick. The version is raised to 2 in every
        // runnable phase.
        boolean policyVersionAdvanced =
                placementPolicyVersion < 2;
        if (policyVersionAdvanced && phase == GateJobPhase.VALIDATING) {
            resetCursor();
            resetValidationReport();
        }
        placementPolicyVersion = 2;
        if (phase == GateJobPhase.BUILDING) {
            // Any player overlapping the bounds pauses building for the whole tick: nothing is
            // evaluated and lastProgressGameTime is not updated.
            Optional<ServerPlayer> playerConflict = firstPlayerInsideBounds(level);
            if (playerConflict.isPresent()) {
                waitingForChunk = false;
                return new TickResult(0, 0, false, false);
            }
        }
        waitingForChunk = false;
        int evaluationsThisTick = 0, mutationsThisTick = 0;
        boolean progressed = false, transitioned = false;
        // The mutation limit applies only in BUILDING, so validation is bounded by evaluations
        // alone.
        while (phase.isRunnable() && evaluationsThisTick < budget.maxEvaluationsPerTick()
                && (phase != GateJobPhase.BUILDING || mutationsThisTick < budget.maxMutationsPerTick())) {
            // When the cursor is past the last module, finishPass changes the phase and the loop
            // stops, so the next pass begins on a later tick.
            if (moduleIndex >= blueprint.modules().size()) {
                transitioned = finishPass();
                progressed |= transitioned;
                break;
            }
            SelectionGateBlueprint.Module module = blueprint.modules().get(moduleIndex);
            // A module with no cells left is skipped without spending evaluation budget.
            if (cellIndex >= module.cellCount()) {
                moduleIndex++;
                cellIndex = 0;
                progressed = true;
                continue;
            }
            SelectionGateBlueprint.LocalCell local = module.cellAt(cellIndex);
            SelectionGateBlueprint.Element element = blueprint.elementAt(local.x(), local.y(), local.z());
            BlockPos worldPosition = GateOrientation.toWorld(
                    request.anchor(), request.entranceFacing(), local.x(), local.y(), local.z());
            // Empty cells never touch the world. For any other cell, a failed chunk test stops the
            // tick before the cursor moves, so the same cell is retried on the next tick.
            if (element != SelectionGateBlueprint.Element.NONE && !level.m_46805_(worldPosition)) {
                waitingForChunk = true;
                ChunkPos chunk = new ChunkPos(worldPosition);
                waitingChunkX = chunk.f_45578_;
                waitingChunkZ = chunk.f_45579_;
                break;
            }
            // The cursor moves before the cell is inspected, so a conflict below leaves it past
            // the conflicting cell.
            advanceCursor(module);
            evaluationsThisTick++;
            progressed = true;
            if (phase == GateJobPhase.VALIDATING) validationEvaluations++;
            else buildEvaluations++;
            // Empty cells still count as evaluations, so a tick that meets only empty cells ends
            // after maxEvaluationsPerTick of them.
            if (element == SelectionGateBlueprint.Element.NONE) continue;
            BlockState desired = SelectionGatePalette.resolve(
                    element, request.seed(), local.x(), local.y(), local.z());
            GatePlacementPolicy.Inspection inspection = GatePlacementPolicy.inspect(
                    level, worldPosition, desired);
            if (phase == GateJobPhase.VALIDATING) {
                plannedBlocks++;
                switch (inspection.action()) {
                    case PLACE, CLEAR -> predictedMutations++;
                    case UNCHANGED -> validationUnchanged++;
                    case CONFLICT -> recordConflict(worldPosition, inspection, budget.maxConflictSamples());
                }
                continue;
            }
            switch (inspection.action()) {
                case PLACE, CLEAR -> {
                    // A write the policy refuses is recorded as SET_BLOCK_REJECTED, with the state
                    // now at that position, and it blocks the job.
                    if (GatePlacementPolicy.overwrite(
                            level, worldPosition, desired, inspection, UPDATE_FLAGS)) {
                        // Only successful writes consume the mutation budget. With 256 allowed,
                        // the tick ends after the 256th write even if evaluations remain.
                        mutationsThisTick++;
                        if (inspection.action() == GatePlacementPolicy.Action.CLEAR) {
                            clearedBlocks++;
                        } else {
                            placedBlocks++;
                        }
                    } else {
                        recordConflict(worldPosition, GatePlacementPolicy.Inspection.conflict(
                                GateConflictReason.SET_BLOCK_REJECTED, level.m_8055_(worldPosition)),
                                budget.maxConflictSamples());
                        phase = GateJobPhase.BLOCKED;
                        transitioned = true;
                    }
                }
                case UNCHANGED -> buildUnchanged++;
                // Unlike validation, the building pass blocks at its first conflict instead of
                // counting them all.
                case CONFLICT -> {
                    recordConflict(worldPosition, inspection, budget.maxConflictSamples());
                    phase = GateJobPhase.BLOCKED;
                    transitioned = true;
                }
            }
            if (transitioned) break;
        }
        progressed |= policyVersionAdvanced;
        if (progressed) lastProgressGameTime = level.m_46467_();
        return new TickResult(evaluationsThisTick, mutationsThisTick, progressed, transitioned);
    }

    GateJobSnapshot snapshot() {
        return new GateJobSnapshot(id, request.mode(), phase,
                request.dimension().m_135782_(), request.anchor(), request.entranceFacing(),
                request.seed(), bounds, 2, placementPolicyVersion,
                hasLegacyPlacementPolicyConflict(), moduleIndex, blueprint.modules().size(),
                cellIndex, validationEvaluations, plannedBlocks, predictedMutations,
                validationUnchanged, conflictCount, buildEvaluations, placedBlocks,
                clearedBlocks, buildUnchanged, waitingForChunk, waitingChunkX, waitingChunkZ,
                conflictSamples);
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", id);
        tag.m_128365_("request", request.save());
        tag.m_128365_("bounds", bounds.save());
        // Always 2, so a job saved here reloads without being blocked or upgraded.
        tag.m_128405_("blueprintVersion", 2);
        tag.m_128359_("phase", phase.name());
        tag.m_128356_("createdGameTime", createdGameTime);
        tag.m_128356_("lastProgressGameTime", lastProgressGameTime);
        tag.m_128405_("moduleIndex", moduleIndex);
        tag.m_128405_("cellIndex", cellIndex);
        tag.m_128356_("validationEvaluations", validationEvaluations);
        tag.m_128356_("plannedBlocks", plannedBlocks);
        tag.m_128356_("predictedMutations", predictedMutations);
        tag.m_128356_("validationUnchanged", validationUnchanged);
        tag.m_128356_("conflictCount", conflictCount);
        tag.m_128356_("buildEvaluations", buildEvaluations);
        tag.m_128356_("placedBlocks", placedBlocks);
        tag.m_128356_("clearedBlocks", clearedBlocks);
        tag.m_128356_("buildUnchanged", buildUnchanged);
        tag.m_128405_("placementPolicyVersion", placementPolicyVersion);
        ListTag conflicts = new ListTag();
        for (GateConflict conflict : conflictSamples) conflicts.add(conflict.save());
        tag.m_128365_("conflictSamples", conflicts);
        return tag;
    }

    /**
     * Returns true when the phase changed. A DRY_RUN ends as DRY_RUN_COMPLETE even with conflicts.
     * A BUILD with any counted conflict is blocked; otherwise the cursor rewinds for building.
     * BUILDING becomes COMPLETE with the cursor left at the end.
     */
    private boolean finishPass() {
        if (phase == GateJobPhase.VALIDATING) {
            placementPolicyVersion = 2;
            if (request.mode() == GateBuildMode.DRY_RUN) {
                phase = GateJobPhase.DRY_RUN_COMPLETE;
            } else if (conflictCount > 0) {
                phase = GateJobPhase.BLOCKED;
            } else {
                phase = GateJobPhase.BUILDING;
                resetCursor();
            }
            return true;
        }
        if (phase == GateJobPhase.BUILDING) {
            phase = GateJobPhase.COMPLETE;
            return true;
        }
        return false;
    }

    /**
     * Rolls to cell 0 of the next module once the last cell is passed. Tick's own module-end check
     * therefore only catches empty modules and loaded cursors.
     */
    private void advanceCursor(SelectionGateBlueprint.Module module) {
        cellIndex++;
        if (cellIndex >= module.cellCount()) {
            moduleIndex++;
            cellIndex = 0;
        }
    }

    private void resetCursor() {
        moduleIndex = 0;
        cellIndex = 0;
        waitingForChunk = false;
    }

    private void resetValidationReport() {
        validationEvaluations = 0;
        plannedBlocks = 0;
        predictedMutations = 0;
        validationUnchanged = 0;
        conflictCount = 0;
        // Clearing the samples also clears the legacy-conflict signal that the migration retry
        // reads.
        conflictSamples.clear();
    }

    private void resetBuildReport() {
        buildEvaluations = 0;
        placedBlocks = 0;
        clearedBlocks = 0;
        buildUnchanged = 0;
    }

    /**
     * Clamps a loaded cursor. A cursor past the last module becomes exactly the module count, and
     * a cell index beyond its module rolls once to the next module's first cell.
     */
    private void normalizeCursor() {
        if (moduleIndex >= blueprint.modules().size()) {
            moduleIndex = blueprint.modules().size();
            cellIndex = 0;
            return;
        }
        SelectionGateBlueprint.Module module = blueprint.modules().get(moduleIndex);
        if (cellIndex >= module.cellCount()) {
            moduleIndex++;
            cellIndex = 0;
        }
    }

    private void recordConflict(BlockPos position, GatePlacementPolicy.Inspection inspection, int sampleLimit) {
        conflictCount++;
        // Every conflict is counted, but only the first sampleLimit of them get a sample.
        if (conflictSamples.size() >= sampleLimit) return;
        ResourceLocation foundId = BuiltInRegistries.f_256975_.m_7981_(inspection.foundState().m_60734_());
        conflictSamples.add(new GateConflict(position.m_7949_(), foundId, inspection.reason()));
    }

    private boolean hasLegacyPlacementPolicyConflict() {
        return conflictSamples.stream().anyMatch(conflict -> conflict.reason() == GateConflictReason.BLOCK_ENTITY
                || conflict.reason() == GateConflictReason.NON_REPLACEABLE);
    }

    private Optional<ServerPlayer> firstPlayerInsideBounds(ServerLevel level) {
        // The max corners get +1.0 because bounds are inclusive block positions and each block
        // spans one unit, so a player in the outermost blocks still matches.
        AABB footprint = new AABB(
                bounds.min().m_123341_(), bounds.min().m_123342_(), bounds.min().m_123343_(),
                bounds.max().m_123341_() + 1.0, bounds.max().m_123342_() + 1.0,
                bounds.max().m_123343_() + 1.0);
        return level.m_6907_().stream()
                .filter(player -> footprint.m_82381_(player.m_20191_()))
                .findFirst();
    }

    static GateBuildJob load(CompoundTag tag) {
        return new GateBuildJob(tag);
    }

    /**
     * Any name that is not a GateJobPhase constant loads as BLOCKED instead of failing the whole
     * load.
     */
    private static GateJobPhase readPhase(String value) {
        try {
            return GateJobPhase.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return GateJobPhase.BLOCKED;
        }
    }

    /**
     * Per-tick outcome: evaluations and successful writes spent, whether anything advanced, and
     * whether the phase changed.
     */
    record TickResult(int evaluations, int mutations, boolean progressed, boolean transitioned) {}
}
