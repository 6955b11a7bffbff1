/*
 * Describes one fixed city layout as a map from packed positions to desired block states, built
 * once into a shared singleton and exposed through IncrementalFloorBlueprint. The constructor
 * fills a LinkedHashMap by calling the procedural add methods in a set order, then overlays the
 * castle module placements if the loader result is valid. Later writes replace earlier ones at the
 * same position. From that map it derives a chunk-ordered cell list, an immutable lookup, the set
 * of block types the build owns and the coordinate bounds. matchesDesiredState still accepts
 * placed blocks after the game changes their neighbour-driven properties.
 */
package br.com.zalrerix.tog.tower.city;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildCell;
import br.com.zalrerix.tog.tower.floor.build.IncrementalFloorBlueprint;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class RegularCityBlueprint implements IncrementalFloorBlueprint {
    public static final int BLUEPRINT_VERSION = 1;
    public static final BlockPos BUILD_ANCHOR = new BlockPos(0, 64, 0);
    public static final BlockPos ARRIVAL = BUILD_ANCHOR.m_7918_(0, 0, 54);
    public static final BlockPos HEADON = BUILD_ANCHOR.m_7918_(0, 0, 30);
    public static final int CITY_DIAMETER = 1500;
    public static final int CITY_HALF_SIZE = CITY_DIAMETER / 2;

    private static final RegularCityBlueprint INSTANCE = new RegularCityBlueprint();

    private final List<FloorBuildCell> cells;
    /**
     * Keys are the long form produced by BlockPos.m_121882_, the same packing desiredStateAt uses
     * for lookups.
     */
    private final Map<Long, BlockState> desired;
    private final Set<Block> ownedBlocks;
    private final CastleShiftModuleLoader.LoadResult castleSource;
    private final int minX;
    private final int maxX;
    private final int minY;
    private final int maxY;
    private final int minZ;
    private final int maxZ;

    private RegularCityBlueprint() {
        // Each put overwrites any earlier value at the same key, so the call order below decides
        // what wins. The north-south road replaces plaza tiles for x -3 to 3, the dais replaces
        // road tiles around z 30, and castle placements replace everything.
        final var authored = new LinkedHashMap<Long, BlockState>();
        addPlaza(authored);
        addRoads(authored);
        addHeadonDais(authored);
        addVillageHouses(authored);
        addCentralGroves(authored);

        castleSource = CastleShiftModuleLoader.load();
        // If the castle data failed any check, none of its modules are placed and the rest of the
        // city is still built; externalCastleValid lets callers refuse to build in that case.
        if (castleSource.valid()) {
            for (final var module : castleSource.modules())
                module.placements().forEach(placement -> put(
                        authored,
                        placement.position().m_123341_(),
                        placement.position().m_123342_(),
                        placement.position().m_123343_(),
                        placement.state()));
        }

        // Cells are ordered by 16-block column along z, then along x, then bottom to top, then by
        // z and x inside a layer. floorDiv keeps negatives in their own column, so x = -1 falls in
        // column -1 and x = 15 in column 0 rather than both in 0.
        final var positions = authored.keySet().stream()
                .map(BlockPos::m_122022_)
                .sorted(Comparator
                        .comparingInt((final BlockPos pos) -> Math.floorDiv(pos.m_123343_(), 16))
                        .thenComparingInt(pos -> Math.floorDiv(pos.m_123341_(), 16))
                        .thenComparingInt(Vec3i::m_123342_)
                        .thenComparingInt(Vec3i::m_123343_)
                        .thenComparingInt(Vec3i::m_123341_))
                .toList();
        cells = positions.stream()
                .map(pos -> new FloorBuildCell(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()))
                .toList();
        // Immutable, so desiredStateAt returns null for any position no add method or module
        // assigned.
        desired = Map.copyOf(authored);
        // Collects every distinct block type the layout places; three more block types are added
        // below even if the layout never places them.
        ownedBlocks = authored.values().stream()
                .map(BlockBehaviour.BlockStateBase::m_60734_)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        ownedBlocks.addAll(Set.of(Blocks.f_50440_, Blocks.f_50493_, Blocks.f_50069_));
        // Bounds cover every authored position, including castle placements when they were added;
        // with no positions every bound falls back to 0.
        minX = positions.stream().mapToInt(Vec3i::m_123341_).min().orElse(0);
        maxX = positions.stream().mapToInt(Vec3i::m_123341_).max().orElse(0);
        minY = positions.stream().mapToInt(Vec3i::m_123342_).min().orElse(0);
        maxY = positions.stream().mapToInt(Vec3i::m_123342_).max().orElse(0);
        minZ = positions.stream().mapToInt(Vec3i::m_123343_).min().orElse(0);
        maxZ = positions.stream().mapToInt(Vec3i::m_123343_).max().orElse(0);
    }

    public static RegularCityBlueprint instance() { return INSTANCE; }
    public boolean externalCastleValid() { return castleSource.valid(); }
    public List<String> externalCastleFailures() { return castleSource.failures(); }
    public int externalModuleCount() { return castleSource.modules().size(); }
    public int externalPlacementCount() {
        return castleSource.modules().stream().mapToInt(module -> module.placements().size()).sum();
    }

    @Override public int blueprintVersion() { return BLUEPRINT_VERSION; }
    @Override public int minX() { return minX; }
    @Override public int maxX() { return maxX; }
    @Override public int minY() { return minY; }
    @Override public int maxY() { return maxY; }
    @Override public int minZ() { return minZ; }
    @Override public int maxZ() { return maxZ; }
    @Override public int cellCount() { return cells.size(); }
    @Override public int maxPlannedBlocks() { return 90_000; }
    @Override public FloorBuildCell cellAt(final int index) { return cells.get(index); }

    @Override
    public BlockState desiredStateAt(final int x, final int y, final int z) {
        // Unassigned positions, such as the doorway gaps left by addHouse, give null.
        return desired.get(BlockPos.m_121882_(x, y, z));
    }

    @Override
    public boolean matchesDesiredState(final BlockState actual, final BlockState desired) {
        // Different block types never match; with the same block, both states share one property
        // set, so each desired property can be read from actual.
        if (desired.m_60734_() != actual.m_60734_()) return false;
        for (final Property<?> property : desired.m_61147_()) {
            // Properties the game recomputes from surrounding blocks are skipped, so a correctly
            // placed block is not reported as wrong after its neighbours reshape it. For example,
            // a fence whose north side now connects still matches a desired state with north
            // false.
            if (runtimeDerivedProperty(desired.m_60734_(), property.m_61708_())) continue;
            if (!actual.m_61143_(property).equals(desired.m_61143_(property))) return false;
        }
        return true;
    }

    /**
     * Ignores leaf distance, the four side connections of cross-collision blocks such as fences,
     * the side and up flags of walls, stair shape and the fence gate in_wall flag; any other block
     * or property returns false.
     */
    private static boolean runtimeDerivedProperty(final Block block, final String property) {
        if (block instanceof LeavesBlock)
            return "distance".equals(property);
        if (block instanceof CrossCollisionBlock) {
            return switch (property) {
                case "north", "east", "south", "west" -> true;
                default -> false;
            };
        }
        if (block instanceof WallBlock) {
            return switch (property) {
                case "up", "north", "east", "south", "west" -> true;
                default -> false;
            };
        }
        if (block instanceof StairBlock)
            return "shape".equals(property);
        return block instanceof FenceGateBlock && "in_wall".equals(property);
    }

    /**
     * Returns a fresh immutable copy on each call, so callers cannot change the blueprint's own
     * set.
     */
    @Override public Set<Block> ownedBlocks() { return Set.copyOf(ownedBlocks); }

    private static void addPlaza(final Map<Long, BlockState> blocks) {
        // A 105 by 105 floor at y -1 spanning -52 to 52; cells with an absolute x or z of 50 or
        // more form the Blocks.f_50387_ border.
        for (var x = -52; x <= 52; x++) {
            for (var z = -52; z <= 52; z++) {
                final var border = Math.abs(x) >= 50 || Math.abs(z) >= 50;
                // Java's remainder keeps the sign, so the diagonal stripe appears wherever x + z
                // is a multiple of 11, negative sums included: x = 3, z = 8 and x = -4, z = -7
                // both give a stripe, while a sum of -5 leaves -5 and does not.
                final var state = border || (x + z) % 11 == 0
                        ? Blocks.f_50387_.m_49966_()
                        : Blocks.f_50222_.m_49966_();
                put(blocks, x, -1, z, state);
            }
        }
        // Nine z values, -48, -36 and so on up to 48, on both the x = -48 and x = 48 edges give 18
        // lamps.
        for (var coordinate = -48; coordinate <= 48; coordinate += 12) {
            addLamp(blocks, -48, coordinate);
            addLamp(blocks, 48, coordinate);
        }
    }

    private static void addRoads(final Map<Long, BlockState> blocks) {
        // Both roads are seven blocks wide at y -1: one runs along z at x -3 to 3, and one runs
        // along x at z 69 to 75, centred on z 72.
        for (var z = -128; z <= 128; z++)
            for (var x = -3; x <= 3; x++) put(blocks, x, -1, z, Blocks.f_220843_.m_49966_());
        for (var x = -128; x <= 128; x++)
            for (var z = 69; z <= 75; z++) put(blocks, x, -1, z, Blocks.f_220843_.m_49966_());
    }

    private static void addHeadonDais(final Map<Long, BlockState> blocks) {
        for (var x = -7; x <= 7; x++) {
            for (var z = 23; z <= 37; z++) {
                final var dx = x;
                final var dz = z - 30;
                // Keeps only cells within radius 7 of the dais centre (0, 30) by comparing squared
                // distance with 49, so (7, 30) is kept and (5, 35), with 25 + 25 = 50, is not.
                if (dx * dx + dz * dz > 49) continue;
                // Rings alternate by Manhattan distance from the centre: a distance divisible by
                // 4, such as (4, 30) or (2, 32), takes Blocks.f_152593_ and the rest take
                // Blocks.f_152555_.
                final var state = (Math.abs(dx) + Math.abs(dz)) % 4 == 0
                        ? Blocks.f_152593_.m_49966_()
                        : Blocks.f_152555_.m_49966_();
                put(blocks, x, -1, z, state);
            }
        }
        // Overwrites the centre tile, which the ring rule had set because a distance of 0 is
        // divisible by 4.
        put(blocks, 0, -1, 30, Blocks.f_50074_.m_49966_());
        addLamp(blocks, -8, 30);
        addLamp(blocks, 8, 30);
    }

    private static void addVillageHouses(final Map<Long, BlockState> blocks) {
        // Each pair is a house's minimum x and z corner; even indexes pass spruce true, so four
        // houses use each variant.
        final int[][] homes = {
                {-76, -44}, {-76, 12}, {-74, 76},
                {66, -44}, {66, 12}, {64, 76},
                {-28, 86}, {20, 86}
        };
        for (var index = 0; index < homes.length; index++)
            addHouse(blocks, homes[index][0], homes[index][1], index % 2 == 0);
    }

    /**
     * Builds an 11 by 13 house with its minimum corner at minX, minZ: a floor at y -1, edge walls
     * from y 0 to 4 with logs at the four corners, window cells at y 2, a stepped roof and one
     * wall torch.
     */
    private static void addHouse(
            final Map<Long, BlockState> blocks,
            final int minX,
            final int minZ,
            final boolean spruce) {
        final var plank = spruce ? Blocks.f_50741_.m_49966_() : Blocks.f_50705_.m_49966_();
        final var log = spruce ? Blocks.f_50000_.m_49966_() : Blocks.f_49999_.m_49966_();
        final var roof = spruce ? Blocks.f_50399_.m_49966_() : Blocks.f_50398_.m_49966_();
        for (var x = minX; x <= minX + 10; x++) {
            for (var z = minZ; z <= minZ + 12; z++) {
                put(blocks, x, -1, z, Blocks.f_50652_.m_49966_());
                final var edge = x == minX || x == minX + 10 || z == minZ || z == minZ + 12;
                if (!edge) continue;
                for (var y = 0; y <= 4; y++) {
                    final var corner = (x == minX || x == minX + 10) && (z == minZ || z == minZ + 12);
                    // The doorway leaves air at y 0 to 2 in the middle of the south wall; the
                    // torch is placed just inside beside it at y 1.
                    final var doorway = z == minZ + 12 && x == minX + 5 && y <= 2;
                    // Window cells sit at minX + 2 and minX + 8 on the minZ and minZ + 12 walls,
                    // and at minZ + 6 on the two side walls.
                    final var window = y == 2 && ((z == minZ || z == minZ + 12) &&
                            (x == minX + 2 || x == minX + 8) ||
                            (x == minX || x == minX + 10) && z == minZ + 6);
                    if (doorway) continue;
                    put(blocks, x, y, z, corner ? log : window ? Blocks.f_50185_.m_49966_() : plank);
                }
            }
        }
        // Each inset step moves both roof rows one block inward and shortens them by one block at
        // each end, rising one level every two steps. Inset 0 overhangs at z = minZ - 1 and minZ +
        // 13 from minX - 1 to minX + 11 at y 5. Inset 3 lies at y 6, at z = minZ + 2 and minZ +
        // 10, from minX + 2 to minX + 8.
        for (var inset = 0; inset <= 6; inset++) {
            for (var x = minX - 1 + inset; x <= minX + 11 - inset; x++) {
                put(blocks, x, 5 + inset / 2, minZ - 1 + inset, roof);
                put(blocks, x, 5 + inset / 2, minZ + 13 - inset, roof);
            }
        }
        // Facing NORTH points away from the wall block at minZ + 12, so the torch rests against
        // the doorway wall from inside.
        put(blocks, minX + 4, 1, minZ + 11, Blocks.f_50082_.m_49966_()
                .m_61124_(WallTorchBlock.f_58119_, Direction.NORTH));
    }

    private static void addCentralGroves(final Map<Long, BlockState> blocks) {
        for (var index = 0; index < 52; index++) {
            // 52 evenly spaced angles, with the radius stepping through 91, 98, 105, 112 and 119
            // by index mod 5.
            final var angle = index * Math.PI * 2.0D / 52.0D;
            final var radius = 91 + (index % 5) * 7;
            final var x = (int) Math.round(Math.cos(angle) * radius);
            final var z = (int) Math.round(Math.sin(angle) * radius);
            // Points within 8 blocks of the x = 0 road line or the z = 72 road centre are skipped.
            // Index 13 lands at angle π/2 with radius 112, which rounds to x = 0, z = 112, so no
            // tree is placed there.
            if (Math.abs(x) <= 8 || Math.abs(z - 72) <= 8) continue;
            addTree(blocks, x, z, index % 3 == 0);
        }
    }

    static void addTree(
            final Map<Long, BlockState> blocks,
            final int x,
            final int z,
            final boolean spruce) {
        final var log = spruce ? Blocks.f_50000_.m_49966_() : Blocks.f_49999_.m_49966_();
        final var leaves = (spruce ? Blocks.f_50051_ : Blocks.f_50050_).m_49966_()
                .m_61124_(LeavesBlock.f_54419_, Boolean.TRUE);
        // Spruce trunks are one block taller: logs fill y 0 to height - 1 and leaves span height -
        // 3 to height + 1, so a spruce has logs at 0 to 5 and leaves at 3 to 7.
        final var height = spruce ? 6 : 5;
        for (var y = 0; y < height; y++) put(blocks, x, y, z, log);
        for (var y = height - 3; y <= height + 1; y++) {
            // Leaf layers below the trunk top are 5 by 5, and the top two layers are 3 by 3.
            final var radius = y >= height ? 1 : 2;
            for (var dx = -radius; dx <= radius; dx++) {
                for (var dz = -radius; dz <= radius; dz++) {
                    // At a corner dx + dz is always even, so the trim depends on y alone: on even
                    // layers all four corners are dropped and on odd layers all are kept. Signed
                    // remainders do not change this, since -4 % 2 and 0 % 2 are both 0.
                    if (Math.abs(dx) == radius && Math.abs(dz) == radius && (y + dx + dz) % 2 == 0) continue;
                    // The centre column holds logs below height and gets leaves only from height
                    // upward.
                    if (dx == 0 && dz == 0 && y < height) continue;
                    put(blocks, x + dx, y, z + dz, leaves);
                }
            }
        }
    }

    private static void addLamp(final Map<Long, BlockState> blocks, final int x, final int z) {
        put(blocks, x, 0, z, Blocks.f_50274_.m_49966_());
        put(blocks, x, 1, z, Blocks.f_50274_.m_49966_());
        put(blocks, x, 2, z, Blocks.f_50681_.m_49966_());
    }

    static void put(
            final Map<Long, BlockState> blocks,
            final int x,
            final int y,
            final int z,
            final BlockState state) {
        blocks.put(BlockPos.m_121882_(x, y, z), state);
    }
}
