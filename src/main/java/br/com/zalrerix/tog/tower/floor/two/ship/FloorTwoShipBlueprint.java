/*
 * Defines the floor-two ship as a function from local coordinates to a desired block state, then
 * precomputes which cells of the bounding box take part in the build. elementAt classifies a cell
 * by checking, in order: decorations, hull accents outside rooms, floor, ceiling, roof ribs,
 * doors, walls and windows. desiredStateAt turns that class into a block using coordinate-based
 * patterns. createAuthoredCells runs elementAt over the whole box at class load and packs every
 * non-NONE cell into an int, which cellAt unpacks; world positions map to local ones by
 * subtracting BUILD_ANCHOR.
 */
package br.com.zalrerix.tog.tower.floor.two.ship;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildCell;
import br.com.zalrerix.tog.tower.floor.build.IncrementalFloorBlueprint;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FloorTwoShipBlueprint implements IncrementalFloorBlueprint {
    public static final int BLUEPRINT_VERSION = 3;
    public static final String SOURCE_PROJECT = "Beats Away / Adastra";
    public static final String SOURCE_COMMIT = "73c7811cf7554510d6c579b028fc99164e7e16af";
    public static final String SOURCE_ARCHIVE_SHA256 = "2933F55A79F0FFD097566EDA37FB8A329FF376703384F18B748083C0AAA6A9DF";
    public static final String SOURCE_LICENSE = "MIT";

    /**
     * Bounds are inclusive offsets from BUILD_ANCHOR: 54 columns in x, 8 layers in y and 64 rows
     * in z.
     */
    public static final int MIN_X = -28;
    public static final int MAX_X = 25;
    public static final int MIN_Y = 0;
    public static final int MAX_Y = 7;
    public static final int MIN_Z = -34;
    public static final int MAX_Z = 29;
    /**
     * The whole box holds 54 × 8 × 64 = 27,648 positions, so even a blueprint using every cell
     * stays under this cap.
     */
    public static final int MAX_PLANNED_BLOCKS = 32_000;

    public static final BlockPos LEGACY_BUILD_ANCHOR = new BlockPos(2048, 100, 2017);
    public static final BlockPos BUILD_ANCHOR = new BlockPos(-2048, 96, 2048);

    /**
     * These call worldPoint, which reads BUILD_ANCHOR, so they must stay declared after it.
     * PLAYER_ENTRY, for example, resolves to (-2043, 98, 2072).
     */
    public static final BlockPos PLAYER_ENTRY = worldPoint(5, 2, 24);
    public static final BlockPos EVANKHELL_POSITION = worldPoint(0, 2, 24);
    public static final BlockPos KHUN_POSITION = worldPoint(2, 1, 6);
    public static final int REGULAR_COUNT = 8;
    /**
     * Holds eight points, matching REGULAR_COUNT. The garden points (-14, 1, 6) and (-9, 1, 2) are
     * exactly the cells decorationAt leaves out of the soil grid, so they stay open air.
     */
    public static final List<BlockPos> REGULAR_POSITIONS = List.of(
        worldPoint(-5, 1, 20),
        worldPoint(5, 1, 20),
        worldPoint(-14, 1, 6),
        worldPoint(-9, 1, 2),
        worldPoint(12, 1, 6),
        worldPoint(-18, 1, -10),
        worldPoint(-5, 1, -27),
        worldPoint(5, 1, -27)
    );

    /**
     * Six bits hold offsets 0 to 63. x needs 0 to 53 and z exactly 0 to 63, so adding z rows past
     * 64 would spill into the y bits.
     */
    private static final int X_BITS = 6;
    private static final int Z_SHIFT = X_BITS;
    private static final int Y_SHIFT = Z_SHIFT * 2;

    private static final List<Room> ROOMS = List.of(
        new Room("cockpit", -8, 8, 17, 27),
        new Room("north_corridor", -2, 2, 10, 17),
        new Room("hub", -6, 6, -1, 10),
        new Room("garden", -18, -6, -1, 10),
        new Room("diner", 6, 18, -1, 10),
        new Room("south_corridor", -2, 2, -8, -1),
        new Room("crew_deck", -10, 10, -13, -8),
        new Room("dorm", -26, -10, -16, -5),
        new Room("washroom", 10, 23, -15, -6),
        new Room("engineering_access", -2, 2, -20, -13),
        new Room("engine", -8, 8, -32, -20)
    );

    /**
     * Every block that desiredStateAt, floorState and wallState can return appears here, air
     * included. Set.of rejects duplicates, so repeating an entry makes class initialisation fail.
     */
    private static final Set<Block> OWNED_BLOCKS = Set.of(
        Blocks.f_50016_, Blocks.f_50472_, Blocks.f_50714_,
        Blocks.f_50075_, Blocks.f_50498_, Blocks.f_50497_,
        Blocks.f_152555_, Blocks.f_152559_, Blocks.f_50379_,
        Blocks.f_50378_, Blocks.f_50209_, Blocks.f_50203_,
        Blocks.f_50386_, Blocks.f_50489_, Blocks.f_152544_,
        Blocks.f_50493_, Blocks.f_50050_, Blocks.f_152574_,
        Blocks.f_152578_, Blocks.f_50568_, Blocks.f_50103_, Blocks.f_50105_,
        Blocks.f_50041_, Blocks.f_50345_, Blocks.f_50336_
    );

    /**
     * Must stay declared after ROOMS, because createAuthoredCells runs during static
     * initialisation and reads ROOMS through elementAt; declared earlier, it would see ROOMS as
     * null.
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
        if (index < 0 || index >= CELL_COUNT) throw new IndexOutOfBoundsException(index);
        // Packed layout: x offset in bits 0-5, z offset in bits 6-11, y offset from bit 12 up.
        int packed = AUTHORED_CELLS[index];
        // Example: packed 6300 gives x = -28 + (6300 & 63 = 28) = 0, z = -34 + ((6300 >>> 6) & 63
        // = 34) = 0, and y = 6300 >>> 12 = 1.
        int x = MIN_X + (packed & 0x3F);
        int z = MIN_Z + ((packed >>> Z_SHIFT) & 0x3F);
        int y = MIN_Y + (packed >>> Y_SHIFT);
        return new FloorBuildCell(x, y, z);
    }

    @Override
    public BlockState desiredStateAt(int x, int y, int z) {
        // NONE maps to null: the blueprint sets no block there. CLEAR_AIR yields air, so open room
        // interiors are cleared rather than left as found.
        return switch (elementAt(x, y, z)) {
            case NONE -> null;
            case CLEAR_AIR -> Blocks.f_50016_.m_49966_();
            case FLOOR -> floorState(x, z);
            case WALL -> wallState(x, y, z);
            case TRIM -> Blocks.f_50714_.m_49966_();
            // floorMod keeps negative sums in 0..4, so the every-fifth pattern stays regular
            // across the origin. At x 0, z 27 the sum leaves 2, giving f_50209_.
            case GLASS -> Math.floorMod(x + z, 5) == 0
                ? Blocks.f_50203_.m_49966_()
                : Blocks.f_50209_.m_49966_();
            case LIGHT -> Blocks.f_50386_.m_49966_();
            case GARDEN_SOIL -> Blocks.f_152544_.m_49966_();
            case GARDEN_TREE -> y <= 2 ? Blocks.f_50493_.m_49966_() : Blocks.f_50050_.m_49966_();
            case CONSOLE -> Math.floorMod(x * 13 + z * 7, 3) == 0
                ? Blocks.f_50103_.m_49966_()
                : Blocks.f_152555_.m_49966_();
            case TABLE -> Blocks.f_152578_.m_49966_();
            case BED -> y == 1 ? Blocks.f_50041_.m_49966_() : Blocks.f_50105_.m_49966_();
            case ENGINE -> Math.abs(x) <= 1 ? Blocks.f_50568_.m_49966_() : Blocks.f_152574_.m_49966_();
        };
    }

    @Override
    public Set<Block> ownedBlocks() {
        return OWNED_BLOCKS;
    }

    /**
     * Inclusive box test in local space. With the anchor at x -2048, world x -2076 is local -28
     * and inside, while -2077 is outside.
     */
    public static boolean containsWorldPosition(BlockPos position) {
        int x = position.m_123341_() - BUILD_ANCHOR.m_123341_();
        int y = position.m_123342_() - BUILD_ANCHOR.m_123342_();
        int z = position.m_123343_() - BUILD_ANCHOR.m_123343_();
        return x >= MIN_X && x <= MAX_X && y >= MIN_Y && y <= MAX_Y && z >= MIN_Z && z <= MAX_Z;
    }

    /**
     * Counts layers 1 to 5 of any room's footprint, excluding every room's boundary ring;
     * decorations are not considered.
     */
    public static boolean insideWalkableInterior(BlockPos position) {
        int x = position.m_123341_() - BUILD_ANCHOR.m_123341_();
        int y = position.m_123342_() - BUILD_ANCHOR.m_123342_();
        int z = position.m_123343_() - BUILD_ANCHOR.m_123343_();
        return y >= 1 && y <= 5 && insideAnyRoom(x, z) && !isRoomWall(x, z);
    }

    static List<String> roomNames() {
        return ROOMS.stream().map(Room::name).toList();
    }

    static Element elementAt(int x, int y, int z) {
        if (x < MIN_X || x > MAX_X || y < MIN_Y || y > MAX_Y || z < MIN_Z || z > MAX_Z) {
            return Element.NONE;
        }

        // Decorations are checked first so consoles, beds, trees and the engine override the
        // floor, wall, door and air rules below.
        Element decoration = decorationAt(x, y, z);
        if (decoration != Element.NONE) return decoration;

        // Cells outside every room get only hull accents, which are NONE unless a pattern matches,
        // so most of the box outside the rooms is not built.
        if (!insideAnyRoom(x, z)) return hullAccentAt(x, y, z);
        if (y == 0) return Element.FLOOR;
        // The layer 6 ceiling spans the whole footprint, walls included, while layer 7 only adds
        // ribs above wall lines.
        if (y == 6) return ceilingLightAt(x, z) ? Element.LIGHT : Element.TRIM;
        if (y == 7) return hullRibAt(x, z) ? Element.TRIM : Element.NONE;
        // Checked before the wall test so openings cut through boundaries. Rooms share edges, such
        // as the cockpit and north corridor both owning z = 17, and the door there joins them.
        if (doorOpening(x, y, z)) return Element.CLEAR_AIR;
        if (isRoomWall(x, z)) return windowAt(x, y, z) ? Element.GLASS : Element.WALL;
        return Element.CLEAR_AIR;
    }

    private static Element decorationAt(int x, int y, int z) {
        // Cockpit strip: a cell is lit where x + z is divisible by 7, so (-1, 1, 22) is a light
        // and (0, 1, 22) is trim.
        if (y == 1 && z >= 22 && z <= 26 && x >= -7 && x <= 7) {
            return Math.floorMod(x + z, 7) == 0 ? Element.LIGHT : Element.TRIM;
        }
        if (y == 1 && ((z == 22 && Math.abs(x) <= 1) || (z == 21 && (x == -4 || x == 4)))) {
            return Element.CONSOLE;
        }
        // Gives a 3×3 block of consoles on layer 1 around (0, 4), with a light above the centre on
        // layer 2.
        if ((x == 0 && z == 4 && y >= 1 && y <= 2)
            || (y == 1 && Math.abs(x) <= 1 && Math.abs(z - 4) <= 1 && !(x == 0 && z == 4))) {
            return y == 2 ? Element.LIGHT : Element.CONSOLE;
        }
        // Soil lines fall where x or z is divisible by 4: x -16, -12, -8 and z 0, 4, 8 inside the
        // garden.
        if (y == 1 && x >= -17 && x <= -8 && z >= 0 && z <= 9
            && (Math.floorMod(x, 4) == 0 || Math.floorMod(z, 4) == 0)
            && !(x == -14 && z == 6) && !(x == -9 && z == 2)) {
            return Element.GARDEN_SOIL;
        }
        if (((x == -16 && z == 3) || (x == -11 && z == 8)) && y >= 1 && y <= 4) {
            return Element.GARDEN_TREE;
        }
        if (y == 1 && x >= 8 && x <= 16 && z >= 1 && z <= 3) {
            return x == 12 ? Element.LIGHT : Element.TABLE;
        }
        // floorMod(x + 25, 3) ≤ 1 keeps two of every three columns, so x -25 and -24 hold beds and
        // -23 is a gap. Beds line both dorm edges, at z -15 and -6.
        if (x >= -25 && x <= -12 && (z == -15 || z == -6) && y >= 1 && y <= 2
            && Math.floorMod(x + 25, 3) <= 1) {
            return Element.BED;
        }
        if (y == 1 && x >= 13 && x <= 21 && (z == -14 || z == -7)) {
            return Element.TRIM;
        }
        // Engine: four corner pillars at |x| = 5 on z -29 and -24, plus a 3-wide core over z
        // -28..-25, all from layer 1 to 4.
        if (y >= 1 && y <= 4 && z >= -29 && z <= -24
            && ((Math.abs(x) == 5 && (z == -29 || z == -24))
            || (Math.abs(x) <= 1 && z >= -28 && z <= -25))) {
            return Element.ENGINE;
        }
        if (y == 1 && z == -23 && (x == -6 || x == 6)) return Element.CONSOLE;
        return Element.NONE;
    }

    private static Element hullAccentAt(int x, int y, int z) {
        // The wing trim tapers with |x| + z ≤ 40: at z = 29 the columns reach |x| = 11, and at z =
        // 28 they reach 12.
        if (y == 0 && z >= 17 && z <= 29 && Math.abs(x) >= 9 && Math.abs(x) <= 12 && Math.abs(x) + z <= 40) {
            return Element.TRIM;
        }
        if (y == 1 && z == 28 && Math.abs(x) <= 5) return Element.GLASS;
        if (y == 0 && z >= -31 && z <= -20 && Math.abs(x) >= 9 && Math.abs(x) <= 13) {
            return Math.floorMod(x + z, 4) == 0 ? Element.LIGHT : Element.WALL;
        }
        return Element.NONE;
    }

    private static boolean insideAnyRoom(int x, int z) {
        return ROOMS.stream().anyMatch(room -> room.contains(x, z));
    }

    /**
     * Any room's edge counts. A cell inside one room but on a neighbour's rim, such as x = -6
     * shared by hub and garden, is a wall.
     */
    private static boolean isRoomWall(int x, int z) {
        return ROOMS.stream().anyMatch(room -> room.boundary(x, z));
    }

    private static boolean doorOpening(int x, int y, int z) {
        if (y < 1 || y > 3) return false;
        return (z == 17 && Math.abs(x) <= 1)
            || (z == 10 && Math.abs(x) <= 1)
            || (z == -1 && Math.abs(x) <= 1)
            || (z == -8 && Math.abs(x) <= 1)
            || (z == -13 && Math.abs(x) <= 1)
            || (z == -20 && Math.abs(x) <= 1)
            || (x == -6 && z >= 3 && z <= 6)
            || (x == 6 && z >= 3 && z <= 6)
            || (x == -10 && z >= -11 && z <= -9)
            || (x == 10 && z >= -11 && z <= -9)
            || (z == 27 && x >= 4 && x <= 6);
    }

    private static boolean windowAt(int x, int y, int z) {
        if (y < 2 || y > 4) return false;
        return (z == 27 && x >= -6 && x <= 3)
            || (x == -18 && z >= 1 && z <= 9)
            || (x == 18 && z >= 1 && z <= 9)
            || (x == -26 && z >= -14 && z <= -7)
            || (x == 23 && z >= -13 && z <= -8);
    }

    private static boolean ceilingLightAt(int x, int z) {
        // Lights go where 5x + 3z is divisible by 11, such as (0, 0) or (2, -7), plus every fifth
        // z along the centre strip |x| ≤ 1.
        return Math.floorMod(x * 5 + z * 3, 11) == 0 || (Math.abs(x) <= 1 && Math.floorMod(z, 5) == 0);
    }

    private static boolean hullRibAt(int x, int z) {
        return isRoomWall(x, z) && Math.floorMod(x + z, 5) == 0;
    }

    /**
     * The first matching zone wins, so order matters. The garden test also claims x = -6 on the
     * hub edge, and the x ≥ 6, z ≥ -1 rule also covers cockpit columns 6 to 8.
     */
    private static BlockState floorState(int x, int z) {
        if (x <= -6 && z >= -1 && z <= 10) {
            return Math.floorMod(x + z, 5) == 0 ? Blocks.f_152544_.m_49966_() : Blocks.f_50379_.m_49966_();
        }
        if (z <= -20) return Math.floorMod(x * 3 + z, 5) == 0 ? Blocks.f_152574_.m_49966_() : Blocks.f_152555_.m_49966_();
        if (x >= 10 && z <= -6) return Blocks.f_50472_.m_49966_();
        if (x >= 6 && z >= -1) return Math.floorMod(x + z, 7) == 0 ? Blocks.f_152578_.m_49966_() : Blocks.f_50498_.m_49966_();
        if (x >= -6 && x <= 6 && z >= -1 && z <= 10) {
            return Math.floorMod(x + z, 5) == 0 ? Blocks.f_50378_.m_49966_() : Blocks.f_50379_.m_49966_();
        }
        return Math.floorMod(x * 7 + z * 11, 9) == 0 ? Blocks.f_50075_.m_49966_() : Blocks.f_50498_.m_49966_();
    }

    private static BlockState wallState(int x, int y, int z) {
        // Layers 1 and 5 always get the trim block, forming bands, plus scattered trim where 7x +
        // 5z is divisible by 13. Other wall cells alternate by (x + y + z) mod 6.
        if (y == 1 || y == 5 || Math.floorMod(x * 7 + z * 5, 13) == 0) return Blocks.f_50714_.m_49966_();
        return Math.floorMod(x + y + z, 6) == 0 ? Blocks.f_50075_.m_49966_() : Blocks.f_50472_.m_49966_();
    }

    /**
     * The loops run y outermost, then z, then x, so cell indices go layer by layer from the bottom
     * and row by row within a layer. The packing here mirrors the unpacking in cellAt.
     */
    private static int[] createAuthoredCells() {
        var cells = new java.util.ArrayList<Integer>();
        for (int y = MIN_Y; y <= MAX_Y; y++) {
            for (int z = MIN_Z; z <= MAX_Z; z++) {
                for (int x = MIN_X; x <= MAX_X; x++) {
                    if (elementAt(x, y, z) != Element.NONE) {
                        int packed = (x - MIN_X) | ((z - MIN_Z) << Z_SHIFT) | ((y - MIN_Y) << Y_SHIFT);
                        cells.add(packed);
                    }
                }
            }
        }
        return cells.stream().mapToInt(Integer::intValue).toArray();
    }

    private static BlockPos worldPoint(int x, int y, int z) {
        return BUILD_ANCHOR.m_7918_(x, y, z);
    }

    /**
     * NONE marks a position outside the build; every other element yields a block from
     * desiredStateAt.
     */
    enum Element {
        NONE,
        CLEAR_AIR,
        FLOOR,
        WALL,
        TRIM,
        GLASS,
        LIGHT,
        GARDEN_SOIL,
        GARDEN_TREE,
        CONSOLE,
        TABLE,
        BED,
        ENGINE
    }

    /**
     * An inclusive rectangle in x and z. Rooms carry no height: the vertical layers come from
     * elementAt.
     */
    private record Room(String name, int minX, int maxX, int minZ, int maxZ) {
        boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /**
         * The rectangle's rim, used for walls, for the walkable-interior test, and for roof ribs
         * above the walls.
         */
        boolean boundary(int x, int z) {
            return contains(x, z) && (x == minX || x == maxX || z == minZ || z == maxZ);
        }
    }
}
