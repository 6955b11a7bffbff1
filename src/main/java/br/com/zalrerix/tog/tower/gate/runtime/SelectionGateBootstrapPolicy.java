/*
 * Turns world parameters into a bootstrap decision for the single Selection Gate, derives its job
 * UUID, and classifies whether an existing job may be moved to the canonical position. decide
 * checks in order: the enabled flag, a non-null spawn, a canonical anchor that fits the build
 * height, gate bounds inside the hard horizontal limit, and then gate bounds inside the given
 * border; the first check that fails names the Outcome. Plan and Decision validate themselves on
 * construction, so a READY decision always carries a plan and no other outcome does.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

import br.com.zalrerix.tog.tower.gate.GateBounds;
import br.com.zalrerix.tog.tower.gate.GateBuildMode;
import br.com.zalrerix.tog.tower.gate.GateJobPhase;
import br.com.zalrerix.tog.tower.gate.GateJobSnapshot;
import br.com.zalrerix.tog.tower.gate.SelectionGateSingleton;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Pure deterministic placement/identity rules for the Selection Gate bootstrap.
 * <p>
 * The anchor always comes from {@link SelectionGateSingleton}; configured
 * {@code distanceBlocks} values do not alter it.
 */
public final class SelectionGateBootstrapPolicy {

    /** Not used by this policy's placement. */
    @Deprecated
    public static final int DEFAULT_DISTANCE_BLOCKS = 512;

    /** Not used by this policy's placement. */
    @Deprecated
    public static final int MIN_DISTANCE_BLOCKS = 192;

    /** Not used by this policy's placement. */
    @Deprecated
    public static final int MAX_DISTANCE_BLOCKS = 2048;

    /** Not used by this policy's placement. */
    public static final int PREFERRED_ANCHOR_Y = 64;

    /**
     * Inclusive limit on the gate bounds' X and Z in both directions, used by
     * insideHorizontalLimit.
     */
    private static final int SAFE_HORIZONTAL_LIMIT = 29_999_984;

    private SelectionGateBootstrapPolicy() {
    }

    public static Decision decide(
            boolean enabled,
            BlockPos spawn,
            int configuredDistance,
            int minBuildHeight,
            int maxBuildHeight
    ) {
        // Applies a default border of -29,999,984 to 29,999,985 on both axes; because the maximum
        // is exclusive, this admits exactly the same block range as SAFE_HORIZONTAL_LIMIT.
        return decide(
                enabled,
                spawn,
                configuredDistance,
                minBuildHeight,
                maxBuildHeight,
                -29_999_984.0D,
                -29_999_984.0D,
                29_999_985.0D,
                29_999_985.0D
        );
    }

    /**
     * {@code spawn} is only validated and does not choose where the singleton is placed.
     * The border maximum coordinates are exclusive.
     */
    public static Decision decide(
            boolean enabled,
            BlockPos spawn,
            int configuredDistance,
            int minBuildHeight,
            int maxBuildHeight,
            double borderMinX,
            double borderMinZ,
            double borderMaxX,
            double borderMaxZ
    ) {
        // configuredDistance is never read, and every Decision built here reports an effective
        // distance of 0.
        if (!enabled) {
            return new Decision(Outcome.DISABLED, Optional.empty(), 0);
        }
        if (spawn == null) {
            throw new IllegalArgumentException("World spawn cannot be null");
        }

        Optional<BlockPos> anchor = SelectionGateSingleton.canonicalAnchor(minBuildHeight, maxBuildHeight);
        if (anchor.isEmpty()) {
            return new Decision(Outcome.UNSAFE_BUILD_HEIGHT, Optional.empty(), 0);
        }
        GateBounds bounds = GateBounds.around(anchor.orElseThrow(), SelectionGateSingleton.ENTRANCE_FACING);
        if (!insideHorizontalLimit(bounds)) {
            return new Decision(Outcome.OUTSIDE_WORLD_BORDER, Optional.empty(), 0);
        }
        if (!insideConfiguredBorder(bounds, borderMinX, borderMinZ, borderMaxX, borderMaxZ)) {
            return new Decision(Outcome.OUTSIDE_CONFIGURED_WORLD_BORDER, Optional.empty(), 0);
        }

        return new Decision(
                Outcome.READY,
                Optional.of(new Plan(anchor.orElseThrow(), SelectionGateSingleton.ENTRANCE_FACING, bounds, 0)),
                0
        );
    }

    /**
     * Hashes a versioned prefix, the world seed, and the values of the anchor's m_121878_ and the
     * facing's m_122433_ with UUID.nameUUIDFromBytes, giving a name-based MD5 UUID, so the same
     * seed and plan give the same id on every run; changing the prefix changes every id.
     */
    public static UUID stableJobId(long worldSeed, Plan plan) {
        String identity = "tog_ascension:selection_gate_singleton:v3:"
                + worldSeed
                + ':'
                + plan.anchor().m_121878_()
                + ':'
                + plan.entranceFacing().m_122433_();
        return UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8));
    }

    public static MigrationOutcome migrationOutcome(GateJobSnapshot snapshot, Plan canonicalPlan) {
        // Checks run in order, so a snapshot already at the canonical anchor and facing is
        // ALREADY_CANONICAL even if it has placed blocks; a snapshot elsewhere can be relocated
        // only with no completion, no build evaluations and no placed or cleared blocks. Example:
        // a moved job with placedBlocks 1 gives REJECT_WORLD_MUTATION_RISK, while one with all
        // three counts at 0 and a phase other than COMPLETE gives RELOCATE_UNMUTATED.
        if (snapshot == null || canonicalPlan == null || snapshot.mode() != GateBuildMode.BUILD) {
            return MigrationOutcome.NOT_A_BUILD;
        }
        if (snapshot.anchor().equals(canonicalPlan.anchor())
                && snapshot.entranceFacing() == canonicalPlan.entranceFacing()) {
            return MigrationOutcome.ALREADY_CANONICAL;
        }
        if (snapshot.phase() == GateJobPhase.COMPLETE
                || snapshot.buildEvaluations() > 0
                || snapshot.placedBlocks() > 0
                || snapshot.clearedBlocks() > 0) {
            return MigrationOutcome.REJECT_WORLD_MUTATION_RISK;
        }
        return MigrationOutcome.RELOCATE_UNMUTATED;
    }

    private static boolean insideHorizontalLimit(GateBounds bounds) {
        return bounds.min().m_123341_() >= -SAFE_HORIZONTAL_LIMIT
                && bounds.max().m_123341_() <= SAFE_HORIZONTAL_LIMIT
                && bounds.min().m_123343_() >= -SAFE_HORIZONTAL_LIMIT
                && bounds.max().m_123343_() <= SAFE_HORIZONTAL_LIMIT;
    }

    private static boolean insideConfiguredBorder(
            GateBounds bounds,
            double minimumX,
            double minimumZ,
            double maximumX,
            double maximumZ
    ) {
        // Non-finite or inverted borders reject every position; minimums are inclusive and
        // maximums exclusive, so with borderMaxX 100.0 a bounds max X of 99 passes and 100 fails.
        return Double.isFinite(minimumX)
                && Double.isFinite(minimumZ)
                && Double.isFinite(maximumX)
                && Double.isFinite(maximumZ)
                && minimumX < maximumX
                && minimumZ < maximumZ
                && bounds.min().m_123341_() >= minimumX
                && bounds.max().m_123341_() < maximumX
                && bounds.min().m_123343_() >= minimumZ
                && bounds.max().m_123343_() < maximumZ;
    }

    public enum Outcome {
        DISABLED,
        READY,
        UNSAFE_BUILD_HEIGHT,
        OUTSIDE_CONFIGURED_WORLD_BORDER,
        OUTSIDE_WORLD_BORDER
    }

    public enum MigrationOutcome {
        NOT_A_BUILD,
        ALREADY_CANONICAL,
        RELOCATE_UNMUTATED,
        REJECT_WORLD_MUTATION_RISK
    }

    public record Plan(BlockPos anchor, Direction entranceFacing, GateBounds bounds, int distanceBlocks) {
        public Plan {
            // A null anchor throws NullPointerException here; a null facing, or one that fails the
            // axis check, throws IllegalArgumentException.
            anchor = anchor.m_7949_();
            if (entranceFacing == null || !entranceFacing.m_122434_().m_122479_()) {
                throw new IllegalArgumentException("Bootstrap entrance must be horizontal");
            }
        }
    }

    public record Decision(Outcome outcome, Optional<Plan> plan, int effectiveDistanceBlocks) {
        public Decision {
            // A null plan is normalised to empty, so new Decision(DISABLED, null, 0) is valid,
            // while a READY decision with an empty plan throws.
            plan = plan == null ? Optional.empty() : plan;
            if ((outcome == Outcome.READY) != plan.isPresent()) {
                throw new IllegalArgumentException("Only READY decisions may carry a gate plan");
            }
        }
    }
}
