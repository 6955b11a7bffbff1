/*
 * Describes a fixed 448 by 80 by 448 block region as a grid of elements, and gives a build planner
 * the cells to place, the target block state of each cell and the set of blocks it owns. Static
 * tables are filled once, at class load, in declaration order. First come per-column terrain
 * offsets from value noise, then per-column vegetation, which reads those offsets. Last comes the
 * packed list of every non-NONE cell, found with the same element lookup that desiredStateAt uses
 * later. The lookup tries the elliptical hall first, then the noise-shaped arena, then pockets of
 * air. Static helpers shift local columns by BUILD_ANCHOR for callers working in world positions.
 */
package br.com.zalrerix.tog.tower.floor.two;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildCell;
import br.com.zalrerix.tog.tower.floor.build.IncrementalFloorBlueprint;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Authored blueprint for Floor Two's noise-shaped circular arena and the
 * elliptical hall above it. Arena columns get a surface offset of at most two
 * blocks from value noise, flattened towards the center.
 */
public final class FloorTwoBlueprint implements IncrementalFloorBlueprint {
    public static final int BLUEPRINT_VERSION = 3;
    public static final int MIN_X = -224;
    public static final int MAX_X = 223;
    public static final int MIN_Y = 0;
    public static final int MAX_Y = 79;
    public static final int MIN_Z = -224;
    public static final int MAX_Z = 223;
    public static final int WIDTH = MAX_X - MIN_X + 1;
    public static final int HEIGHT = MAX_Y - MIN_Y + 1;
    public static final int DEPTH = MAX_Z - MIN_Z + 1;
    /**
     * 448 * 80 * 448 = 16,056,320 cells, which still fits in an int.
     */
    public static final int ENVELOPE_CELL_COUNT = WIDTH * HEIGHT * DEPTH;
    /**
     * Capacity of the scratch array in createAuthoredCells; if more authored cells than this are
     * found, class initialisation fails.
     */
    public static final int MAX_PLANNED_BLOCKS = 800_000;
    /**
     * Width, in chunk columns, of each x window that createAuthoredCells walks before moving on;
     * 28 chunk columns split into windows of 12, 12 and 4.
     */
    public static final int BUILDER_CHUNK_WINDOW_TICKETS = 12;

    public static final int ARENA_RADIUS = 208;
    public static final int ARENA_SURFACE_Y = 18;
    /**
     * Terrain offsets are clamped to plus or minus two, so every arena surface lies between y 16
     * and 20.
     */
    public static final int ARENA_MIN_SURFACE_Y = ARENA_SURFACE_Y - 2;
    public static final int ARENA_MAX_SURFACE_Y = ARENA_SURFACE_Y + 2;
    public static final int HALL_FLOOR_Y = 60;
    public static final int HALL_RADIUS_X = 82;
    public static final int HALL_RADIUS_Z = 40;

    private static final int LEGACY_ARENA_RADIUS = 104;
    /**
     * Must stay declared above the worldPoint constants below, because static fields initialise in
     * textual order and worldPoint reads BUILD_ANCHOR.
     */
    public static final BlockPos BUILD_ANCHOR = new BlockPos(0, 64, 0);

    public static final BlockPos ARENA_ENTRY = worldPoint(0, ARENA_SURFACE_Y + 1, 0);
    /**
     * Local z of 40 - 14 = 26, inside the hall's 40-block z radius.
     */
    public static final BlockPos HALL_PLAYER_ENTRY = worldPoint(0, 61, HALL_RADIUS_Z - 14);
    public static final BlockPos HALL_FOCUS_MARKER_POSITION = worldPoint(0, 61, 0);
    public static final BlockPos SURVIVOR_FORMATION_CENTER = worldPoint(0, 61, 22);
    public static final BlockPos SHINSOO_BARRIER_CENTER = worldPoint(0, 61, -10);
    public static final BlockPos SHINSOO_GOAL = worldPoint(0, 61, -25);
    public static final BlockPos EVANKHELL_POSITION = worldPoint(0, 61, -30);
    public static final BlockPos POST_BARRIER_EVANKHELL_POSITION = EVANKHELL_POSITION;
    public static final BlockPos KHUN_WAIT_POSITION = worldPoint(0, 61, 30);
    /**
     * 208 - 128 = 80 blocks on each side of the centre line.
     */
    public static final int SHINSOO_BARRIER_HALF_WIDTH = ARENA_RADIUS - 128;
    public static final int SHINSOO_BARRIER_HEIGHT = 6;
    public static final int SHINSOO_BARRIER_DEPTH = 6;
    public static final int SHINSOO_PRESSURE_FRONT_Z = -7;
    /**
     * -7 - 6 = -13, so the pressure band runs from z -7 back to z -13.
     */
    public static final int SHINSOO_PRESSURE_BACK_Z = SHINSOO_PRESSURE_FRONT_Z - SHINSOO_BARRIER_DEPTH;

    /**
     * Returned unchanged by ownedBlocks for the planner to consult; it covers the blocks blockFor
     * can produce apart from the state used for NONE and CLEAR.
     */
    private static final Set<Block> OWNED_BLOCKS = Set.of(
            Blocks.f_50440_,
            Blocks.f_50034_,
            Blocks.f_50111_,
            Blocks.f_50112_,
            Blocks.f_50115_,
            Blocks.f_50493_,
            Blocks.f_50069_,
            Blocks.f_50334_,
            Blocks.f_50079_,
            Blocks.f_50470_,
            Blocks.f_152497_,
            Blocks.f_152555_,
            Blocks.f_152589_,
            Blocks.f_152559_,
            Blocks.f_152593_,
            Blocks.f_50379_,
            Blocks.f_50706_,
            Blocks.f_50386_,
            Blocks.f_50209_,
            Blocks.f_50259_,
            Blocks.f_50443_,
            Blocks.f_152496_,
            Blocks.f_152544_,
            Blocks.f_152549_,
            Blocks.f_152470_,
            Blocks.f_152471_,
            Blocks.f_50471_,
            Blocks.f_50282_,
            Blocks.f_50378_,
            Blocks.f_50281_,
            Blocks.f_50283_,
            Blocks.f_50452_,
            Blocks.f_50291_,
            Blocks.f_50223_,
            Blocks.f_50060_,
            Blocks.f_152490_,
            Blocks.f_50203_,
            Blocks.f_50080_);

    /**
     * Marks columns outside the arena circle; offsets only reach -2..2, so this value never
     * clashes with a real one.
     */
    private static final byte NO_SURFACE_OFFSET = Byte.MIN_VALUE;
    private static final byte VEGETATION_NONE = 0;
    private static final byte VEGETATION_GRASS = 1;
    private static final byte VEGETATION_DANDELION = 2;
    private static final byte VEGETATION_POPPY = 3;
    private static final byte VEGETATION_AZURE_BLUET = 4;
    /**
     * These three tables must stay in this order: VEGETATION reads SURFACE_OFFSETS, and
     * AUTHORED_CELLS reads both through authoredElementAt.
     */
    private static final byte[] SURFACE_OFFSETS = createSurfaceOffsets();
    private static final byte[] VEGETATION = createVegetation();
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
        // Cells are packed into one int each, with x in bits 0-8, z in bits 9-17 and y from bit
        // 18. For example, packed 525,825 decodes to local x 1, z 3, y 2, which is world-offset
        // cell (-223, 2, -221).
        if (index < 0 || index >= CELL_COUNT) throw new IndexOutOfBoundsException(index);
        int packed = AUTHORED_CELLS[index];
        int localX = packed & 0x1FF;
        int localZ = (packed >>> 9) & 0x1FF;
        int localY = packed >>> 18;
        return new FloorBuildCell(MIN_X + localX, MIN_Y + localY, MIN_Z + localZ);
    }

    /** Authored content at anchor-relative coordinates; NONE outside the envelope. */
    public Element elementAt(int x, int y, int z) {
        return authoredElementAt(x, y, z);
    }

    /**
     * Order sets priority: a hall element beats an arena element, and CLEAR is only used where
     * neither claims the cell, so vegetation at surface + 1 is kept even inside the cleared zone.
     */
    private static Element authoredElementAt(int x, int y, int z) {
        if (!inside(x, y, z)) return Element.NONE;
        Element hall = hallElement(x, y, z);
        if (hall != Element.NONE) return hall;
        Element arena = arenaElement(x, y, z);
        if (arena != Element.NONE) return arena;
        return clearInteriorElement(x, y, z);
    }

    @Override
    public BlockState desiredStateAt(int x, int y, int z) {
        Element element = elementAt(x, y, z);
        // NONE means the planner leaves this position alone; it never reaches blockFor from here.
        if (element == Element.NONE) return null;
        return blockFor(element, x, y, z);
    }

    public BlockState blockFor(Element element, int x, int y, int z) {
        // Deterministic 0..99 per position, used to mix two blocks by a fixed share. For example,
        // (1, 0, 0) gives 31, so an ARENA_CORE cell there takes the first choice (31 < 72).
        int noise = Math.floorMod(x * 31 + y * 17 + z * 13, 100);
        return switch (element) {
            case NONE -> Blocks.f_50016_.m_49966_();
            case CLEAR -> Blocks.f_50016_.m_49966_();
            case ARENA_CORE -> noise < 72 ? Blocks.f_50069_.m_49966_() : Blocks.f_50334_.m_49966_();
            case ARENA_SHELL -> noise < 76 ? Blocks.f_50069_.m_49966_() : Blocks.f_50079_.m_49966_();
            case ARENA_DIRT -> Blocks.f_50493_.m_49966_();
            case ARENA_GRASS -> Blocks.f_50440_.m_49966_();
            case ARENA_EDGE -> Blocks.f_50079_.m_49966_();
            case ARENA_CENTER -> Blocks.f_50470_.m_49966_();
            case ARENA_SHORT_GRASS -> Blocks.f_50034_.m_49966_();
            case ARENA_DANDELION -> Blocks.f_50111_.m_49966_();
            case ARENA_POPPY -> Blocks.f_50112_.m_49966_();
            case ARENA_AZURE_BLUET -> Blocks.f_50115_.m_49966_();
            case HALL_FOUNDATION -> noise < 78 ? Blocks.f_152555_.m_49966_() : Blocks.f_152589_.m_49966_();
            case HALL_FLOOR -> noise < 84 ? Blocks.f_50470_.m_49966_() : Blocks.f_152497_.m_49966_();
            case HALL_WALL -> noise < 70 ? Blocks.f_152589_.m_49966_() : Blocks.f_152559_.m_49966_();
            case HALL_TRIM -> noise < 85 ? Blocks.f_152593_.m_49966_() : Blocks.f_50706_.m_49966_();
            case HALL_ROOF -> Blocks.f_50379_.m_49966_();
            case HALL_LIGHT -> noise < 65 ? Blocks.f_50386_.m_49966_() : Blocks.f_50209_.m_49966_();
            case EVANKHELL_MARKER -> Blocks.f_50706_.m_49966_();
            case SURVIVOR_MARKER -> Blocks.f_152593_.m_49966_();
        };
    }

    @Override
    public Set<Block> ownedBlocks() {
        return OWNED_BLOCKS;
    }

    /** Horizontal arena predicate using the same circular footprint as planning. */
    public static boolean insideArena(double x, double z, double margin) {
        double dx = x - BUILD_ANCHOR.m_123341_();
        double dz = z - BUILD_ANCHOR.m_123343_();
        double radius = ARENA_RADIUS + margin;
        return dx * dx + dz * dz <= radius * radius;
    }

    public static boolean hasArenaSurfaceAt(int x, int z) {
        return hasLocalArenaSurfaceAt(x - BUILD_ANCHOR.m_123341_(), z - BUILD_ANCHOR.m_123343_());
    }

    /**
     * Callers should check hasArenaSurfaceAt first, because localSurfaceYAt throws for columns
     * with no arena surface.
     */
    public static int surfaceYAt(int x, int z) {
        return BUILD_ANCHOR.m_123342_() + localSurfaceYAt(x - BUILD_ANCHOR.m_123341_(), z - BUILD_ANCHOR.m_123343_());
    }

    /**
     * Takes local coordinates. Result is 18 plus the column offset, so it lies between 16 and 20.
     */
    public static int localSurfaceYAt(int x, int z) {
        int index = arenaColumnIndex(x, z);
        if (index < 0 || SURFACE_OFFSETS[index] == NO_SURFACE_OFFSET) {
            throw new IllegalArgumentException("Column lies outside the Floor Two arena");
        }
        return ARENA_SURFACE_Y + SURFACE_OFFSETS[index];
    }

    /**
     * Layers are measured from each column's own surface: one plant slot above it, a capping
     * block, dirt, one shell layer, then up to 16 tapering layers below.
     */
    private static Element arenaElement(int x, int y, int z) {
        int index = arenaColumnIndex(x, z);
        if (index < 0 || SURFACE_OFFSETS[index] == NO_SURFACE_OFFSET) return Element.NONE;
        int distanceSquared = x * x + z * z;
        int surface = ARENA_SURFACE_Y + SURFACE_OFFSETS[index];

        if (y == surface + 1) {
            return switch (VEGETATION[index]) {
                case VEGETATION_GRASS -> Element.ARENA_SHORT_GRASS;
                case VEGETATION_DANDELION -> Element.ARENA_DANDELION;
                case VEGETATION_POPPY -> Element.ARENA_POPPY;
                case VEGETATION_AZURE_BLUET -> Element.ARENA_AZURE_BLUET;
                default -> Element.NONE;
            };
        }
        if (y == surface) {
            // Distance squared 36 is radius 6, giving a small centre disc. 42,436 is 206 squared,
            // so the outer ring from 206 to 208 becomes edge blocks.
            if (distanceSquared <= 36) return Element.ARENA_CENTER;
            if (distanceSquared >= 42_436) return Element.ARENA_EDGE;
            return Element.ARENA_GRASS;
        }
        if (y == surface - 1) return Element.ARENA_DIRT;
        if (y == surface - 2) return Element.ARENA_SHELL;

        // Depth 1 is the layer just under the shell layer at surface - 2; depth 16 is the deepest
        // filled layer.
        int depth = surface - 2 - y;
        if (depth < 1 || depth > 16) return Element.NONE;

        // The layer radius shrinks with depth, tapering the underside; only a
        // rim shell and a small central column below the surface are filled.
        double layerRadius = ARENA_RADIUS - 4.6 * depth;
        if (layerRadius <= 0.0 || distanceSquared > layerRadius * layerRadius) return Element.NONE;

        // The rim ring is 2.5 blocks thick. For example, at depth 10 the layer radius is 208 - 46
        // = 162, so distances from 159.5 to 162 count as rim.
        double innerRadius = Math.max(0.0, layerRadius - 2.5);
        boolean shell = distanceSquared >= innerRadius * innerRadius;
        if (!shell && distanceSquared > 16 * 16) return Element.NONE;
        // Rim and centre-column cells at depth 13 to 16 use the core mix; shallower ones use the
        // shell mix.
        return depth >= 13 ? Element.ARENA_CORE : Element.ARENA_SHELL;
    }

    private static Element hallElement(int x, int y, int z) {
        // The half-block shift in ellipse centres the shape between blocks, so the footprint is
        // symmetric about -0.5 rather than 0.
        double horizontal = ellipse(x, z, HALL_RADIUS_X, HALL_RADIUS_Z);
        if (horizontal > 1.0) return Element.NONE;
        // Foundation is the two layers at y 58 and 59, filling the whole outer ellipse.
        if (y >= HALL_FLOOR_Y - 2 && y <= HALL_FLOOR_Y - 1) return Element.HALL_FOUNDATION;
        if (y == HALL_FLOOR_Y) {
            // The marker positions sit at y 61, but their blocks go into the floor at y 60
            // directly beneath them; here they resolve to local (0, 0) and (0, 22).
            if (x == HALL_FOCUS_MARKER_POSITION.m_123341_() - BUILD_ANCHOR.m_123341_()
                    && z == HALL_FOCUS_MARKER_POSITION.m_123343_() - BUILD_ANCHOR.m_123343_()) {
                return Element.EVANKHELL_MARKER;
            }
            if (x == SURVIVOR_FORMATION_CENTER.m_123341_() - BUILD_ANCHOR.m_123341_()
                    && z == SURVIVOR_FORMATION_CENTER.m_123343_() - BUILD_ANCHOR.m_123343_()) {
                return Element.SURVIVOR_MARKER;
            }
            return Element.HALL_FLOOR;
        }

        // The wall is the ring outside the ellipse shrunk by 3 on both radii but inside the outer
        // one; cells inside the inner ellipse fall through to clearInteriorElement.
        double inner = ellipse(x, z, HALL_RADIUS_X - 3, HALL_RADIUS_Z - 3);
        boolean wall = inner > 1.0;
        if (y >= HALL_FLOOR_Y + 1 && y <= HALL_FLOOR_Y + 15 && wall) {
            // Light rows at y 64 and 71 use one wall block in nine along diagonals where x + z is
            // a multiple of 9; trim wins over plain wall at y 61 and 74.
            if ((y == HALL_FLOOR_Y + 4 || y == HALL_FLOOR_Y + 11) && Math.floorMod(x + z, 9) == 0) {
                return Element.HALL_LIGHT;
            }
            return (y == HALL_FLOOR_Y + 1 || y == HALL_FLOOR_Y + 14) ? Element.HALL_TRIM : Element.HALL_WALL;
        }
        if (y >= HALL_FLOOR_Y + 16 && y <= HALL_FLOOR_Y + 18) {
            // Roof layers at y 76, 77 and 78 shrink both radii by 0, 4 and 8, stepping the roof
            // inward.
            int inset = (y - HALL_FLOOR_Y - 16) * 4;
            return ellipse(x, z, HALL_RADIUS_X - inset, HALL_RADIUS_Z - inset) <= 1.0
                    ? Element.HALL_ROOF
                    : Element.NONE;
        }
        return Element.NONE;
    }

    private static Element clearInteriorElement(int x, int y, int z) {
        int index = arenaColumnIndex(x, z);
        // Within radius 104, a column whose surface sits below the base height 18 gets air from
        // surface + 1 up to 18. For example, offset -2 gives surface 16, so y 17 and 18 are
        // cleared unless a plant already took y 17.
        if (index >= 0 && SURFACE_OFFSETS[index] != NO_SURFACE_OFFSET
                && x * x + z * z <= 104 * 104
                && y > ARENA_SURFACE_Y + SURFACE_OFFSETS[index]
                && y <= ARENA_SURFACE_Y) {
            return Element.CLEAR;
        }
        // Air fills the hall interior from y 61 to 75, the same inner ellipse the wall test uses,
        // so walls and air never overlap.
        if (y > HALL_FLOOR_Y && y < HALL_FLOOR_Y + 16 && ellipse(x, z, HALL_RADIUS_X - 3, HALL_RADIUS_Z - 3) <= 1.0) {
            return Element.CLEAR;
        }
        return Element.NONE;
    }

    private static boolean hasLocalArenaSurfaceAt(int x, int z) {
        int index = arenaColumnIndex(x, z);
        return index >= 0 && SURFACE_OFFSETS[index] != NO_SURFACE_OFFSET;
    }

    private static int arenaColumnIndex(int x, int z) {
        if (x < MIN_X || x > MAX_X || z < MIN_Z || z > MAX_Z) return -1;
        // Row-major column index, z outer. For example, (0, 0) maps to 224 * 448 + 224 = 100,576.
        return (z - MIN_Z) * WIDTH + (x - MIN_X);
    }

    private static byte[] createSurfaceOffsets() {
        byte[] offsets = new byte[WIDTH * DEPTH];
        Arrays.fill(offsets, NO_SURFACE_OFFSET);
        int radiusSquared = ARENA_RADIUS * ARENA_RADIUS;
        for (int z = MIN_Z; z <= MAX_Z; z++) {
            for (int x = MIN_X; x <= MAX_X; x++) {
                int distanceSquared = x * x + z * z;
                // Columns beyond radius 208 keep NO_SURFACE_OFFSET, and every arena predicate
                // treats them as having no surface.
                if (distanceSquared > radiusSquared) continue;
                offsets[arenaColumnIndex(x, z)] = (byte) terrainOffset(x, z, distanceSquared);
            }
        }
        return offsets;
    }

    private static byte[] createVegetation() {
        byte[] values = new byte[WIDTH * DEPTH];
        int safeRadius = 200;
        int safeRadiusSquared = safeRadius * safeRadius;
        for (int z = MIN_Z; z <= MAX_Z; z++) {
            for (int x = MIN_X; x <= MAX_X; x++) {
                int index = arenaColumnIndex(x, z);
                int distanceSquared = x * x + z * z;
                // Plants are skipped outside radius 200, inside radius 24, and on two 11-block
                // strips along the x and z axes. Columns left at 0 mean VEGETATION_NONE.
                if (SURFACE_OFFSETS[index] == NO_SURFACE_OFFSET
                        || distanceSquared > safeRadiusSquared
                        || distanceSquared < 24 * 24
                        || Math.abs(x) <= 5
                        || Math.abs(z) <= 5) {
                    continue;
                }
                // The roll is 0..999. Values 0-51 give grass (5.2%), 52-55 dandelion, 56-58 poppy,
                // 59-60 azure bluet, and the rest nothing.
                int roll = Math.floorMod(hash2d(x, z, 0x51F1_5EED), 1_000);
                values[index] = roll < 52
                        ? VEGETATION_GRASS
                        : roll < 56
                        ? VEGETATION_DANDELION
                        : roll < 59
                            ? VEGETATION_POPPY
                            : roll < 61
                                ? VEGETATION_AZURE_BLUET
                                : VEGETATION_NONE;
            }
        }
        return values;
    }

    private static int[] createAuthoredCells() {
        // Cells are ordered by chunk row along z, then by x windows of
        // BUILDER_CHUNK_WINDOW_TICKETS chunks, then by y rising, z and x. This lets a builder
        // finish one window, lowest layer first, before starting the next.
        int[] cells = new int[MAX_PLANNED_BLOCKS];
        int count = 0;
        // Chunk bounds come from world positions (anchor plus local) via floorDiv by 16. With the
        // anchor at x 0, local -224..223 spans chunks -14 to 13.
        int minChunkX = Math.floorDiv(BUILD_ANCHOR.m_123341_() + MIN_X, 16);
        int maxChunkX = Math.floorDiv(BUILD_ANCHOR.m_123341_() + MAX_X, 16);
        int minChunkZ = Math.floorDiv(BUILD_ANCHOR.m_123343_() + MIN_Z, 16);
        int maxChunkZ = Math.floorDiv(BUILD_ANCHOR.m_123343_() + MAX_Z, 16);
        for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            // The chunk's block range is converted back to local coordinates and clamped to the
            // envelope, so partial chunks at the edges are handled.
            int minZ = Math.max(MIN_Z, chunkZ * 16 - BUILD_ANCHOR.m_123343_());
            int maxZ = Math.min(MAX_Z, chunkZ * 16 + 15 - BUILD_ANCHOR.m_123343_());
            for (int firstChunkX = minChunkX; firstChunkX <= maxChunkX; firstChunkX += BUILDER_CHUNK_WINDOW_TICKETS) {
                int lastChunkX = Math.min(maxChunkX, firstChunkX + BUILDER_CHUNK_WINDOW_TICKETS - 1);
                int minX = Math.max(MIN_X, firstChunkX * 16 - BUILD_ANCHOR.m_123341_());
                int maxX = Math.min(MAX_X, lastChunkX * 16 + 15 - BUILD_ANCHOR.m_123341_());
                for (int y = MIN_Y; y <= MAX_Y; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        for (int x = minX; x <= maxX; x++) {
                            if (authoredElementAt(x, y, z) == Element.NONE) continue;
                            if (count >= cells.length) {
                                throw new IllegalStateException("Floor Two authored cells exceed the placement budget");
                            }
                            cells[count++] = ((y - MIN_Y) << 18) | ((z - MIN_Z) << 9) | (x - MIN_X);
                        }
                    }
                }
            }
        }
        // The array is trimmed to the cells found; CELL_COUNT is this length.
        return Arrays.copyOf(cells, count);
    }

    private static int terrainOffset(int x, int z, int distanceSquared) {
        // Radius 12 around the centre is kept perfectly flat.
        if (distanceSquared <= 12 * 12) return 0;
        // Two noise octaves, each in about -1..1, are weighted 1.55 and 0.85, so the sum can reach
        // about plus or minus 2.4 before clamping.
        double hills = valueNoise(x, z, 56, 0x32A7_3C19) * 1.55;
        double detail = valueNoise(x, z, 27, 0x6D2B_79F5) * 0.85;
        double value = hills + detail;
        // Halving inside radius 28 eases the flat centre into the hills. For example, a raw 1.6
        // would round to 2 but becomes 0.8 here, which rounds to 1.
        if (distanceSquared <= 28 * 28) value *= 0.5;
        return Math.max(-2, Math.min(2, (int) Math.round(value)));
    }

    private static double valueNoise(int x, int z, int scale, int salt) {
        // floorDiv and floorMod keep negative coordinates in the correct cell. For example, x = -1
        // at scale 56 gives cell -1 with fraction 55/56.
        int ix = Math.floorDiv(x, scale);
        int iz = Math.floorDiv(z, scale);
        double fx = Math.floorMod(x, scale) / (double) scale;
        double fz = Math.floorMod(z, scale) / (double) scale;
        // The smoothstep curve 3t² - 2t³ makes slopes flatten at lattice points, avoiding visible
        // creases between cells.
        fx = fx * fx * (3.0 - 2.0 * fx);
        fz = fz * fz * (3.0 - 2.0 * fz);
        double a = latticeValue(ix, iz, salt);
        double b = latticeValue(ix + 1, iz, salt);
        double c = latticeValue(ix, iz + 1, salt);
        double d = latticeValue(ix + 1, iz + 1, salt);
        // Bilinear blend of the four corner values: first along x on both z edges, then along z.
        return lerp(fz, lerp(fx, a, b), lerp(fx, c, d));
    }

    private static double latticeValue(int x, int z, int salt) {
        // Maps the unsigned 32-bit hash from 0..4,294,967,295 onto 0..2, then shifts it to -1..1.
        return Integer.toUnsignedLong(hash2d(x, z, salt)) / 2_147_483_647.5 - 1.0;
    }

    private static int hash2d(int x, int z, int salt) {
        // Integer multiplication wraps on overflow, which this mix relies on; the result is
        // deterministic for each (x, z, salt) triple.
        int value = x * 0x1F1F1F1F ^ z * 0x5F356495 ^ salt;
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        return value ^ (value >>> 16);
    }

    private static double lerp(double amount, double a, double b) {
        return a + amount * (b - a);
    }

    private static double ellipse(int x, int z, int radiusX, int radiusZ) {
        // Returns the normalised squared distance of the block centre: 1.0 or less means inside
        // the ellipse.
        double nx = (x + 0.5) / radiusX;
        double nz = (z + 0.5) / radiusZ;
        return nx * nx + nz * nz;
    }

    private static boolean inside(int x, int y, int z) {
        return x >= MIN_X && x <= MAX_X && y >= MIN_Y && y <= MAX_Y && z >= MIN_Z && z <= MAX_Z;
    }

    private static BlockPos worldPoint(int localX, int localY, int localZ) {
        // Produces BUILD_ANCHOR shifted by the local offset, matching how the anchor is subtracted
        // elsewhere.
        return BUILD_ANCHOR.m_7918_(localX, localY, localZ);
    }

    /**
     * Each non-NONE value maps to exactly one case in blockFor; the switch there has no default,
     * so a new value needs a case added there too.
     */
    public enum Element {
        NONE,
        CLEAR,
        ARENA_CORE,
        ARENA_SHELL,
        ARENA_DIRT,
        ARENA_GRASS,
        ARENA_EDGE,
        ARENA_CENTER,
        ARENA_SHORT_GRASS,
        ARENA_DANDELION,
        ARENA_POPPY,
        ARENA_AZURE_BLUET,
        HALL_FOUNDATION,
        HALL_FLOOR,
        HALL_WALL,
        HALL_TRIM,
        HALL_ROOF,
        HALL_LIGHT,
        EVANKHELL_MARKER,
        SURVIVOR_MARKER
    }
}
