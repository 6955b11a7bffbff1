/*
 * Runs a self-check of the Gate blueprint, the placement policy and saved job and queue data. Each
 * check appends a message instead of throwing, so one call reports every failing rule. verify
 * builds two blueprints with the same seed, tests constants and known sample positions, then runs
 * the v1 job upgrade check, merges the placement policy failures and round-trips a queue tag with
 * an unknown schema. It returns a Verification whose valid flag is true only when no message was
 * collected.
 */
package br.com.zalrerix.tog.tower.gate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public final class SelectionGateBlueprintVerifier {
    private SelectionGateBlueprintVerifier() {
    }

    /**
     * Two independent instances with one seed are built, so equal fingerprints show that results
     * depend only on the seed.
     */
    public static Verification verify(long seed) {
        SelectionGateBlueprint first = new SelectionGateBlueprint(seed);
        SelectionGateBlueprint second = new SelectionGateBlueprint(seed);
        List<String> failures = new ArrayList<>();

        require(SelectionGateBlueprint.FOOTPRINT_DIAMETER == 160, "footprint must be 160 blocks", failures);
        require(SelectionGateBlueprint.VISIBLE_HEIGHT == 256, "physical height must be 256 blocks", failures);
        require(SelectionGateBlueprint.BLUEPRINT_VERSION == 2, "filled Gate must use blueprint version 2", failures);
        require(
            first.sampledFingerprint() == second.sampledFingerprint(),
            "same seed is not deterministic",
            failures
        );
        require(
            first.elementAt(0, 120, 0) == SelectionGateBlueprint.Element.BLACK_FILL,
            "central axis is not filled with the black core",
            failures
        );
        // At (0, 10, -70) the frame test fails (side distance 13, below the arch and lintel) and
        // the membrane plane is z = -65, so the void rule yields CLEAR.
        require(
            first.elementAt(0, 10, -70) == SelectionGateBlueprint.Element.CLEAR,
            "authored entrance clearing must stay distinct from NONE/no-op",
            failures
        );
        require(
            first.elementAt(0, 20, -65) == SelectionGateBlueprint.Element.SHINSOO
                || first.elementAt(0, 20, -65) == SelectionGateBlueprint.Element.PORTAL,
            "monumental portal membrane is missing",
            failures
        );
        // At y = 120 the body radius is 68, so x = 70 lies outside the shell. It is reached by the
        // +X buttress, whose radial range there is 65..76.3.
        require(
            first.elementAt(70, 120, 0) != SelectionGateBlueprint.Element.NONE,
            "main cylindrical shell is missing",
            failures
        );
        // At y = 0 the buttress outer radius is exactly 79, the far edge of the footprint.
        require(
            first.elementAt(79, 0, 0) != SelectionGateBlueprint.Element.NONE,
            "full-radius buttress/foundation is missing",
            failures
        );
        require(
            first.elementAt(18, 253, 18) == SelectionGateBlueprint.Element.CROWN_BEACON_BASE
                && first.elementAt(18, 254, 18) == SelectionGateBlueprint.Element.CROWN_BEACON
                && first.elementAt(18, 255, 18) == SelectionGateBlueprint.Element.CROWN_BEACON_GLASS,
            "Crown Beacon stack does not reach the physical ceiling",
            failures
        );
        // y = 256 exceeds MAX_Y, so the bounds check must return NONE.
        require(
            first.elementAt(18, 256, 18) == SelectionGateBlueprint.Element.NONE,
            "physical blocks escaped above the world ceiling",
            failures
        );
        // 17 layers × 5 × 5 columns from createModules.
        require(
            first.modules().size() == 425,
            "256-high Gate plus foundation must use exactly 425 work tiles",
            failures
        );
        verifyBlueprintUpgrade(failures);
        SelectionGatePlacementVerifier.Verification placement = SelectionGatePlacementVerifier.verifyPolicy();
        placement.failures().forEach(failure -> failures.add("placement policy: " + failure));
        // Checks against 32 on all axes, a looser bound than the 16-high limit that the Module
        // constructor enforces.
        for (SelectionGateBlueprint.Module module : first.modules()) {
            require(
                module.sizeX() <= 32 && module.sizeY() <= 32 && module.sizeZ() <= 32,
                "module exceeds 32-cube production limit",
                failures
            );
        }

        // A queue tag with dataVersion 3 and an unknown key must load with no snapshots and no
        // blocked retry, then save back equal to the input.
        CompoundTag futureQueueTag = new CompoundTag();
        futureQueueTag.m_128405_("dataVersion", 3);
        futureQueueTag.m_128359_("futurePayload", "preserve-exactly");
        GateBuildQueueSavedData futureQueue = GateBuildQueueSavedData.loadForVerification(futureQueueTag);
        require(
            futureQueue.snapshots().isEmpty()
                && !futureQueue.retryBlocked(UUID.fromString("e52423a8-1672-41cb-919e-b86913e53c58")),
            "future Selection Gate queue schema did not fail closed",
            failures
        );
        require(
            futureQueueTag.equals(futureQueue.m_7176_(new CompoundTag())),
            "future Selection Gate queue NBT was not preserved exactly",
            failures
        );

        return new Verification(
            failures.isEmpty(),
            first.sampledFingerprint(),
            first.modules().size(),
            failures
        );
    }

    /**
     * Starts from a freshly saved job, rewrites it as a completed version 1 job with old bounds
     * and nonzero counters, and reloads it. For origin y = 64, the new bounds are 64 - 8 = 56 to
     * 64 + 255 = 319, replacing the old top of 303.
     */
    private static void verifyBlueprintUpgrade(List<String> failures) {
        UUID jobId = UUID.fromString("16afba19-bf91-4ca8-a6e4-847da39eebad");
        GateBuildRequest request = new GateBuildRequest(
            Level.f_46428_,
            new BlockPos(0, 64, 0),
            Direction.NORTH,
            53_298L,
            GateBuildMode.BUILD
        );
        CompoundTag v1 = new GateBuildJob(jobId, request, 1L).save();
        v1.m_128405_("blueprintVersion", 1);
        v1.m_128359_("phase", GateJobPhase.COMPLETE.name());
        v1.m_128365_(
            "bounds",
            new GateBounds(
                new BlockPos(-80, 56, -80),
                new BlockPos(79, 303, 79)
            ).save()
        );
        // Nonzero counters make it observable when the upgrade resets them to 0.
        v1.m_128356_("buildEvaluations", 6_348_800L);
        v1.m_128356_("placedBlocks", 759_090L);

        GateJobSnapshot upgraded = GateBuildJob.load(v1).snapshot();
        require(
            upgraded.jobId().equals(jobId)
                && upgraded.phase() == GateJobPhase.VALIDATING
                && upgraded.bounds().equals(
                    new GateBounds(
                        new BlockPos(-80, 56, -80),
                        new BlockPos(79, 319, 79)
                    )
                ),
            "blueprint v1 did not restart in-place with v2 bounds and the same UUID",
            failures
        );
        require(
            upgraded.moduleIndex() == 0 && upgraded.cellIndex() == 0
                && upgraded.validationEvaluations() == 0L
                && upgraded.buildEvaluations() == 0L
                && upgraded.placedBlocks() == 0L,
            "blueprint v1 upgrade retained a stale cursor or counters",
            failures
        );
    }

    /**
     * Never throws, so later checks still run after a failure.
     */
    private static void require(boolean condition, String failure, List<String> failures) {
        if (!condition) {
            failures.add(failure);
        }
    }

    public record Verification(
        boolean valid,
        long sampledFingerprint,
        int moduleCount,
        List<String> failures
    ) {
        public Verification {
            // Copies into an unmodifiable list so that later changes to the caller's list do not
            // alter the result; List.copyOf rejects null elements.
            failures = Collections.unmodifiableList(List.copyOf(failures));
        }
    }
}
