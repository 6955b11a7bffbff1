/*
 * Holds a fixed catalog of three techniques for each RegularPosition, built once when the class
 * loads and unmodifiable afterwards. Lookups go by position, or by position and id. verify checks
 * the catalog against the caps declared here and against each position's persisted skillIds. It
 * gathers every problem as a message in a Verification instead of throwing, so one call reports
 * all failures.
 */
package br.com.zalrerix.tog.entity.regular;

import br.com.zalrerix.tog.TogAscension;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Regular combat data are a closed server-owned catalog.  Only registered
 * identifiers, their persisted Position allowlist, server timers, targeting
 * range, and bounded effect parameters participate in combat; no client or
 * resource-pack state contributes to a technique result.
 */
public final class RegularSkillPolicy {
    public static final int SKILLS_PER_POSITION = 3;
    /**
     * MAX_SKILL_DAMAGE also clamps damage at hit time in RegularSkillExecutor, and
     * MAX_LINKED_ALLIES caps how many allies shareTarget retargets.
     */
    public static final float MAX_SKILL_DAMAGE = 4.0F;
    public static final double MAX_SKILL_RANGE = 14.0D;
    public static final double MAX_IMPULSE = 0.85D;
    public static final int MIN_COOLDOWN_TICKS = 30;
    public static final int MAX_LINKED_ALLIES = 2;

    public enum Effect {
        CENTER_STANCE, NEEDLE_THRUST, FISHERMAN_ENTRY,
        MANIFEST_SPEAR, TRAJECTORY_READING, PIERCING_THROW,
        DEPLOY_OBSERVER, CURRENT_READING, RECON_STEP,
        TRAINING_LIGHTHOUSE, REMOTE_VIEW, INFORMATION_LINK,
        FIRST_BAANG, SHINSOO_REINFORCEMENT, CURRENT_IMPULSE
    }

    /**
     * range is read by execute's trigger check and, for some effects, as boundedDamage's reach.
     * telegraphTicks, cooldownTicks and persistentProjectile are read only by verify in this code.
     */
    public record Technique(
            ResourceLocation id,
            Effect effect,
            int telegraphTicks,
            int cooldownTicks,
            double range,
            float damage,
            boolean persistentProjectile) {
    }

    private static final Map<RegularPosition, List<Technique>> TECHNIQUES = techniques();

    private RegularSkillPolicy() {
    }

    public static List<Technique> techniques(RegularPosition position) {
        // Returns null for a position with no entry.
        return TECHNIQUES.get(position);
    }

    public static Technique find(RegularPosition position, ResourceLocation id) {
        // Searches only the given position's list and returns null when the id belongs to another
        // position or to none.
        return techniques(position).stream().filter(value -> value.id().equals(id)).findFirst().orElse(null);
    }

    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        for (RegularPosition position : RegularPosition.values()) {
            List<Technique> techniques = TECHNIQUES.get(position);
            // A missing or wrong-size list records one message and skips the remaining checks for
            // that position.
            if (techniques == null || techniques.size() != SKILLS_PER_POSITION) {
                failures.add(position.id() + " must have exactly three techniques");
                continue;
            }
            // List equality is order-sensitive, so the same three IDs in a different order from
            // skillIds() still fail.
            if (!techniques.stream().map(Technique::id).toList().equals(position.skillIds())) {
                failures.add(position.id() + " technique IDs differ from its persisted Tier-I allowlist");
            }
            // Checks the persisted allowlist itself for repeats.
            if (new HashSet<>(position.skillIds()).size() != SKILLS_PER_POSITION) {
                failures.add(position.id() + " contains duplicate technique IDs");
            }
            for (Technique technique : techniques) {
                // Limits are damage 0 to 4.0 and range above 0 up to 14.0, both inclusive, plus a
                // cooldown of at least 30 ticks and a telegraph of at least 4 ticks.
                if (technique.damage() < 0.0F || technique.damage() > MAX_SKILL_DAMAGE) {
                    failures.add(technique.id() + " exceeds the Regular damage cap");
                }
                if (technique.range() <= 0.0D || technique.range() > MAX_SKILL_RANGE) {
                    failures.add(technique.id() + " exceeds the Regular range cap");
                }
                if (technique.cooldownTicks() < MIN_COOLDOWN_TICKS) {
                    failures.add(technique.id() + " is below the Regular cooldown floor");
                }
                if (technique.telegraphTicks() < 4) {
                    failures.add(technique.id() + " has no readable server-timed telegraph");
                }
                if (technique.persistentProjectile()) {
                    failures.add(technique.id() + " may create a persistent collateral-hit projectile");
                }
            }
        }
        Set<ResourceLocation> unique = new HashSet<>();
        TECHNIQUES.values().forEach(list -> list.forEach(value -> unique.add(value.id())));
        // The distinct ID count must equal the position count times three. For five positions that
        // is 15, so an ID reused across positions lowers the count and fails.
        if (unique.size() != RegularPosition.values().length * SKILLS_PER_POSITION) {
            failures.add("Regular technique IDs must be unique across the five Position profiles");
        }
        return new Verification(failures.isEmpty(), failures);
    }

    private static Map<RegularPosition, List<Technique>> techniques() {
        // Built in an EnumMap and then copied into unmodifiable lists and an unmodifiable map.
        // verify walks RegularPosition.values() rather than the map's iteration order.
        EnumMap<RegularPosition, List<Technique>> result = new EnumMap<>(RegularPosition.class);
        // Arguments after id and effect are telegraph ticks, cooldown ticks, range and damage.
        // Every entry with damage 0 maps to an effect whose handler never calls boundedDamage.
        result.put(RegularPosition.FISHERMAN, List.of(
                technique("fisherman_center_stance", Effect.CENTER_STANCE, 6, 60, 10.0D, 0.0F),
                technique("fisherman_needle_thrust", Effect.NEEDLE_THRUST, 7, 34, 3.0D, 4.0F),
                technique("fisherman_entry", Effect.FISHERMAN_ENTRY, 9, 52, 5.0D, 2.5F)));
        result.put(RegularPosition.SPEAR_BEARER, List.of(
                technique("spear_pipe_inventory", Effect.MANIFEST_SPEAR, 6, 80, 14.0D, 0.0F),
                technique("spear_trajectory_calculation", Effect.TRAJECTORY_READING, 10, 60, 14.0D, 0.0F),
                technique("spear_piercing_throw", Effect.PIERCING_THROW, 12, 52, 14.0D, 3.5F)));
        result.put(RegularPosition.SCOUT, List.of(
                technique("scout_deploy_observer", Effect.DEPLOY_OBSERVER, 8, 90, 12.0D, 0.0F),
                technique("scout_current_reading", Effect.CURRENT_READING, 8, 70, 12.0D, 0.0F),
                technique("scout_recon_step", Effect.RECON_STEP, 5, 55, 8.0D, 0.0F)));
        result.put(RegularPosition.LIGHT_BEARER, List.of(
                technique("light_deploy_lighthouse", Effect.TRAINING_LIGHTHOUSE, 10, 100, 12.0D, 0.0F),
                technique("light_remote_view", Effect.REMOTE_VIEW, 8, 90, 14.0D, 0.0F),
                technique("light_information_link", Effect.INFORMATION_LINK, 8, 80, 12.0D, 0.0F)));
        result.put(RegularPosition.WAVE_CONTROLLER, List.of(
                technique("wave_shinsoo_baang", Effect.FIRST_BAANG, 8, 45, 9.0D, 3.5F),
                technique("wave_shinsoo_reinforcement", Effect.SHINSOO_REINFORCEMENT, 8, 80, 10.0D, 0.0F),
                technique("wave_shinsoo_orb", Effect.CURRENT_IMPULSE, 10, 55, 6.0D, 2.5F)));
        result.replaceAll((ignored, list) -> List.copyOf(list));
        return Map.copyOf(result);
    }

    private static Technique technique(String id, Effect effect, int telegraph, int cooldown,
            double range, float damage) {
        // Each catalogued technique gets an id from TogAscension.id and persistentProjectile
        // false.
        return new Technique(TogAscension.id(id), effect, telegraph, cooldown, range, damage, false);
    }

    public record Verification(boolean valid, List<String> failures) {
        public Verification {
            // Replaces failures with an unmodifiable copy, so later changes to the caller's list
            // do not show through.
            failures = List.copyOf(failures);
        }
    }
}
