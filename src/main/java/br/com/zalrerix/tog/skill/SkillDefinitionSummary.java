/*
 * Flattens a SkillDefinition into a record of plain fields, keeping the lore status as its string
 * id and splitting the cost into separate shinsoo and stamina numbers. The factory from reads each
 * value off the definition, and the compact constructor then rejects null for every reference
 * field; the numeric fields are taken as given.
 */
package br.com.zalrerix.tog.skill;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record SkillDefinitionSummary(ResourceLocation id,
                                     String displayNameKey,
                                     String source,
                                     String loreStatus,
                                     ResourceLocation positionId,
                                     int slot,
                                     SkillTier tier,
                                     long xpRequirement,
                                     int cooldownTicks,
                                     int shinsooCost,
                                     int staminaCost,
                                     Optional<ResourceLocation> weaponRequirementTag) {
    /**
     * Only the six references and the Optional are null-checked, so slot, xpRequirement,
     * cooldownTicks and the two costs accept any value, including negatives. An absent weapon
     * requirement must be passed as an empty Optional, not as null.
     */
    public SkillDefinitionSummary {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayNameKey, "displayNameKey");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(loreStatus, "loreStatus");
        Objects.requireNonNull(positionId, "positionId");
        Objects.requireNonNull(tier, "tier");
        weaponRequirementTag = Objects.requireNonNull(weaponRequirementTag, "weaponRequirementTag");
    }

    public static SkillDefinitionSummary from(SkillDefinition definition) {
        return new SkillDefinitionSummary(
                definition.id(),
                definition.metadata().displayNameKey(),
                definition.metadata().source(),
                definition.metadata().loreStatus().id(),
                definition.positionId(),
                definition.slot(),
                definition.tier(),
                definition.xpRequirement(),
                definition.cooldownTicks(),
                definition.cost().shinsoo(),
                definition.cost().stamina(),
                definition.weaponRequirementTag());
    }
}
