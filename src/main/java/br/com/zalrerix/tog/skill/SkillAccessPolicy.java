/*
 * Turns connection and location flags into skill access. A disconnected player gets nothing, a
 * connected one always gets hotbar and loadout, and technique use follows the second flag.
 */
package br.com.zalrerix.tog.skill;

/** Pure UI/gameplay access decisions for skills. */
public final class SkillAccessPolicy {
    private SkillAccessPolicy() { }

    public static Decision evaluate(boolean playerConnected, boolean insideTowerFloor) {
        if (!playerConnected) return new Decision(false, false, false);
        return new Decision(true, true, insideTowerFloor);
    }

    public static boolean techniqueContext(
            boolean insideTowerSpace,
            boolean inOverworld,
            boolean overworldPowersUnlocked) {
        // Tower space alone is enough; the Overworld also needs the unlock flag, and any other
        // place yields false.
        return insideTowerSpace || (inOverworld && overworldPowersUnlocked);
    }

    public record Decision(boolean hotbarAvailable, boolean loadoutAvailable,
            boolean techniqueUseAllowed) { }
}
