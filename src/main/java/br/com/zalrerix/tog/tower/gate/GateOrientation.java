/*
 * Maps blueprint offsets around an anchor for the four horizontal facings. toWorld and toLocal are
 * inverse rotations about the vertical axis, so a local offset mapped to world and back returns
 * unchanged; Y is never rotated.
 */
package br.com.zalrerix.tog.tower.gate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Translates blueprint coordinates between local and world space. */
final class GateOrientation {
    private GateOrientation() {
    }

    /**
     * Non-horizontal directions become NORTH, so the switches below only see the four horizontal
     * cases.
     */
    static Direction normalize(Direction direction) {
        return direction.m_122434_().m_122479_() ? direction : Direction.NORTH;
    }

    static BlockPos toWorld(
            BlockPos anchor, Direction entranceFacing, int localX, int localY, int localZ) {
        return switch (normalize(entranceFacing)) {
            // NORTH is the identity basis.
            case NORTH -> anchor.m_7918_(localX, localY, localZ);
            // E.g. EAST turns local (1, 0, 2) into anchor offset (-2, 0, 1); toLocal with EAST
            // maps delta (-2, 0, 1) back to (1, 0, 2).
            case EAST -> anchor.m_7918_(-localZ, localY, localX);
            case SOUTH -> anchor.m_7918_(-localX, localY, -localZ);
            case WEST -> anchor.m_7918_(localZ, localY, -localX);
            default -> throw new IllegalStateException("Horizontal direction expected");
        };
    }

    static BlockPos toLocal(BlockPos anchor, Direction entranceFacing, BlockPos worldPosition) {
        int deltaX = worldPosition.m_123341_() - anchor.m_123341_();
        int deltaY = worldPosition.m_123342_() - anchor.m_123342_();
        int deltaZ = worldPosition.m_123343_() - anchor.m_123343_();
        return switch (normalize(entranceFacing)) {
            case NORTH -> new BlockPos(deltaX, deltaY, deltaZ);
            case EAST -> new BlockPos(deltaZ, deltaY, -deltaX);
            case SOUTH -> new BlockPos(-deltaX, deltaY, -deltaZ);
            // E.g. WEST: toWorld sends local (1, 0, 2) to delta (2, 0, -1), and this case maps it
            // back to (1, 0, 2).
            case WEST -> new BlockPos(-deltaZ, deltaY, deltaX);
            default -> throw new IllegalStateException("Horizontal direction expected");
        };
    }
}
