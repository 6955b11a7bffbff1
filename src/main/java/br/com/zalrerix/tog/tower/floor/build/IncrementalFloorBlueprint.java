/*
 * Supplies a floor's cells, their target block states as offsets from an anchor, the bounds and
 * planned-block cap, and the block types the build may overwrite.
 */
package br.com.zalrerix.tog.tower.floor.build;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public interface IncrementalFloorBlueprint {
    int blueprintVersion();
    int minX();
    int maxX();
    int minY();
    int maxY();
    int minZ();
    int maxZ();
    int cellCount();
    int maxPlannedBlocks();
    FloorBuildCell cellAt(int index);
    /**
     * A null result means the cell is skipped in every pass.
     */
    BlockState desiredStateAt(int relativeX, int relativeY, int relativeZ);

    default boolean matchesDesiredState(BlockState actual, BlockState desired) {
        return actual.equals(desired);
    }

    Set<Block> ownedBlocks();
}
