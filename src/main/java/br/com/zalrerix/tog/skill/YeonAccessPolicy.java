/*
 * Decides whether a Yeon-lineage skill slot may be unlocked or used, based on lineage, active
 * gifts and story stage. useDecision calls unlockDecision first and returns any refusal from it
 * unchanged. Only after that does it add the slot-10 awakening requirement.
 */
package br.com.zalrerix.tog.skill;

import br.com.zalrerix.tog.admin.AdminCharacterCatalog;
import br.com.zalrerix.tog.character.StoryStage;

import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class YeonAccessPolicy {
    public static final ResourceLocation YEON_LINEAGE = AdminCharacterCatalog.YEON_LINEAGE;
    public static final ResourceLocation PRIMEVAL_DESTROYING_ECHO = AdminCharacterCatalog.PRIMEVAL_DESTROYING_ECHO;

    private YeonAccessPolicy() {
    }

    public enum Decision {
        ALLOWED,
        WRONG_LINEAGE,
        GIFT_REQUIRED,
        STORY_REQUIRED,
        AWAKENING_REQUIRED
    }

    /**
     * Checks run in a fixed order and the first failure decides the result. Any lineage other than
     * Yeon gives WRONG_LINEAGE before the slot is even looked at. Slots outside 1 to 10 give
     * STORY_REQUIRED. Slots 9 and 10 need the echo gift; slot 9 then needs at least the
     * floor-three test, and slot 10 needs floor three passed. Example: slot 10 with the gift at
     * F3_TEST_ACTIVE gives STORY_REQUIRED.
     */
    public static Decision unlockDecision(int slot, ResourceLocation lineageId, Set<ResourceLocation> activeGifts, StoryStage stage) {
        Objects.requireNonNull(activeGifts, "gifts");
        Objects.requireNonNull(stage, "storyStage");
        if (!YEON_LINEAGE.equals(lineageId)) {
            return Decision.WRONG_LINEAGE;
        }
        if (slot < 1 || slot > 10) {
            return Decision.STORY_REQUIRED;
        }
        if (slot >= 9 && !activeGifts.contains(PRIMEVAL_DESTROYING_ECHO)) {
            return Decision.GIFT_REQUIRED;
        }
        if (slot == 9 && !atLeastFloorThreeTest(stage)) {
            return Decision.STORY_REQUIRED;
        }
        if (slot == 10 && !atLeastFloorThreePassed(stage)) {
            return Decision.STORY_REQUIRED;
        }
        return Decision.ALLOWED;
    }

    public static Decision useDecision(int slot, ResourceLocation lineageId, Set<ResourceLocation> activeGifts, StoryStage stage, boolean ultimateAwakeningActive) {
        Decision unlock = unlockDecision(slot, lineageId, activeGifts, stage);
        if (unlock != Decision.ALLOWED) {
            return unlock;
        }
        // Slot 10 with every unlock rule met still needs an active ultimate awakening; without one
        // the result is AWAKENING_REQUIRED.
        return slot == 10 && !ultimateAwakeningActive ? Decision.AWAKENING_REQUIRED : Decision.ALLOWED;
    }

    /**
     * Only the three listed stages count, so any other stage returns false.
     */
    public static boolean atLeastFloorThreeTest(StoryStage stage) {
        return stage == StoryStage.F3_TEST_ACTIVE
                || stage == StoryStage.F3_PASSED
                || stage == StoryStage.VERTICAL_SLICE_COMPLETE;
    }

    /**
     * Stricter than the test check: F3_TEST_ACTIVE is excluded here.
     */
    public static boolean atLeastFloorThreePassed(StoryStage stage) {
        return stage == StoryStage.F3_PASSED || stage == StoryStage.VERTICAL_SLICE_COMPLETE;
    }
}
