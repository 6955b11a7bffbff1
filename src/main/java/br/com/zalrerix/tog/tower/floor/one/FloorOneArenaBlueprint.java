/*
 * Maps each integer block coordinate in a fixed cylindrical arena to an Element, and then to a
 * BlockState. elementAt tests a coordinate against layered shape predicates in a fixed priority
 * order: floor disc, entry pad, stepped dais, central aquarium, ring wall, then ceiling. It
 * returns the first match, so overlapping shapes resolve by that order. cellAt turns a flat index
 * into coordinates, so a caller can walk the whole volume with one counter. blockFor adds a
 * coordinate-seeded variant so that repeated elements mix two block states. The class holds no
 * state, so its methods can be called in any order.
 */
package br.com.zalrerix.tog.tower.floor.one;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Describes the whole first-floor arena as deterministic cell predicates; the 96x50x96
 * volume is computed per cell and never stored.
 */
public final class FloorOneArenaBlueprint {
    /**
     * These are inclusive bounds. x and z run from -48 to 47, giving 96 columns whose centres are
     * symmetric about zero once radiusSquared adds its half-block offset.
     */
    public static final int MIN_XZ = -48;
    public static final int MAX_XZ = 47;
    public static final int MIN_Y = 0;
    public static final int MAX_Y = 49;
    public static final int WIDTH = MAX_XZ - MIN_XZ + 1;
    public static final int HEIGHT = MAX_Y - MIN_Y + 1;
    /**
     * 96 * 96 * 50 = 460800, which is the exclusive upper bound for cellAt indices.
     */
    public static final int CELL_COUNT = WIDTH * WIDTH * HEIGHT;

    /**
     * These are fixed anchor points. SPAWN lies one block above the entry pad, HEADON is on the
     * dais top layer (DAIS_ACCENT), and EEL sits inside the aquarium water.
     */
    public static final int SPAWN_X = 0;
    public static final int SPAWN_Y = 2;
    public static final int SPAWN_Z = -37;
    public static final int HEADON_X = -9;
    public static final int HEADON_Y = 3;
    public static final int HEADON_Z = -29;
    public static final int EEL_X = 0;
    public static final int EEL_Y = 15;
    public static final int EEL_Z = 0;

    public enum Element {
        NONE,
        FLOOR,
        FLOOR_ACCENT,
        WALL,
        WALL_ACCENT,
        CEILING,
        CEILING_LIGHT,
        SHINSOO_LIGHT,
        ENTRY_PAD,
        DAIS,
        DAIS_ACCENT,
        AQUARIUM_FRAME,
        AQUARIUM_GLASS,
        AQUARIUM_WATER
    }

    public record Cell(int x, int y, int z) {}

    /**
     * x varies fastest, then z, then y, so index 96 gives (-48, 0, -47) and index 9216 starts
     * layer y = 1. Indices outside [0, CELL_COUNT) throw.
     */
    public Cell cellAt(int index) {
        if (index < 0 || index >= CELL_COUNT) {
            throw new IndexOutOfBoundsException(index);
        }

        int localX = index % WIDTH;
        int localZ = (index / WIDTH) % WIDTH;
        int localY = index / (WIDTH * WIDTH);
        return new Cell(MIN_XZ + localX, MIN_Y + localY, MIN_XZ + localZ);
    }

    /**
     * Coordinates outside the bounding box are NONE. Inside it, the first predicate that matches
     * wins, so each later branch only sees cells the earlier ones rejected.
     */
    public Element elementAt(int x, int y, int z) {
        if (x < MIN_XZ || x > MAX_XZ || z < MIN_XZ || z > MAX_XZ || y < MIN_Y || y > MAX_Y) {
            return Element.NONE;
        }

        double radiusSq = radiusSquared(x, z);
        if (y == 0 && radiusSq <= square(47.5D)) {
            return floorElement(x, z);
        }

        if (isEntryPad(x, y, z)) {
            // Addition binds before &, so this is (x + z) & 3, which is zero when x + z is a
            // multiple of four, negatives included. At (1, 1, -37) the sum is -36, so the cell
            // becomes a light.
            return (x + z & 3) == 0 ? Element.SHINSOO_LIGHT : Element.ENTRY_PAD;
        }

        if (isHeadonDais(x, y, z)) {
            return y == HEADON_Y ? Element.DAIS_ACCENT : Element.DAIS;
        }

        if (isAquarium(x, y, z)) {
            // Every cell inside the aquarium cylinder returns here, including its NONE results, so
            // those cells never reach the wall or ceiling checks.
            return aquariumElement(x, y, z);
        }

        if (y >= 1 && y <= 45 && radiusSq >= square(44.0D) && radiusSq <= square(48.0D)) {
            // && binds before ||, so mural rows need y divisible by 9 and a muralBand hit, while y
            // 42 to 44 is a full accent band.
            if (y % 9 == 0 && muralBand(x, z) || y >= 42 && y <= 44) {
                return Element.WALL_ACCENT;
            }
            // Lights fall at y = 6, 18 and 30 where a cardinalLight column crosses the wall. y =
            // 42 also satisfies y % 12 == 6 but was already claimed by the accent band.
            return y % 12 == 6 && cardinalLight(x, z) ? Element.SHINSOO_LIGHT : Element.WALL;
        }

        // Inside radius 7 the whole ceiling disc is light. Outside it, a light sits wherever x and
        // z are both multiples of 12, for example (12, 46, -24).
        if (y == 46 && radiusSq <= square(48.0D)) {
            boolean cardinalVoid = radiusSq <= square(7.0D);
            boolean lighting = !cardinalVoid && Math.floorMod(x, 12) == 0 && Math.floorMod(z, 12) == 0;
            return cardinalVoid || lighting ? Element.CEILING_LIGHT : Element.CEILING;
        }

        return Element.NONE;
    }

    public BlockState blockFor(Element element, int x, int y, int z) {
        // This hash lies in 0 to 99 and acts as a percentage, and floorMod keeps it non-negative
        // for negative coordinates. At (1, 0, 0) it is 31, below the FLOOR threshold of 72, so the
        // first floor state is chosen.
        int variant = Math.floorMod(x * 31 + y * 17 + z * 13, 100);
        return switch (element) {
            case NONE -> Blocks.f_50016_.m_49966_();
            case FLOOR -> variant < 72
                    ? Blocks.f_152555_.m_49966_()
                    : Blocks.f_152559_.m_49966_();
            case FLOOR_ACCENT -> variant < 80
                    ? Blocks.f_152507_.m_49966_()
                    : Blocks.f_50706_.m_49966_();
            case WALL -> variant < 66
                    ? Blocks.f_152589_.m_49966_()
                    : Blocks.f_50735_.m_49966_();
            case WALL_ACCENT -> variant < 70
                    ? Blocks.f_152593_.m_49966_()
                    : Blocks.f_50379_.m_49966_();
            case CEILING -> Blocks.f_152559_.m_49966_();
            case CEILING_LIGHT, SHINSOO_LIGHT -> Blocks.f_50386_.m_49966_();
            case ENTRY_PAD -> Blocks.f_152597_.m_49966_();
            case DAIS -> Blocks.f_50735_.m_49966_();
            case DAIS_ACCENT -> Blocks.f_152510_.m_49966_();
            case AQUARIUM_FRAME -> variant < 76
                    ? Blocks.f_50378_.m_49966_()
                    : Blocks.f_152507_.m_49966_();
            case AQUARIUM_GLASS -> Blocks.f_50058_.m_49966_();
            case AQUARIUM_WATER -> Blocks.f_49990_.m_49966_();
        };
    }

    private Element floorElement(int x, int z) {
        // Produces an accent cross three blocks wide along both axes, plus a diamond pattern
        // wherever |x| + |z| is a multiple of 19, such as (10, 9).
        boolean cardinal = Math.abs(x) <= 1 || Math.abs(z) <= 1;
        boolean mosaic = Math.abs(x) > 1
                && Math.abs(z) > 1
                && Math.floorMod(Math.abs(x) + Math.abs(z), 19) == 0;
        return cardinal || mosaic ? Element.FLOOR_ACCENT : Element.FLOOR;
    }

    private boolean isEntryPad(int x, int y, int z) {
        return y == 1 && x >= -7 && x <= 7 && z >= -42 && z <= -33;
    }

    /**
     * The dais is a stepped box spanning x -15 to -3 and z -34 to -25. Each layer above y = 1
     * shrinks by one on every side, so y = 3 covers x -13 to -5 and z -32 to -27.
     */
    private boolean isHeadonDais(int x, int y, int z) {
        if (x < -15 || x > -3 || z < -34 || z > -25 || y < 1 || y > 3) {
            return false;
        }
        int inset = y - 1;
        return x >= -15 + inset
                && x <= -3 - inset
                && z >= -34 + inset
                && z <= -25 - inset;
    }

    private boolean isAquarium(int x, int y, int z) {
        return y >= 2 && y <= 32 && radiusSquared(x, z) <= square(21.0D);
    }

    /**
     * Within the radius-21 cylinder, the caps at y = 2 and 32 are frame out to radius 20. The ring
     * from radius 18 to 20 is frame on rows where y % 7 == 2 and near the axes, and glass
     * elsewhere. The interior below radius 18, between y = 3 and 31, is water. Cells between
     * radius 20 and 21 stay NONE.
     */
    private Element aquariumElement(int x, int y, int z) {
        double radiusSq = radiusSquared(x, z);
        boolean bien = y == 2 || y == 32;
        boolean outerShell = radiusSq >= square(18.0D) && radiusSq <= square(20.0D);
        boolean aquariumFrame = y % 7 == 2 || nearCardinalAxis(x, z);
        if (bien && radiusSq <= square(20.0D) || outerShell && aquariumFrame) {
            return Element.AQUARIUM_FRAME;
        }
        if (outerShell) {
            return Element.AQUARIUM_GLASS;
        }
        if (y >= 3 && y <= 31 && radiusSq < square(18.0D)) {
            return Element.AQUARIUM_WATER;
        }
        return Element.NONE;
    }

    private static boolean nearCardinalAxis(int x, int z) {
        return Math.abs(x) <= 1 || Math.abs(z) <= 1;
    }

    private static boolean cardinalLight(int x, int z) {
        // True only within one block of an axis where |x| or |z| is 43 or more, so the light
        // columns sit where the wall crosses the x and z axes.
        return Math.abs(x) <= 1 && Math.abs(z) >= 43 || Math.abs(z) <= 1 && Math.abs(x) >= 43;
    }

    private static boolean muralBand(int x, int z) {
        // Selects diagonal stripes where |3x + 5z| mod 11 is 0, 1 or 2. For example, (1, -1) gives
        // |3 - 5| = 2 and is a hit.
        return Math.floorMod(Math.abs(x * 3 + z * 5), 11) <= 2;
    }

    /**
     * Measures the squared distance from the cell centre to the vertical line x = z = 0, which
     * lies on a block boundary. As a result, cells -1 and 0 get equal radii and every shape
     * mirrors across the axes.
     */
    private static double radiusSquared(int x, int z) {
        double dx = x + 0.5D;
        double dz = z + 0.5D;
        return dx * dx + dz * dz;
    }

    private static double square(double value) {
        return value * value;
    }
}
