/*
 * Runs SkillAccessPolicy through five fixed scenarios: disconnected, Overworld locked and
 * unlocked, tower space, and another dimension with the unlock flag set. It records a message for
 * each decision that differs from the expected one, and the result is valid only when none was
 * recorded.
 */
package br.com.zalrerix.tog.skill;

import java.util.ArrayList;
import java.util.List;

/** Stateless checks of the decisions made by {@link SkillAccessPolicy}. */
public final class SkillAccessVerifier {
    private SkillAccessVerifier() { }

    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        SkillAccessPolicy.Decision disconnected = SkillAccessPolicy.evaluate(false, false);
        // Each scenario feeds techniqueContext's answer into evaluate as the insideTowerFloor
        // flag, so both methods are checked together.
        SkillAccessPolicy.Decision lockedOverworld = SkillAccessPolicy.evaluate(
                true,
                SkillAccessPolicy.techniqueContext(false, true, false));
        SkillAccessPolicy.Decision unlockedOverworld = SkillAccessPolicy.evaluate(
                true,
                SkillAccessPolicy.techniqueContext(false, true, true));
        SkillAccessPolicy.Decision tower = SkillAccessPolicy.evaluate(
                true,
                SkillAccessPolicy.techniqueContext(true, false, false));
        // The unlock flag is set here but inOverworld is false, so technique use must stay denied
        // outside the tower.
        SkillAccessPolicy.Decision otherDimension = SkillAccessPolicy.evaluate(
                true,
                SkillAccessPolicy.techniqueContext(false, false, true));

        if (disconnected.hotbarAvailable()
                || disconnected.loadoutAvailable()
                || disconnected.techniqueUseAllowed()) {
            failures.add("disconnected clients retained skill UI or gameplay access");
        }
        // A locked Overworld must still keep hotbar and loadout available while refusing technique
        // use.
        if (!lockedOverworld.hotbarAvailable()
                || !lockedOverworld.loadoutAvailable()
                || lockedOverworld.techniqueUseAllowed()) {
            failures.add("locked Overworld profile did not reject technique use");
        }
        if (!unlockedOverworld.techniqueUseAllowed()) {
            failures.add("Headon's pact did not enable Overworld technique use");
        }
        if (otherDimension.techniqueUseAllowed()) {
            failures.add("Headon's pact leaked technique use into a non-Overworld outside dimension");
        }
        if (!tower.hotbarAvailable()
                || !tower.loadoutAvailable()
                || !tower.techniqueUseAllowed()) {
            failures.add("Tower contract did not expose the complete skill workflow");
        }

        return new Verification(failures.isEmpty(), List.copyOf(failures));
    }

    public record Verification(boolean valid, List<String> failures) { }
}
