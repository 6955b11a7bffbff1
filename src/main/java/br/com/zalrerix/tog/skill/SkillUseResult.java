/*
 * Immutable outcome of one skill use. It requires a status and a skill id, and clamps negative
 * cooldown and cost values to zero, so a cooldown of -5 is stored as 0.
 */
package br.com.zalrerix.tog.skill;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record SkillUseResult(SkillUseStatus status, ResourceLocation skillId, long cooldownRemainingTicks, int authoritativeShinsooCost, int authoritativeStaminaCost) {
    public SkillUseResult {
        status = Objects.requireNonNull(status, "status");
        skillId = Objects.requireNonNull(skillId, "skillId");
        cooldownRemainingTicks = Math.max(0L, cooldownRemainingTicks);
        authoritativeShinsooCost = Math.max(0, authoritativeShinsooCost);
        authoritativeStaminaCost = Math.max(0, authoritativeStaminaCost);
    }
}
