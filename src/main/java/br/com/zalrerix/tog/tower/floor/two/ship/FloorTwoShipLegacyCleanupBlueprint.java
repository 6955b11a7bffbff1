/*
 * Describes the teardown of the old floor-two ship as an incremental blueprint. It walks the same
 * cells as the current ship blueprint and asks for air wherever that blueprint places any element.
 */
package br.com.zalrerix.tog.tower.floor.two.ship;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildCell;
import br.com.zalrerix.tog.tower.floor.build.IncrementalFloorBlueprint;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class FloorTwoShipLegacyCleanupBlueprint implements IncrementalFloorBlueprint {
    static final int BLUEPRINT_VERSION = 1;
    private static final FloorTwoShipBlueprint SHIP = new FloorTwoShipBlueprint();

    @Override public int blueprintVersion() { return BLUEPRINT_VERSION; }
    @Override public int minX() { return -28; }
    @Override public int maxX() { return 25; }
    @Override public int minY() { return 0; }
    @Override public int maxY() { return 7; }
    @Override public int minZ() { return -34; }
    @Override public int maxZ() { return 29; }
    @Override public int cellCount() { return FloorTwoShipBlueprint.CELL_COUNT; }
    @Override public int maxPlannedBlocks() { return 32_000; }

    @Override
    public FloorBuildCell cellAt(int index) {
        // Delegates to the shared SHIP instance, so the cell indices 0 to CELL_COUNT-1 resolve
        // exactly as they do in the ship blueprint.
        return SHIP.cellAt(index);
    }

    // Every position the old ship occupied is cleared to air.
    @Override
    public BlockState desiredStateAt(int x, int y, int z) {
        // A position where the ship has no element returns null, so blocks outside the ship's
        // shape get no desired state from this blueprint.
        return FloorTwoShipBlueprint.elementAt(x, y, z)
                == FloorTwoShipBlueprint.Element.NONE
                ? null
                : Blocks.f_50016_.m_49966_();
    }

    @Override
    public Set<Block> ownedBlocks() {
        // Reports the same owned-block set as the ship blueprint.
        return SHIP.ownedBlocks();
    }
}
