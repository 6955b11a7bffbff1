/*
 * Turns a player's nine attribute values, lineage, innate gifts and Shinsoo quality into one
 * immutable set of Wave combat numbers, with each numeric stat held inside a fixed range. from
 * reads the player's stored data and hands it to calculate. calculate builds raw values from
 * attribute points above 10, adds quality, lineage and gift bonuses in that order, and passes the
 * result through bounded. withModes derives a new profile from an existing one for the focus
 * modes, and save and load carry a profile through a CompoundTag, with load also going through
 * bounded. The color and effectFlags are the only int fields left unclamped.
 */
package br.com.zalrerix.tog.skill.wave;

import br.com.zalrerix.tog.TogAscension;
import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.destiny.DestinyCandidate;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/** Absolute, clamped combat profile of a player's Wave skills. */
public record WavePowerProfile(ResourceLocation qualityId, int color, int castTicks, int baangCount,
                               float radius, float damage, float speed, float homing, float lockRange,
                               int lifetimeTicks, float splashRadius, int pierce, int effectFlags,
                               int orbEnergy, int orbMissileCost, int orbIntervalTicks, int orbVolley,
                               double reinforcementAttack, double reinforcementArmor, double reinforcementSpeed,
                               double reinforcementKnockback, int reinforcementDrainTicks,
                               int reinforcementDrainAmount) {
    /**
     * Each effect is a separate bit, so several can be ORed into effectFlags and tested with
     * hasEffect; a new effect needs an unused bit.
     */
    public static final int EFFECT_BURN = 1;
    public static final int EFFECT_SHOCK = 1 << 1;
    public static final int EFFECT_FREEZE = 1 << 2;
    public static final int EFFECT_WIND = 1 << 3;
    public static final int EFFECT_CRYSTAL = 1 << 4;
    public static final int EFFECT_RESEARCH_MARK = 1 << 5;
    public static final int EFFECT_HUNT_MARK = 1 << 6;
    public static final int EFFECT_WATER = 1 << 7;
    /**
     * Fallback quality whenever none is known. Its path matches no quality case, so it gets no
     * quality bonus, no effect bit and the default color.
     */
    public static final ResourceLocation PURE_FLOW = TogAscension.id("quality/pure_flow");

    /**
     * Without stored player data the result equals the all-10 default profile. Otherwise the
     * quality comes from the destiny candidate whose id equals the selected destiny. If nothing is
     * selected or no candidate matches, PURE_FLOW is used.
     */
    public static WavePowerProfile from(ServerPlayer player) {
        ITowerPlayerData profile = TowerPlayerService.find(player).orElse(null);
        if (profile == null) {
            return calculate(Collections.nCopies(9, 10), null, Set.of(), PURE_FLOW);
        }
        ResourceLocation quality = profile.selectedDestinyId()
            .flatMap(selected -> profile.destinyCandidates().stream()
                .filter(candidate -> candidate.id().equals(selected))
                .map(DestinyCandidate::shinsooQualityId)
                .findFirst())
            .orElse(PURE_FLOW);
        // Gift ids are copied into a Set, so a gift stored twice counts once.
        return calculate(profile.attributes(), profile.lineageId().orElse(null),
            Set.copyOf(profile.innateGiftIds()), quality);
    }

    public static WavePowerProfile calculate(List<Integer> attributes, ResourceLocation lineage,
                                             Set<ResourceLocation> gifts, ResourceLocation quality) {
        // A null list, or any list not exactly nine long, is replaced wholesale by nine 10s rather
        // than padded, so a short list loses all of its values.
        List<Integer> safe = attributes != null && attributes.size() == 9
            ? attributes : Collections.nCopies(9, 10);
        ResourceLocation safeQuality = quality == null ? PURE_FLOW : quality;
        Set<ResourceLocation> safeGifts = gifts == null ? Set.of() : Set.copyOf(gifts);
        // Indices follow the stored attribute order; index 1 is read only for reinforcement speed
        // further down.
        int intellect = attribute(safe, 3);
        int perception = attribute(safe, 4);
        int will = attribute(safe, 5);
        int capacity = attribute(safe, 6);
        int control = attribute(safe, 7);
        int strength = attribute(safe, 0);
        int vitality = attribute(safe, 2);
        int resistance = attribute(safe, 8);
        // Deltas count only points above 10, so low attributes cause no penalty: a control of 4
        // acts like 10.
        int controlDelta = Math.max(0, control - 10);
        int intellectDelta = Math.max(0, intellect - 10);
        int perceptionDelta = Math.max(0, perception - 10);
        int willDelta = Math.max(0, will - 10);
        int capacityDelta = Math.max(0, capacity - 10);

        // Integer division drops remainders: with control 16 and intellect 13, cast is 32 - 6 - 1
        // = 25 and count is 1 + 2 + 0 = 3.
        int cast = 32 - controlDelta - intellectDelta / 2;
        int count = 1 + controlDelta / 3 + intellectDelta / 5;
        float radius = 0.34F + controlDelta * 0.012F + capacityDelta * 0.015F;
        float damage = 4.8F + capacityDelta * 0.25F + willDelta * 0.18F;
        float speed = 0.82F + willDelta * 0.02F;
        float homing = 0.105F + controlDelta * 0.006F + perceptionDelta * 0.006F;
        float lockRange = 22.0F + perceptionDelta * 0.8F;
        int lifetime = 100 + perceptionDelta * 4;
        float splash = 0.8F + capacityDelta * 0.08F;
        int pierce = 0;
        int flags = qualityFlags(safeQuality);
        int energy = 100 + capacityDelta * 4 + controlDelta * 2;
        int missileCost = 14;
        // With control 20 the delta of 10 gives interval 18 - min(4, 5) = 14 and volley 1 + min(2,
        // 2) = 3. These min calls stop short of the general limits in bounded.
        int interval = 18 - Math.min(4, controlDelta / 2);
        int volley = 1 + Math.min(2, controlDelta / 4);
        double reinforceAttack = 2.0 + Math.max(0, strength - 10) * 0.28;
        double reinforceArmor = 3.0 + Math.max(0, vitality - 10) * 0.45 + Math.max(0, resistance - 10) * 0.35;
        double reinforceSpeed = 0.055 + Math.max(0, attribute(safe, 1) - 10) * 0.008;
        double reinforceKnockback = 0.12 + Math.max(0, resistance - 10) * 0.025;
        int drainTicks = 20;
        int drainAmount = 2;

        // Quality bonuses come before the lineage switch, so multiplying lineage bonuses also
        // scale them: flame's 5.10 damage under arie becomes 5.61. Ice changes no numbers here and
        // only gains its freeze bit.
        switch (safeQuality.m_135815_()) {
            case "quality/water" -> splash += 0.25F;
            case "quality/lightning" -> speed += 0.08F;
            case "quality/ice" -> { }
            case "quality/flame" -> damage += 0.30F;
            case "quality/wind" -> speed += 0.10F;
            case "quality/crystal" -> { damage += 0.20F; splash += 0.20F; }
            case "quality/orb" -> { homing += 0.02F; energy += 12; }
            // Blade shrinks the radius by multiplying, so it scales any attribute gain: 0.34
            // becomes about 0.30.
            case "quality/blade" -> { damage += 0.40F; radius *= 0.88F; pierce++; }
            default -> { }
        }
        // A null lineage matches no case, so it gets no lineage bonus.
        String family = lineage == null ? "" : lineage.m_135815_();
        switch (family) {
            case "khun" -> { speed += 0.08F; flags |= EFFECT_SHOCK; }
            case "arie" -> { damage *= 1.10F; pierce++; }
            case "ha" -> { reinforceAttack += 1.35; reinforceArmor += 1.50; reinforceKnockback += 0.08; }
            case "tu_perie" -> { homing += 0.035F; lockRange += 4.0F; }
            case "eurasia" -> { cast -= 5; count++; radius += 0.10F; energy += 16; }
            case "po_bidau" -> { cast -= 2; homing += 0.018F; flags |= EFFECT_RESEARCH_MARK; }
            case "hendo_lok" -> { reinforceArmor += 2.50; reinforceKnockback += 0.12; }
            case "yeon" -> { damage *= 1.08F; flags |= EFFECT_BURN; }
            case "ari" -> { speed += 0.12F; homing += 0.015F; pierce++; }
            case "lo_po_bia" -> { lockRange += 4.0F; flags |= EFFECT_HUNT_MARK; }
            default -> { }
        }
        // Gifts apply after the lineage in this fixed order. Sovereignty's 1.12 damage multiplier
        // comes after the additive unusual-quality bonus, so it scales that bonus as well. Stacked
        // gifts can push cast below 8 and count above 5, and bounded absorbs both.
        if (safeGifts.contains(TogAscension.id("plus_tendency"))) { cast -= 4; count++; energy += 12; }
        if (safeGifts.contains(TogAscension.id("unusual_shinsoo_quality"))) { radius += 0.10F; damage += 0.60F; splash += 0.35F; }
        if (safeGifts.contains(TogAscension.id("flow_reading"))) { lockRange += 6.0F; homing += 0.030F; }
        // ORing in a bit that the quality or lineage already set changes nothing, so shock from
        // both lightning and this gift still counts once.
        if (safeGifts.contains(TogAscension.id("jeonsulsa_affinity"))) flags |= EFFECT_SHOCK;
        if (safeGifts.contains(TogAscension.id("hwayeomsa_affinity"))) flags |= EFFECT_BURN;
        if (safeGifts.contains(TogAscension.id("exceptional_shinsoo_resistance"))) { reinforceArmor += 1.50; reinforceKnockback += 0.08; }
        if (safeGifts.contains(TogAscension.id("irregular_shinsoo_sovereignty"))) {
            cast -= 4; count++; damage *= 1.12F; energy += 18;
        }
        if (safeGifts.contains(TogAscension.id("irregular_monster_body"))) { reinforceAttack += 1.50; reinforceArmor += 2.0; }
        // The color depends only on the quality, so a yeon lineage gains burn but keeps its
        // quality color.
        return bounded(safeQuality, qualityColor(safeQuality), cast, count, radius, damage, speed, homing,
            lockRange, lifetime, splash, pierce, flags, energy, missileCost, interval, volley,
            reinforceAttack, reinforceArmor, reinforceSpeed, reinforceKnockback, drainTicks, drainAmount);
    }

    /** Applies the selected focus modes, then clamps the result to the shared caps again. */
    public WavePowerProfile withModes(boolean parallelBaangs, boolean sooCompression,
                                      boolean myunExpansion, boolean qualityManifested) {
        // Parallel Baangs adds one Baang before clamping, so a profile already at 5 gains nothing.
        // The modes apply in a fixed order. With both compression and expansion, radius is
        // multiplied by 0.82 * 1.32, about 1.08, and damage by 1.28 * 0.90 = 1.152. Cast, homing,
        // range and the reinforcement fields pass through unchanged.
        int count = baangCount + (parallelBaangs ? 1 : 0);
        float nextRadius = radius;
        float nextDamage = damage;
        float nextSpeed = speed;
        float nextSplash = splashRadius;
        int nextPierce = pierce;
        // The pierce step is still capped at 2 by bounded, so blade plus arie plus compression
        // stays at 2.
        if (sooCompression) {
            nextDamage *= 1.28F; nextRadius *= 0.82F; nextSpeed *= 1.05F; nextSplash *= 0.70F; nextPierce++;
        }
        if (myunExpansion) {
            nextRadius *= 1.32F; nextDamage *= 0.90F; nextSpeed *= 0.90F; nextSplash += 1.2F;
        }
        // The input was already clamped, so the multipliers start from capped values: a damage of
        // 12 times 1.12 is clamped back to 12.
        if (qualityManifested) { nextDamage *= 1.12F; nextSplash += 0.25F; }
        return bounded(qualityId, color, castTicks, count, nextRadius, nextDamage, nextSpeed, homing,
            lockRange, lifetimeTicks, nextSplash, nextPierce, effectFlags, orbEnergy, orbMissileCost,
            orbIntervalTicks, orbVolley, reinforcementAttack, reinforcementArmor, reinforcementSpeed,
            reinforcementKnockback, reinforcementDrainTicks, reinforcementDrainAmount);
    }

    /**
     * Tests for any overlap, so a mask of several effects matches when at least one is present.
     */
    public boolean hasEffect(int flag) { return (effectFlags & flag) != 0; }

    /**
     * Writes each record field under a fixed key. load must read the same keys as the same int,
     * float or double types, so renaming a key here breaks tags saved earlier.
     */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("quality", qualityId.toString());
        tag.m_128405_("color", color);
        tag.m_128405_("cast", castTicks);
        tag.m_128405_("count", baangCount);
        tag.m_128350_("radius", radius);
        tag.m_128350_("damage", damage);
        tag.m_128350_("speed", speed);
        tag.m_128350_("homing", homing);
        tag.m_128350_("range", lockRange);
        tag.m_128405_("lifetime", lifetimeTicks);
        tag.m_128350_("splash", splashRadius);
        tag.m_128405_("pierce", pierce);
        tag.m_128405_("effects", effectFlags);
        tag.m_128405_("orbEnergy", orbEnergy);
        tag.m_128405_("orbCost", orbMissileCost);
        tag.m_128405_("orbInterval", orbIntervalTicks);
        tag.m_128405_("orbVolley", orbVolley);
        tag.m_128347_("reinforceAttack", reinforcementAttack);
        tag.m_128347_("reinforceArmor", reinforcementArmor);
        tag.m_128347_("reinforceSpeed", reinforcementSpeed);
        tag.m_128347_("reinforceKnockback", reinforcementKnockback);
        tag.m_128405_("drainTicks", reinforcementDrainTicks);
        tag.m_128405_("drainAmount", reinforcementDrainAmount);
        return tag;
    }

    static WavePowerProfile load(CompoundTag tag) {
        // A quality that yields null falls back to PURE_FLOW, and a missing color key falls back
        // to the default color. The numbers are re-clamped by bounded, so an out-of-range stored
        // value is pulled back into range: a stored cast of 0 becomes 8.
        ResourceLocation quality = ResourceLocation.m_135820_(tag.m_128461_("quality"));
        return bounded(quality == null ? PURE_FLOW : quality,
            tag.m_128441_("color") ? tag.m_128451_("color") : 0x28E7FF, tag.m_128451_("cast"),
            tag.m_128451_("count"), tag.m_128457_("radius"), tag.m_128457_("damage"),
            tag.m_128457_("speed"), tag.m_128457_("homing"), tag.m_128457_("range"),
            tag.m_128451_("lifetime"), tag.m_128457_("splash"), tag.m_128451_("pierce"),
            tag.m_128451_("effects"), tag.m_128451_("orbEnergy"), tag.m_128451_("orbCost"),
            tag.m_128451_("orbInterval"), tag.m_128451_("orbVolley"),
            tag.m_128459_("reinforceAttack"), tag.m_128459_("reinforceArmor"),
            tag.m_128459_("reinforceSpeed"), tag.m_128459_("reinforceKnockback"),
            tag.m_128451_("drainTicks"), tag.m_128451_("drainAmount"));
    }

    /**
     * Holds every hard cap. calculate, withModes and load all end here, so their profiles stay
     * inside these ranges. Quality, color and flags pass through untouched. Changing a cap here
     * also means updating the stacked check in WaveKitVerifier.
     */
    private static WavePowerProfile bounded(ResourceLocation quality, int color, int cast, int count,
                                            float radius, float damage, float speed, float homing,
                                            float range, int lifetime, float splash, int pierce,
                                            int flags, int energy, int missileCost, int interval,
                                            int volley, double attack, double armor, double movement,
                                            double knockback, int drainTicks, int drainAmount) {
        return new WavePowerProfile(quality, color, Mth.m_14045_(cast, 8, 40),
            Mth.m_14045_(count, 1, 5), Mth.m_14036_(radius, 0.25F, 0.90F),
            Mth.m_14036_(damage, 3.0F, 12.0F), Mth.m_14036_(speed, 0.55F, 1.65F),
            Mth.m_14036_(homing, 0.04F, 0.28F), Mth.m_14036_(range, 16.0F, 36.0F),
            Mth.m_14045_(lifetime, 60, 160), Mth.m_14036_(splash, 0.5F, 3.0F),
            Mth.m_14045_(pierce, 0, 2), flags, Mth.m_14045_(energy, 80, 180),
            Mth.m_14045_(missileCost, 10, 20), Mth.m_14045_(interval, 10, 24),
            Mth.m_14045_(volley, 1, 3), Mth.m_14008_(attack, 1.0, 7.0),
            Mth.m_14008_(armor, 2.0, 10.0), Mth.m_14008_(movement, 0.03, 0.18),
            Mth.m_14008_(knockback, 0.08, 0.45), Mth.m_14045_(drainTicks, 20, 60),
            Mth.m_14045_(drainAmount, 1, 3));
    }

    /**
     * A null entry counts as the neutral 10, and other values are clamped to 0..20, so a stored 35
     * acts like 20 and yields a delta of at most 10.
     */
    private static int attribute(List<Integer> attributes, int index) {
        Integer raw = attributes.get(index);
        return raw == null ? 10 : Mth.m_14045_(raw, 0, 20);
    }

    /**
     * Orb, blade and any unlisted quality get no effect bit, so their identity rests on the
     * numeric changes in calculate.
     */
    private static int qualityFlags(ResourceLocation quality) {
        return switch (quality.m_135815_()) {
            case "quality/water" -> EFFECT_WATER;
            case "quality/lightning" -> EFFECT_SHOCK;
            case "quality/ice" -> EFFECT_FREEZE;
            case "quality/flame" -> EFFECT_BURN;
            case "quality/wind" -> EFFECT_WIND;
            case "quality/crystal" -> EFFECT_CRYSTAL;
            default -> 0;
        };
    }

    /**
     * Works without building a profile; any unlisted quality, PURE_FLOW included, gets 0x28E7FF.
     */
    public static int qualityColor(ResourceLocation quality) {
        return switch (quality.m_135815_()) {
            case "quality/water" -> 0x20AFFF;
            case "quality/lightning" -> 0xB8F5FF;
            case "quality/ice" -> 0x8FE8FF;
            case "quality/flame" -> 0xFF5A35;
            case "quality/wind" -> 0x7DFFD1;
            case "quality/crystal" -> 0xDB70FF;
            case "quality/orb" -> 0x697BFF;
            case "quality/blade" -> 0xF0FBFF;
            default -> 0x28E7FF;
        };
    }
}
