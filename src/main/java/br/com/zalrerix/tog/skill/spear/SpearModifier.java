/*
 * Lists the nine timed spear upgrades. Each has a distinct single bit for flag masks, the skill
 * mechanic that arms it, and how long it stays armed. Flag ints built from these bits are stored
 * by SpearEnhancementState and read by the ballistics rules through has.
 */
package br.com.zalrerix.tog.skill.spear;

import br.com.zalrerix.tog.skill.SkillMechanic;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

public enum SpearModifier {
    /**
     * Each bit is unique, so nine modifiers fit in bits 0..8 (mask 0x1FF) of an int.
     */
    TRAJECTORY_CALCULATION(1 << 0, SkillMechanic.SPEAR_TRAJECTORY_CALCULATION, 600),
    PIERCING_THROW(1 << 1, SkillMechanic.SPEAR_PIERCING_THROW, 600),
    SHAFT_GUARD(1 << 2, SkillMechanic.SPEAR_SHAFT_GUARD, 600),
    PIERCING_LINE(1 << 3, SkillMechanic.SPEAR_PIERCING_LINE, 600),
    HUNTER_AIM(1 << 4, SkillMechanic.SPEAR_HUNTER_AIM, 600),
    LIGHTHOUSE_CORRECTION(1 << 5, SkillMechanic.SPEAR_LIGHTHOUSE_CORRECTION, 600),
    REINFORCEMENT(1 << 6, SkillMechanic.SPEAR_REINFORCEMENT, 600),
    /**
     * These last two upgrades stay armed for 400 ticks instead of 600.
     */
    PIPE_VOLLEY(1 << 7, SkillMechanic.SPEAR_PIPE_VOLLEY, 400),
    HORIZON_BREAKER(1 << 8, SkillMechanic.SPEAR_HORIZON_BREAKER, 400);

    private final int bit;
    private final SkillMechanic mechanic;
    private final int durationTicks;

    SpearModifier(int bit, SkillMechanic mechanic, int durationTicks) {
        this.bit = bit;
        this.mechanic = mechanic;
        this.durationTicks = durationTicks;
    }

    public int bit() {
        return bit;
    }

    public SkillMechanic mechanic() {
        return mechanic;
    }

    public int durationTicks() {
        return durationTicks;
    }

    public String translationKey() {
        // The key is built from the lowercased constant name under Locale.ROOT, so results do not
        // vary with the system locale.
        return "tooltip.tog_ascension.training_spear.modifier." + name().toLowerCase(Locale.ROOT);
    }

    public static Optional<SpearModifier> fromMechanic(SkillMechanic mechanic) {
        // This is a linear scan that returns the first match, or empty when no constant maps to
        // the mechanic.
        return Arrays.stream(values()).filter(modifier -> modifier.mechanic == mechanic).findFirst();
    }

    public static boolean has(int flags, SpearModifier modifier) {
        // A null modifier counts as absent instead of throwing.
        return modifier != null && (flags & modifier.bit) != 0;
    }
}
