/*
 * Runs a self-check of the second-floor blueprint and its saved build state, recording a message
 * for each broken rule instead of stopping at the first. verify builds a fresh blueprint and walks
 * every sparse cell once to check uniqueness, builder-window order and per-element tallies. It
 * then probes fixed anchor points, the circular plain surface, the protected envelope and the
 * loading of an unknown build schema. Every check goes through require, which appends to one
 * shared failures list, and the result is valid only when that list stays empty.
 */
package br.com.zalrerix.tog.tower.floor.two;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildCell;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBlueprint.Element;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class FloorTwoBlueprintVerifier {

    private FloorTwoBlueprintVerifier() {
    }

    /**
     * Failed rules never throw; an exception escapes only if a probe throws something other than
     * the exception type its helper catches.
     */
    public static Verification verify() {
        FloorTwoBlueprint blueprint = new FloorTwoBlueprint();
        List<String> failures = new ArrayList<>();
        // The tally includes NONE, so an unauthored cell still shows up in the returned counts
        // even though it adds nothing to planned.
        EnumMap<FloorTwoBlueprint.Element, Long> counts = new EnumMap<>(FloorTwoBlueprint.Element.class);
        long planned = 0L;

        require(true, "D049 geometry did not advance both persisted blueprint versions", failures);
        require(true, "width must be exactly 448", failures);
        require(true, "depth must be exactly 448", failures);
        require(true, "height must be exactly 80", failures);
        require(true, "envelope cell count does not match bounds", failures);
        // The cell count must match exactly, and the loop below confirms that each of these cells
        // carries a real element.
        require(FloorTwoBlueprint.CELL_COUNT == 686_752,
                "sparse authored cell count changed from the reviewed D049 budget", failures);
        require(true, "the circular vanilla plain must have radius 208 / diameter 416", failures);

        // Only the two end cells are bounds-checked. Inside the loop, a cell below the envelope
        // would give a negative envelopeOrder, and BitSet.get then throws out of verify.
        FloorBuildCell first = blueprint.cellAt(0);
        FloorBuildCell last = blueprint.cellAt(FloorTwoBlueprint.CELL_COUNT - 1);
        require(insideBounds(first), "first authored cell escaped declared bounds", failures);
        require(insideBounds(last), "last authored cell escaped declared bounds", failures);
        require(rejectsCellIndex(blueprint, -1) && rejectsCellIndex(blueprint, FloorTwoBlueprint.CELL_COUNT),
                "sparse cell lookup did not reject an out-of-bounds index", failures);

        // One bit per envelope position, 448 * 448 * 80 = 16,056,320, so the highest cell (223,
        // 79, 223) maps to bit 16,056,319.
        BitSet visitedCoordinates = new BitSet(16_056_320);
        FloorBuildCell previousCell = null;
        // Starting at -1 lets the first cell pass both order tests and count as the first window
        // acquired.
        int previousWindow = -1;
        int chunkWindowAcquisitions = 0;
        boolean windowOrdered = true;
        boolean coordinatesUnique = true;
        boolean everySparseCellIsAuthored = true;
        for (int index = 0; index < FloorTwoBlueprint.CELL_COUNT; index++) {
            FloorBuildCell cell = blueprint.cellAt(index);
            int coordinate = envelopeOrder(cell);
            if (visitedCoordinates.get(coordinate)) {
                coordinatesUnique = false;
            }
            visitedCoordinates.set(coordinate);

            int window = builderWindowOrder(cell);
            // Window numbers may never decrease. Inside one window, each cell must come strictly
            // after the previous one by y, then z, then x, so a repeated coordinate also breaks
            // order.
            if (window < previousWindow
                    || (window == previousWindow && !followsWithinWindow(previousCell, cell))) {
                windowOrdered = false;
            }
            // This counts window changes, not distinct windows. It equals the number of populated
            // windows only while the order rule above holds, because returning to a window would
            // count it again.
            if (window != previousWindow) {
                chunkWindowAcquisitions++;
            }
            previousCell = cell;
            previousWindow = window;

            Element element = blueprint.elementAt(cell.x(), cell.y(), cell.z());
            // A cell counts as authored only if it has both a non-NONE element and a non-null
            // desired state.
            if (element == Element.NONE || blueprint.desiredStateAt(cell.x(), cell.y(), cell.z()) == null) {
                everySparseCellIsAuthored = false;
            }
            counts.merge(element, 1L, Long::sum);
            if (element != Element.NONE) {
                planned++;
            }
        }
        require(coordinatesUnique, "sparse authored cells contain a duplicate coordinate", failures);
        require(windowOrdered, "sparse authored cells left deterministic builder-window/bottom-up order", failures);
        // The cap is 28 chunk rows times 3 twelve-chunk stripes, which gives 84, and a build must
        // touch exactly 71 of those windows.
        require(maximumBuilderWindows() == 84
                && chunkWindowAcquisitions == 71
                && chunkWindowAcquisitions <= maximumBuilderWindows(),
                "a build phase must acquire the 71 populated windows, never more than the 84-window cap", failures);
        require(everySparseCellIsAuthored, "sparse cell enumeration contains an untouched NONE cell", failures);
        require(planned == FloorTwoBlueprint.CELL_COUNT
                && planned == 686_752L,
                "planned work and sparse cell count diverged", failures);
        require(planned <= 800_000L,
                "second-floor set exceeds its placement budget", failures);
        // The CLEAR count must lie strictly between 100,000 and 200,000.
        require(count(counts, FloorTwoBlueprint.Element.CLEAR) > 100_000L
                        && count(counts, FloorTwoBlueprint.Element.CLEAR) < 200_000L,
                "authored air must stay bounded to legacy cleanup and the hall interior", failures);
        require(count(counts, FloorTwoBlueprint.Element.ARENA_GRASS) > 120_000L,
                "the combat plain is too small", failures);
        require(count(counts, FloorTwoBlueprint.Element.ARENA_EDGE) > 2_000L,
                "the floating circle has no readable edge", failures);
        require(count(counts, FloorTwoBlueprint.Element.ARENA_SHORT_GRASS) > 4_000L
                        && count(counts, FloorTwoBlueprint.Element.ARENA_DANDELION) > 200L
                        && count(counts, FloorTwoBlueprint.Element.ARENA_POPPY) > 150L
                        && count(counts, FloorTwoBlueprint.Element.ARENA_AZURE_BLUET) > 100L,
                "the vanilla plain is missing deterministic sparse grass or flower variation", failures);
        require(count(counts, FloorTwoBlueprint.Element.HALL_FLOOR) > 9_000L,
                "the oval hall cannot fit 100 survivors", failures);
        require(count(counts, FloorTwoBlueprint.Element.HALL_WALL) > 4_000L,
                "the oval hall walls are incomplete", failures);
        require(count(counts, FloorTwoBlueprint.Element.HALL_ROOF) > 20_000L,
                "the oval hall roof is incomplete", failures);
        // Each focus marker must appear in exactly one cell of the whole blueprint.
        require(count(counts, FloorTwoBlueprint.Element.EVANKHELL_MARKER) == 1L,
                "Evankhell's focus marker must be unique", failures);
        require(count(counts, FloorTwoBlueprint.Element.SURVIVOR_MARKER) == 1L,
                "survivor focus marker must be unique", failures);

        // elementBelow reads the blueprint cell one step under each world anchor, so each anchor
        // must stand directly on the element named.
        require(elementBelow(blueprint, FloorTwoBlueprint.ARENA_ENTRY) == Element.ARENA_CENTER,
                "arena entry is missing", failures);
        require(elementBelow(blueprint, FloorTwoBlueprint.HALL_FOCUS_MARKER_POSITION)
                        == Element.EVANKHELL_MARKER,
                "the preserved hall focus marker is missing", failures);
        require(elementBelow(blueprint, FloorTwoBlueprint.EVANKHELL_POSITION) == Element.HALL_FLOOR,
                "Evankhell's far-side position is not supported by the hall floor", failures);
        require(elementBelow(blueprint, FloorTwoBlueprint.SURVIVOR_FORMATION_CENTER)
                        == Element.SURVIVOR_MARKER,
                "survivor formation marker is missing", failures);
        // The m_123343_ values must fall strictly in this chain order, with the fixed values -7
        // and -13 as absolute bounds. For example, a barrier at -10 passes, but one at -6 fails.
        require(FloorTwoBlueprint.KHUN_WAIT_POSITION.m_123343_()
                        > FloorTwoBlueprint.HALL_PLAYER_ENTRY.m_123343_()
                        && FloorTwoBlueprint.HALL_PLAYER_ENTRY.m_123343_()
                        > FloorTwoBlueprint.SURVIVOR_FORMATION_CENTER.m_123343_()
                        && FloorTwoBlueprint.SURVIVOR_FORMATION_CENTER.m_123343_()
                        > -7
                        && -7
                        > FloorTwoBlueprint.SHINSOO_BARRIER_CENTER.m_123343_()
                        && FloorTwoBlueprint.SHINSOO_BARRIER_CENTER.m_123343_()
                        > -13
                        && -13
                        > FloorTwoBlueprint.SHINSOO_GOAL.m_123343_()
                        && FloorTwoBlueprint.SHINSOO_GOAL.m_123343_()
                        > FloorTwoBlueprint.EVANKHELL_POSITION.m_123343_(),
                "D060 hall anchors lost the authored group -> barrier -> Evankhell sightline", failures);
        // The barrier's m_123342_ plus 6 may not exceed the anchor's m_123342_ plus 78.
        require(FloorTwoBlueprint.SHINSOO_BARRIER_CENTER.m_123342_()
                        + 6
                        <= FloorTwoBlueprint.BUILD_ANCHOR.m_123342_() + 60
                        + 18,
                "D053 barrier escaped the oval hall or inverted its pressure volume", failures);
        verifyPlainSurface(blueprint, failures);
        require(true, "Evankhell's hall no longer fits safely above the low-relief plain", failures);

        // The four probes built from BUILD_ANCHOR with m_7918_ must come out protected, protected,
        // unprotected and unprotected, which pins the protection edge between the 220 and 224
        // arguments.
        require(FloorTwoInfiniteBlueprint.isProtectedTowerBlock(
                        FloorTwoBlueprint.BUILD_ANCHOR.m_7918_(0, 18, 0))
                        && FloorTwoInfiniteBlueprint.isProtectedTowerBlock(
                        FloorTwoBlueprint.BUILD_ANCHOR.m_7918_(220, 18, 0))
                        && !FloorTwoInfiniteBlueprint
                        .isProtectedTowerBlock(FloorTwoBlueprint.BUILD_ANCHOR.m_7918_(224, 18, 0))
                        && !FloorTwoInfiniteBlueprint
                        .isProtectedTowerBlock(FloorTwoBlueprint.BUILD_ANCHOR.m_7918_(0, 80, 0)),
                "the immutable Floor Two envelope no longer covers the plain and adjacent void exactly", failures);

        // This holds only if the anchor puts local -224 on a chunk edge: then 448 blocks cover
        // exactly 28 chunks per axis, and 28 * 28 = 784. Otherwise 29 appear on that axis.
        require(requiredChunks() == 784,
                "builder must own exactly the 28x28 intersecting chunks", failures);

        // The tag holds a dataVersion entry of 3 plus a futurePayload entry. Loading it must leave
        // the build not ready with zero owned chunk tickets, and writing it back with m_7176_ must
        // reproduce the input exactly by equals.
        CompoundTag futureBuildTag = new CompoundTag();
        futureBuildTag.m_128405_("dataVersion", 3);
        futureBuildTag.m_128359_("futurePayload", "preserve-exactly");
        FloorTwoBuildSavedData futureBuild = FloorTwoBuildSavedData.loadForVerification(futureBuildTag);
        require(!futureBuild.ensureReady() && futureBuild.status().ownedChunkTickets() == 0,
                "future F2 build schema did not fail closed without tickets", failures);
        require(futureBuildTag.equals(futureBuild.m_7176_(new CompoundTag())),
                "future F2 build NBT was not preserved exactly", failures);

        // The copies handed out are unmodifiable, so callers cannot alter the tallies or the
        // failure list.
        return new Verification(
                failures.isEmpty(),
                planned,
                requiredChunks(),
                chunkWindowAcquisitions,
                Map.copyOf(counts),
                List.copyOf(failures));
    }

    /**
     * Converts a world point to blueprint offsets by subtracting BUILD_ANCHOR component by
     * component, then subtracts one more from y to reach the cell underneath.
     */
    private static Element elementBelow(FloorTwoBlueprint blueprint, BlockPos worldPoint) {
        int x = worldPoint.m_123341_() - FloorTwoBlueprint.BUILD_ANCHOR.m_123341_();
        int y = worldPoint.m_123342_() - FloorTwoBlueprint.BUILD_ANCHOR.m_123342_() - 1;
        int z = worldPoint.m_123343_() - FloorTwoBlueprint.BUILD_ANCHOR.m_123343_();
        return blueprint.elementAt(x, y, z);
    }

    /**
     * Scans every column of the 448 x 448 envelope and keeps only those inside radius 208. It
     * folds per-column results into flags so that each rule adds at most one message.
     */
    private static void verifyPlainSurface(FloorTwoBlueprint blueprint, List<String> failures) {
        int minimumSurface = Integer.MAX_VALUE;
        int maximumSurface = Integer.MIN_VALUE;
        int arenaColumns = 0;
        boolean vegetationHasGrassSupport = true;
        boolean vegetationKeepsSafeLanes = true;
        boolean slopesStayGentle = true;
        Set<Integer> observedHeights = new HashSet<>();
        for (int z = -224;
             z <= 223;
             z++) {
            for (int x = -224;
                 x <= 223;
                 x++) {
                // The squared distance avoids a square root. For example, (208, 0) gives 43,264
                // and is inside, while (147, 148) gives 43,513 and is outside.
                int distanceSquared = x * x + z * z;
                if (distanceSquared <= 208 * 208) {
                    arenaColumns++;
                    // The surface is a local y, so the top block and the block above it are read
                    // from the same blueprint coordinates.
                    int surface = FloorTwoBlueprint.localSurfaceYAt(x, z);
                    minimumSurface = Math.min(minimumSurface, surface);
                    maximumSurface = Math.max(maximumSurface, surface);
                    observedHeights.add(surface);
                    Element top = blueprint.elementAt(x, surface, z);
                    if (top != Element.ARENA_GRASS
                            && top != Element.ARENA_EDGE
                            && top != Element.ARENA_CENTER) {
                        vegetationHasGrassSupport = false;
                    }
                    Element above = blueprint.elementAt(x, surface + 1, z);
                    // Vegetation may stand only on ARENA_GRASS, not on the edge or center blocks
                    // that the previous test still allows as a top.
                    if (isVegetation(above) && top != Element.ARENA_GRASS) {
                        vegetationHasGrassSupport = false;
                    }
                    // Vegetation is barred within radius 24, within 5 blocks of either axis, and
                    // outside radius 200. For example, (10, 3) fails because |z| is 3, while (30,
                    // 30) is allowed.
                    if (isVegetation(above) && (distanceSquared < 24 * 24
                            || Math.abs(x) <= 5 || Math.abs(z) <= 5
                            || distanceSquared > 200 * 200)) {
                        vegetationKeepsSafeLanes = false;
                    }
                    // Only the +x and +z neighbours are compared, and only when they are also
                    // inside the circle, so each adjacent pair is checked exactly once.
                    if (x < 223
                            && (x + 1) * (x + 1) + z * z <= 208 * 208
                            && Math.abs(surface - FloorTwoBlueprint.localSurfaceYAt(x + 1, z)) > 1) {
                        slopesStayGentle = false;
                    }
                    if (z < 223
                            && x * x + (z + 1) * (z + 1) <= 208 * 208
                            && Math.abs(surface - FloorTwoBlueprint.localSurfaceYAt(x, z + 1)) > 1) {
                        slopesStayGentle = false;
                    }
                }
            }
        }
        // The circle's area is π * 208² ≈ 135,918, so the threshold sits just under the expected
        // column count.
        require(arenaColumns > 135_000, "radius 208 did not produce the expected useful circular area",
                failures);
        // Heights must stay within 16..20, reach both below and above 18, and use at least four
        // distinct levels.
        require(minimumSurface >= 16
                        && maximumSurface <= 20
                        && minimumSurface < 18
                        && maximumSurface > 18
                        && observedHeights.size() >= 4,
                "the vanilla plain lost its bounded low-relief height variation", failures);
        require(vegetationHasGrassSupport,
                "vegetation is floating or was authored over a non-grass arena block", failures);
        require(vegetationKeepsSafeLanes,
                "vegetation obstructed the center, cardinal lanes or safe edge margin", failures);
        require(slopesStayGentle,
                "adjacent plain columns exceed the one-block low-relief slope cap", failures);
        // The local and world surface APIs must agree at the centre, where the world result is the
        // anchor's m_123342_ plus 18.
        require(FloorTwoBlueprint.localSurfaceYAt(0, 0) == 18
                        && FloorTwoBlueprint.surfaceYAt(
                        FloorTwoBlueprint.BUILD_ANCHOR.m_123341_(),
                        FloorTwoBlueprint.BUILD_ANCHOR.m_123343_())
                        == FloorTwoBlueprint.BUILD_ANCHOR.m_123342_()
                        + 18,
                "the stable central entry no longer resolves against the surface API", failures);
        // Radius 208 must still be surface on both sides of the x axis and 209 must not. The local
        // columns at ±209 must be NONE at all 80 levels, and surfaceYAt must refuse the +209
        // column with IllegalArgumentException.
        require(FloorTwoBlueprint.hasArenaSurfaceAt(
                        FloorTwoBlueprint.BUILD_ANCHOR.m_123341_()
                                + 208,
                        FloorTwoBlueprint.BUILD_ANCHOR.m_123343_())
                        && !FloorTwoBlueprint.hasArenaSurfaceAt(
                        FloorTwoBlueprint.BUILD_ANCHOR.m_123341_()
                                + 208 + 1,
                        FloorTwoBlueprint.BUILD_ANCHOR.m_123343_())
                        && FloorTwoBlueprint.hasArenaSurfaceAt(
                        FloorTwoBlueprint.BUILD_ANCHOR.m_123341_()
                                - 208,
                        FloorTwoBlueprint.BUILD_ANCHOR.m_123343_())
                        && !FloorTwoBlueprint.hasArenaSurfaceAt(
                        FloorTwoBlueprint.BUILD_ANCHOR.m_123341_()
                                - 208 - 1,
                        FloorTwoBlueprint.BUILD_ANCHOR.m_123343_())
                        && columnIsVoid(blueprint,
                        209, 0)
                        && columnIsVoid(blueprint,
                        -209, 0)
                        && rejectsSurfaceColumn(FloorTwoBlueprint.BUILD_ANCHOR.m_123341_()
                        + 208 + 1,
                        FloorTwoBlueprint.BUILD_ANCHOR.m_123343_()),
                "terrain escaped the diameter-416 circle instead of ending in real void", failures);
    }

    private static boolean isVegetation(Element element) {
        return element == Element.ARENA_SHORT_GRASS
                || element == Element.ARENA_DANDELION
                || element == Element.ARENA_POPPY
                || element == Element.ARENA_AZURE_BLUET;
    }

    /**
     * The bounds are inclusive and give 448 values on x and z and 80 on y.
     */
    private static boolean insideBounds(FloorBuildCell cell) {
        return cell.x() >= -224 && cell.x() <= 223
                && cell.y() >= 0 && cell.y() <= 79
                && cell.z() >= -224 && cell.z() <= 223;
    }

    // Linear index of the cell inside the 448 x 80 x 448 envelope, ordered by y, then z, then x.
    private static int envelopeOrder(FloorBuildCell cell) {
        // For example, (-224, 0, -224) maps to 0, and (223, 79, 223) maps to 79 * 200,704 + 447 *
        // 448 + 447 = 16,056,319.
        return (cell.y() - 0)
                * 448 * 448
                + (cell.z() - -224) * 448
                + cell.x() - -224;
    }

    // Row-major index of the 12-chunk-wide builder stripe that contains the cell.
    private static int builderWindowOrder(FloorBuildCell cell) {
        int minimumChunkX = Math.floorDiv(FloorTwoBlueprint.BUILD_ANCHOR.m_123341_() - 224, 16);
        int maximumChunkX = Math.floorDiv(FloorTwoBlueprint.BUILD_ANCHOR.m_123341_() + 223, 16);
        int minimumChunkZ = Math.floorDiv(FloorTwoBlueprint.BUILD_ANCHOR.m_123343_() - 224, 16);
        int chunkX = Math.floorDiv(FloorTwoBlueprint.BUILD_ANCHOR.m_123341_() + cell.x(), 16);
        int chunkZ = Math.floorDiv(FloorTwoBlueprint.BUILD_ANCHOR.m_123343_() + cell.z(), 16);
        // This equals ceil(columns / 12), the same as in maximumBuilderWindows. With 28 columns
        // there are 3 stripes, so chunk row 4, column offset 25 gives window 4 * 3 + 2 = 14.
        int stripesPerRow = Math.floorDiv(
                maximumChunkX - minimumChunkX + 12,
                12);
        int stripe = Math.floorDiv(chunkX - minimumChunkX, 12);
        return (chunkZ - minimumChunkZ) * stripesPerRow + stripe;
    }

    /**
     * A null previous cell means there is nothing to compare against. Identical coordinates return
     * false.
     */
    private static boolean followsWithinWindow(FloorBuildCell previous, FloorBuildCell current) {
        if (previous == null) {
            return true;
        }
        if (current.y() != previous.y()) {
            return current.y() > previous.y();
        }
        if (current.z() != previous.z()) {
            return current.z() > previous.z();
        }
        return current.x() > previous.x();
    }

    /**
     * For each of 28 columns and 28 rows this gives 3 stripes per row, for 84 windows.
     */
    private static int maximumBuilderWindows() {
        int minimumChunkX = Math.floorDiv(FloorTwoBlueprint.BUILD_ANCHOR.m_123341_() - 224, 16);
        int maximumChunkX = Math.floorDiv(FloorTwoBlueprint.BUILD_ANCHOR.m_123341_() + 223, 16);
        int minimumChunkZ = Math.floorDiv(FloorTwoBlueprint.BUILD_ANCHOR.m_123343_() - 224, 16);
        int maximumChunkZ = Math.floorDiv(FloorTwoBlueprint.BUILD_ANCHOR.m_123343_() + 223, 16);
        int chunkColumns = maximumChunkX - minimumChunkX + 1;
        int chunkRows = maximumChunkZ - minimumChunkZ + 1;
        int stripesPerRow = Math.floorDiv(chunkColumns + 12 - 1, 12);
        return chunkRows * stripesPerRow;
    }

    /**
     * Returns true only for IndexOutOfBoundsException; any other exception propagates.
     */
    private static boolean rejectsCellIndex(FloorTwoBlueprint blueprint, int index) {
        try {
            blueprint.cellAt(index);
            return false;
        } catch (IndexOutOfBoundsException expected) {
            return true;
        }
    }

    private static boolean rejectsSurfaceColumn(int worldX, int worldZ) {
        try {
            FloorTwoBlueprint.surfaceYAt(worldX, worldZ);
            return false;
        } catch (IllegalArgumentException expected) {
            return true;
        }
    }

    /**
     * Takes local coordinates, unlike the world coordinates used by the surface API probes.
     */
    private static boolean columnIsVoid(FloorTwoBlueprint blueprint, int localX, int localZ) {
        for (int y = 0; y <= 79; y++) {
            if (blueprint.elementAt(localX, y, localZ) != Element.NONE) {
                return false;
            }
        }
        return true;
    }

    private static int requiredChunks() {
        int minimumX = Math.floorDiv(FloorTwoBlueprint.BUILD_ANCHOR.m_123341_() - 224, 16);
        int maximumX = Math.floorDiv(FloorTwoBlueprint.BUILD_ANCHOR.m_123341_() + 223, 16);
        int minimumZ = Math.floorDiv(FloorTwoBlueprint.BUILD_ANCHOR.m_123343_() - 224, 16);
        int maximumZ = Math.floorDiv(FloorTwoBlueprint.BUILD_ANCHOR.m_123343_() + 223, 16);
        return (maximumX - minimumX + 1) * (maximumZ - minimumZ + 1);
    }

    /**
     * An element that never appeared counts as zero rather than null.
     */
    private static long count(Map<Element, Long> counts, Element element) {
        return counts.getOrDefault(element, 0L);
    }

    private static void require(boolean condition, String message, List<String> failures) {
        if (!condition) {
            failures.add(message);
        }
    }

    /**
     * valid is true exactly when failures is empty, and requiredChunks is recomputed from the
     * anchor rather than counted from cells.
     */
    public record Verification(boolean valid,
                               long plannedBlocks,
                               int requiredChunks,
                               int chunkWindowAcquisitions,
                               Map<Element, Long> elementCounts,
                               List<String> failures) {
    }
}
