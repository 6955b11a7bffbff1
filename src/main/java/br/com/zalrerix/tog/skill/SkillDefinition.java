/*
 * Holds one skill as decoded from data-pack JSON, with a codec that maps each JSON key to the
 * record component of the same name. The constructor only rejects nulls and copies flags, and all
 * range, vocabulary and catalog-shape rules are enforced later by SkillCatalogVerifier.
 */
package br.com.zalrerix.tog.skill;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Source-aware skill data decoded from data-pack JSON. */
public record SkillDefinition(int schemaVersion,
                              ResourceLocation id,
                              SkillMetadata metadata,
                              ResourceLocation positionId,
                              int slot,
                              SkillTier tier,
                              long xpRequirement,
                              int cooldownTicks,
                              SkillCost cost,
                              Optional<ResourceLocation> weaponRequirementTag,
                              double secondaryXpMultiplier,
                              SkillMechanic mechanic,
                              List<String> flags) {
    /**
     * The group order must match the record components, because apply passes the decoded values to
     * the canonical constructor in that order. weaponRequirementTag is the one optional key and
     * decodes to Optional.empty when absent; any other missing key fails the parse.
     */
    public static final Codec<SkillDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("schemaVersion").forGetter(SkillDefinition::schemaVersion),
            ResourceLocation.f_135803_.fieldOf("id").forGetter(SkillDefinition::id),
            SkillMetadata.CODEC.fieldOf("metadata").forGetter(SkillDefinition::metadata),
            ResourceLocation.f_135803_.fieldOf("positionId").forGetter(SkillDefinition::positionId),
            Codec.INT.fieldOf("slot").forGetter(SkillDefinition::slot),
            SkillTier.CODEC.fieldOf("tier").forGetter(SkillDefinition::tier),
            Codec.LONG.fieldOf("xpRequirement").forGetter(SkillDefinition::xpRequirement),
            Codec.INT.fieldOf("cooldownTicks").forGetter(SkillDefinition::cooldownTicks),
            SkillCost.CODEC.fieldOf("cost").forGetter(SkillDefinition::cost),
            ResourceLocation.f_135803_.optionalFieldOf("weaponRequirementTag")
                    .forGetter(SkillDefinition::weaponRequirementTag),
            Codec.DOUBLE.fieldOf("secondaryXpMultiplier").forGetter(SkillDefinition::secondaryXpMultiplier),
            SkillMechanic.CODEC.fieldOf("mechanic").forGetter(SkillDefinition::mechanic),
            Codec.STRING.listOf().fieldOf("flags").forGetter(SkillDefinition::flags)
    ).apply(instance, SkillDefinition::new));

    /**
     * A null reference component throws NullPointerException naming that component; schemaVersion
     * and the other primitives need no check.
     */
    public SkillDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(metadata, "metadata");
        Objects.requireNonNull(positionId, "positionId");
        Objects.requireNonNull(tier, "tier");
        Objects.requireNonNull(cost, "cost");
        weaponRequirementTag = Objects.requireNonNull(weaponRequirementTag, "weaponRequirementTag");
        Objects.requireNonNull(mechanic, "mechanic");
        // List.copyOf stores an unmodifiable copy and throws on a null element. Duplicate flags
        // are kept, so the verifier can still report them.
        flags = List.copyOf(Objects.requireNonNull(flags, "flags"));
    }
}
