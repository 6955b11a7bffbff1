/*
 * Checks the tower icon profile catalog against fixed product rules and gathers every broken rule
 * as a message instead of stopping at the first. It walks each profile and its techniques, using
 * sets to catch repeated profile IDs, textures and technique IDs. Per-profile stat limits sit in a
 * separate helper. It then compares the catalog with the entity registrations in order, and it
 * wraps the outcome in an immutable result.
 */
package br.com.zalrerix.tog.npc.icon;

import br.com.zalrerix.tog.npc.TogCharacterRegistries;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Product invariants for the thirteen-profile catalog. */
public final class TowerIconVerifier {
    private TowerIconVerifier() {}

    /**
     * Reads the profile enum and the character registry, but changes neither.
     */
    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        TowerIconProfile[] profiles = TowerIconProfile.values();
        if (profiles.length != 13) failures.add("expected exactly 13 character profiles, found " + profiles.length);
        if (TogCharacterRegistries.towerIcons().size() != 13) failures.add("character registry does not contain exactly 13 tower icons");

        Set<ResourceLocation> profileIds = new HashSet<>();
        Set<ResourceLocation> textures = new HashSet<>();
        Set<ResourceLocation> techniqueIds = new HashSet<>();
        int hostileCount = 0;
        int slimCount = 0;

        for (TowerIconProfile profile : profiles) {
            // A set's add returns false on a repeat, which is how each duplicate gets reported.
            if (!profileIds.add(profile.id())) failures.add("duplicate profile ID " + profile.id());
            if (!textures.add(profile.texture())) failures.add("duplicate texture " + profile.texture());
            // Catches profiles whose ID lookup resolves to a different profile, or to none.
            if (TowerIconProfile.byId(profile.id()) != profile) failures.add("profile lookup does not round-trip " + profile.id());
            if (profile.hostile()) hostileCount++;
            if (profile.slimArms()) slimCount++;

            verifyStats(profile, failures);
            if (profile.techniques().size() != 3) failures.add(profile.id() + " must define exactly three techniques");
            int damaging = 0;
            for (TowerIconProfile.Technique technique : profile.techniques()) {
                if (!techniqueIds.add(technique.id()))
                    failures.add("duplicate technique ID " + technique.id());
                // These bounds match the executor's clamps: it caps damage at 40 and never checks
                // beyond 20 blocks, so a catalog value outside them would be silently altered at
                // runtime.
                if (technique.telegraphTicks() < 6) failures.add(technique.id() + " has no readable telegraph");
                if (technique.cooldownTicks() < 40) failures.add(technique.id() + " is below the cooldown floor");
                if (technique.range() <= 0.0 || technique.range() > 20.0) failures.add(technique.id() + " exceeds the range cap");
                if (technique.damage() < 0.0F || technique.damage() > 40.0F) failures.add(technique.id() + " exceeds the damage cap");
                if (technique.damage() > 0.0F) damaging++;
            }
            // Each profile needs at least one technique with positive damage; zero-damage
            // techniques alone fail it.
            if (damaging == 0) failures.add(profile.id() + " has no damaging technique");
        }

        if (hostileCount != 4) failures.add("the requested disposition matrix must contain exactly four hostile characters");
        if (slimCount != 9) failures.add("the source-page model matrix must contain exactly nine slim skins");
        // 39 is 13 profiles times three techniques. Because repeats are never added to the set,
        // this passes only when every technique ID is distinct and the counts are exact.
        if (techniqueIds.size() != 39) failures.add("all 39 character technique IDs must be unique");
        List<ResourceLocation> registeredIds = TogCharacterRegistries.towerIcons().stream()
            .map(registration -> registration.entityType().getId()).toList();
        // List equality is order-sensitive, so the registrations must appear in the same order as
        // the enum constants, not merely contain the same IDs.
        if (!registeredIds.equals(List.of(profiles).stream().map(TowerIconProfile::id).toList()))
            failures.add("entity registration order or IDs differ from the character profile catalog");
        return new Verification(failures.isEmpty(), failures);
    }

    /**
     * Each cap is inclusive at the top. Health, attack, speed and follow range must also be
     * strictly positive, while armor and knockback resistance may be zero.
     */
    private static void verifyStats(TowerIconProfile profile, List<String> failures) {
        if (profile.maxHealth() <= 0.0 || profile.maxHealth() > 400.0)
            failures.add(profile.id() + " exceeds the health cap");
        if (profile.attackDamage() <= 0.0 || profile.attackDamage() > 32.0)
            failures.add(profile.id() + " exceeds the attack cap");
        if (profile.armor() < 0.0 || profile.armor() > 24.0)
            failures.add(profile.id() + " exceeds the armor cap");
        if (profile.movementSpeed() <= 0.0 || profile.movementSpeed() > 0.4)
            failures.add(profile.id() + " exceeds the movement cap");
        if (profile.followRange() <= 0.0 || profile.followRange() > 38.0)
            failures.add(profile.id() + " exceeds the follow-range cap");
        if (profile.knockbackResistance() < 0.0 || profile.knockbackResistance() > 0.75)
            failures.add(profile.id() + " exceeds the knockback-resistance cap");
    }

    /**
     * valid is true only when no failure was recorded.
     */
    public record Verification(boolean valid, List<String> failures) {
        /**
         * Copies into an unmodifiable list, so later changes to the caller's list don't reach the
         * result.
         */
        public Verification { failures = List.copyOf(failures); }
    }
}
