/*
 * Immutable result of a skill lookup for one player, combining definition, position match, XP
 * multiplier, unlock state, use status and remaining cooldown.
 */
package br.com.zalrerix.tog.skill;

import java.util.Objects;
import java.util.Optional;

public record SkillQuery(
        Optional<SkillDefinition> definition,
        boolean primaryPosition,
        boolean secondaryPosition,
        double xpMultiplier,
        boolean unlocked,
        SkillUseStatus currentUseStatus,
        long cooldownRemainingTicks) {

    /**
     * Null definition or use status throws, and a negative cooldown becomes zero.
     */
    public SkillQuery {
        definition = Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(currentUseStatus, "currentUseStatus");
        cooldownRemainingTicks = Math.max(0L, cooldownRemainingTicks);
    }
}
