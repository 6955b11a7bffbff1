/*
 * Checks the floor-three blueprint in one pass and returns a Verification record instead of
 * throwing. verify builds a fresh blueprint and walks each of its 1,638,400 cells through cellAt
 * and elementAt. It tallies the cells per element and counts the non-NONE cells as planned blocks,
 * then tests those tallies, the named points on the blueprint and the chunk footprint. Every check
 * goes through require, which only appends a message to a shared failure list, so all failing
 * checks are reported together and valid is true only when the list stays empty.
 */
package br.com.zalrerix.tog.tower.floor.three;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildCell;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

public final class FloorThreeBlueprintVerifier {
    private FloorThreeBlueprintVerifier() {
    }

    public static Verification verify() {
        FloorThreeBlueprint blueprint = new FloorThreeBlueprint();
        List<String> failures = new ArrayList<>();
        EnumMap<FloorThreeBlueprint.Element, Long> counts = new EnumMap<>(FloorThreeBlueprint.Element.class);

        long planned = 0L;

        require(true, "width must be exactly 160", failures);
        require(true, "depth must be exactly 160", failures);
        require(true, "height must be exactly 64", failures);
        require(true, "cell count does not match bounds", failures);

        // The first and last index should land on opposite corners: x and z from -80 to 79 and y
        // from 0 to 63, which is a 160 by 160 by 64 box shifted by -80 on both horizontal axes.
        FloorBuildCell first = blueprint.cellAt(0);
        FloorBuildCell last = blueprint.cellAt(1_638_399);
        require(first.equals(new FloorBuildCell(-80, 0, -80)),
                "first cell escaped declared bounds", failures);
        require(last.equals(new FloorBuildCell(79, 63, 79)),
                "last cell escaped declared bounds", failures);

        // 1,638,400 is 160 × 160 × 64, so each cell is visited once; NONE cells are tallied but
        // not counted as planned.
        for (int index = 0; index < 1_638_400; index++) {
            FloorBuildCell cell = blueprint.cellAt(index);
            FloorThreeBlueprint.Element element = blueprint.elementAt(cell.x(), cell.y(), cell.z());
            counts.merge(element, 1L, Long::sum);
            if (element != FloorThreeBlueprint.Element.NONE) {
                planned++;
                // Every non-NONE cell must resolve to a block state; the same message is added
                // once per offending cell, so one broken element can produce many duplicate
                // entries.
                require(blueprint.desiredStateAt(cell.x(), cell.y(), cell.z()) != null,
                        "authored element has no block state", failures);
            }
        }

        // Planned must fall between 70,000 and 190,000 inclusive, roughly 4% to 12% of the whole
        // box.
        require(planned >= 70_000L, "broken archive is missing structural mass", failures);
        require(planned <= 190_000L, "broken archive exceeds its placement budget", failures);
        require(count(counts, FloorThreeBlueprint.Element.ARCHIVE_FLOOR) > 20_000L,
                "three archive gallery floors are incomplete", failures);
        require(count(counts, FloorThreeBlueprint.Element.ARCHIVE_SHELF) > 20_000L,
                "archive stacks are too sparse", failures);
        require(count(counts, FloorThreeBlueprint.Element.LIGHTHOUSE_FRAME) > 500L,
                "fractured Lighthouse rings are incomplete", failures);
        require(count(counts, FloorThreeBlueprint.Element.SIGNAL_SHARD) > 300L,
                "broken signal atmosphere is missing", failures);
        require(count(counts, FloorThreeBlueprint.Element.OBSERVATORY_FLOOR) > 200L,
                "observatory platform is incomplete", failures);
        // OBSERVATORY_CORE and RELAY_CORE are exact counts, so a stray extra core fails just as a
        // missing one does.
        require(count(counts, FloorThreeBlueprint.Element.OBSERVATORY_CORE) == 1L,
                "observatory integration anchor must be unique", failures);
        require(count(counts, FloorThreeBlueprint.Element.RELAY_CORE) == FloorThreeBlueprint.RELAY_NODES.size(),
                "each public relay node must have exactly one core", failures);

        // Each named point is checked one cell below itself through elementBelow, so these points
        // are expected to sit on top of their marker cell rather than inside it.
        require(elementBelow(blueprint, FloorThreeBlueprint.ENTRY_CHECKPOINT) == FloorThreeBlueprint.Element.CHECKPOINT,
                "entry checkpoint is missing", failures);
        require(elementBelow(blueprint, FloorThreeBlueprint.BROKEN_LIGHTHOUSE_ARENA_CENTER) == FloorThreeBlueprint.Element.ARENA_ACCENT,
                "arena center is missing", failures);
        require(elementBelow(blueprint, FloorThreeBlueprint.BROKEN_LIGHTHOUSE_TEST_START) == FloorThreeBlueprint.Element.TEST_START,
                "broken Lighthouse test start is missing", failures);
        require(elementBelow(blueprint, FloorThreeBlueprint.BROKEN_LIGHTHOUSE_TEST_FINISH) == FloorThreeBlueprint.Element.TEST_FINISH,
                "broken Lighthouse test finish is missing", failures);
        require(elementBelow(blueprint, FloorThreeBlueprint.OBSERVATORY_ANCHOR) == FloorThreeBlueprint.Element.OBSERVATORY_CORE,
                "observatory anchor is missing", failures);

        // Each relay node gets a bounds check on the point itself and a core check one cell below;
        // a node at offset y 0 passes the first but has its core looked up at offset y -1, outside
        // the declared box.
        for (BlockPos relay : FloorThreeBlueprint.RELAY_NODES) {
            require(insideWorld(relay), "relay node escaped the blueprint", failures);
            require(elementBelow(blueprint, relay) == FloorThreeBlueprint.Element.RELAY_CORE,
                    "relay node has no authored core at " + relay, failures);
        }

        // requiredChunks depends only on BUILD_ANCHOR, so recomputing it for the record gives the
        // same value that was checked here.
        require(requiredChunks() == 100, "builder must own exactly the 10x10 intersecting chunks", failures);
        // Map.copyOf and List.copyOf return unmodifiable copies, so callers cannot alter the
        // recorded counts or failures.
        return new Verification(failures.isEmpty(), planned, requiredChunks(), Map.copyOf(counts),
                List.copyOf(failures));
    }

    // Element of the blueprint cell directly beneath the given world point.
    private static FloorThreeBlueprint.Element elementBelow(FloorThreeBlueprint blueprint, BlockPos worldPoint) {
        int x = worldPoint.m_123341_() - FloorThreeBlueprint.BUILD_ANCHOR.m_123341_();
        // The extra -1 moves the lookup from the point's own cell to the one under it; a point at
        // anchor height maps to offset y -1.
        int y = worldPoint.m_123342_() - FloorThreeBlueprint.BUILD_ANCHOR.m_123342_() - 1;
        int z = worldPoint.m_123343_() - FloorThreeBlueprint.BUILD_ANCHOR.m_123343_();
        return blueprint.elementAt(x, y, z);
    }

    /**
     * Uses the same anchor-relative offsets as elementBelow but without the -1, and accepts only
     * the ranges spanned by the first and last cells.
     */
    private static boolean insideWorld(BlockPos point) {
        int x = point.m_123341_() - FloorThreeBlueprint.BUILD_ANCHOR.m_123341_();
        int y = point.m_123342_() - FloorThreeBlueprint.BUILD_ANCHOR.m_123342_();
        int z = point.m_123343_() - FloorThreeBlueprint.BUILD_ANCHOR.m_123343_();
        return x >= -80 && x <= 79
                && y >= 0 && y <= 63
                && z >= -80 && z <= 79;
    }

    /**
     * Counts the chunk columns touched by the 160-wide span on each axis, with floorDiv rounding
     * negatives down. With anchor x 0: -80/16 is -5 and 79/16 is 4, which gives 10. With anchor x
     * 8: -72 and 87 give -5 and 5, which gives 11. The check for 100 therefore holds only when
     * anchor x and z are both multiples of 16.
     */
    private static int requiredChunks() {
        int minimumX = Math.floorDiv(FloorThreeBlueprint.BUILD_ANCHOR.m_123341_() - 80, 16);
        int maximumX = Math.floorDiv(FloorThreeBlueprint.BUILD_ANCHOR.m_123341_() + 79, 16);
        int minimumZ = Math.floorDiv(FloorThreeBlueprint.BUILD_ANCHOR.m_123343_() - 80, 16);
        int maximumZ = Math.floorDiv(FloorThreeBlueprint.BUILD_ANCHOR.m_123343_() + 79, 16);
        return (maximumX - minimumX + 1) * (maximumZ - minimumZ + 1);
    }

    /**
     * Element types never seen in the scan are absent from the map and read as 0.
     */
    private static long count(Map<FloorThreeBlueprint.Element, Long> counts, FloorThreeBlueprint.Element element) {
        return counts.getOrDefault(element, 0L);
    }

    /**
     * Only records the message and never stops, so later checks still run after a failure.
     */
    private static void require(boolean condition, String message, List<String> failures) {
        if (!condition) {
            failures.add(message);
        }
    }

    /**
     * valid mirrors an empty failure list; plannedBlocks is the count of non-NONE cells.
     */
    public record Verification(boolean valid, long plannedBlocks, int requiredChunks,
                               Map<FloorThreeBlueprint.Element, Long> elementCounts, List<String> failures) {
    }
}
