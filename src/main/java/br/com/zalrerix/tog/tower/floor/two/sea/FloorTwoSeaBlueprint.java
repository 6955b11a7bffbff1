/*
 * Decides, as a pure function of local coordinates, which block each cell of a 112×68×112 box
 * around a fixed world anchor should hold. authoredElementAt sorts a cell into an Element by
 * testing regions in a fixed priority order. blockFor then turns that Element into a BlockState,
 * using a coordinate hash for variety. During static initialisation, createAuthoredCells walks the
 * box twice and packs every non-NONE cell into an int, which cellAt unpacks by index. Static
 * helpers test world positions against the build box and the water cylinder.
 */
package br.com.zalrerix.tog.tower.floor.two.sea;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildCell;
import br.com.zalrerix.tog.tower.floor.build.IncrementalFloorBlueprint;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Floor Two's enclosed sea: a walled cylindrical water chamber with reefs, an entry frame and an
 * exit-bubble pedestal, topped by an airlock with a docking deck.
 */
public final class FloorTwoSeaBlueprint implements IncrementalFloorBlueprint {

    public static final int BLUEPRINT_VERSION = 1;

    /**
     * Bounds are inclusive and relative to BUILD_ANCHOR. WIDTH and DEPTH are 112 and HEIGHT is 68,
     * so ENVELOPE_CELL_COUNT is 852,992; only authored cells become placement cells.
     */
    public static final int MIN_X = -56;
    public static final int MAX_X = 55;
    public static final int MIN_Y = 0;
    public static final int MAX_Y = 67;
    public static final int MIN_Z = -56;
    public static final int MAX_Z = 55;
    public static final int WIDTH = MAX_X - MIN_X + 1;
    public static final int HEIGHT = MAX_Y - MIN_Y + 1;
    public static final int DEPTH = MAX_Z - MIN_Z + 1;
    public static final int ENVELOPE_CELL_COUNT = WIDTH * HEIGHT * DEPTH;
    /**
     * Capacity of the scratch array in createAuthoredCells; more authored cells than this throws
     * during static initialisation.
     */
    public static final int MAX_PLANNED_BLOCKS = 700_000;

    /**
     * Radii are compared with cell-centre distances. For INNER_RADIUS 52, cell x=51, z=0 gives
     * 51.5² + 0.5² = 2652.5 < 2704 (interior) and x=52 gives 2756.5 (wall). For OUTER_RADIUS 56,
     * x=55 gives 3080.5 ≤ 3136 (still wall).
     */
    public static final int OUTER_RADIUS = 56;
    public static final int INNER_RADIUS = 52;
    /**
     * Layers: y 0..2 foundation, y 3 floor, y 4..57 interior, y 58..60 ceiling, with 60 as trim.
     */
    public static final int SEA_FLOOR_Y = 3;
    public static final int SEA_CEILING_MIN_Y = 58;
    public static final int SEA_CEILING_MAX_Y = 60;

    /**
     * World position of local (0,0,0); BUILD_MIN and BUILD_MAX work out to (1992,32,1992) and
     * (2103,99,2103).
     */
    public static final BlockPos BUILD_ANCHOR = new BlockPos(2048, 32, 2048);
    public static final BlockPos BUILD_MIN = BUILD_ANCHOR.m_7918_(MIN_X, MIN_Y, MIN_Z);
    public static final BlockPos BUILD_MAX = BUILD_ANCHOR.m_7918_(MAX_X, MAX_Y, MAX_Z);

    /**
     * Each alias pair refers to the same BlockPos. EXIT_BUBBLE_ANCHOR shares x 34 and z 29 with
     * the pedestal centre in bubblePedestalElement and sits 18 above the floor layer.
     */
    public static final BlockPos SUBMERGED_ENTRY = worldPoint(0, 31, -43);
    public static final BlockPos ENTRY = SUBMERGED_ENTRY;
    public static final BlockPos EXIT_BUBBLE_ANCHOR = worldPoint(34, 21, 29);
    public static final BlockPos BUBBLE_POSITION = EXIT_BUBBLE_ANCHOR;
    public static final BlockPos AIRLOCK_ENTRY = worldPoint(0, 62, 0);
    public static final BlockPos AIRLOCK_POSITION = AIRLOCK_ENTRY;
    public static final BlockPos FUTURE_SHIP_BERTH = worldPoint(0, 62, -31);

    private static final double OUTER_RADIUS_SQUARED = (double) OUTER_RADIUS * OUTER_RADIUS;
    private static final double INNER_RADIUS_SQUARED = (double) INNER_RADIUS * INNER_RADIUS;
    /**
     * Packing layout: 7 bits of x offset, 7 bits of z offset, then the y offset from bit 14. Seven
     * bits hold 0..127, so WIDTH and DEPTH must stay at most 128 or packed cells collide.
     */
    private static final int X_BITS = 7;
    private static final int Z_SHIFT = X_BITS;
    private static final int Y_SHIFT = X_BITS + X_BITS;

    /** Deterministic coral reefs: x, z, radius, height. */
    private static final int[][] REEFS = {
            {-35, -24, 6, 10}, {-27, 24, 7, 12}, {18, -23, 6, 9},
            {30, 8, 8, 14}, {3, 31, 5, 8}, {-12, -2, 7, 11}
    };

    /**
     * Holds every non-air block blockFor can return, but not air. Set.of gives an immutable set
     * and throws on duplicate entries during static initialisation.
     */
    private static final Set<Block> OWNED_BLOCKS = Set.of(
            Blocks.f_49990_, Blocks.f_152555_, Blocks.f_152559_, Blocks.f_152589_,
            Blocks.f_152593_, Blocks.f_50379_, Blocks.f_50377_, Blocks.f_50378_,
            Blocks.f_50386_, Blocks.f_50209_, Blocks.f_50203_, Blocks.f_152498_,
            Blocks.f_152544_, Blocks.f_152490_, Blocks.f_50296_, Blocks.f_50580_,
            Blocks.f_50582_, Blocks.f_50583_, Blocks.f_50472_, Blocks.f_50470_,
            Blocks.f_152507_, Blocks.f_152575_);

    /**
     * Must stay after REEFS and BUILD_ANCHOR, which createAuthoredCells reads; static fields
     * initialise in textual order, so declaring it earlier would find them null.
     */
    private static final int[] AUTHORED_CELLS = createAuthoredCells();
    public static final int CELL_COUNT = AUTHORED_CELLS.length;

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
        // Index order is the emission order of createAuthoredCells: all non-water cells come
        // before any water cell.
        if (index < 0 || index >= CELL_COUNT) {
            throw new IndexOutOfBoundsException(index);
        }
        int packed = AUTHORED_CELLS[index];
        // Worked unpack: local (0,31,-43) packs to (31<<14)|(13<<7)|56 = 509624. Masking with 127
        // gives 56, so x=0; shifting by 7 and masking gives 13, so z=-43; shifting by 14 gives 31,
        // so y=31.
        int x = packed & ((1 << X_BITS) - 1);
        int z = (packed >>> Z_SHIFT) & ((1 << X_BITS) - 1);
        int y = packed >>> Y_SHIFT;
        return new FloorBuildCell(MIN_X + x, MIN_Y + y, MIN_Z + z);
    }

    /** Returns only authored sea elements; omitted positions are excluded rather than air. */
    public Element elementAt(int x, int y, int z) {
        return authoredElementAt(x, y, z);
    }

    @Override
    public BlockState desiredStateAt(int x, int y, int z) {
        // null covers both cells outside the box and unauthored cells, whereas CLEAR_AIR yields an
        // air state to place.
        Element element = elementAt(x, y, z);
        return element == Element.NONE ? null : blockFor(element, x, y, z);
    }

    /**
     * Simple deterministic patterning gives corals, walls and glass visual breakup without
     * randomness.
     */
    public BlockState blockFor(Element element, int x, int y, int z) {
        // variation lies in 0..99, so each threshold is roughly a percentage. At (0,0,0) it is 0
        // and every element takes its first block. The switch must cover every Element, so a new
        // constant needs a case here.
        int variation = Math.floorMod(x * 31 + y * 17 + z * 13, 100);
        return switch (element) {
            case NONE, CLEAR_AIR -> Blocks.f_50016_.m_49966_();
            case WATER -> Blocks.f_49990_.m_49966_();
            case FOUNDATION -> variation < 72 ? Blocks.f_152555_.m_49966_()
                    : Blocks.f_152559_.m_49966_();
            case SEA_FLOOR -> variation < 56 ? Blocks.f_50379_.m_49966_()
                    : variation < 83 ? Blocks.f_50377_.m_49966_()
                    : Blocks.f_152544_.m_49966_();
            case CHAMBER_WALL -> variation < 64 ? Blocks.f_152589_.m_49966_()
                    : Blocks.f_50379_.m_49966_();
            case CHAMBER_TRIM -> variation < 72 ? Blocks.f_50378_.m_49966_()
                    : Blocks.f_152593_.m_49966_();
            case CHAMBER_GLASS -> variation < 78 ? Blocks.f_50209_.m_49966_()
                    : Blocks.f_152498_.m_49966_();
            case SEA_LIGHT -> Blocks.f_50386_.m_49966_();
            case CEILING -> variation < 78 ? Blocks.f_50379_.m_49966_()
                    : Blocks.f_152559_.m_49966_();
            case REEF_STONE -> variation < 44 ? Blocks.f_50377_.m_49966_()
                    : variation < 76 ? Blocks.f_152544_.m_49966_()
                    : Blocks.f_50296_.m_49966_();
            case REEF_CORAL -> variation < 34 ? Blocks.f_50580_.m_49966_()
                    : variation < 67 ? Blocks.f_50582_.m_49966_()
                    : Blocks.f_50583_.m_49966_();
            case ENTRY_FRAME -> variation < 74 ? Blocks.f_50378_.m_49966_()
                    : Blocks.f_152593_.m_49966_();
            case BUBBLE_PEDESTAL -> variation < 62 ? Blocks.f_152490_.m_49966_()
                    : Blocks.f_50386_.m_49966_();
            case AIRLOCK_FLOOR -> variation < 76 ? Blocks.f_50472_.m_49966_()
                    : Blocks.f_50378_.m_49966_();
            case AIRLOCK_FRAME -> variation < 64 ? Blocks.f_152507_.m_49966_()
                    : Blocks.f_50379_.m_49966_();
            case AIRLOCK_GLASS -> variation < 72 ? Blocks.f_50203_.m_49966_()
                    : Blocks.f_50209_.m_49966_();
            case DOCK_FLOOR -> variation < 72 ? Blocks.f_50470_.m_49966_()
                    : Blocks.f_152575_.m_49966_();
        };
    }

    @Override
    public Set<Block> ownedBlocks() {
        return OWNED_BLOCKS;
    }

    public static boolean containsWorldPosition(BlockPos position) {
        return position.m_123341_() >= BUILD_MIN.m_123341_() && position.m_123341_() <= BUILD_MAX.m_123341_()
                && position.m_123342_() >= BUILD_MIN.m_123342_() && position.m_123342_() <= BUILD_MAX.m_123342_()
                && position.m_123343_() >= BUILD_MIN.m_123343_() && position.m_123343_() <= BUILD_MAX.m_123343_();
    }

    /**
     * The habitable liquid: a cylinder around the build anchor, between the sea floor and the
     * ceiling. Takes continuous world coordinates.
     */
    public static boolean insideWaterVolume(double worldX, double worldY, double worldZ) {
        double dx = worldX - BUILD_ANCHOR.m_123341_();
        double dz = worldZ - BUILD_ANCHOR.m_123343_();
        double relativeY = worldY - BUILD_ANCHOR.m_123342_();
        // Matches the chamber interior: y 4..57 relative to the anchor and strictly inside radius
        // 52. That includes interior cells taken by reefs, the entry frame or the pedestal, not
        // only WATER cells.
        return relativeY >= SEA_FLOOR_Y + 1
                && relativeY < SEA_CEILING_MIN_Y
                && dx * dx + dz * dz < INNER_RADIUS_SQUARED;
    }

    public static boolean insideSwimVolume(BlockPos position) {
        // Testing the block centre uses the same point as horizontalDistanceSquared. Anchor +
        // (51,4,0) passes and anchor + (52,4,0) fails, as does any block at y 3 (3.5 < 4).
        return insideWaterVolume(position.m_123341_() + 0.5D,
                position.m_123342_() + 0.5D, position.m_123343_() + 0.5D);
    }

    private static Element authoredElementAt(int x, int y, int z) {
        if (!inside(x, y, z)) {
            return Element.NONE;
        }

        // The airlock is tested first because it lies at y 61..67, above the SEA_CEILING_MAX_Y
        // cut-off below; airlockElement returns NONE for every y under 61.
        Element airlock = airlockElement(x, y, z);
        if (airlock != Element.NONE) {
            return airlock;
        }

        double distanceSquared = horizontalDistanceSquared(x, z);
        boolean envelope = distanceSquared <= OUTER_RADIUS_SQUARED;
        if (!envelope || y > SEA_CEILING_MAX_Y) {
            return Element.NONE;
        }
        if (y <= SEA_FLOOR_Y - 1) {
            return Element.FOUNDATION;
        }
        // The floor layer and the ceiling layers are decided before the inner-radius test, so they
        // reach out under and over the wall ring to the outer radius.
        if (y == SEA_FLOOR_Y) {
            Element pedestal = bubblePedestalElement(x, y, z);
            if (pedestal != Element.NONE) {
                return pedestal;
            }
            return floorElement(x, z);
        }
        if (y >= SEA_CEILING_MIN_Y) {
            return ceilingElement(x, y, z);
        }
        // From here y is 4..57, and any cell at or beyond the inner radius is wall.
        if (distanceSquared >= INNER_RADIUS_SQUARED) {
            return wallElement(x, y, z);
        }

        // Priority among interior features is entry over pedestal over reef; water fills whatever
        // remains.
        Element entry = entryElement(x, y, z);
        if (entry != Element.NONE) {
            return entry;
        }
        Element pedestal = bubblePedestalElement(x, y, z);
        if (pedestal != Element.NONE) {
            return pedestal;
        }
        Element reef = reefElement(x, y, z);
        if (reef != Element.NONE) {
            return reef;
        }
        return Element.WATER;
    }

    private static Element floorElement(int x, int z) {
        // Two of every 37 hash values become lights, and x+z multiples of 19 draw diagonal trim
        // lines.
        int light = Math.floorMod(x * 7 + z * 11, 37);
        if (light == 0 || light == 1) {
            return Element.SEA_LIGHT;
        }
        return Math.floorMod(x + z, 19) == 0 ? Element.CHAMBER_TRIM : Element.SEA_FLOOR;
    }

    private static Element wallElement(int x, int y, int z) {
        // Four trim bands carry scattered lights. Elsewhere, glass appears only where y mod 8 is
        // 0..4 within 15..49 (for example y 16..20 but not 21..23) and the column hash mod 19 is
        // 0..2.
        if (y == 10 || y == 26 || y == 42 || y == 56) {
            return Math.floorMod(x * 3 + z * 5, 13) <= 1
                    ? Element.SEA_LIGHT : Element.CHAMBER_TRIM;
        }
        if (y >= 15 && y <= 49 && Math.floorMod(y, 8) <= 4
                && Math.floorMod(x * 7 + z * 11, 19) <= 2) {
            return Element.CHAMBER_GLASS;
        }
        return Element.CHAMBER_WALL;
    }

    private static Element ceilingElement(int x, int y, int z) {
        // Lights form a cross along the axes on the lowest ceiling layer, lit where (|x|+|z|) mod
        // 9 is 0 or 1, as at (0,0), (1,0), (9,0) and (0,10).
        if (y == SEA_CEILING_MIN_Y && (Math.abs(x) <= 1 || Math.abs(z) <= 1)
                && Math.floorMod(Math.abs(x) + Math.abs(z), 9) <= 1) {
            return Element.SEA_LIGHT;
        }
        return y == SEA_CEILING_MAX_Y ? Element.CHAMBER_TRIM : Element.CEILING;
    }

    private static Element entryElement(int x, int y, int z) {
        int absX = Math.abs(x);
        boolean frameBand = z >= -47 && z <= -45;
        // A slab at y 26 spans |x| ≤ 10, z -49..-41. Above it, within z -47..-45, posts stand at
        // |x| 7..8 from y 27, under a lintel across |x| ≤ 8 at y 36..38. SUBMERGED_ENTRY
        // (0,31,-43) lies just on the chamber side of this band.
        if (y == 26 && absX <= 10 && z >= -49 && z <= -41) {
            return Math.floorMod(x + z, 6) == 0 ? Element.SEA_LIGHT : Element.ENTRY_FRAME;
        }
        if (frameBand && y >= 27 && y <= 38
                && ((absX >= 7 && absX <= 8) || (y >= 36 && absX <= 8))) {
            return (y == 33 && absX >= 7) || (y == 37 && Math.floorMod(x, 4) == 0)
                    ? Element.SEA_LIGHT : Element.ENTRY_FRAME;
        }
        return Element.NONE;
    }

    private static Element bubblePedestalElement(int x, int y, int z) {
        // Local offset of the exit bubble anchor (34, 29).
        int dx = x - 34;
        int dz = z - 29;
        int radialSquared = dx * dx + dz * dz;
        // On the floor layer, r² ≤ 2 and r² 14..25 are pedestal, while r² 3..13 is plain floor.
        // One layer up, only r² ≤ 2 and 14..20 remain. For example, offset (3,3) with r² 18 is
        // pedestal on both layers, and (5,0) with r² 25 only on the floor.
        if (y == SEA_FLOOR_Y && radialSquared <= 25) {
            return radialSquared <= 2 || (radialSquared >= 14 && radialSquared <= 25)
                    ? Element.BUBBLE_PEDESTAL : Element.SEA_FLOOR;
        }
        if (y == SEA_FLOOR_Y + 1 && (radialSquared <= 2 || (radialSquared >= 14 && radialSquared <= 20))) {
            return Element.BUBBLE_PEDESTAL;
        }
        return Element.NONE;
    }

    private static Element reefElement(int x, int y, int z) {
        // Reefs are tried in array order. A cell above one reef's top falls through to the next,
        // so where reefs overlap, the first reef tall enough at that cell wins.
        for (int[] reef : REEFS) {
            int dx = x - reef[0];
            int dz = z - reef[1];
            int maxRadius = reef[2];
            int radialSquared = dx * dx + dz * dz;
            if (radialSquared > maxRadius * maxRadius) {
                continue;
            }
            // Height falls off linearly from the centre, with a hash offset of -1..1 and a minimum
            // of one block. For reef (30,8), the centre gets noise 952 mod 3 - 1 = 0, so topY = 4
            // + 14 = 18; a cell at distance 8 gets topY 5.
            double radial = Math.sqrt(radialSquared) / maxRadius;
            int noise = Math.floorMod(x * 17 + z * 29 + reef[0] * 7, 3) - 1;
            int topY = SEA_FLOOR_Y + 1
                    + Math.max(1, (int) Math.floor((1.0D - radial) * reef[3]) + noise);
            if (y <= topY) {
                // The top cell is a light for 3 of 9 hash values and coral otherwise. Lower cells,
                // starting at y 4 since y 3 returned earlier, are coral for 3 of 11 values and
                // stone otherwise.
                if (y == topY) {
                    boolean bioluminescent = Math.floorMod(
                            x * 11 + y * 5 + z * 7, 9) <= 2;
                    return bioluminescent ? Element.SEA_LIGHT : Element.REEF_CORAL;
                }
                return Math.floorMod(x * 13 + y * 3 + z * 17, 11) <= 2
                        ? Element.REEF_CORAL : Element.REEF_STONE;
            }
        }
        return Element.NONE;
    }

    private static Element airlockElement(int x, int y, int z) {
        double distanceSquared = horizontalDistanceSquared(x, z);
        // The dock spans x -10..9 and z -36..-10. The values 144 and 100 are 12² and 10², the
        // cell-centre bounds of the airlock's outer and inner radii.
        boolean dock = x >= -10 && x <= 9 && z >= -36 && z <= -10;
        if (y == 61 && (distanceSquared <= 144.0D || dock)) {
            // On the deck layer, the dock's edges and a crossbar at z = -24 are frame; where the
            // circle and dock overlap, dock floor wins.
            if (dock && (Math.abs(x) >= 8 || z == -36 || z == -24)) {
                return Element.AIRLOCK_FRAME;
            }
            return dock ? Element.DOCK_FLOOR : Element.AIRLOCK_FLOOR;
        }
        // The dock rail at y 62 is tested before the airlock wall, so it keeps priority on that
        // layer.
        if (y == 62 && dock && (Math.abs(x) >= 9 || z == -36)) {
            return Math.floorMod(x + z, 4) == 0 ? Element.SEA_LIGHT : Element.AIRLOCK_FRAME;
        }
        if (y >= 62 && y <= 66 && distanceSquared <= 144.0D) {
            // The doorway cuts the 10..12 ring where |x| ≤ 2 on the -z side toward the dock. Ring
            // cells outside it are glass for 6 of 11 hash values and frame otherwise.
            boolean doorway = Math.abs(x) <= 2 && z <= -9;
            if (distanceSquared >= 100.0D && !doorway) {
                return Math.floorMod(x * 5 + z * 7 + y, 11) <= 5
                        ? Element.AIRLOCK_GLASS : Element.AIRLOCK_FRAME;
            }
            // The interior and doorway are CLEAR_AIR, so they get an air state, unlike NONE cells,
            // which are skipped.
            if (distanceSquared < 100.0D || doorway) {
                return Element.CLEAR_AIR;
            }
        }
        // The roof at MAX_Y carries a lit cross along the axes.
        if (y == 67 && distanceSquared <= 144.0D) {
            return Math.abs(x) <= 1 || Math.abs(z) <= 1
                    ? Element.SEA_LIGHT : Element.AIRLOCK_FRAME;
        }
        return Element.NONE;
    }

    private static int[] createAuthoredCells() {
        int[] cells = new int[MAX_PLANNED_BLOCKS];
        int count = 0;

        // The first pass emits every non-water cell, the second pass the water cells.
        for (int pass = 0; pass < 2; pass++) {
            boolean waterPass = pass == 1;
            // Chunk rows are in world Z: floorDiv(1992,16) = 124 to floorDiv(2103,16) = 131, eight
            // rows. The first row covers local z max(-56, 1984-2048) = -56 to min(55, 1999-2048) =
            // -49.
            int minimumChunkZ = Math.floorDiv(BUILD_ANCHOR.m_123343_() + MIN_Z, 16);
            int maximumChunkZ = Math.floorDiv(BUILD_ANCHOR.m_123343_() + MAX_Z, 16);
            // Walk one world chunk row along Z at a time, then Y, local Z and X.
            for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                int firstZ = Math.max(MIN_Z, chunkZ * 16 - BUILD_ANCHOR.m_123343_());
                int lastZ = Math.min(MAX_Z, chunkZ * 16 + 15 - BUILD_ANCHOR.m_123343_());
                for (int y = MIN_Y; y <= MAX_Y; y++) {
                    for (int z = firstZ; z <= lastZ; z++) {
                        for (int x = MIN_X; x <= MAX_X; x++) {
                            Element element = authoredElementAt(x, y, z);
                            // NONE cells are never emitted, and every other cell falls in exactly
                            // one of the two passes.
                            if (element != Element.NONE && (element == Element.WATER) == waterPass) {
                                if (count >= cells.length) {
                                    throw new IllegalStateException(
                                            "Floor Two sea cells exceed the placement budget");
                                }
                                cells[count++] = pack(x, y, z);
                            }
                        }
                    }
                }
            }
        }
        // The result is trimmed to the emitted count.
        return Arrays.copyOf(cells, count);
    }

    private static int pack(int x, int y, int z) {
        // Offsets are non-negative only for in-bounds input, which the bounded loops in
        // createAuthoredCells guarantee.
        return ((y - MIN_Y) << Y_SHIFT) | ((z - MIN_Z) << Z_SHIFT) | (x - MIN_X);
    }

    private static double horizontalDistanceSquared(int x, int z) {
        // Measuring from cell centres makes cell x and cell -1-x equidistant, so shapes are
        // symmetric about the origin corner even though x runs -56..55.
        double dx = x + 0.5D;
        double dz = z + 0.5D;
        return dx * dx + dz * dz;
    }

    private static boolean inside(int x, int y, int z) {
        return x >= MIN_X && x <= MAX_X
                && y >= MIN_Y && y <= MAX_Y
                && z >= MIN_Z && z <= MAX_Z;
    }

    private static BlockPos worldPoint(int x, int y, int z) {
        // Called only by the public point constants to turn local offsets into world positions.
        return BUILD_ANCHOR.m_7918_(x, y, z);
    }

    /**
     * NONE marks positions that are neither placed nor cleared; every other constant is turned
     * into a block by blockFor.
     */
    public enum Element {
        NONE,
        CLEAR_AIR,
        WATER,
        FOUNDATION,
        SEA_FLOOR,
        CHAMBER_WALL,
        CHAMBER_TRIM,
        CHAMBER_GLASS,
        SEA_LIGHT,
        CEILING,
        REEF_STONE,
        REEF_CORAL,
        ENTRY_FRAME,
        BUBBLE_PEDESTAL,
        AIRLOCK_FLOOR,
        AIRLOCK_FRAME,
        AIRLOCK_GLASS,
        DOCK_FLOOR
    }
}
