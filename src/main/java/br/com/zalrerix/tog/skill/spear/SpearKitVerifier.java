/*
 * Checks the Spear Bearer skills in a skill catalog and the numeric ballistics they rely on, and
 * gathers a message for each rule broken. verify first looks up the ten fixed IDs in kit order. It
 * then checks the slot-1 manifest skill and the nine upgrades after it, and how those upgrades map
 * onto SpearModifier. Finally verifyBallistics probes TrainingSpearBallistics and
 * TrainingSpearEntity with fixed inputs and compares the outputs against expected orderings and
 * values.
 */
package br.com.zalrerix.tog.skill.spear;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.skill.SkillCatalogVerifier;
import br.com.zalrerix.tog.skill.SkillDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

/** Verifies the ordered Spear Bearer skill kit and the shared spear ballistics. */
public final class SpearKitVerifier {
    /**
     * The order matters: index 0 is the manifest skill, indices 1..9 are the upgrades, and index 6
     * is read directly as the ricochet skill.
     */
    private static final List<String> IDS = List.of(
            "spear_pipe_inventory",
            "spear_trajectory_calculation",
            "spear_piercing_throw",
            "spear_shaft_guard",
            "spear_piercing_line",
            "spear_hunter_aim",
            "spear_lighthouse_correction",
            "spear_reinforcement",
            "spear_pipe_volley",
            "spear_horizon_breaker");
    private static final ResourceLocation SPEARS_TAG = TogAscension.id("spears");

    private SpearKitVerifier() {
    }

    public static Verification verify(Map<ResourceLocation, SkillDefinition> catalog) {
        List<String> failures = new ArrayList<>();
        // Missing IDs are filtered out, so a shorter list means at least one skill is absent from
        // the catalog.
        List<SkillDefinition> kit = IDS.stream()
                .map(path -> catalog.get(TogAscension.id(path)))
                .filter(Objects::nonNull).toList();
        if (kit.size() != IDS.size()) {
            failures.add("Spear Bearer kit must keep all ten stable skill IDs");
            // Verification stops here, since the index-based checks below would be meaningless or
            // out of range on a partial kit.
            return new Verification(false, failures);
        }
        SkillDefinition manifest = kit.get(0);
        // The manifest must give the player a spear without needing one already, so it may not
        // require a weapon or arm a throw.
        if (!SkillCatalogVerifier.SPEAR_BEARER.equals(manifest.positionId()) || manifest.slot() != 1
                || manifest.weaponRequirementTag().isPresent()
                || !manifest.flags().contains("grants_weapon")
                || manifest.flags().contains("arms_next_throw")) {
            failures.add("slot 1 must manifest the spear without requiring an existing weapon");
        }
        Set<SpearModifier> mappedModifiers = new HashSet<>();
        for (int index = 1; index < kit.size(); index++) {
            SkillDefinition definition = kit.get(index);
            if (!SPEARS_TAG.equals(definition.weaponRequirementTag().orElse(null))) {
                failures.add(definition.id() + " must require the owned spears tag");
            }
            if (!definition.flags().contains("arms_next_throw")
                    || !definition.flags().contains("consumed_on_throw")) {
                failures.add(definition.id() + " must arm and be consumed by the next throw");
            }
            // Each upgrade that lacks a typed modifier adds a failure of its own, and leaves the
            // modifier set below short.
            SpearModifier.fromMechanic(definition.mechanic()).ifPresentOrElse(mappedModifiers::add,
                    () -> failures.add(definition.id() + " has no typed spear modifier"));
        }
        // The set holds nine distinct values only if no two upgrades share a modifier. So equality
        // with all nine enum values proves a one-to-one mapping.
        if (!mappedModifiers.equals(Set.of(SpearModifier.values()))) {
            failures.add("the nine upgrade skills must map one-to-one to all spear modifiers");
        }
        // Index 6 is spear_lighthouse_correction, whose modifier is the one canWallRicochet
        // requires.
        SkillDefinition ricochet = kit.get(6);
        if (!ricochet.flags().contains("bounded_aoe")
                || !ricochet.flags().contains("no_block_grief")
                || !ricochet.flags().contains("no_chunk_loading")) {
            failures.add("calculated ricochet must declare bounded AoE, no grief and no chunk loading");
        }
        verifyBallistics(failures);
        return new Verification(failures.isEmpty(), failures);
    }

    private static void verifyBallistics(List<String> failures) {
        int trajectory = SpearModifier.TRAJECTORY_CALCULATION.bit();
        int lighthouse = SpearModifier.LIGHTHOUSE_CORRECTION.bit();
        int horizon = SpearModifier.HORIZON_BREAKER.bit();
        float emptyCharge = TrainingSpearBallistics.charge(0);
        float fullCharge = TrainingSpearBallistics.charge(TrainingSpearBallistics.FULL_CHARGE_TICKS);
        // With the curve (l²+2l)/3, zero ticks give 0 and FULL_CHARGE_TICKS gives (1+2)/3 = 1. The
        // tolerance absorbs float rounding at the top end.
        if (emptyCharge != 0.0F || Math.abs(fullCharge - 1.0F) > 0.000001F) {
            failures.add("charge curve must remain normalized from zero to one");
        }
        // At full charge the speeds are 3.10, 3.28, 3.53 and then 4.28, which the cap cuts to
        // 4.25, so the strict ordering still holds.
        if (!(TrainingSpearBallistics.launchSpeed(fullCharge, 0)
                < TrainingSpearBallistics.launchSpeed(fullCharge, trajectory))
                || !(TrainingSpearBallistics.launchSpeed(fullCharge, trajectory)
                < TrainingSpearBallistics.launchSpeed(fullCharge, trajectory | lighthouse))
                || !(TrainingSpearBallistics.launchSpeed(fullCharge, trajectory | lighthouse)
                < TrainingSpearBallistics.launchSpeed(fullCharge, trajectory | lighthouse | horizon))) {
            failures.add("range modifiers must increase launch speed monotonically");
        }
        // The expected order is 0.018 < 0.032 < 0.042 < 0.05 for horizon, lighthouse, trajectory
        // and default.
        if (!(TrainingSpearBallistics.gravity(horizon) < TrainingSpearBallistics.gravity(lighthouse))
                || !(TrainingSpearBallistics.gravity(lighthouse) < TrainingSpearBallistics.gravity(trajectory))
                || !(TrainingSpearBallistics.gravity(trajectory) < TrainingSpearBallistics.DEFAULT_GRAVITY)) {
            failures.add("trajectory modifiers must flatten gravity monotonically");
        }
        if (TrainingSpearBallistics.pierceLevel(SpearModifier.PIERCING_THROW.bit()) != 1
                || TrainingSpearBallistics.pierceLevel(SpearModifier.PIERCING_LINE.bit()) != 3) {
            failures.add("piercing upgrades must remain bounded at two and four targets");
        }
        // The probe flight time of 240 equals MAX_FLIGHT_TICKS.
        if (!TrainingSpearEntity.recoverable(false) || TrainingSpearEntity.recoverable(true)
                || TrainingSpearEntity.shouldDissipateInFlight(240, true)
                || !TrainingSpearEntity.shouldDissipateInFlight(240, false)) {
            failures.add("physical spears must remain recoverable in blocks while spectral echoes dissipate");
        }
        int ricochetFlags = SpearModifier.LIGHTHOUSE_CORRECTION.bit();
        // Trace: the west face normal is (-1,0,0) and the dot product is -2. Reflection gives
        // (-2,-0.25,0.5), and the 0.82 retention gives (-1.64,-0.205,0.41), matching the checks
        // below.
        Vec3 reflected = TrainingSpearBallistics.ricochetVelocity(new Vec3(2.0, -0.25, 0.5), Direction.WEST);
        // With lighthouse armed, ricochets 0 and 2 on side faces are allowed, a fourth (count 3)
        // is refused, and an upward face is never allowed.
        if (!TrainingSpearBallistics.canWallRicochet(ricochetFlags, 0, Direction.WEST)
                || !TrainingSpearBallistics.canWallRicochet(ricochetFlags, 2, Direction.EAST)
                || TrainingSpearBallistics.canWallRicochet(ricochetFlags, 3, Direction.WEST)
                || TrainingSpearBallistics.canWallRicochet(ricochetFlags, 0, Direction.UP)
                || reflected.f_82479_ >= 0.0
                || Math.abs(reflected.f_82480_ - -0.205) > 0.000001
                || Math.abs(reflected.f_82481_ - 0.41) > 0.000001) {
            failures.add("calculated ricochet must reflect only on three vertical walls and preserve tangential motion");
        }
        // A level aim with yaw 0 points along +Z, so at speed 2 with no owner motion the vector is
        // (0,0,2) and has length 2.
        Vec3 probe = TrainingSpearBallistics.initialVelocity(0.0F, 0.0F, 2.0F, Vec3.f_82478_, true);
        if (!Double.isFinite(probe.f_82479_) || !Double.isFinite(probe.f_82480_)
                || !Double.isFinite(probe.f_82481_) || Math.abs(probe.m_82553_() - 2.0) > 0.000001) {
            failures.add("shared launch vector must be finite and preserve requested speed");
        }
        // At yaw 0 the hand offset lies on X: the right hand lands at x = 9.73 and the left at
        // 10.27. Y and Z are the same for both.
        Vec3 rightOrigin = TrainingSpearBallistics.launchOrigin(new Vec3(10.0, 20.0, 30.0), 0.0F, 0.0F, true);
        Vec3 leftOrigin = TrainingSpearBallistics.launchOrigin(new Vec3(10.0, 20.0, 30.0), 0.0F, 0.0F, false);
        if (!(rightOrigin.f_82479_ < leftOrigin.f_82479_)
                || Math.abs(rightOrigin.f_82480_ - leftOrigin.f_82480_) > 0.000001
                || Math.abs(rightOrigin.f_82481_ - leftOrigin.f_82481_) > 0.000001
                || !TrainingSpearBallistics.usesRightHand(InteractionHand.MAIN_HAND, HumanoidArm.RIGHT)
                || TrainingSpearBallistics.usesRightHand(InteractionHand.OFF_HAND, HumanoidArm.RIGHT)) {
            failures.add("preview and projectile must share one hand-aware origin and full flight window");
        }
    }

    public record Verification(boolean valid, List<String> failures) {
        public Verification {
            // The defensive copy makes failures immutable whatever list the caller passed.
            failures = List.copyOf(failures);
        }
    }
}
