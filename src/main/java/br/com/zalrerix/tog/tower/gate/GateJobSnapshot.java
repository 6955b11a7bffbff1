/*
 * Read-only view of one job for reporting: request fields, blueprint and placement-policy
 * versions, module and cell position, validation and build counters, chunk wait and sampled
 * conflicts.
 */
package br.com.zalrerix.tog.tower.gate;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public record GateJobSnapshot(
        UUID jobId,
        GateBuildMode mode,
        GateJobPhase phase,
        ResourceLocation dimension,
        BlockPos anchor,
        Direction entranceFacing,
        long seed,
        GateBounds bounds,
        int blueprintVersion,
        int placementPolicyVersion,
        boolean placementPolicyMigrationEligible,
        int moduleIndex,
        int moduleCount,
        int cellIndex,
        long validationEvaluations,
        long plannedBlocks,
        long predictedMutations,
        long validationUnchanged,
        long conflictCount,
        long buildEvaluations,
        long placedBlocks,
        long clearedBlocks,
        long buildUnchanged,
        boolean waitingForChunk,
        int waitingChunkX,
        int waitingChunkZ,
        List<GateConflict> conflictSamples) {
    public GateJobSnapshot {
        // List.copyOf takes a copy and throws on a null list or null element, so later edits to
        // the caller's list never show here.
        conflictSamples = Collections.unmodifiableList(List.copyOf(conflictSamples));
    }

    /** Fraction of modules passed, clamped to [0, 1]; 1.0 once the job is complete. */
    public double passProgress() {
        if (moduleCount <= 0) {
            return 1.0;
        }
        if (phase == GateJobPhase.COMPLETE || phase == GateJobPhase.DRY_RUN_COMPLETE) {
            return 1.0;
        }
        // E.g. moduleIndex 3 of 8 gives 0.375, and an index past the count clamps to 1.0; a zero
        // or negative moduleCount already returned 1.0 above, whatever the phase.
        return Math.min(1.0, Math.max(0.0, moduleIndex / (double) moduleCount));
    }
}
