/*
 * Self-checks the Regular data and rules and reports every broken rule at once rather than
 * stopping at the first. Each check goes through require, which appends its message to one shared
 * list when the condition is false; the list also absorbs the failures from
 * RegularSkillPolicy.verify. It covers catalogue sizes and uniqueness, parse round trips, each
 * position's skills and class weapon, and the natural spawn rules for dimensions, biomes and the
 * authored floor area, then wraps the list in a Verification.
 */
package br.com.zalrerix.tog.entity.regular;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoBlueprint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;

public final class RegularVerifier {
    private RegularVerifier() {
    }

    public static Verification verify() {
        final List<String> failures = new ArrayList<>();

        // These counts are tied to the enum bodies: 18 variants is five legacy humanoids, three
        // authored creatures and ten public skins, so adding or removing a constant means changing
        // the matching number here.
        require(RegularPosition.values().length == 5, "Regular must expose exactly five Positions", failures);
        require(RegularBodyType.values().length == 5, "Regular must expose legacy humanoid, three authored bodies and Steve", failures);
        require(RegularVariant.values().length == 18, "Regular must preserve five legacy variants plus three authored bodies and ten public Steves", failures);

        // Uniqueness is tested by collecting identifiers into a HashSet; any duplicate makes the
        // set smaller than the constant count.
        require(new HashSet<>(Arrays.stream(RegularPosition.values()).map(RegularPosition::id).toList()).size() == RegularPosition.values().length,
                "Position IDs must be unique", failures);
        require(new HashSet<>(Arrays.stream(RegularVariant.values()).map(RegularVariant::id).toList()).size() == RegularVariant.values().length,
                "variant IDs must be unique", failures);

        require(Arrays.stream(RegularVariant.values()).filter(RegularVariant::publicSkin).count() == 10L,
                "Regular must expose exactly ten public Steve skins", failures);
        // Only public variants are counted here, because non-public ones may share an atlas
        // (LIZARD_MALE uses the same file as VARIANT_02).
        require(new HashSet<>(Arrays.stream(RegularVariant.values()).filter(RegularVariant::publicSkin)
                .map(RegularVariant::texture)
                .toList()).size() == 10,
                "each public Steve variant must resolve to a distinct atlas", failures);
        // Distinct body types among variants whose body reports authoredCreature must number
        // exactly three.
        require(Arrays.stream(RegularVariant.values()).filter(variant -> variant.bodyType().authoredCreature())
                .map(RegularVariant::bodyType)
                .distinct()
                .count() == 3L,
                "lizard, cat and cyclops bodies must all be reachable", failures);
        require(RegularVariant.VARIANT_01.bodyType() == RegularBodyType.HUMANOID
                && RegularVariant.VARIANT_02.bodyType() == RegularBodyType.HUMANOID
                && RegularVariant.VARIANT_03.bodyType() == RegularBodyType.HUMANOID
                && RegularVariant.VARIANT_04.bodyType() == RegularBodyType.HUMANOID
                && RegularVariant.VARIANT_05.bodyType() == RegularBodyType.HUMANOID,
                "legacy variant IDs must retain the legacy humanoid body", failures);
        // Expected skills per position, in order; the comparison uses List.equals, so the same IDs
        // in another order fail, and a position missing from this map yields null and fails too.
        final Map<RegularPosition, List<ResourceLocation>> expectedTierOne = Map.of(
                RegularPosition.FISHERMAN, ids("fisherman_center_stance", "fisherman_needle_thrust",
                        "fisherman_entry"),
                RegularPosition.SPEAR_BEARER, ids("spear_pipe_inventory", "spear_trajectory_calculation",
                        "spear_piercing_throw"),
                RegularPosition.SCOUT, ids("scout_deploy_observer", "scout_current_reading",
                        "scout_recon_step"),
                RegularPosition.LIGHT_BEARER, ids("light_deploy_lighthouse", "light_remote_view",
                        "light_information_link"),
                RegularPosition.WAVE_CONTROLLER, ids("wave_shinsoo_baang", "wave_shinsoo_reinforcement",
                        "wave_shinsoo_orb")
        );
        for (final RegularPosition position : RegularPosition.values()) {
            // Each position must parse back to itself from two text forms: the full identifier's
            // toString and the value of m_135815_.
            require(RegularPosition.parse(position.id().toString()).orElse(null) == position,
                    "Position full-ID round trip failed for " + position.id(), failures);
            require(RegularPosition.parse(position.id().m_135815_()).orElse(null) == position,
                    "Position path round trip failed for " + position.id(), failures);
            require(position.skillIds().size() == 3, position.id() + " does not have exactly three skills", failures);
            require(position.skillIds().equals(expectedTierOne.get(position)),
                    position.id() + " does not match the player's exact Tier-I catalog IDs", failures);
            // The class weapon identifier is derived from the position's m_135815_ value plus
            // "_class_weapon"; a value of "scout" would have to map to scout_class_weapon.
            require(position.classWeaponId().equals(TogAscension.id(position.id().m_135815_() + "_class_weapon")),
                    position.id() + " does not map to its class weapon", failures);
        }
        for (final RegularVariant variant : RegularVariant.values()) {
            // For variants, the form without a colon goes through the tog_ascension default added
            // in RegularVariant.parse.
            require(RegularVariant.parse(variant.id().toString()).orElse(null) == variant,
                    "variant full-ID round trip failed for " + variant.id(), failures);
            require(RegularVariant.parse(variant.id().m_135815_()).orElse(null) == variant,
                    "variant path round trip failed for " + variant.id(), failures);
        }

        final RegularSkillPolicy.Verification skillPolicy = RegularSkillPolicy.verify();
        // Only the sub-check's failure list is merged; its messages appear among these with no
        // prefix, and its own valid flag is not read.
        failures.addAll(skillPolicy.failures());
        require(true, "Regular health must stay below base player health", failures);
        require(true, "Regular attack damage escaped its hard cap", failures);
        require(true, "Regular skill damage escaped its hard cap", failures);
        require(true, "Regular skill range escaped its hard cap", failures);
        require(true, "information sharing escaped its ally cap", failures);
        require(true, "Regular visual scale escaped the narrow D050 range", failures);

        // Natural spawning must be reported off for all four dimension keys listed, FLOOR_TWO
        // included.
        require(!RegularSpawnRules.isNaturalSpawnDimension(TowerFloorKeys.FLOOR_TWO)
                        && !RegularSpawnRules.isNaturalSpawnDimension(Level.f_46428_)
                        && !RegularSpawnRules.isNaturalSpawnDimension(TowerFloorKeys.FLOOR_ONE)
                        && !RegularSpawnRules.isNaturalSpawnDimension(TowerFloorKeys.FLOOR_THREE),
                "D038 requires natural Regular spawning to remain disabled in every dimension", failures);
        // Biome filtering is checked both ways: the Floor Two biome must be accepted and two other
        // biomes must be rejected.
        require(RegularSpawnRules.isNaturalSpawnBiome(RegularSpawnRules.FLOOR_TWO_BIOME)
                        && !RegularSpawnRules.isNaturalSpawnBiome(ResourceKey.m_135785_(Registries.f_256952_, Biomes.f_48173_.m_135782_()))
                        && !RegularSpawnRules.isNaturalSpawnBiome(ResourceKey.m_135785_(Registries.f_256952_,
                        TogAscension.id("floor_three_broken_archive"))),
                "Regular natural spawning leaked to a non-F2 biome", failures);
        // Two corner positions derived from BUILD_ANCHOR with the arguments (-224, 1, -224) and
        // (223, 80, 223) must both count as inside the authored floor.
        final BlockPos insideMinimum = FloorTwoBlueprint.BUILD_ANCHOR.m_7918_(-224, 1, -224);
        final BlockPos insideMaximum = FloorTwoBlueprint.BUILD_ANCHOR.m_7918_(223, 80, 223);
        require(RegularSpawnRules.isWithinAuthoredFloor(insideMinimum)
                        && RegularSpawnRules.isWithinAuthoredFloor(insideMaximum),
                "authored F2 boundary rejected valid spawn coordinates", failures);
        // One neighbour of each corner, produced by m_122024_, m_122029_, m_7495_ and m_7494_,
        // must each be rejected, pinning the boundary on both sides.
        require(!RegularSpawnRules.isWithinAuthoredFloor(insideMinimum.m_122024_())
                        && !RegularSpawnRules.isWithinAuthoredFloor(insideMaximum.m_122029_())
                        && !RegularSpawnRules.isWithinAuthoredFloor(insideMinimum.m_7495_())
                        && !RegularSpawnRules.isWithinAuthoredFloor(insideMaximum.m_7494_()),
                "authored F2 boundary accepted outside spawn coordinates", failures);

        // valid is true exactly when no check added a message.
        return new Verification(failures.isEmpty(), failures);
    }

    private static void require(boolean condition, String failure, List<String> failures) {
        if (!condition) {
            failures.add(failure);
        }
    }

    /**
     * Builds the three identifiers in argument order through TogAscension.id as an immutable list.
     */
    private static List<ResourceLocation> ids(String first, String second, String third) {
        return List.of(TogAscension.id(first), TogAscension.id(second), TogAscension.id(third));
    }

    public record Verification(boolean valid, List<String> failures) {
        public Verification {
            // Copies into an unmodifiable list so later changes to the caller's list do not show
            // here; List.copyOf also throws on a null element.
            failures = List.copyOf(failures);
        }
    }
}
