/*
 * Runs self-checks of the Gate placement rules and of legacy job migration, collecting a message
 * for each unmet expectation instead of throwing. verifyPolicy feeds fixed block states to
 * GatePlacementPolicy.inspectState and never touches a level. verifyRuntime reuses those results,
 * then writes fixtures into a live ServerLevel at one origin, inspects them and overwrites them.
 * It also drives saved GateBuildJob tags through load, tick and save to check that a policy-v1 job
 * gets exactly one revalidation. Every check funnels through require, and the collected list
 * becomes an immutable Verification.
 */
package br.com.zalrerix.tog.tower.gate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class SelectionGatePlacementVerifier {
    /**
     * Shared by every fixture write and overwrite here, so all runtime checks use the same update
     * flags value.
     */
    private static final int UPDATE_FLAGS = 18;
    /**
     * Fixed ids for the two synthetic jobs; the bedrock scenario checks that its id is unchanged
     * after migration.
     */
    private static final UUID LEGACY_JOB_ID = UUID.fromString("204cd204-241c-5b1d-ad98-494e455d1162");
    private static final UUID PARTIAL_VALIDATION_JOB_ID = UUID.fromString(
            "247a2611-e361-52ca-b29d-aaa815875dc4");

    private SelectionGatePlacementVerifier() {
    }

    /**
     * Checks classification of plain states only: each case builds an Inspection from states and
     * trailing inputs, so no level is read or changed.
     */
    public static Verification verifyPolicy() {
        List<String> failures = new ArrayList<>();

        // Every case here targets this one desired state except the CLEAR case; only the current
        // state and the trailing inputs vary.
        BlockState desired = Blocks.f_152555_.m_49966_();
        requireAllowed(Blocks.f_50111_.m_49966_(), desired,
                "dandelion was not accepted for overwrite", failures);
        requireAllowed(Blocks.f_50062_.m_49966_(), desired,
                "sandstone was not accepted for overwrite", failures);
        requireAllowed(Blocks.f_50450_.m_49966_(), desired,
                "magma was not accepted for overwrite", failures);

        // The chest case first checks its own fixture: if this state stopped reporting a block
        // entity, the accept check below would no longer cover the block-entity path.
        BlockState chest = Blocks.f_50087_.m_49966_();
        require(chest.m_155947_(), "chest regression fixture no longer has a block entity", failures);
        requireAllowed(chest, desired,
                "a breakable block entity was not accepted for overwrite", failures);
        // Here the desired state differs from the one used elsewhere, and the expected action is
        // CLEAR rather than PLACE.
        GatePlacementPolicy.Inspection clear = GatePlacementPolicy.inspectState(
                Blocks.f_50111_.m_49966_(), Blocks.f_50016_.m_49966_(), false, false, 0.0F);
        require(clear.action() == GatePlacementPolicy.Action.CLEAR,
                "an authored CLEAR cell was not classified as a bounded clear", failures);

        // Each conflict case sets one trailing input that triggers its reason: the first flag for
        // OUTSIDE_BUILD_HEIGHT, the second flag for PROTECTED_TAG, a -1.0F speed for UNBREAKABLE.
        // The bedrock case also passes -1.0F, so it passes only if the policy reports BEDROCK
        // ahead of UNBREAKABLE.
        requireConflict(GatePlacementPolicy.inspectState(
                        Blocks.f_50752_.m_49966_(), desired, false, false, -1.0F),
                GateConflictReason.BEDROCK,
                "bedrock was not a hard conflict", failures);
        // 0.8F is a positive speed, so only the second flag can produce this conflict.
        requireConflict(GatePlacementPolicy.inspectState(
                        Blocks.f_50062_.m_49966_(), desired, false, true, 0.8F),
                GateConflictReason.PROTECTED_TAG,
                "gate_protected was not a hard conflict", failures);
        requireConflict(GatePlacementPolicy.inspectState(
                        Blocks.f_50080_.m_49966_(), desired, false, false, -1.0F),
                GateConflictReason.UNBREAKABLE,
                "negative destroy speed was not a hard conflict", failures);
        requireConflict(GatePlacementPolicy.inspectState(
                        Blocks.f_50016_.m_49966_(), desired, true, false, 0.0F),
                GateConflictReason.OUTSIDE_BUILD_HEIGHT,
                "outside-build-height was not a hard conflict", failures);

        // valid is true exactly when no check appended a message.
        return new Verification(failures.isEmpty(), failures);
    }

    /**
     * Runs the pure checks again, then mutates level at origin. Every fixture is written to that
     * one position, each replacing the last, so the steps must stay in this order, and origin must
     * be a spot whose contents may be overwritten; the final write leaves the f_50752_ state
     * there.
     */
    public static Verification verifyRuntime(ServerLevel level, BlockPos origin) {
        // Starts from the pure-check failures, so one Verification reports both layers.
        List<String> failures = new ArrayList<>(verifyPolicy().failures());
        BlockState desired = Blocks.f_152555_.m_49966_();

        verifyOverwrite(level, origin, Blocks.f_50111_.m_49966_(), desired, "dandelion", failures);
        verifyOverwrite(level, origin, Blocks.f_50062_.m_49966_(), desired, "sandstone", failures);
        verifyOverwrite(level, origin, Blocks.f_50450_.m_49966_(), desired, "magma", failures);

        BlockPos chestPosition = origin;
        level.m_7731_(chestPosition, Blocks.f_50087_.m_49966_(), UPDATE_FLAGS);
        BlockEntity chestEntity = level.m_7702_(chestPosition);
        require(chestEntity instanceof Container,
                "breakable chest block entity was not created for the runtime regression", failures);
        // The pattern match repeats the check above, so a missing container records that failure
        // and skips filling the slot instead of breaking the run.
        if (chestEntity instanceof Container container) {
            container.m_6836_(0, new ItemStack(Items.f_42415_));
        }
        // Dropped stacks are counted before and after rather than expected to be zero, so items
        // already lying near origin don't cause a false failure; 2 nearby before and 2 after
        // passes, 2 then 3 fails.
        int droppedDiamondsBefore = droppedDiamonds(level, chestPosition);
        GatePlacementPolicy.Inspection chestInspection =
                GatePlacementPolicy.inspect(level, chestPosition, desired);
        require(chestInspection.action() == GatePlacementPolicy.Action.PLACE,
                "breakable chest block entity was rejected by live preflight", failures);
        // overwrite is called only with a PLACE inspection; a rejection is already recorded above,
        // and the checks after this block still run and add their own messages.
        if (chestInspection.action() == GatePlacementPolicy.Action.PLACE) {
            require(GatePlacementPolicy.overwrite(level, chestPosition, desired, chestInspection, UPDATE_FLAGS),
                    "breakable chest overwrite was rejected by setBlock", failures);
        }
        // After the overwrite no block entity may remain at the position; together with the
        // unchanged drop count this shows the contents were discarded, not spilled.
        require(level.m_7702_(chestPosition) == null,
                "old block entity survived the authoritative overwrite", failures);
        require(level.m_8055_(chestPosition).equals(desired),
                "breakable chest was not replaced by the declared Gate block", failures);
        require(droppedDiamonds(level, chestPosition) == droppedDiamondsBefore,
                "block-entity contents dropped or duplicated during overwrite", failures);

        // This write replaces the chest result at the same position; PROTECTED_TAG must come from
        // the live level's tag data rather than from a flag as in verifyPolicy.
        BlockPos protectedPosition = origin;
        level.m_7731_(protectedPosition, Blocks.f_50085_.m_49966_(), UPDATE_FLAGS);
        requireConflict(GatePlacementPolicy.inspect(level, protectedPosition, desired),
                GateConflictReason.PROTECTED_TAG,
                "live gate_protected tag did not block a breakable spawner", failures);

        BlockPos bedrockPosition = origin;
        level.m_7731_(bedrockPosition, Blocks.f_50752_.m_49966_(), UPDATE_FLAGS);
        requireConflict(GatePlacementPolicy.inspect(level, bedrockPosition, desired),
                GateConflictReason.BEDROCK,
                "live bedrock did not block placement", failures);

        // Both job scenarios run after the block fixtures, and the second one writes at origin
        // again.
        verifyPartialLegacyValidationRestarts(level, origin, failures);
        verifyLegacyRetryReblocksOnBedrock(level, origin, failures);

        return new Verification(failures.isEmpty(), failures);
    }

    /**
     * A policy-v1 job saved mid-validation must restart from the first cell under policy v2 rather
     * than resume with counters and conflicts gathered under the old rules. The tag is made to
     * look v1 by removing placementPolicyVersion, then given a nonzero cursor (module 3, cell 37),
     * nonzero counters and one NON_REPLACEABLE sample.
     */
    private static void verifyPartialLegacyValidationRestarts(
            ServerLevel level,
            BlockPos origin,
            List<String> failures) {
        GateBuildRequest request = new GateBuildRequest(
                Level.f_46428_, origin, Direction.NORTH, 53_283L, GateBuildMode.BUILD);
        CompoundTag legacy = new GateBuildJob(PARTIAL_VALIDATION_JOB_ID, request, 1L).save();
        legacy.m_128473_("placementPolicyVersion");
        legacy.m_128359_("phase", GateJobPhase.VALIDATING.name());
        legacy.m_128405_("moduleIndex", 3);
        legacy.m_128405_("cellIndex", 37);
        legacy.m_128356_("validationEvaluations", 50_000L);
        legacy.m_128356_("plannedBlocks", 12_000L);
        legacy.m_128356_("predictedMutations", 8_000L);
        legacy.m_128356_("validationUnchanged", 2_000L);
        legacy.m_128356_("conflictCount", 1L);
        CompoundTag legacyConflict = new CompoundTag();
        legacyConflict.m_128356_("position", origin.m_121878_());
        legacyConflict.m_128359_("foundBlock", "minecraft:sandstone");
        legacyConflict.m_128359_("reason", GateConflictReason.NON_REPLACEABLE.name());
        ListTag conflicts = new ListTag();
        conflicts.add(legacyConflict);
        legacy.m_128365_("conflictSamples", conflicts);

        GateBuildJob migrated = GateBuildJob.load(legacy);
        // One tick with this budget must advance exactly one cell from the reset cursor, which is
        // why the expectations are cellIndex 1 and validationEvaluations 1 rather than 0.
        migrated.tick(level, new GateBuildBudget(1, 1, 16));
        GateJobSnapshot restarted = migrated.snapshot();
        require(restarted.placementPolicyVersion() == 2,
                "partial v1 preflight did not advance to placement policy v2", failures);
        require(restarted.phase() == GateJobPhase.VALIDATING
                        && restarted.moduleIndex() == 0
                        && restarted.cellIndex() == 1,
                "partial v1 preflight did not restart from the first blueprint cell", failures);
        require(restarted.validationEvaluations() == 1L
                        && restarted.plannedBlocks() == 0L
                        && restarted.predictedMutations() == 0L
                        && restarted.validationUnchanged() == 0L,
                "partial v1 preflight retained stale validation counters", failures);
        require(restarted.conflictCount() == 0L
                        && restarted.conflictSamples().isEmpty()
                        && !restarted.placementPolicyMigrationEligible(),
                "partial v1 preflight retained a legacy conflict after restart", failures);

        // Saving and reloading must keep version 2 and refuse a retry, so the restart counts as
        // the one-time migration even across persistence.
        GateBuildJob persisted = GateBuildJob.load(migrated.save());
        require(persisted.snapshot().placementPolicyVersion() == 2
                        && !persisted.retryValidationForPlacementPolicyMigration(),
                "restarted v2 preflight reopened the automatic migration after serialization", failures);
    }

    /**
     * Installs current at position, confirms that it reads back, then expects a PLACE inspection
     * and a successful overwrite that leaves desired. A failed install still lets the inspection
     * run, so one broken fixture can add several messages.
     */
    private static void verifyOverwrite(
            ServerLevel level,
            BlockPos position,
            BlockState current,
            BlockState desired,
            String fixture,
            List<String> failures) {
        require(level.m_7731_(position, current, UPDATE_FLAGS) && level.m_8055_(position).equals(current),
                fixture + " fixture could not be installed", failures);
        GatePlacementPolicy.Inspection inspection = GatePlacementPolicy.inspect(level, position, desired);
        require(inspection.action() == GatePlacementPolicy.Action.PLACE,
                fixture + " was rejected by live preflight", failures);
        if (inspection.action() == GatePlacementPolicy.Action.PLACE) {
            require(GatePlacementPolicy.overwrite(level, position, desired, inspection, UPDATE_FLAGS),
                    fixture + " overwrite was rejected by setBlock", failures);
            require(level.m_8055_(position).equals(desired),
                    fixture + " was not replaced by the declared Gate block", failures);
        }
    }

    /**
     * Checks three things: the one-time retry reopens a v1 BLOCKED job only when its conflicts are
     * ones the new policy accepts; the retry is used up once saved; and a real hard conflict found
     * afterwards blocks the job again.
     */
    private static void verifyLegacyRetryReblocksOnBedrock(
            ServerLevel level,
            BlockPos hardConflictPosition,
            List<String> failures) {
        SelectionGateBlueprint blueprint = new SelectionGateBlueprint(53_283L);
        // The anchor is hardConflictPosition shifted by the negated local coordinates of the last
        // authored cell; the bedrock tick at the end relies on that cell being validated at
        // hardConflictPosition.
        AuthoredCursor last = findLastAuthoredCell(blueprint);
        BlockPos anchor = hardConflictPosition.m_7918_(-last.cell().x(), -last.cell().y(), -last.cell().z());
        GateBuildRequest request = new GateBuildRequest(
                Level.f_46428_, anchor, Direction.NORTH, blueprint.seed(), GateBuildMode.BUILD);
        GateBuildJob original = new GateBuildJob(LEGACY_JOB_ID, request, 1L);

        // Starts from a fresh job's save and turns it into a v1 BLOCKED job by removing the
        // version key and adding one BLOCK_ENTITY conflict sample.
        CompoundTag legacy = original.save();
        legacy.m_128359_("phase", GateJobPhase.BLOCKED.name());
        legacy.m_128473_("placementPolicyVersion");
        legacy.m_128356_("conflictCount", 1L);
        CompoundTag legacyConflict = new CompoundTag();
        legacyConflict.m_128356_("position", hardConflictPosition.m_121878_());
        legacyConflict.m_128359_("foundBlock", "minecraft:chest");
        legacyConflict.m_128359_("reason", GateConflictReason.BLOCK_ENTITY.name());
        ListTag legacyConflicts = new ListTag();
        legacyConflicts.add(legacyConflict);
        legacy.m_128365_("conflictSamples", legacyConflicts);

        // The hard-only variant is derived from legacy and swaps its samples for a single BEDROCK
        // one; legacy itself is loaded later and must still carry its BLOCK_ENTITY sample.
        CompoundTag legacyHardOnly = legacy.m_6426_();
        CompoundTag bedrockConflict = legacyConflict.m_6426_();
        bedrockConflict.m_128359_("foundBlock", "minecraft:bedrock");
        bedrockConflict.m_128359_("reason", GateConflictReason.BEDROCK.name());
        ListTag bedrockConflicts = new ListTag();
        bedrockConflicts.add(bedrockConflict);
        legacyHardOnly.m_128365_("conflictSamples", bedrockConflicts);
        // A v1 job blocked only by a hard conflict is not eligible: the retry returns false and
        // the job stays BLOCKED.
        GateBuildJob hardOnly = GateBuildJob.load(legacyHardOnly);
        require(!hardOnly.snapshot().placementPolicyMigrationEligible()
                        && !hardOnly.retryValidationForPlacementPolicyMigration()
                        && hardOnly.phase() == GateJobPhase.BLOCKED,
                "legacy hard-only conflict was incorrectly reopened by policy migration", failures);

        // A missing version key loads as policy v1, and a BLOCK_ENTITY sample (which verifyPolicy
        // shows v2 accepts) makes the job eligible for its single retry.
        GateBuildJob migrated = GateBuildJob.load(legacy);
        require(migrated.snapshot().placementPolicyVersion() == 1,
                "legacy BLOCKED job did not load as placement policy v1", failures);
        require(migrated.snapshot().placementPolicyMigrationEligible(),
                "legacy block-entity conflict was not recognized as a policy-v1 block", failures);
        require(migrated.retryValidationForPlacementPolicyMigration(),
                "legacy BLOCKED job did not receive its one policy migration retry", failures);
        require(migrated.id().equals(LEGACY_JOB_ID),
                "policy migration changed the persisted v1 job UUID", failures);

        // Reloading the retried job must show version 2 and deny a second retry, so the retry
        // cannot repeat on every load.
        CompoundTag resumedTag = migrated.save();
        GateBuildJob restarted = GateBuildJob.load(resumedTag);
        require(restarted.snapshot().placementPolicyVersion() == 2,
                "placement policy migration version was not persisted", failures);
        require(!restarted.retryValidationForPlacementPolicyMigration(),
                "restart accepted a second automatic placement-policy retry", failures);

        // The migrated tag is rewound to VALIDATING at the last authored cell with counters and
        // samples cleared, so validation starts at the cell mapped onto hardConflictPosition.
        resumedTag.m_128359_("phase", GateJobPhase.VALIDATING.name());
        resumedTag.m_128405_("moduleIndex", last.moduleIndex());
        resumedTag.m_128405_("cellIndex", last.cellIndex());
        resumedTag.m_128356_("validationEvaluations", 0L);
        resumedTag.m_128356_("plannedBlocks", 0L);
        resumedTag.m_128356_("predictedMutations", 0L);
        resumedTag.m_128356_("validationUnchanged", 0L);
        resumedTag.m_128356_("conflictCount", 0L);
        resumedTag.m_128365_("conflictSamples", new ListTag());
        GateBuildJob hardConflict = GateBuildJob.load(resumedTag);
        // The write must come before the tick so the live preflight sees the f_50752_ state at
        // that cell.
        level.m_7731_(hardConflictPosition, Blocks.f_50752_.m_49966_(), UPDATE_FLAGS);
        hardConflict.tick(level, new GateBuildBudget(65_536, 1, 16));
        GateJobSnapshot blocked = hardConflict.snapshot();
        require(blocked.phase() == GateJobPhase.BLOCKED,
                "migrated job did not remain BLOCKED after a real bedrock preflight", failures);
        require(blocked.conflictSamples().stream().anyMatch(
                        conflict -> conflict.reason() == GateConflictReason.BEDROCK),
                "migrated hard-conflict report did not preserve the bedrock reason", failures);
        // Because version 2 was saved, this new BLOCKED result must not start another automatic
        // retry.
        require(!hardConflict.retryValidationForPlacementPolicyMigration(),
                "hard-conflict job entered an automatic retry loop", failures);
    }

    /**
     * Walks modules from last to first, and each module's cells from last to first, returning the
     * first cell whose element is not NONE, which is the last authored cell in index order. A
     * blueprint with no authored cell throws IllegalStateException instead of returning a cursor.
     */
    private static AuthoredCursor findLastAuthoredCell(SelectionGateBlueprint blueprint) {
        List<SelectionGateBlueprint.Module> modules = blueprint.modules();
        for (int moduleIndex = modules.size() - 1; moduleIndex >= 0; moduleIndex--) {
            SelectionGateBlueprint.Module module = modules.get(moduleIndex);
            for (int cellIndex = module.cellCount() - 1; cellIndex >= 0; cellIndex--) {
                SelectionGateBlueprint.LocalCell cell = module.cellAt(cellIndex);
                if (blueprint.elementAt(cell.x(), cell.y(), cell.z())
                        != SelectionGateBlueprint.Element.NONE) {
                    return new AuthoredCursor(moduleIndex, cellIndex, cell);
                }
            }
        }
        throw new IllegalStateException("Selection Gate blueprint has no authored cells");
    }

    /**
     * Sums stack counts, not entities, over item entities holding f_42415_ in a box built from
     * center with a 3.0 margin argument; two entities holding 1 and 3 items give 4.
     */
    private static int droppedDiamonds(ServerLevel level, BlockPos center) {
        return level.m_45976_(ItemEntity.class,
                        new AABB(center).m_82400_(3.0D)).stream()
                .filter(entity -> entity.m_32055_().m_150930_(Items.f_42415_))
                .mapToInt(entity -> entity.m_32055_().m_41613_())
                .sum();
    }

    /**
     * Neutral trailing inputs (both flags false, speed 1.0F) leave only the current and desired
     * states to decide whether the result is PLACE.
     */
    private static void requireAllowed(
            BlockState current,
            BlockState desired,
            String failure,
            List<String> failures) {
        GatePlacementPolicy.Inspection inspection =
                GatePlacementPolicy.inspectState(current, desired, false, false, 1.0F);
        require(inspection.action() == GatePlacementPolicy.Action.PLACE, failure, failures);
    }

    /**
     * Action and reason must both match; a CONFLICT with another reason still records the failure.
     */
    private static void requireConflict(
            GatePlacementPolicy.Inspection inspection,
            GateConflictReason expectedReason,
            String failure,
            List<String> failures) {
        require(inspection.action() == GatePlacementPolicy.Action.CONFLICT
                        && inspection.reason() == expectedReason,
                failure, failures);
    }

    /**
     * Never throws: each unmet condition appends its message, so every later check still runs and
     * failures keep call order.
     */
    private static void require(boolean condition, String failure, List<String> failures) {
        if (!condition) {
            failures.add(failure);
        }
    }

    /**
     * The indices are written into the resumed tag as the validation cursor; cell supplies the
     * local offset used to position the anchor.
     */
    private record AuthoredCursor(
            int moduleIndex,
            int cellIndex,
            SelectionGateBlueprint.LocalCell cell
    ) {
    }

    /**
     * valid is passed in, not derived from failures; every caller in this file passes
     * failures.isEmpty().
     */
    public record Verification(boolean valid, List<String> failures) {
        public Verification {
            // Copying detaches the record from the caller's list, so later appends to that list
            // don't show up here; List.copyOf throws NullPointerException for a null list or a
            // null element.
            failures = Collections.unmodifiableList(List.copyOf(failures));
        }
    }
}
