/*
 * Describes Floor Two as a fixed 448 by 80 by 448 box of local coordinates centred on the x and z
 * origin. Every cell and block-state query is passed through to a single FloorTwoBlueprint, so the
 * two always agree. The static helpers convert positions to and from that box: protection is a
 * simple bounds check against BUILD_ANCHOR, the segment helpers treat the whole height as one
 * segment, and natural spawning is switched off.
 */
package br.com.zalrerix.tog.tower.floor.two;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildCell;
import br.com.zalrerix.tog.tower.floor.build.IncrementalFloorBlueprint;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class FloorTwoInfiniteBlueprint implements IncrementalFloorBlueprint {
    public static final int BLUEPRINT_VERSION = 4;
    public static final int MIN_X = -224;
    public static final int MAX_X = 223;
    public static final int MIN_Y = 0;
    public static final int MAX_Y = 79;
    public static final int MIN_Z = -224;
    public static final int MAX_Z = 223;
    /**
     * Inclusive extents: 223 - (-224) + 1 = 448 for both width and depth, and 79 - 0 + 1 = 80 for
     * height.
     */
    public static final int WIDTH = 448;
    public static final int DEPTH = 448;
    public static final int HEIGHT = 80;
    /**
     * WIDTH × DEPTH × HEIGHT = 448 × 448 × 80 = 16,056,320 positions in the bounding box. This is
     * separate from CELL_COUNT, which comes from the base blueprint.
     */
    public static final int ENVELOPE_CELL_COUNT = 16_056_320;
    public static final int CELL_COUNT = FloorTwoBlueprint.CELL_COUNT;
    public static final int MAX_PLANNED_BLOCKS = 800_000;

    /**
     * Shared delegate for cellAt, desiredStateAt and ownedBlocks.
     */
    private static final FloorTwoBlueprint BASE = new FloorTwoBlueprint();

    @Override
    public int blueprintVersion() {
        return BLUEPRINT_VERSION;
    }

    @Override public int minX() { return MIN_X; }
    @Override public int maxX() { return MAX_X; }
    @Override public int minY() { return MIN_Y; }
    @Override public int maxY() { return MAX_Y; }
    @Override public int minZ() { return MIN_Z; }
    @Override public int maxZ() { return MAX_Z; }
    @Override public int cellCount() { return CELL_COUNT; }
    @Override public int maxPlannedBlocks() { return MAX_PLANNED_BLOCKS; }

    @Override
    public FloorBuildCell cellAt(int index) {
        return BASE.cellAt(index);
    }

    @Override
    public BlockState desiredStateAt(int x, int y, int z) {
        return BASE.desiredStateAt(x, y, z);
    }

    @Override
    public Set<Block> ownedBlocks() {
        return BASE.ownedBlocks();
    }

    /**
     * Both limits are inclusive, so local x of -224 and 223 are inside, while 224 is outside.
     */
    public static boolean inBaseXzBounds(int localX, int localZ) {
        return localX >= MIN_X && localX <= MAX_X
                && localZ >= MIN_Z && localZ <= MAX_Z;
    }

    /**
     * Never a candidate, whatever position is given.
     */
    public static boolean isNaturalSpawnCandidate(BlockPos worldPos) {
        return false;
    }

    /**
     * Converts the world position into local coordinates relative to BUILD_ANCHOR. For example,
     * with an anchor x of 1000, world x 800 becomes local -200, which lies inside the box. The y
     * coordinate must also fall between 0 and 79.
     */
    public static boolean isProtectedTowerBlock(BlockPos worldPos) {
        int localX = worldPos.m_123341_() - FloorTwoBlueprint.BUILD_ANCHOR.m_123341_();
        int localY = worldPos.m_123342_() - FloorTwoBlueprint.BUILD_ANCHOR.m_123342_();
        int localZ = worldPos.m_123343_() - FloorTwoBlueprint.BUILD_ANCHOR.m_123343_();
        return inBaseXzBounds(localX, localZ) && localY >= MIN_Y && localY <= MAX_Y;
    }

    /**
     * A zero-size box at the origin, in line with isNaturalSpawnCandidate always returning false.
     */
    public static AABB naturalSpawnBounds() {
        return new AABB(0, 0, 0, 0, 0, 0);
    }

    /**
     * The whole floor height forms a single segment, which is why normalizedSegmentY returns its
     * input unchanged.
     */
    public static int segmentHeight() {
        return HEIGHT;
    }

    public static int normalizedSegmentY(int localY) {
        return localY;
    }

    public static boolean isOutsideTowerXZ(int localX, int localZ) {
        return !inBaseXzBounds(localX, localZ);
    }

    public static boolean isInTowerXZ(int localX, int localZ) {
        return inBaseXzBounds(localX, localZ);
    }

    public static int segmentYAt(double localY) {
        // Math.floor rounds negative values down. For example, -0.5 maps to -1, whereas a bare
        // (int) cast would give 0.
        return (int) Math.floor(localY);
    }
}
