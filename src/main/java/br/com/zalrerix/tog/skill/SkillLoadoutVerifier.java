/*
 * Checks a player's saved skill state against the definition catalog and reports every rule it
 * breaks, not just the first. Each check adds a message to one list. The result is valid only when
 * that list is empty, and the list is returned as an unmodifiable copy.
 */
package br.com.zalrerix.tog.skill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class SkillLoadoutVerifier {
    private SkillLoadoutVerifier() {
    }

    public static Verification verify(SkillPlayerSavedData.StateView state,
                                      Map<ResourceLocation, SkillDefinition> catalog) {
        List<String> failures = new ArrayList<>();
        if (state.loadout().size() != 9) {
            failures.add("loadout must have exactly nine slots");
        }
        // Shinsoo and stamina must each lie in 0 to 100 inclusive, so 100 passes and 101 fails.
        if (state.shinsoo() < 0 || state.shinsoo() > 100
                || state.stamina() < 0 || state.stamina() > 100) {
            failures.add("resources outside persisted bounds");
        }
        state.unlocked().forEach(id -> {
            if (!catalog.containsKey(id)) {
                failures.add("unknown unlocked ID " + id);
            }
        });
        Set<ResourceLocation> equipped = new HashSet<>();
        // Null slots count as empty and are skipped. An equipped ID must be both unlocked and in
        // the catalog. Repeats are caught by the set: with skill a in slots 0 and 2, the second
        // add returns false and one duplicate message is added.
        state.loadout().forEach(id -> {
            if (id != null && (!state.unlocked().contains(id) || !catalog.containsKey(id))) {
                failures.add("invalid equipped ID " + id);
            }
            if (id != null && !equipped.add(id)) {
                failures.add("skill equipped in more than one slot " + id);
            }
        });
        state.positionXp().forEach((id, xp) -> {
            if (xp < 0L) {
                failures.add("negative Position XP for " + id);
            }
        });
        state.cooldownAvailableAt().forEach((id, tick) -> {
            if (tick < 0L || !catalog.containsKey(id)) {
                failures.add("invalid cooldown entry " + id);
            }
        });
        return new Verification(failures.isEmpty(), List.copyOf(failures));
    }

    public record Verification(boolean valid, List<String> failures) {
    }
}
