/*
 * Scales awarded XP: non-positive raw amounts give zero, and secondary positions get 60 percent
 * rounded down, so 7 becomes 4.
 */
package br.com.zalrerix.tog.skill;

public final class SkillProgressMath {
    private SkillProgressMath() {
    }

    public static long awardedXp(long rawAmount, boolean secondary) {
        if (rawAmount <= 0L) {
            return 0L;
        }
        return secondary
                ? (long) Math.floor(rawAmount * 0.6)
                : rawAmount;
    }
}
