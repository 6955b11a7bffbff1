/*
 * Picks and applies a first spawn point for a player between 300 and 600 blocks horizontally from
 * the canonical Gate anchor. placeInitialSpawn derives a seed from a level value and the player's
 * UUID, tries up to 96 seeded candidates on the natural surface, and if none is safe builds a
 * small platform at one of 96 further candidates. The result is checked against the distance band
 * again before the player is teleported and the overworld respawn point is set.
 * needsLegacySurfaceRepair separately flags respawn points sitting near the world floor.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

import br.com.zalrerix.tog.tower.gate.SelectionGateSingleton;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SelectionGateSpawnService {
    /**
     * Both bounds are inclusive and measured in the X-Z plane only; isWithinRequiredDistance
     * compares their squares.
     */
    public static final int MIN_DISTANCE_BLOCKS = 300;
    public static final int MAX_DISTANCE_BLOCKS = 600; // Exact maximum inclusively
    private static final int NATURAL_ATTEMPTS = 96;
    private static final int FALLBACK_ATTEMPTS = 96;
    private static final Logger LOGGER = LoggerFactory.getLogger(SelectionGateSpawnService.class);

    private SelectionGateSpawnService() {}

    public static boolean placeInitialSpawn(ServerPlayer player) {
        ServerLevel overworld = player.m_20194_().m_129783_();
        // The anchor depends on the overworld's height bounds and is empty when the Gate does not
        // fit, in which case the player is not moved.
        Optional<BlockPos> anchor = SelectionGateSingleton.canonicalAnchor(
                overworld.m_141937_(), overworld.m_151558_());
        if (anchor.isEmpty()) {
            LOGGER.error("Cannot place initial Tower spawn for {}: the canonical Gate does not fit build height.",
                    player.m_36316_().getName());
            return false;
        }
        // The same level and player always give the same seed, so repeated calls reproduce the
        // same candidates; because the low half is rotated by 23 bits, two equal UUID halves do
        // not XOR to zero.
        long identitySeed = overworld.m_7328_()
                ^ player.m_20148_().getMostSignificantBits()
                ^ Long.rotateLeft(player.m_20148_().getLeastSignificantBits(), 23);
        Optional<BlockPos> natural = findNaturalSpawn(overworld, player, anchor.orElseThrow(), identitySeed);
        // The fallback runs only when the natural search finds nothing, and it yields null if all
        // of its attempts fail.
        BlockPos spawn = natural.orElseGet(() -> createFallbackPlatform(
                overworld, anchor.orElseThrow(), identitySeed));
        // A null or out-of-band result stops here, before any teleport or respawn change.
        if (spawn == null || !isWithinRequiredDistance(anchor.orElseThrow(), spawn)) {
            LOGGER.error("Could not place initial Tower spawn for {} inside the required {}-{} block annulus.",
                    player.m_36316_().getName(), MIN_DISTANCE_BLOCKS, MAX_DISTANCE_BLOCKS);
            return false;
        }
        // Teleports to the centre of the chosen block (x + 0.5, z + 0.5), then stores that block
        // as the overworld respawn point.
        player.m_8999_(overworld, spawn.m_123341_() + 0.5, spawn.m_123342_(),
                spawn.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
        player.m_9158_(Level.f_46428_, spawn, player.m_146908_(), true, false);
        return true;
    }

    /** True when the overworld respawn point lies at or just above the bottom of the world. */
    public static boolean needsLegacySurfaceRepair(ServerPlayer player) {
        BlockPos spawn = player.m_8961_();
        // Only overworld respawns count; with a bottom of -64, a spawn at y -60 needs repair and
        // one at y -59 does not.
        return spawn != null && player.m_8963_().equals(Level.f_46428_)
                && spawn.m_123342_() <= player.m_20194_().m_129783_().m_141937_() + 4;
    }

    static HorizontalCandidate candidate(long identitySeed, BlockPos anchor, int attempt) {
        // Each attempt gets its own seed from its index, so candidate n can be reproduced without
        // drawing candidates 0 to n-1.
        long attemptSeed = identitySeed + 0x9E3779B97F4A7C15L * (attempt + 1L);
        RandomSource random = RandomSource.m_216335_(attemptSeed);
        double minimumSquared = (double) MIN_DISTANCE_BLOCKS * MIN_DISTANCE_BLOCKS;
        double maximumSquared = (double) MAX_DISTANCE_BLOCKS * MAX_DISTANCE_BLOCKS;
        // Drawing the squared radius uniformly spreads points evenly by area over the annulus; a
        // draw of 0.5 gives sqrt(90000 + 135000), about 474.3 blocks.
        double radius = Math.sqrt(minimumSquared + random.m_188500_() * (maximumSquared - minimumSquared));
        double angle = random.m_188500_() * Math.PI * 2.0;
        // Rounding to whole blocks can shift a point by less than a block, which is why callers
        // check the distance again.
        int x = anchor.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
        int z = anchor.m_123343_() + (int) Math.round(Math.sin(angle) * radius);
        return new HorizontalCandidate(x, z);
    }

    /** Exact inclusive distance: 300 and 600 are valid; 299 and 601 are invalid. */
    static boolean isWithinRequiredDistance(BlockPos anchor, BlockPos position) {
        // Using longs keeps the squares from overflowing int for positions far apart; Y is
        // ignored.
        long deltaX = (long) position.m_123341_() - anchor.m_123341_();
        long deltaZ = (long) position.m_123343_() - anchor.m_123343_();
        long squared = deltaX * deltaX + deltaZ * deltaZ;
        return squared >= (long) MIN_DISTANCE_BLOCKS * MIN_DISTANCE_BLOCKS
                && squared <= (long) MAX_DISTANCE_BLOCKS * MAX_DISTANCE_BLOCKS;
    }

    private static Optional<BlockPos> findNaturalSpawn(
            ServerLevel world, ServerPlayer player, BlockPos anchor, long identitySeed) {
        for (int i = 0; i < NATURAL_ATTEMPTS; i++) {
            HorizontalCandidate horizontal = candidate(identitySeed, anchor, i);
            // A candidate is skipped unless both corners of its 3x3 footprint pass the m_6857_
            // bounds check.
            if (!world.m_6857_().m_156093_(horizontal.x() - 1.0, horizontal.z() - 1.0)
                    || !world.m_6857_().m_156093_(horizontal.x() + 1.0, horizontal.z() + 1.0)) continue;
            // Heightmaps are read only after the chunk has been brought to its final status.
            loadCompleteChunk(world, horizontal.x(), horizontal.z());
            int y = surfaceHeight(
                    world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, horizontal.x(), horizontal.z()),
                    world.m_6924_(Heightmap.Types.WORLD_SURFACE, horizontal.x(), horizontal.z()));
            BlockPos feet = new BlockPos(horizontal.x(), y, horizontal.z());
            // The first candidate that is both safe and in the band wins, in an order fixed by the
            // seed.
            if (isSafe(world, player, feet) && isWithinRequiredDistance(anchor, feet)) return Optional.of(feet.m_7949_());
        }
        return Optional.empty();
    }

    private static boolean isSafe(ServerLevel world, ServerPlayer player, BlockPos feet) {
        // The feet must be above the bottom and leave room below the top for a body two blocks
        // tall.
        if (feet.m_123342_() <= world.m_141937_() || feet.m_123342_() >= world.m_151558_() - 2) return false;
        if (!world.m_45527_(feet) || !world.m_45527_(feet.m_7494_())) return false;
        // The floor must have a sturdy top face and hold no fluid, and must not be one of the
        // excluded blocks.
        BlockPos floor = feet.m_7495_();
        BlockState below = world.m_8055_(floor);
        if (!below.m_60783_(world, floor, Direction.UP) || !below.m_60819_().m_76178_()
                // Magma/campfires are technically solid but damage a player who
                // immediately stands on supported spawn ground.
                || below.m_60713_(Blocks.f_50450_) || below.m_60713_(Blocks.f_50128_)
                || below.m_60713_(Blocks.f_50683_) || below.m_60713_(Blocks.f_50684_)) return false;
        // Both the feet and head cells must hold no fluid and have an empty collision shape.
        if (!isEmptyForPlayer(world, feet) || !isEmptyForPlayer(world, feet.m_7494_())) return false;
        // Shifts the player's current bounding box onto the candidate, centred on the block, and
        // asks the level whether that box is free.
        double moveX = feet.m_123341_() + 0.5 - player.m_20185_();
        double moveY = feet.m_123342_() - player.m_20186_();
        double moveZ = feet.m_123343_() + 0.5 - player.m_20189_();
        return world.m_45756_(player, player.m_20191_().m_82386_(moveX, moveY, moveZ));
    }

    private static boolean isEmptyForPlayer(ServerLevel world, BlockPos position) {
        BlockState state = world.m_8055_(position);
        return state.m_60819_().m_76178_() && state.m_60812_(world, position).m_83281_();
    }

    private static BlockPos createFallbackPlatform(ServerLevel world, BlockPos anchor, long identitySeed) {
        for (int i = 0; i < FALLBACK_ATTEMPTS; i++) {
            // A different seed and attempt indexes starting at 96 keep the fallback candidates
            // apart from the natural ones.
            HorizontalCandidate horizontal =
                    candidate(identitySeed ^ 0xD1B54A32D192ED03L, anchor, FALLBACK_ATTEMPTS + i);
            // The bounds check spans ±3 because the platform reaches two blocks out from its
            // centre.
            if (!world.m_6857_().m_156093_(horizontal.x() - 3.0, horizontal.z() - 3.0)
                    || !world.m_6857_().m_156093_(horizontal.x() + 3.0, horizontal.z() + 3.0)) continue;
            loadCompleteChunk(world, horizontal.x(), horizontal.z());
            int surface = surfaceHeight(
                    world.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, horizontal.x(), horizontal.z()),
                    world.m_6924_(Heightmap.Types.WORLD_SURFACE, horizontal.x(), horizontal.z()));
            // Clamps the feet to between two above the bottom and three below the top; with bounds
            // of -64 and 320 that allows -62 to 317.
            int feetY = Math.max(world.m_141937_() + 2, Math.min(world.m_151558_() - 3, surface));
            BlockPos feet = new BlockPos(horizontal.x(), feetY, horizontal.z());
            if (!isWithinRequiredDistance(anchor, feet)) continue;
            int flags = 18;
            // Lays a 5x5 floor under the feet and then clears a 3x3 space two blocks high,
            // overwriting whatever terrain was there.
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++)
                    world.m_7731_(feet.m_7918_(dx, -1, dz), Blocks.f_50735_.m_49966_(), flags);
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    world.m_7731_(feet.m_7918_(dx, 0, dz), Blocks.f_50016_.m_49966_(), flags);
                    world.m_7731_(feet.m_7918_(dx, 1, dz), Blocks.f_50016_.m_49966_(), flags);
                }
            return feet.m_7949_();
        }
        // Null when every attempt is outside the bounds or outside the band.
        return null;
    }

    /** Prefer the upper horizontal surface, including overhangs, over cave or hollow floors. */
    static int surfaceHeight(int motionBlockingNoLeaves, int worldSurface) {
        return Math.max(motionBlockingNoLeaves, worldSurface);
    }

    /** Loads the chunk containing the given block to its final generation status. */
    private static void loadCompleteChunk(ServerLevel world, int blockX, int blockZ) {
        // Shifting right by 4 turns block coordinates into chunk coordinates and floors negative
        // values; block -1 lies in chunk -1 and block 16 in chunk 1.
        world.m_6522_(blockX >> 4, blockZ >> 4, ChunkStatus.f_62326_, true);
    }

    record HorizontalCandidate(int x, int z) { }
}
