/*
 * Checks the Yeon skill tree against a fixed contract and collects every broken rule as a message
 * instead of stopping at the first. It keeps only the family-sourced skills of the Yeon position
 * from a loaded catalog and compares them with a fixed set of ten IDs and their lore status. It
 * then checks where the destroying echo gift may appear and calls YeonAccessPolicy with chosen
 * inputs, expecting one specific decision for each. Failures from YeonEffectBounds are appended
 * last, and the result is valid only when no message was collected.
 */
package br.com.zalrerix.tog.skill;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.admin.AdminCharacterCatalog;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.destiny.DestinyCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

/** Executable invariants for the ten-skill Yeon tree. */
public final class YeonTreeVerifier {
    /**
     * The filtered Yeon nodes must equal this ID set exactly; the comparison uses set equality, so
     * the order here does not matter.
     */
    private static final Set<ResourceLocation> REQUIRED_IDS = Set.of(
        TogAscension.id("yeon_spark_guard"),
        TogAscension.id("yeon_incandescent_pulse"),
        TogAscension.id("yeon_flame_step"),
        TogAscension.id("yeon_body_mantle"),
        TogAscension.id("yeon_weapon_temper"),
        TogAscension.id("yeon_burning_wings"),
        TogAscension.id("yeon_heart_kiln"),
        TogAscension.id("yeon_hwayeomsa_domain"),
        TogAscension.id("yeon_primeval_awakening"),
        TogAscension.id("yeon_primeval_destructive_flame")
    );

    private YeonTreeVerifier() {
    }

    public static Verification verify(Map<ResourceLocation, SkillDefinition> catalog) {
        List<String> failures = new ArrayList<>();
        // Only entries that are family-sourced and belong to the Yeon position count;
        // position-sourced skills carrying the same position ID are left out.
        List<SkillDefinition> yeon = catalog.values().stream()
            .filter(SkillCatalogVerifier::isFamilySource)
            .filter(definition -> SkillCatalogVerifier.YEON.equals(definition.positionId()))
            .toList();
        Set<ResourceLocation> actualIds = yeon.stream().map(SkillDefinition::id).collect(Collectors.toSet());
        // The size check catches what set equality alone misses: eleven Yeon definitions where two
        // share an ID still collapse to ten distinct IDs, so the sets match but a size of 11
        // fails.
        if (yeon.size() != 10 || !actualIds.equals(REQUIRED_IDS)) {
            failures.add("Yeon tree must contain the ten exact M6 IDs");
        }
        // A single node with any other lore status fails this check; an empty tree passes it and
        // is caught only by the size check above.
        if (yeon.stream().anyMatch(definition -> definition.metadata().loreStatus() != SkillLoreStatus.ADAPTATION_ORIGINAL)) {
            failures.add("every Yeon node must be marked adaptation_original");
        }
        // The gift must be grantable through the admin list yet absent from both random roll pools
        // checked next.
        if (!AdminCharacterCatalog.GIFTS.contains(YeonAccessPolicy.PRIMEVAL_DESTROYING_ECHO)) {
            failures.add("primeval destroying echo is missing from the admin whitelist");
        }
        if (DestinyCatalog.STANDARD_GIFTS.contains(YeonAccessPolicy.PRIMEVAL_DESTROYING_ECHO)
                || DestinyCatalog.IRREGULAR_GIFTS.contains(YeonAccessPolicy.PRIMEVAL_DESTROYING_ECHO)) {
            failures.add("primeval destroying echo must never enter a normal roll pool");
        }
        Set<ResourceLocation> echo = Set.of(YeonAccessPolicy.PRIMEVAL_DESTROYING_ECHO);
        // Each call pairs inputs with the one decision that gate must return, so any other result,
        // whether more permissive or a different rejection, is reported. Here a non-Yeon lineage
        // must be rejected on lineage, whatever the node or stage.
        if (YeonAccessPolicy.unlockDecision(1, TogAscension.id("khun"), Set.of(), StoryStage.POSITIONS_CHOSEN)
                != YeonAccessPolicy.Decision.WRONG_LINEAGE) {
            failures.add("Yeon lineage gate is not enforced");
        }
        // Node 9 requested with an empty gift set must report the missing gift.
        if (YeonAccessPolicy.unlockDecision(9, SkillCatalogVerifier.YEON, Set.of(), StoryStage.F3_TEST_ACTIVE)
                != YeonAccessPolicy.Decision.GIFT_REQUIRED) {
            failures.add("node 9 gift gate is not enforced");
        }
        // With the gift present, node 10 during the floor-three test must still be held back by
        // story progress.
        if (YeonAccessPolicy.unlockDecision(10, SkillCatalogVerifier.YEON, echo, StoryStage.F3_TEST_ACTIVE)
                != YeonAccessPolicy.Decision.STORY_REQUIRED) {
            failures.add("node 10 floor-three completion gate is not enforced");
        }
        // Use, unlike unlock, also takes an awakening flag; with the gift and a passed floor three
        // but the flag false, awakening must be what blocks.
        if (YeonAccessPolicy.useDecision(
                10, SkillCatalogVerifier.YEON, echo, StoryStage.F3_PASSED, false
        ) != YeonAccessPolicy.Decision.AWAKENING_REQUIRED) {
            failures.add("node 10 active-awakening gate is not enforced");
        }
        // Positive control: every gate is satisfied here, so anything other than ALLOWED means the
        // policy rejects valid access.
        if (YeonAccessPolicy.useDecision(
                10, SkillCatalogVerifier.YEON, echo,
                StoryStage.VERTICAL_SLICE_COMPLETE, true
        ) != YeonAccessPolicy.Decision.ALLOWED) {
            failures.add("valid node 10 access is unexpectedly rejected");
        }
        YeonEffectBounds.Verification bounds = YeonEffectBounds.verify();
        failures.addAll(bounds.failures());
        return new Verification(failures.isEmpty(), failures);
    }

    public record Verification(boolean valid, List<String> failures) {
        public Verification {
            // List.copyOf stores an unmodifiable list and throws on a null list or a null element,
            // so callers cannot alter the failures after construction.
            failures = List.copyOf(failures);
        }
    }
}
