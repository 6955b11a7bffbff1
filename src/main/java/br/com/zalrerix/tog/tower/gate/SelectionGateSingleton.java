/*
 * Defines the one canonical Gate placement, with fixed X and Z, NORTH facing and a Y derived from
 * the build limits, and tests whether a given build matches it.
 */
package br.com.zalrerix.tog.tower.gate;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class SelectionGateSingleton {
    public static final int ANCHOR_X = 0;
    public static final int ANCHOR_Z = 0;
    public static final int PREFERRED_ANCHOR_Y = 64;
    public static final Direction ENTRANCE_FACING = Direction.NORTH;
    /**
     * Differs from the canonical anchor in Z (512 against 0), so matchesHorizontalIdentity rejects
     * it.
     */
    public static final BlockPos LEGACY_V1_ANCHOR = new BlockPos(0, PREFERRED_ANCHOR_Y, 512);

    private SelectionGateSingleton() {
    }

    public static Optional<BlockPos> canonicalAnchor(int minBuildHeight, int maxBuildHeight) {
        // Clamp the preferred anchor height into the range allowed by the build limits.
        long minimumAnchorY = minBuildHeight + 8L;
        // Long arithmetic keeps these bounds from wrapping near the int limits. Limits -64 and 320
        // give the range -56..64 and anchor Y 64; limits 0 and 256 give 8 > 0 and an empty result.
        long maximumAnchorY = maxBuildHeight - 1L - 255L;
        if (minimumAnchorY > maximumAnchorY
                || minimumAnchorY > Integer.MAX_VALUE || maximumAnchorY < Integer.MIN_VALUE) {
            return Optional.empty();
        }
        // The range checks above keep the clamped value inside int, so the cast cannot wrap.
        int anchorY = (int) Math.max(minimumAnchorY, Math.min(maximumAnchorY, PREFERRED_ANCHOR_Y));
        return Optional.of(new BlockPos(ANCHOR_X, anchorY, ANCHOR_Z));
    }

    public static boolean matches(Level level, BlockPos anchor, Direction entranceFacing) {
        // Passes a build count of 1, so only dimension, anchor and facing decide.
        return level != null && isSoleCanonicalBuild(level.m_46472_(), anchor, entranceFacing,
                level.m_141937_(), level.m_151558_(), 1L);
    }

    public static boolean isSoleCanonicalBuild(
            ResourceKey<Level> dimension,
            BlockPos anchor,
            Direction entranceFacing,
            int minBuildHeight,
            int maxBuildHeight,
            long buildCount) {
        // An empty canonical anchor makes the filter fail, so no build matches in a level too
        // short for the Gate.
        return buildCount == 1L
                && Level.f_46428_.equals(dimension)
                && anchor != null
                && canonicalAnchor(minBuildHeight, maxBuildHeight)
                        .filter(anchor::equals).isPresent()
                && entranceFacing == ENTRANCE_FACING;
    }

    /**
     * Ignores Y and dimension; (0, 100, 0) facing NORTH matches whatever the anchor height.
     */
    public static boolean matchesHorizontalIdentity(BlockPos anchor, Direction entranceFacing) {
        return anchor != null
                && anchor.m_123341_() == ANCHOR_X
                && anchor.m_123343_() == ANCHOR_Z
                && entranceFacing == ENTRANCE_FACING;
    }
}
