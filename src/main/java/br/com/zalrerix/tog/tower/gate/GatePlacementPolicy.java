/*
 * Decides, for one position, whether a gate block is placed, cleared, left unchanged or reported
 * as a conflict, and applies allowed overwrites. inspect reads the live world and passes plain
 * values to inspectState, which holds the ordered rules and can be called without a level;
 * overwrite accepts only a PLACE or CLEAR inspection.
 */
package br.com.zalrerix.tog.tower.gate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Validation and overwrite rules for Gate block placements. */
final class GatePlacementPolicy {
    static final int CURRENT_VERSION = 2;
    /**
     * Any block in this tag counts as a PROTECTED_TAG conflict, whatever the desired state.
     */
    static final TagKey<Block> PROTECTED = TagKey.m_203882_(
            Registries.f_256747_, new ResourceLocation("tog_ascension", "gate_protected"));

    enum Action {
        PLACE,
        CLEAR,
        UNCHANGED,
        CONFLICT
    }

    /**
     * reason is set only for CONFLICT and is null for the other actions; foundState is the state
     * seen at the position.
     */
    record Inspection(Action action, GateConflictReason reason, BlockState foundState) {
        static Inspection place(BlockState found) {
            return new Inspection(Action.PLACE, null, found);
        }

        static Inspection clear(BlockState found) {
            return new Inspection(Action.CLEAR, null, found);
        }

        static Inspection unchanged(BlockState found) {
            return new Inspection(Action.UNCHANGED, null, found);
        }

        static Inspection conflict(GateConflictReason reason, BlockState found) {
            return new Inspection(Action.CONFLICT, reason, found);
        }
    }

    private GatePlacementPolicy() {
    }

    static Inspection inspect(ServerLevel level, BlockPos position, BlockState desired) {
        // The upper bound is exclusive; out-of-range positions are not read from the level and
        // report a fixed default state.
        boolean outsideBuildHeight = position.m_123342_() < level.m_141937_()
                || position.m_123342_() >= level.m_151558_();
        if (outsideBuildHeight) {
            return Inspection.conflict(
                    GateConflictReason.OUTSIDE_BUILD_HEIGHT, Blocks.f_50016_.m_49966_());
        }
        BlockState current = level.m_8055_(position);
        // Height was already checked, so false is passed; tag membership and destroy speed come
        // from the current block.
        return inspectState(
                current,
                desired,
                false,
                current.m_204336_(PROTECTED),
                current.m_60800_(level, position));
    }

    /** Applies an allowed PLACE or CLEAR inspection to the world. */
    static boolean overwrite(
            ServerLevel level,
            BlockPos position,
            BlockState desired,
            Inspection inspection,
            int updateFlags) {
        if (inspection.action() != Action.PLACE && inspection.action() != Action.CLEAR) {
            throw new IllegalArgumentException("Only an allowed Gate overwrite can be applied");
        }
        // Block entities that are not Clearable are removed without being emptied first.
        BlockEntity existing = level.m_7702_(position);
        if (existing != null) {
            // Empty and discard any block entity before the block is replaced.
            if (existing instanceof Clearable clearable) {
                clearable.m_6211_();
                existing.m_6596_();
            }
            level.m_46747_(position);
        }
        // Passes the caller's update flags through and returns the level's boolean result of
        // setting the block.
        return level.m_7731_(position, desired, updateFlags);
    }

    /**
     * Rules are tried in order and the first match wins: height, bedrock, protected tag,
     * unbreakable, then equality. E.g. destroySpeed -1 with current equal to desired is an
     * UNBREAKABLE conflict, not UNCHANGED.
     */
    static Inspection inspectState(
            BlockState current,
            BlockState desired,
            boolean outsideBuildHeight,
            boolean protectedByTag,
            float destroySpeed) {
        if (outsideBuildHeight) {
            return Inspection.conflict(GateConflictReason.OUTSIDE_BUILD_HEIGHT, current);
        }
        if (current.m_60713_(Blocks.f_50752_)) {
            return Inspection.conflict(GateConflictReason.BEDROCK, current);
        }
        if (protectedByTag) {
            return Inspection.conflict(GateConflictReason.PROTECTED_TAG, current);
        }
        if (destroySpeed < 0.0F) {
            return Inspection.conflict(GateConflictReason.UNBREAKABLE, current);
        }
        if (current.equals(desired)) {
            return Inspection.unchanged(current);
        }
        // A desired state passing the m_60795_ check yields CLEAR, any other yields PLACE; both
        // record the state being replaced.
        return desired.m_60795_()
                ? Inspection.clear(current)
                : Inspection.place(current);
    }
}
