/*
 * Computes a floor layout from block position alone, without storing a grid. cellAt walks every
 * position of the 160×64×160 box by index. desiredStateAt asks elementAt which structural element
 * fills a position, then blockFor turns that element into a block state. elementAt runs its
 * feature tests in a fixed priority order, so where shapes overlap the earliest test wins. The
 * feature tests work in coordinates relative to BUILD_ANCHOR, using local copies of the
 * world-space landmarks that are computed once at class load.
 */
package br.com.zalrerix.tog.tower.floor.three;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildCell;
import br.com.zalrerix.tog.tower.floor.build.IncrementalFloorBlueprint;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FloorThreeBlueprint implements IncrementalFloorBlueprint {
    public static final int BLUEPRINT_VERSION = 1;
    public static final int MIN_X = -80;
    public static final int MAX_X = 79;
    public static final int MIN_Y = 0;
    public static final int MAX_Y = 63;
    public static final int MIN_Z = -80;
    public static final int MAX_Z = 79;
    /**
     * Bounds are inclusive, so WIDTH and DEPTH are 160, HEIGHT is 64 and CELL_COUNT is 160 × 64 ×
     * 160 = 1,638,400.
     */
    public static final int WIDTH = MAX_X - MIN_X + 1;
    public static final int HEIGHT = MAX_Y - MIN_Y + 1;
    public static final int DEPTH = MAX_Z - MIN_Z + 1;
    public static final int CELL_COUNT = WIDTH * HEIGHT * DEPTH;
    public static final int MAX_PLANNED_BLOCKS = 190_000;
    public static final BlockPos BUILD_ANCHOR = new BlockPos(0, 64, 0);
    /**
     * Each landmark's marker block is placed one below its stored height, as arenaElement,
     * relayElement and observatoryElement compare against y - 1.
     */
    public static final BlockPos ENTRY_CHECKPOINT = worldPoint(0, 13, -68);
    public static final BlockPos BROKEN_LIGHTHOUSE_ARENA_CENTER = worldPoint(0, 13, 0);
    public static final BlockPos BROKEN_LIGHTHOUSE_TEST_START = worldPoint(0, 13, -23);
    public static final BlockPos BROKEN_LIGHTHOUSE_TEST_FINISH = worldPoint(0, 13, 23);
    public static final BlockPos OBSERVATORY_ANCHOR = worldPoint(0, 43, 58);
    /**
     * List order matters: relayRoute links these nodes in this order, so reordering them changes
     * every path segment between them.
     */
    public static final List<BlockPos> RELAY_NODES = List.of(
            worldPoint(-52, 17, -42),
            worldPoint(0, 21, -56),
            worldPoint(52, 18, -42),
            worldPoint(60, 24, 8),
            worldPoint(32, 31, 50),
            worldPoint(0, 38, 48),
            worldPoint(-32, 28, 50),
            worldPoint(-60, 22, 8));

    /**
     * These must stay declared after BUILD_ANCHOR and the world landmarks, because static
     * initializers run in textual order and localPoint would otherwise read null fields.
     */
    private static final BlockPos LOCAL_ENTRY_CHECKPOINT = localPoint(ENTRY_CHECKPOINT);
    private static final BlockPos LOCAL_ARENA_CENTER = localPoint(BROKEN_LIGHTHOUSE_ARENA_CENTER);
    private static final BlockPos LOCAL_TEST_START = localPoint(BROKEN_LIGHTHOUSE_TEST_START);
    private static final BlockPos LOCAL_TEST_FINISH = localPoint(BROKEN_LIGHTHOUSE_TEST_FINISH);
    private static final BlockPos LOCAL_OBSERVATORY = localPoint(OBSERVATORY_ANCHOR);
    private static final List<BlockPos> LOCAL_RELAY_NODES = RELAY_NODES.stream().map(FloorThreeBlueprint::localPoint).toList();
    /**
     * relayRoute reads the LOCAL_ fields above, so this declaration must stay below them for the
     * same textual-order reason.
     */
    private static final List<BlockPos> LOCAL_RELAY_ROUTE = relayRoute();
    /**
     * Holds all 22 blocks that blockFor can return for a non-NONE element, and Set.of fails at
     * class load if an entry is listed twice.
     */
    private static final Set<Block> OWNED_BLOCKS = Set.of(
            Blocks.f_152559_, Blocks.f_152555_, Blocks.f_152589_, Blocks.f_50735_,
            Blocks.f_152593_, Blocks.f_50078_, Blocks.f_50745_, Blocks.f_50049_,
            Blocks.f_152507_, Blocks.f_152575_, Blocks.f_152509_, Blocks.f_152510_,
            Blocks.f_50378_, Blocks.f_50379_, Blocks.f_50386_, Blocks.f_152490_,
            Blocks.f_152498_, Blocks.f_50207_, Blocks.f_50209_, Blocks.f_50203_,
            Blocks.f_50723_, Blocks.f_152597_);

    @Override
    public int blueprintVersion() {
        return BLUEPRINT_VERSION;
    }

    @Override
    public int minX() {
        return MIN_X;
    }

    @Override
    public int maxX() {
        return MAX_X;
    }

    @Override
    public int minY() {
        return MIN_Y;
    }

    @Override
    public int maxY() {
        return MAX_Y;
    }

    @Override
    public int minZ() {
        return MIN_Z;
    }

    @Override
    public int maxZ() {
        return MAX_Z;
    }

    @Override
    public int cellCount() {
        return CELL_COUNT;
    }

    @Override
    public int maxPlannedBlocks() {
        return MAX_PLANNED_BLOCKS;
    }

    @Override
    public FloorBuildCell cellAt(int index) {
        // Valid indexes run from 0 to CELL_COUNT - 1.
        if (index < 0 || index >= CELL_COUNT) {
            throw new IndexOutOfBoundsException(index);
        }
        // X varies fastest, then Z, then Y. Index 160 gives localX 0, layer 1, localZ 1 and localY
        // 0, so cell (-80, 0, -79). Index 25600 starts the second horizontal layer at (-80, 1,
        // -80).
        int localX = index % WIDTH;
        int layer = index / WIDTH;
        int localZ = layer % DEPTH;
        int localY = layer / DEPTH;
        return new FloorBuildCell(MIN_X + localX, MIN_Y + localY, MIN_Z + localZ);
    }

    /**
     * Takes blueprint-local coordinates, and any position outside the box is always NONE.
     */
    public Element elementAt(int x, int y, int z) {
        if (!inside(x, y, z)) {
            return Element.NONE;
        }
        // Small landmarks such as relay pads and the observatory are tested before the broad
        // arena, path, lighthouse and archive shapes, so they override those shapes where the two
        // overlap.
        Element element = relayElement(x, y, z);
        if (element != Element.NONE) {
            return element;
        }
        element = observatoryElement(x, y, z);
        if (element != Element.NONE) {
            return element;
        }
        element = arenaElement(x, y, z);
        if (element != Element.NONE) {
            return element;
        }
        element = relayRouteElement(x, y, z);
        if (element != Element.NONE) {
            return element;
        }
        element = brokenLighthouseElement(x, y, z);
        if (element != Element.NONE) {
            return element;
        }
        element = archiveElement(x, y, z);
        if (element != Element.NONE) {
            return element;
        }
        return signalShardAt(x, y, z) ? Element.SIGNAL_SHARD : Element.NONE;
    }

    @Override
    public BlockState desiredStateAt(int x, int y, int z) {
        Element element = elementAt(x, y, z);
        // NONE becomes null here rather than the block blockFor would return for NONE.
        return element == Element.NONE ? null : blockFor(element, x, y, z);
    }

    public BlockState blockFor(Element element, int x, int y, int z) {
        // Deterministic per-position pick between two blocks for each element.
        int variation = Math.floorMod(x * 31 + y * 17 + z * 13, 100);
        // floorMod keeps variation in 0..99 for negative sums too. For example, (1, 0, 0) gives
        // 31, so a FOUNDATION cell takes the first block, while (-1, 0, 0) gives 69, which is not
        // below 68, so it takes the second.
        return switch (element) {
            case NONE -> Blocks.f_50016_.m_49966_();
            case FOUNDATION -> (variation < 68 ? Blocks.f_152555_ : Blocks.f_152559_).m_49966_();
            case ARCHIVE_FLOOR -> (variation < 76 ? Blocks.f_152559_ : Blocks.f_50735_).m_49966_();
            case ARCHIVE_FRAME -> (variation < 58 ? Blocks.f_152589_ : Blocks.f_152507_).m_49966_();
            case ARCHIVE_SHELF -> (variation < 72 ? Blocks.f_50078_ : Blocks.f_50745_).m_49966_();
            case ARCHIVE_SHELF_FRAME -> (variation < 76 ? Blocks.f_50049_ : Blocks.f_152593_).m_49966_();
            case RELAY_PATH -> (variation < 74 ? Blocks.f_152555_ : Blocks.f_152509_).m_49966_();
            case RELAY_BASE -> (variation < 64 ? Blocks.f_50378_ : Blocks.f_50379_).m_49966_();
            case RELAY_FRAME -> (variation < 62 ? Blocks.f_152575_ : Blocks.f_152507_).m_49966_();
            case RELAY_GLASS -> (variation < 70 ? Blocks.f_50209_ : Blocks.f_152498_).m_49966_();
            // All five marker elements share one block, so only their position tells them apart.
            case RELAY_CORE, CHECKPOINT, TEST_START, TEST_FINISH, OBSERVATORY_CORE ->
                    Blocks.f_50386_.m_49966_();
            case ARENA_FLOOR -> (variation < 76 ? Blocks.f_152597_ : Blocks.f_152555_).m_49966_();
            case ARENA_ACCENT -> (variation < 68 ? Blocks.f_152490_ : Blocks.f_50723_).m_49966_();
            case ARENA_FRAME -> (variation < 72 ? Blocks.f_152510_ : Blocks.f_50735_).m_49966_();
            case LIGHTHOUSE_FRAME -> (variation < 62 ? Blocks.f_152507_ : Blocks.f_50379_).m_49966_();
            case LIGHTHOUSE_GLASS -> (variation < 58 ? Blocks.f_152498_ : Blocks.f_50207_).m_49966_();
            case LIGHTHOUSE_BEAM, SIGNAL_SHARD, OBSERVATORY_GLASS ->
                    (variation < 68 ? Blocks.f_50209_ : Blocks.f_50203_).m_49966_();
            case OBSERVATORY_FLOOR -> (variation < 72 ? Blocks.f_50378_ : Blocks.f_152507_).m_49966_();
            case OBSERVATORY_FRAME -> (variation < 70 ? Blocks.f_50379_ : Blocks.f_50735_).m_49966_();
        };
    }

    @Override
    public Set<Block> ownedBlocks() {
        return OWNED_BLOCKS;
    }

    /**
     * Nodes are tested in list order and the first match is returned. Each pad's floor is one
     * below the node. On that floor layer is a radius-4 disc (radius² ≤ 16) with the core at its
     * centre, and above it stand axis columns three out for six layers, a glass ring (radius² 8 to
     * 13) on layers 2 to 4, and a cap on layer 7.
     */
    private Element relayElement(int x, int y, int z) {
        for (BlockPos node : LOCAL_RELAY_NODES) {
            int dx = x - node.m_123341_();
            int dz = z - node.m_123343_();
            int floor = node.m_123342_() - 1;
            int radiusSquared = dx * dx + dz * dz;
            if (y == floor && dx == 0 && dz == 0) {
                return Element.RELAY_CORE;
            }
            if (y == floor && radiusSquared <= 16) {
                return Element.RELAY_BASE;
            }
            // Columns are tested before glass because column cells have radius² 9, which also lies
            // inside the glass band.
            if (y >= floor + 1 && y <= floor + 6 && isRelayColumn(dx, dz)) {
                return Element.RELAY_FRAME;
            }
            if (y >= floor + 2 && y <= floor + 4 && radiusSquared >= 8 && radiusSquared <= 13) {
                return Element.RELAY_GLASS;
            }
            // The cap keeps the outer ring (radius² 9 to 16) and a three-wide cross through the
            // centre, and leaves the cells between open.
            if (y == floor + 7 && radiusSquared <= 16 && (radiusSquared >= 9 || Math.abs(dx) <= 1 || Math.abs(dz) <= 1)) {
                return Element.RELAY_FRAME;
            }
        }
        return Element.NONE;
    }

    private Element observatoryElement(int x, int y, int z) {
        int dx = x - LOCAL_OBSERVATORY.m_123341_();
        int dz = z - LOCAL_OBSERVATORY.m_123343_();
        int floor = LOCAL_OBSERVATORY.m_123342_() - 1;
        int radiusSquared = dx * dx + dz * dz;
        if (y == floor && dx == 0 && dz == 0) {
            return Element.OBSERVATORY_CORE;
        }
        // The floor is a radius-10 disc around the core, one layer below the anchor height.
        if (y == floor && radiusSquared <= 100) {
            return Element.OBSERVATORY_FLOOR;
        }
        if (y >= floor + 1 && y <= floor + 9 && isObservatoryColumn(dx, dz)) {
            return Element.OBSERVATORY_FRAME;
        }
        // The dome shrinks by one per layer. At floor + 6 the shell spans radius² 81 to 121, and
        // at floor + 10 it narrows to 25 to 49. Columns are tested first, so they cut through the
        // lower dome layers.
        if (y >= floor + 6 && y <= floor + 10) {
            int ellipseRadius = 11 - (y - (floor + 6));
            int inner = Math.max(0, ellipseRadius - 2);
            if (radiusSquared <= ellipseRadius * ellipseRadius && radiusSquared >= inner * inner) {
                // Cells whose x + z + y is divisible by 4 become frame ribs, and the rest become
                // glass.
                return Math.floorMod(x + z + y, 4) == 0 ? Element.OBSERVATORY_FRAME : Element.OBSERVATORY_GLASS;
            }
        }
        return Element.NONE;
    }

    /**
     * The four marker checks come first so that the test start at z = -23, which lies inside the
     * floor's accent rim, keeps its own element.
     */
    private Element arenaElement(int x, int y, int z) {
        int radiusSquared = x * x + z * z;
        if (x == LOCAL_ENTRY_CHECKPOINT.m_123341_()
                && y == LOCAL_ENTRY_CHECKPOINT.m_123342_() - 1
                && z == LOCAL_ENTRY_CHECKPOINT.m_123343_()) {
            return Element.CHECKPOINT;
        }
        if (x == LOCAL_ARENA_CENTER.m_123341_()
                && y == LOCAL_ARENA_CENTER.m_123342_() - 1
                && z == LOCAL_ARENA_CENTER.m_123343_()) {
            return Element.ARENA_ACCENT;
        }
        if (x == LOCAL_TEST_START.m_123341_()
                && y == LOCAL_TEST_START.m_123342_() - 1
                && z == LOCAL_TEST_START.m_123343_()) {
            return Element.TEST_START;
        }
        if (x == LOCAL_TEST_FINISH.m_123341_()
                && y == LOCAL_TEST_FINISH.m_123342_() - 1
                && z == LOCAL_TEST_FINISH.m_123343_()) {
            return Element.TEST_FINISH;
        }
        // The floor layer is y 12, one below the arena centre. Inside radius 18 it is floor except
        // where |x| + |z| is a multiple of 11, and the band from 18 to 26 is all accent.
        if (y == 12 && radiusSquared <= 26 * 26) {
            return radiusSquared < 18 * 18 && Math.floorMod(Math.abs(x) + Math.abs(z), 11) != 0
                    ? Element.ARENA_FLOOR : Element.ARENA_ACCENT;
        }
        // A wall ring of radius 27 to 29 fills four layers above the floor, with gaps wherever the
        // hash modulo 13 is 2 or less.
        if (y >= 13 && y <= 16 && radiusSquared >= 27 * 27 && radiusSquared <= 29 * 29
                && Math.floorMod(x * 5 + z * 7, 13) > 2) {
            return Element.ARENA_FRAME;
        }
        return Element.NONE;
    }

    /**
     * Each column is sampled at its centre (x + 0.5, z + 0.5) against every segment in order. A
     * column within squared distance 2.8 of a segment gets a path block at that segment's
     * interpolated height. A column near several segments can therefore hold blocks at several
     * heights.
     */
    private Element relayRouteElement(int x, int y, int z) {
        for (int index = 0; index < LOCAL_RELAY_ROUTE.size() - 1; index++) {
            BlockPos start = LOCAL_RELAY_ROUTE.get(index);
            BlockPos end = LOCAL_RELAY_ROUTE.get(index + 1);
            double distance = distanceToSegmentSquared(x + 0.5, z + 0.5,
                    start.m_123341_(), start.m_123343_(), end.m_123341_(), end.m_123343_());
            if (distance > 2.8) {
                continue;
            }
            double progress = segmentProgress(x + 0.5, z + 0.5,
                    start.m_123341_(), start.m_123343_(), end.m_123341_(), end.m_123343_());
            // Height moves linearly from the start's floor (y - 1) toward the end's and is
            // rounded. On the first leg, from local (0, 13, -68) to (-52, 17, -42), a column
            // halfway along gets 12 + 0.5 × 4 = 14.
            int pathY = (int) Math.round(start.m_123342_() - 1 + progress * (end.m_123342_() - start.m_123342_()));
            if (y == pathY) {
                return Element.RELAY_PATH;
            }
        }
        return Element.NONE;
    }

    private Element brokenLighthouseElement(int x, int y, int z) {
        int radiusSquared = x * x + z * z;
        // The shaft covers the 3×3 square around the axis (radius² ≤ 2) from y 14 to 57. Layers
        // where y mod 11 is 8 to 10 are left out, making three-layer gaps, and layers divisible by
        // 6 are frame.
        if (radiusSquared <= 2 && y >= 14 && y <= 57 && Math.floorMod(y, 11) <= 7) {
            return y % 6 == 0 ? Element.LIGHTHOUSE_FRAME : Element.LIGHTHOUSE_BEAM;
        }
        // The three rings have radius 14, 22 and 31 at heights 27, 37 and 47. Each is three blocks
        // thick both radially and vertically, with frame in the middle layer and glass above and
        // below, and gaps where the hash modulo 17 is 4 or less.
        int[] rings = {14, 22, 31};
        int[] heights = {27, 37, 47};
        for (int ring = 0; ring < rings.length; ring++) {
            int radius = rings[ring];
            int ringY = heights[ring];
            if (Math.abs(y - ringY) <= 1 && radiusSquared >= (radius - 1) * (radius - 1)
                    && radiusSquared <= (radius + 1) * (radius + 1)
                    && Math.floorMod(x * 7 + z * 11 + ring * 5, 17) > 4) {
                return y == ringY ? Element.LIGHTHOUSE_FRAME : Element.LIGHTHOUSE_GLASS;
            }
        }
        // Outer ribs run at radius 30 to 32 from y 18 to 47, only along nearRadialRib lines, and
        // skip cells whose hash modulo 9 is zero. The radius-31 ring is tested first and wins
        // where they meet.
        if (radiusSquared >= 30 * 30 && radiusSquared <= 32 * 32 && y >= 18 && y <= 47
                && nearRadialRib(x, z) && Math.floorMod(y + Math.abs(x) + Math.abs(z), 9) != 0) {
            return Element.LIGHTHOUSE_FRAME;
        }
        return Element.NONE;
    }

    /**
     * The archive is an annulus from radius 31 to 74. It has a foundation at y 8, rib supports
     * from y 4 to 7 near the rim, gallery floors at 10, 24 and 38, a rim wall from radius 72 to
     * 76, and shelving between the floors.
     */
    private Element archiveElement(int x, int y, int z) {
        int radiusSquared = x * x + z * z;
        boolean ring = radiusSquared >= 31 * 31 && radiusSquared <= 74 * 74;
        if (y == MIN_Y + 8 && ring) {
            return Element.FOUNDATION;
        }
        if (y >= MIN_Y + 4 && y <= MIN_Y + 7 && radiusSquared >= 66 * 66 && radiusSquared <= 74 * 74
                && nearRadialRib(x, z)) {
            return Element.FOUNDATION;
        }
        if ((y == MIN_Y + 10 || y == MIN_Y + 24 || y == MIN_Y + 38) && ring && !isMajorCorridor(x, z)) {
            return Element.ARCHIVE_FLOOR;
        }
        // The wall is solid at y 8 to 11 and 51 to 54, banded at y 24, 25, 38 and 39, and ribbed
        // elsewhere. Where it overlaps the ring up to radius 74, the foundation and floor tests
        // above take precedence.
        if (radiusSquared >= 72 * 72 && radiusSquared <= 76 * 76 && y >= MIN_Y + 8 && y <= MIN_Y + 54
                && (y <= MIN_Y + 11 || y >= MIN_Y + 51 || Math.floorMod(y - 10, 14) <= 1 || nearRadialRib(x, z))) {
            return Element.ARCHIVE_FRAME;
        }
        int floorY = galleryFloorBelow(y);
        // Shelves exist only in the eleven layers above a gallery floor, inside the ring, away
        // from the corridors and on a shelf plane.
        if (floorY < 0 || !ring || isMajorCorridor(x, z) || !isShelfPlane(x, z)) {
            return Element.NONE;
        }
        // local runs from 1 to 11. Layers 1, 4, 8 and 11 are shelf frame, and layers 2, 3, 5, 6,
        // 7, 9 and 10 are shelf.
        int local = y - floorY;
        return local == 1 || local == 11 || Math.floorMod(local, 4) == 0
                ? Element.ARCHIVE_SHELF_FRAME : Element.ARCHIVE_SHELF;
    }

    /**
     * Scatters shards between y 16 and 60 and radius 10 to 66, where the hash hits about one
     * position in 257.
     */
    private boolean signalShardAt(int x, int y, int z) {
        if (y < 16 || y > 60) {
            return false;
        }
        int radiusSquared = x * x + z * z;
        return radiusSquared >= 10 * 10 && radiusSquared <= 66 * 66
                && Math.floorMod(x * 37 + y * 23 + z * 19, 257) == 0;
    }

    /**
     * Returns -1 as a sentinel, which archiveElement treats as no shelf. The bands stop before the
     * next floor, so y 22, 23, 36, 37 and 50 upward get no shelves.
     */
    private static int galleryFloorBelow(int y) {
        if (y >= MIN_Y + 11 && y <= MIN_Y + 21) {
            return MIN_Y + 10;
        }
        if (y >= MIN_Y + 25 && y <= MIN_Y + 35) {
            return MIN_Y + 24;
        }
        if (y >= MIN_Y + 39 && y <= MIN_Y + 49) {
            return MIN_Y + 38;
        }
        return -1;
    }

    /**
     * Shelves run in two-block-thick planes every 12 blocks. Where |x| > |z| the planes sit at
     * fixed z, and elsewhere at fixed x. Offsets are counted from MIN_Z and MIN_X, so planes fall
     * at -80, -79, -68, -67 and so on.
     */
    private static boolean isShelfPlane(int x, int z) {
        if (Math.abs(x) > Math.abs(z)) {
            return Math.floorMod(z - MIN_Z, 12) <= 1;
        }
        return Math.floorMod(x - MIN_X, 12) <= 1;
    }

    /**
     * Keeps lanes open nine wide along each axis and wherever x - z or x + z is within 2 of zero.
     */
    private static boolean isMajorCorridor(int x, int z) {
        return Math.abs(x) <= 4 || Math.abs(z) <= 4
                || Math.abs(x - z) <= 2 || Math.abs(x + z) <= 2;
    }

    /**
     * Covers eight lines through the origin, each three cells wide in its formula: the axes, the
     * diagonals and the slopes ±2 and ±1/2, giving sixteen spokes.
     */
    private static boolean nearRadialRib(int x, int z) {
        return Math.abs(x) <= 1 || Math.abs(z) <= 1
                || Math.abs(x - z) <= 1 || Math.abs(x + z) <= 1
                || Math.abs(2 * x - z) <= 1 || Math.abs(2 * x + z) <= 1
                || Math.abs(x - 2 * z) <= 1 || Math.abs(x + 2 * z) <= 1;
    }

    private static boolean isRelayColumn(int dx, int dz) {
        // Places four single columns three blocks out along the axes.
        return (Math.abs(dx) == 3 && dz == 0) || (dx == 0 && Math.abs(dz) == 3);
    }

    private static boolean isObservatoryColumn(int dx, int dz) {
        // Places sixteen columns: a three-wide group at distance 8 on each axis, plus one at each
        // (±6, ±6) corner.
        return (Math.abs(dx) == 8 && Math.abs(dz) <= 1)
                || (Math.abs(dz) == 8 && Math.abs(dx) <= 1)
                || (Math.abs(dx) == 6 && Math.abs(dz) == 6);
    }

    /**
     * The route runs entry checkpoint, the eight relay nodes, the observatory, then the test
     * finish, giving ten segments. List.copyOf makes the result unmodifiable.
     */
    private static List<BlockPos> relayRoute() {
        List<BlockPos> route = new ArrayList<>(RELAY_NODES.size() + 3);
        route.add(LOCAL_ENTRY_CHECKPOINT);
        route.addAll(LOCAL_RELAY_NODES);
        route.add(LOCAL_OBSERVATORY);
        route.add(LOCAL_TEST_FINISH);
        return List.copyOf(route);
    }

    /**
     * Projects the point onto the segment as a fraction of its length, clamped to 0..1 so that
     * points past either end snap to the nearer endpoint. A zero-length segment returns 0 instead
     * of dividing by zero.
     */
    private static double segmentProgress(double x, double z,
            double startX, double startZ, double endX, double endZ) {
        double deltaX = endX - startX;
        double deltaZ = endZ - startZ;
        double lengthSquared = deltaX * deltaX + deltaZ * deltaZ;
        if (lengthSquared == 0.0) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0,
                ((x - startX) * deltaX + (z - startZ) * deltaZ) / lengthSquared));
    }

    /**
     * Measures squared distance to the nearest point on the segment in the horizontal plane only,
     * which lets callers compare against a squared threshold without a square root.
     */
    private static double distanceToSegmentSquared(double x, double z,
            double startX, double startZ, double endX, double endZ) {
        double progress = segmentProgress(x, z, startX, startZ, endX, endZ);
        double nearestX = startX + progress * (endX - startX);
        double nearestZ = startZ + progress * (endZ - startZ);
        double deltaX = x - nearestX;
        double deltaZ = z - nearestZ;
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    private static boolean inside(int x, int y, int z) {
        return x >= MIN_X && x <= MAX_X && y >= MIN_Y && y <= MAX_Y && z >= MIN_Z && z <= MAX_Z;
    }

    private static BlockPos worldPoint(int x, int y, int z) {
        return BUILD_ANCHOR.m_7918_(x, y, z);
    }

    /**
     * Subtracts BUILD_ANCHOR component-wise, giving the blueprint-local positions that the feature
     * tests compare with.
     */
    private static BlockPos localPoint(BlockPos worldPoint) {
        return new BlockPos(worldPoint.m_123341_() - BUILD_ANCHOR.m_123341_(),
                worldPoint.m_123342_() - BUILD_ANCHOR.m_123342_(),
                worldPoint.m_123343_() - BUILD_ANCHOR.m_123343_());
    }

    /**
     * Every value except NONE gets a block in blockFor, while NONE means desiredStateAt leaves the
     * position unplaced.
     */
    public enum Element {
        NONE,
        FOUNDATION,
        ARCHIVE_FLOOR,
        ARCHIVE_FRAME,
        ARCHIVE_SHELF,
        ARCHIVE_SHELF_FRAME,
        RELAY_PATH,
        RELAY_BASE,
        RELAY_FRAME,
        RELAY_GLASS,
        RELAY_CORE,
        CHECKPOINT,
        ARENA_FLOOR,
        ARENA_ACCENT,
        ARENA_FRAME,
        TEST_START,
        TEST_FINISH,
        LIGHTHOUSE_FRAME,
        LIGHTHOUSE_GLASS,
        LIGHTHOUSE_BEAM,
        SIGNAL_SHARD,
        OBSERVATORY_FLOOR,
        OBSERVATORY_FRAME,
        OBSERVATORY_GLASS,
        OBSERVATORY_CORE
    }
}
