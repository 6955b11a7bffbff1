/*
 * Runs a fixed set of sample Wave profiles through WavePowerProfile.calculate and withModes and
 * compares each against expected values, collecting one message per broken expectation. verify
 * builds a default-attribute baseline, a fully stacked profile to test the clamps, one profile per
 * quality and per lineage, and one collapse-window check on ShinsooOrbEntity, then reports them
 * together in a Verification. The checks are independent, so several messages can come back from
 * one run, and valid is true only when the list stays empty. The private helpers only supply
 * profiles built from nine attributes of 10.
 */
package br.com.zalrerix.tog.skill.wave;

import br.com.zalrerix.tog.TogAscension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Self-check of the Wave profile math against its expected identities and hard caps. */
public final class WaveKitVerifier {
    private WaveKitVerifier() {}

    /**
     * Builds every sample profile fresh on each call and keeps no state, so the result always
     * reflects the current formulas in WavePowerProfile.
     */
    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        // All-10 attributes give zero deltas, so this profile must equal the unmodified starting
        // constants in calculate: 32 cast ticks, one Baang, radius 0.34, damage 4.8 and the
        // default color 0x28E7FF. Float fields are compared within 0.0001 to absorb rounding.
        WavePowerProfile baseline = WavePowerProfile.calculate(Collections.nCopies(9, 10), null, Set.of(), WavePowerProfile.PURE_FLOW);
        if (baseline.castTicks() != 32 || baseline.baangCount() != 1 || Math.abs(baseline.radius() - 0.34F) > 0.0001F
            || Math.abs(baseline.damage() - 4.8F) > 0.0001F || baseline.color() != 0x28E7FF) {
            failures.add("baseline Baang profile changed");
        }
        // Every attribute at 20, the eurasia lineage, four gifts and all four modes push values
        // past their limits. For example cast becomes 32 - 10 - 5 - 5 - 4 - 4 = 4 and count 1 + 3
        // + 2 + 1 + 1 + 1 = 9, which bounded must hold at 8 and 5.
        WavePowerProfile capped = WavePowerProfile.calculate(Collections.nCopies(9, 20),
            TogAscension.id("eurasia"),
            Set.of(TogAscension.id("plus_tendency"), TogAscension.id("unusual_shinsoo_quality"),
                TogAscension.id("flow_reading"), TogAscension.id("irregular_shinsoo_sovereignty")),
            TogAscension.id("quality/flame")).withModes(true, true, true, true);
        // These limits mirror the caps in WavePowerProfile.bounded, so a change to a cap there
        // must be matched here or this check reports a false failure.
        if (capped.castTicks() < 8 || capped.baangCount() > 5 || capped.radius() > 0.90F
            || capped.damage() > 12.0F || capped.speed() > 1.65F || capped.homing() > 0.28F
            || capped.lockRange() > 36.0F || capped.orbEnergy() > 180) {
            failures.add("stacked profile escaped shared hard caps");
        }
        if (!capped.hasEffect(WavePowerProfile.EFFECT_BURN) || capped.color() != 0xFF5A35) {
            failures.add("flame quality lost its color or impact property");
        }
        // Baseline pierce is 0, so a result of exactly 1 shows that compression added one step and
        // that the cap of 2 did not interfere.
        if (baseline.withModes(false, true, false, false).pierce() != 1) {
            failures.add("Soo Compression did not add bounded penetration");
        }
        // Collapse must be required for the argument pair 13, 14 but not for 14, 14; the rule that
        // decides this lives in ShinsooOrbEntity.
        if (!ShinsooOrbEntity.mustCollapse(13, 14) || ShinsooOrbEntity.mustCollapse(14, 14)) {
            failures.add("depleted Shinsoo Orb no longer has its bounded collapse window");
        }
        verifyQualities(baseline, failures);
        // Lineage samples use default attributes, no gifts and pure flow, so any difference from
        // baseline comes from the lineage case alone; family builds the remaining ones the same
        // way.
        WavePowerProfile arie = WavePowerProfile.calculate(Collections.nCopies(9, 10), TogAscension.id("arie"), Set.of(), WavePowerProfile.PURE_FLOW);
        WavePowerProfile ha = WavePowerProfile.calculate(Collections.nCopies(9, 10), TogAscension.id("ha"), Set.of(), WavePowerProfile.PURE_FLOW);
        WavePowerProfile tuPerie = WavePowerProfile.calculate(Collections.nCopies(9, 10), TogAscension.id("tu_perie"), Set.of(), WavePowerProfile.PURE_FLOW);
        WavePowerProfile khun = family("khun");
        WavePowerProfile eurasia = family("eurasia");
        WavePowerProfile poBidau = family("po_bidau");
        WavePowerProfile hendoLok = family("hendo_lok");
        WavePowerProfile yeon = family("yeon");
        WavePowerProfile ari = family("ari");
        WavePowerProfile loPoBia = family("lo_po_bia");
        // Most identity checks demand a strict gain over baseline, so a lineage bonus swallowed by
        // a clamp also fails the check.
        if (arie.pierce() != 1 || arie.damage() <= baseline.damage()) failures.add("Arie projectile identity is missing");
        if (ha.reinforcementAttack() <= baseline.reinforcementAttack() || ha.reinforcementArmor() <= baseline.reinforcementArmor()) failures.add("Ha reinforcement identity is missing");
        if (tuPerie.homing() <= baseline.homing() || tuPerie.lockRange() <= baseline.lockRange()) failures.add("Tu Perie targeting identity is missing");
        if (!khun.hasEffect(WavePowerProfile.EFFECT_SHOCK) || khun.speed() <= baseline.speed()) failures.add("Khun electrical identity is missing");
        if (eurasia.castTicks() >= baseline.castTicks() || eurasia.baangCount() <= baseline.baangCount() || eurasia.orbEnergy() <= baseline.orbEnergy()) failures.add("Eurasia natural Shinsoo identity is missing");
        if (!poBidau.hasEffect(WavePowerProfile.EFFECT_RESEARCH_MARK) || poBidau.homing() <= baseline.homing()) failures.add("Po Bidau analysis identity is missing");
        if (hendoLok.reinforcementArmor() <= baseline.reinforcementArmor() || hendoLok.reinforcementKnockback() <= baseline.reinforcementKnockback()) failures.add("Hendo Lok defensive identity is missing");
        if (!yeon.hasEffect(WavePowerProfile.EFFECT_BURN) || yeon.damage() <= baseline.damage()) failures.add("Yeon flame identity is missing");
        if (ari.pierce() != 1 || ari.speed() <= baseline.speed()) failures.add("Ari fluid projectile identity is missing");
        if (!loPoBia.hasEffect(WavePowerProfile.EFFECT_HUNT_MARK) || loPoBia.lockRange() <= baseline.lockRange()) failures.add("Lo Po Bia hunt identity is missing");
        // valid is derived from the list rather than tracked separately, so the flag and the
        // messages cannot disagree.
        return new Verification(failures.isEmpty(), List.copyOf(failures));
    }

    private static WavePowerProfile family(String id) {
        return WavePowerProfile.calculate(Collections.nCopies(9, 10), TogAscension.id(id), Set.of(), WavePowerProfile.PURE_FLOW);
    }

    /**
     * Quality samples have no lineage or gifts, so each color and effect comes only from
     * qualityColor, qualityFlags and the quality switch. Orb and blade have no effect bit, so they
     * are checked by orb energy and pierce instead. All eight qualities share one condition and
     * one message.
     */
    private static void verifyQualities(WavePowerProfile baseline, List<String> failures) {
        WavePowerProfile water = quality("water");
        WavePowerProfile lightning = quality("lightning");
        WavePowerProfile ice = quality("ice");
        WavePowerProfile flame = quality("flame");
        WavePowerProfile wind = quality("wind");
        WavePowerProfile crystal = quality("crystal");
        WavePowerProfile orb = quality("orb");
        WavePowerProfile blade = quality("blade");
        if (water.color() != 0x20AFFF || !water.hasEffect(WavePowerProfile.EFFECT_WATER) || water.splashRadius() <= baseline.splashRadius()
            || lightning.color() != 0xB8F5FF || !lightning.hasEffect(WavePowerProfile.EFFECT_SHOCK)
            || ice.color() != 0x8FE8FF || !ice.hasEffect(WavePowerProfile.EFFECT_FREEZE)
            || flame.color() != 0xFF5A35 || !flame.hasEffect(WavePowerProfile.EFFECT_BURN)
            || wind.color() != 0x7DFFD1 || !wind.hasEffect(WavePowerProfile.EFFECT_WIND)
            || crystal.color() != 0xDB70FF || !crystal.hasEffect(WavePowerProfile.EFFECT_CRYSTAL)
            || orb.color() != 0x697BFF || orb.orbEnergy() <= baseline.orbEnergy()
            || blade.color() != 0xF0FBFF || blade.pierce() != 1) {
            failures.add("one or more Shinsoo qualities lost color/property identity");
        }
    }

    private static WavePowerProfile quality(String id) {
        return WavePowerProfile.calculate(Collections.nCopies(9, 10), null, Set.of(),
            TogAscension.id("quality/" + id));
    }

    /**
     * The compact constructor copies failures again, so later changes to a list passed in by a
     * caller do not reach the record.
     */
    public record Verification(boolean valid, List<String> failures) {
        public Verification { failures = List.copyOf(failures); }
    }
}
