/*
 * Immutable snapshot of a floor build's phase, cursor, counters and sampled conflict positions,
 * with a mapping from phase and cursor to a 0 to 100 progress percentage.
 */
package br.com.zalrerix.tog.tower.floor.build;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

public record FloorBuildStatus(
        FloorBuildPhase phase,
        int blueprintVersion,
        int cursor,
        int totalCells,
        long plannedBlocks,
        long placedBlocks,
        long verifiedBlocks,
        long conflictCount,
        List<BlockPos> conflictSamples,
        int requiredChunks,
        int ownedChunkTickets,
        String detail
) {
    public FloorBuildStatus {
        // The samples are stored as an unmodifiable copy, so later changes to the source list
        // don't show in the snapshot; List.copyOf throws on a null list or element.
        conflictSamples = List.copyOf(conflictSamples);
    }

    public int progressPercent() {
        // Each active phase fills its own band (PREFLIGHT 0 to 33, BUILDING 34 to 66, VERIFYING 67
        // to 99), and only READY reaches 100.
        return switch (phase) {
            case IDLE -> 0;
            case PREFLIGHT -> passProgress(0, 33);
            case BUILDING -> passProgress(34, 32);
            case VERIFYING -> passProgress(67, 32);
            case READY -> 100;
            // BLOCKED spreads the cursor over the whole 0 to 99 range, whichever pass it stopped
            // in.
            case BLOCKED -> Mth.m_14045_((int) Math.floor((cursor * 99.0D) / Math.max(1, totalCells)), 0, 99);
        };
    }

    private int passProgress(int offset, int width) {
        // The cursor fraction is scaled to the band width, floored and clamped, and a totalCells
        // of 0 counts as 1. For example, BUILDING at cursor 500 of 1000 gives 16, so the result is
        // 34 + 16 = 50.
        int withinPass = Mth.m_14045_((int) Math.floor((cursor * (double) width) / Math.max(1, totalCells)), 0, width);
        return offset + withinPass;
    }
}
