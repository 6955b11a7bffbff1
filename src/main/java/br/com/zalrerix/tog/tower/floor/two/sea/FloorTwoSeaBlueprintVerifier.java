/*
 * Checks the authored Floor Two sea blueprint without placing any blocks. It walks every emitted
 * cell in order and checks bounds, duplicates, cells that resolve to nothing, and that all
 * structure cells come before all water cells, while tallying element counts and changes of chunk
 * window. It then checks overall budgets, a few fixed probe positions, protection wiring and the
 * chunk footprint. Last, it checks that saved data in a newer schema refuses to build and writes
 * its tag back unchanged. Every failure becomes a message in one list, and the result is valid
 * only when that list is empty.
 */
package br.com.zalrerix.tog.tower.floor.two.sea;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildCell;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoWorldSafety;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;

/** Independent topology and budget checks for the authored Floor Two sea. */
public final class FloorTwoSeaBlueprintVerifier {
    private FloorTwoSeaBlueprintVerifier() {
    }

    public static Verification verify() {
        FloorTwoSeaBlueprint blueprint = new FloorTwoSeaBlueprint();
        List<String> failures = new ArrayList<>();
        Map<FloorTwoSeaBlueprint.Element, Long> counts = new EnumMap<>(FloorTwoSeaBlueprint.Element.class);
        // One flag per cell of the 112 x 68 x 112 sea envelope.
        boolean[] addressed = new boolean[68 * 112 * 112];
        // Set by the first WATER cell. Any non-water cell after it is a failure, so emission must
        // be all structure cells, then all water cells.
        boolean waterPassStarted = false;
        int chunkWindowAcquisitions = 0;
        // No real window can equal Long.MIN_VALUE, because the pass bit and the unsigned row keep
        // it non-negative. The first cell therefore always counts as one acquisition.
        long previousWindow = Long.MIN_VALUE;
        for (int index = 0; index < blueprint.cellCount(); index++) {
            FloorBuildCell cell = blueprint.cellAt(index);
            if (!insideBounds(cell)) {
                failures.add("cell outside the declared sea envelope at index " + index);
                // The walk stops at the first per-cell failure, leaving later cells unchecked, but
                // the aggregate checks below still run. This bounds check must come before
                // denseIndex, which would index past the array for an out-of-range cell.
                break;
            }
            // Example: (-56, 0, -56) maps to 0 and (55, 67, 55) maps to 67*12544 + 111*112 + 111 =
            // 852991, the last slot of the 852992-flag array.
            int denseIndex = denseIndex(cell);
            if (addressed[denseIndex]) {
                failures.add("duplicate authored sea cell at index " + index);
                break;
            }
            addressed[denseIndex] = true;
            FloorTwoSeaBlueprint.Element element = blueprint.elementAt(cell.x(), cell.y(), cell.z());
            // A null desired state is reported as the same NONE failure.
            if (element == FloorTwoSeaBlueprint.Element.NONE
                    || blueprint.desiredStateAt(cell.x(), cell.y(), cell.z()) == null) {
                failures.add("authored sea cell resolves to NONE at index " + index);
                break;
            }
            counts.merge(element, 1L, Long::sum);
            if (element == FloorTwoSeaBlueprint.Element.WATER) {
                waterPassStarted = true;
            } else if (waterPassStarted) {
                failures.add("a structure cell was emitted after the water pass at index " + index);
                break;
            }
            // floorDiv rounds toward negative infinity, so a world z of -1 falls in chunk row -1,
            // not 0.
            int chunkZ = Math.floorDiv(FloorTwoSeaBlueprint.BUILD_ANCHOR.m_123343_() + cell.z(), 16);
            // Pass (water or structure) in the high bits, chunk row in the low bits.
            long window = (element == FloorTwoSeaBlueprint.Element.WATER ? 1L : 0L) << 32
                    | Integer.toUnsignedLong(chunkZ);
            // The count rises only when the pass or the chunk row changes. If each pass sweeps its
            // rows once, it equals twice the rows touched; with 8 rows that is the cap of 16
            // checked below.
            if (window != previousWindow) {
                chunkWindowAcquisitions++;
                previousWindow = window;
            }
        }
        // Together with the next check, the total cell count must lie in (500,000, 700,000].
        require(blueprint.cellCount() <= 700_000, "sea blueprint exceeds its placement budget", failures);
        require(blueprint.cellCount() > 500_000, "sea chamber unexpectedly lost most of its authored volume", failures);
        require(count(counts, FloorTwoSeaBlueprint.Element.WATER) > 400_000L,
                "the aquarium no longer contains the expected Shinsoo-sea volume", failures);
        require(count(counts, FloorTwoSeaBlueprint.Element.REEF_STONE)
                + count(counts, FloorTwoSeaBlueprint.Element.REEF_CORAL) > 2_000L,
                "the authored reef field is missing", failures);
        require(count(counts, FloorTwoSeaBlueprint.Element.SEA_LIGHT) > 700L,
                "the chamber lost its navigational light coverage", failures);
        // Probe coordinates use the same anchor-relative system as the cells.
        require(blueprint.desiredStateAt(0, 31, -43).m_60713_(Blocks.f_49990_),
                "submerged entry is not clear source water", failures);
        require(blueprint.desiredStateAt(34, 21, 29).m_60713_(Blocks.f_49990_),
                "exit-bubble anchor is not clear source water", failures);
        require(blueprint.desiredStateAt(0, 62, 0).m_60795_(), "airlock checkpoint is not dry", failures);
        require(blueprint.elementAt(0, 61, -31) == FloorTwoSeaBlueprint.Element.DOCK_FLOOR,
                "future ship berth no longer has a docking pad", failures);
        require(!blueprint.desiredStateAt(0, 0, 0).m_60795_()
                        && !blueprint.desiredStateAt(0, 58, 0).m_60795_()
                        && !blueprint.desiredStateAt(-56, 31, 0).m_60795_(),
                "the floor, ceiling or cylindrical wall is no longer sealed", failures);
        // (-57, 31, 0) is one step past the lowest x of -56, and (0, 68, 0) is one step above the
        // top y of 67, so desiredStateAt must return null for both.
        require(blueprint.desiredStateAt(-57, 31, 0) == null
                        && blueprint.desiredStateAt(0, 68, 0) == null,
                "geometry escaped the declared sea bounds", failures);
        // Both build corners and the named positions must be protected, and the position
        // m_7918_(1, 1, 1) gives from BUILD_MAX must not be.
        require(FloorTwoWorldSafety.isProtectedTowerPosition(FloorTwoSeaBlueprint.BUILD_MIN)
                        && FloorTwoWorldSafety.isProtectedTowerPosition(FloorTwoSeaBlueprint.ENTRY)
                        && FloorTwoWorldSafety.isProtectedTowerPosition(FloorTwoSeaBlueprint.BUBBLE_POSITION)
                        && FloorTwoWorldSafety.isProtectedTowerPosition(FloorTwoSeaBlueprint.AIRLOCK_POSITION)
                        && FloorTwoWorldSafety.isProtectedTowerPosition(FloorTwoSeaBlueprint.BUILD_MAX)
                        && !FloorTwoWorldSafety.isProtectedTowerPosition(
                        FloorTwoSeaBlueprint.BUILD_MAX.m_7918_(1, 1, 1)),
                "the remote sea envelope is not wired into Floor Two grief protection", failures);
        // A 112-block span covers 7 chunks when anchor-56 is a multiple of 16, and 8 otherwise.
        // With an anchor of 0, for example, chunks run from floorDiv(-56,16) = -4 to
        // floorDiv(55,16) = 3, giving 8. So 64 requires both axes to be unaligned.
        require(requiredChunks() == 64, "sea arena must intersect exactly an 8x8 chunk footprint", failures);
        require(chunkColumns() <= 12 && chunkWindowAcquisitions <= 16,
                "authored sea cells no longer respect the bounded rolling chunk window", failures);
        // The tag has dataVersion 3 plus an unknown key. Loading it must leave the data unable to
        // become ready and holding no chunk tickets, and saving into an empty tag must equal the
        // input exactly.
        CompoundTag futureTag = new CompoundTag();
        futureTag.m_128405_("dataVersion", 3);
        futureTag.m_128359_("futurePayload", "preserve-exactly");
        FloorTwoSeaBuildSavedData futureData =
                FloorTwoSeaBuildSavedData.loadForVerification(futureTag);
        require(!futureData.ensureReady() && futureData.status().ownedChunkTickets() == 0,
                "future sea-build schema did not fail closed", failures);
        require(futureTag.equals(futureData.m_7176_(new CompoundTag())),
                "future sea-build NBT was not preserved exactly", failures);
        return new Verification(failures.isEmpty(), blueprint.cellCount(), requiredChunks(),
                chunkWindowAcquisitions, Map.copyOf(counts), List.copyOf(failures));
    }

    /**
     * Flattens y-major, then z, then x. The +56 shifts -56..55 to 0..111. Cells must already have
     * passed insideBounds.
     */
    private static int denseIndex(FloorBuildCell cell) {
        return cell.y() * 112 * 112
                + (cell.z() + 56) * 112
                + cell.x() + 56;
    }

    private static boolean insideBounds(FloorBuildCell cell) {
        return cell.x() >= -56 && cell.x() <= 55
                && cell.y() >= 0 && cell.y() <= 67
                && cell.z() >= -56 && cell.z() <= 55;
    }

    /**
     * Multiplies the number of chunks spanned on the anchor's m_123341_ axis by the number spanned
     * on its m_123343_ axis, each over the same -56..+55 range.
     */
    private static int requiredChunks() {
        int minChunkX = Math.floorDiv(FloorTwoSeaBlueprint.BUILD_ANCHOR.m_123341_() - 56, 16);
        int maxChunkX = Math.floorDiv(FloorTwoSeaBlueprint.BUILD_ANCHOR.m_123341_() + 55, 16);
        int minChunkZ = Math.floorDiv(FloorTwoSeaBlueprint.BUILD_ANCHOR.m_123343_() - 56, 16);
        int maxChunkZ = Math.floorDiv(FloorTwoSeaBlueprint.BUILD_ANCHOR.m_123343_() + 55, 16);
        return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
    }

    private static int chunkColumns() {
        int minChunkX = Math.floorDiv(FloorTwoSeaBlueprint.BUILD_ANCHOR.m_123341_() - 56, 16);
        int maxChunkX = Math.floorDiv(FloorTwoSeaBlueprint.BUILD_ANCHOR.m_123341_() + 55, 16);
        return maxChunkX - minChunkX + 1;
    }

    /**
     * Returns 0 for an element never seen, so missing elements fail their thresholds instead of
     * failing on null unboxing.
     */
    private static long count(
            Map<FloorTwoSeaBlueprint.Element, Long> counts, FloorTwoSeaBlueprint.Element element) {
        return counts.getOrDefault(element, 0L);
    }

    /**
     * Only records the message and never throws, so every check runs and all failures are reported
     * together.
     */
    private static void require(boolean condition, String message, List<String> failures) {
        if (!condition) {
            failures.add(message);
        }
    }

    /**
     * valid is true exactly when failures is empty. Counts and failures are handed over as
     * unmodifiable copies.
     */
    public record Verification(boolean valid, int plannedBlocks, int requiredChunks,
                               int chunkWindowAcquisitions,
                               Map<FloorTwoSeaBlueprint.Element, Long> elementCounts,
                               List<String> failures) {
    }
}
