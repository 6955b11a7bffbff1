/*
 * Checks a decoded skill catalog against a fixed shape: fifty position-sourced skills spread over
 * five positions with ten slots each, plus ten family-sourced skills under the Yeon ID. verify
 * runs per-definition field checks through validateDefinition and indexes each definition by ID,
 * by source and by owner-and-slot. It then compares those indexes with the hard-coded counts, ID
 * orders and non-decreasing XP rules. Every problem is appended as a message rather than thrown,
 * so one pass reports all failures, and verifyOrThrow turns any failure into an exception.
 * isPositionSource and isFamilySource decide which index a definition joins.
 */
package br.com.zalrerix.tog.skill;

import br.com.zalrerix.tog.TogAscension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Fail-closed, immutable-first validation for the source-aware skill catalog (50 Position + 10 Yeon). */
public final class SkillCatalogVerifier {
    public static final ResourceLocation FISHERMAN = TogAscension.id("fisherman");
    public static final ResourceLocation SPEAR_BEARER = TogAscension.id("spear_bearer");
    public static final ResourceLocation SCOUT = TogAscension.id("scout");
    public static final ResourceLocation LIGHT_BEARER = TogAscension.id("light_bearer");
    public static final ResourceLocation WAVE_CONTROLLER = TogAscension.id("wave_controller");
    public static final ResourceLocation YEON = TogAscension.id("yeon");
    /**
     * Compared exactly and case-sensitively with metadata().source(); any other value puts a
     * definition in neither source index.
     */
    public static final String SOURCE_POSITION = "position";
    public static final String SOURCE_FAMILY = "family";
    /**
     * The counts derive from each other: 5 positions times 10 slots gives 50 position skills, and
     * adding 10 Yeon skills gives the 60 that verify requires; the failure messages spell these
     * numbers out, so they must change together.
     */
    public static final int EXPECTED_POSITION_COUNT = 5;
    public static final int EXPECTED_SKILLS_PER_POSITION = 10;
    public static final int EXPECTED_SKILL_COUNT = EXPECTED_POSITION_COUNT * EXPECTED_SKILLS_PER_POSITION;
    public static final int EXPECTED_YEON_SKILL_COUNT = 10;
    public static final int EXPECTED_TOTAL_SKILL_COUNT = EXPECTED_SKILL_COUNT + EXPECTED_YEON_SKILL_COUNT;
    /**
     * Every definition, position or family, must carry this multiplier to within 1.0E-6, so
     * 0.6000005 passes and 0.601 fails.
     */
    public static final double SECONDARY_XP_MULTIPLIER = 0.60D;

    /**
     * Must equal the set of positionIds seen among position-sourced definitions, and bounds which
     * positionIds validateDefinition accepts.
     */
    private static final Set<ResourceLocation> POSITIONS = Set.of(
            FISHERMAN, SPEAR_BEARER, SCOUT, LIGHT_BEARER, WAVE_CONTROLLER);
    /**
     * Closed vocabulary: any flag outside this set fails a definition, and slot_eligible and
     * server_authoritative are also mandatory.
     */
    private static final Set<String> ALLOWED_FLAGS = Set.of(
            "slot_eligible", "server_authoritative", "no_block_grief", "no_chunk_loading",
            "requires_owner", "remote_view", "consumes_ammo", "consent_required",
            "hands_free_allowed", "test_interaction", "channelled", "toggle",
            "family_locked", "gift_locked", "awakening_required", "bounded_aoe",
            "grants_weapon", "arms_next_throw", "consumed_on_throw", "aim_guided",
            "dodgeable", "continuous_drain", "creative_flight_controls", "persistent_construct",
            "rechargeable");
    /**
     * A definition without a weapon tag skips this check; one with a tag must name a member of
     * this set.
     */
    private static final Set<ResourceLocation> ALLOWED_WEAPON_TAGS = Set.of(
            TogAscension.id("needles"), TogAscension.id("reels"),
            TogAscension.id("fisherman_weapons"), TogAscension.id("fisherman_mobility_weapons"),
            TogAscension.id("fisherman_apex_weapons"), TogAscension.id("pipe_inventories"),
            TogAscension.id("spears"), TogAscension.id("spear_sniper"),
            TogAscension.id("spear_volley_kits"), TogAscension.id("heavy_spears"),
            TogAscension.id("observers"), TogAscension.id("scout_devices"),
            TogAscension.id("scout_weapons"), TogAscension.id("lighthouses"),
            TogAscension.id("lighthouse_kits"), TogAscension.id("light_devices"),
            TogAscension.id("yeon_compatible_weapons"));
    /**
     * Matched as substrings of the m_135815_ value of each ID, so a fragment anywhere inside a
     * longer word still triggers a failure.
     */
    private static final Set<String> PROHIBITED_PERSONAL_FRAGMENTS = Set.of(
            "shinwonryu", "thryssa", "thorn", "axis", "phantaminum", "opera",
            "eyes_of_god", "enna_core", "white_fusion", "karaka_immortality",
            "baam_exclusive", "yuri_exclusive");
    /**
     * For each position, list index n-1 holds the required ID for slot n.
     */
    private static final Map<ResourceLocation, List<String>> EXPECTED_IDS = expectedIds();
    /**
     * Same slot-to-index rule as EXPECTED_IDS, for the single Yeon family.
     */
    private static final List<String> EXPECTED_YEON_IDS = List.of(
            "yeon_spark_guard", "yeon_incandescent_pulse", "yeon_flame_step", "yeon_body_mantle",
            "yeon_weapon_temper", "yeon_burning_wings", "yeon_heart_kiln",
            "yeon_hwayeomsa_domain", "yeon_primeval_awakening", "yeon_primeval_destructive_flame");

    private SkillCatalogVerifier() {
    }

    /**
     * Definitions are iterated once, so per-definition failures come first in iteration order,
     * followed by the catalog-wide count, membership and ordering failures.
     */
    public static Verification verify(Iterable<SkillDefinition> definitions) {
        List<String> failures = new ArrayList<>();
        Map<ResourceLocation, SkillDefinition> byId = new LinkedHashMap<>();
        Map<ResourceLocation, SkillDefinition> positionById = new LinkedHashMap<>();
        Map<ResourceLocation, SkillDefinition> familyById = new LinkedHashMap<>();
        Map<ResourceLocation, Map<Integer, SkillDefinition>> byPositionAndSlot = new HashMap<>();
        Map<ResourceLocation, Map<Integer, SkillDefinition>> byFamilyAndSlot = new HashMap<>();
        for (SkillDefinition definition : definitions) {
            validateDefinition(definition, failures);
            // The first definition with an ID is kept. A later one only adds a duplicate failure,
            // but it still reaches the source indexes below, where it may also add a
            // duplicate-slot failure.
            SkillDefinition previous = byId.putIfAbsent(definition.id(), definition);
            if (previous != null) {
                failures.add("duplicate skill id " + definition.id());
            }
            // A source other than position or family yields null here, so that definition joins no
            // source index; validateDefinition has already reported it.
            Map<ResourceLocation, SkillDefinition> sourceIds = isPositionSource(definition)
                    ? positionById : isFamilySource(definition) ? familyById : null;
            Map<ResourceLocation, Map<Integer, SkillDefinition>> sourceSlots = isPositionSource(definition)
                    ? byPositionAndSlot : isFamilySource(definition) ? byFamilyAndSlot : null;
            if (sourceIds != null) {
                sourceIds.putIfAbsent(definition.id(), definition);
                // Slots are keyed by positionId, then slot number. For family skills, positionId
                // holds the family access ID, so a second Yeon definition at slot 3 reports a
                // duplicate family slot.
                SkillDefinition occupied = sourceSlots
                        .computeIfAbsent(definition.positionId(), ignored -> new HashMap<>())
                        .putIfAbsent(definition.slot(), definition);
                if (occupied != null) {
                    failures.add("duplicate " + definition.metadata().source()
                            + " slot " + definition.slot() + " for " + definition.positionId());
                }
            }
        }
        // Counts use the deduplicated maps, so 61 inputs with one repeated ID count as 60 here and
        // only the duplicate failure flags them.
        if (byId.size() != EXPECTED_TOTAL_SKILL_COUNT) {
            failures.add("catalog must contain exactly 60 unique skills (50 Position + 10 Yeon), found "
                    + byId.size());
        }
        if (positionById.size() != EXPECTED_SKILL_COUNT) {
            failures.add("position source must contain exactly 50 unique skills, found "
                    + positionById.size());
        }
        if (familyById.size() != EXPECTED_YEON_SKILL_COUNT) {
            failures.add("family source must contain exactly 10 Yeon skills, found " + familyById.size());
        }
        // Set equality catches both a missing position and an extra one, even though
        // validateDefinition already rejects unknown positions one by one.
        if (!byPositionAndSlot.keySet().equals(POSITIONS)) {
            failures.add("catalog positions differ from the five normative Position IDs");
        }
        // Map.copyOf in expectedIds keeps no insertion order, so these per-position failures may
        // appear in any position order.
        EXPECTED_IDS.forEach((position, orderedPaths) -> {
            Map<Integer, SkillDefinition> slots = byPositionAndSlot.getOrDefault(position, Map.of());
            if (slots.size() != EXPECTED_SKILLS_PER_POSITION) {
                failures.add(position + " must contain exactly 10 unique slots, found " + slots.size());
            }
            // Starting at -1 lets a first slot with 0 XP pass. Equal XP on adjacent slots is
            // allowed, so 100, 100, 50 fails only at slot 3.
            long previousXp = -1L;
            for (int slot = 1; slot <= EXPECTED_SKILLS_PER_POSITION; slot++) {
                SkillDefinition definition = slots.get(slot);
                if (definition == null) {
                    failures.add(position + " is missing slot " + slot);
                    // Skipping a missing slot leaves previousXp unchanged, so with slot 3 missing,
                    // slot 4 is compared with slot 2's XP.
                    continue;
                }
                String expectedPath = orderedPaths.get(slot - 1);
                if (!definition.id().equals(TogAscension.id(expectedPath))) {
                    failures.add(position + " slot " + slot + " must be " + expectedPath
                            + ", found " + definition.id());
                }
                if (definition.xpRequirement() < previousXp) {
                    failures.add(position + " has regressive XP at slot " + slot);
                }
                previousXp = definition.xpRequirement();
            }
        });
        // Any family-sourced definition whose positionId is not Yeon makes this key set differ.
        if (!byFamilyAndSlot.keySet().equals(Set.of(YEON))) {
            failures.add("family catalog must currently contain only the Yeon access ID");
        }
        // Yeon slots go through the same missing-slot, ID-order and non-decreasing-XP checks as
        // each position, against EXPECTED_YEON_IDS.
        Map<Integer, SkillDefinition> yeonSlots = byFamilyAndSlot.getOrDefault(YEON, Map.of());
        if (yeonSlots.size() != EXPECTED_YEON_SKILL_COUNT) {
            failures.add("Yeon must contain exactly 10 unique slots, found " + yeonSlots.size());
        }
        long previousYeonXp = -1L;
        for (int slot = 1; slot <= EXPECTED_YEON_SKILL_COUNT; slot++) {
            SkillDefinition definition = yeonSlots.get(slot);
            if (definition == null) {
                failures.add("Yeon is missing slot " + slot);
                continue;
            }
            String expectedPath = EXPECTED_YEON_IDS.get(slot - 1);
            if (!definition.id().equals(TogAscension.id(expectedPath))) {
                failures.add("Yeon slot " + slot + " must be " + expectedPath
                        + ", found " + definition.id());
            }
            if (definition.xpRequirement() < previousYeonXp) {
                failures.add("Yeon has regressive XP at slot " + slot);
            }
            previousYeonXp = definition.xpRequirement();
        }
        // Valid exactly when no failure was recorded.
        return new Verification(failures.isEmpty(), List.copyOf(failures));
    }

    /**
     * Throws IllegalStateException carrying every failure joined with semicolons, and returns
     * normally only for a valid catalog.
     */
    public static void verifyOrThrow(Iterable<SkillDefinition> definitions) {
        Verification verification = verify(definitions);
        if (!verification.valid()) {
            throw new IllegalStateException("Invalid source-aware skill catalog: "
                    + String.join("; ", verification.failures()));
        }
    }

    /**
     * Appends failures for one definition without touching the indexes, so it runs even for
     * duplicates and unknown sources.
     */
    private static void validateDefinition(SkillDefinition definition, List<String> failures) {
        ResourceLocation id = definition.id();
        if (definition.schemaVersion() != 1) {
            failures.add(id + " schemaVersion must be 1");
        }
        // The m_135827_ value of the ID must equal tog_ascension exactly.
        if (!"tog_ascension".equals(id.m_135827_())) {
            failures.add(id + " must use the owned namespace");
        }
        // The else-if chain reports at most one source problem: a bad position, a non-Yeon family
        // ID, or an unrecognised source.
        if (isPositionSource(definition) && !POSITIONS.contains(definition.positionId())) {
            failures.add(id + " uses unknown position " + definition.positionId());
        } else if (isFamilySource(definition) && !YEON.equals(definition.positionId())) {
            failures.add(id + " uses unknown family access ID " + definition.positionId());
        } else if (!isPositionSource(definition) && !isFamilySource(definition)) {
            failures.add(id + " source must be 'position' or 'family'");
        }
        // Family skills also use the 1..10 range. Tier is only compared when the slot is in range,
        // so an out-of-range slot never adds a tier failure too.
        if (definition.slot() < 1 || definition.slot() > EXPECTED_SKILLS_PER_POSITION) {
            failures.add(id + " slot must be between 1 and 10");
        } else if (definition.tier() != SkillTier.expectedForSlot(definition.slot())) {
            failures.add(id + " tier does not match slot " + definition.slot());
        }
        // Both bounds are inclusive: 0 and 10000000 pass, while 10000001 fails.
        if (definition.xpRequirement() < 0L || definition.xpRequirement() > 10_000_000L) {
            failures.add(id + " xpRequirement is outside 0..10000000");
        }
        // Inclusive 1..72000, so a zero cooldown fails.
        if (definition.cooldownTicks() < 1 || definition.cooldownTicks() > 72_000) {
            failures.add(id + " cooldownTicks is outside 1..72000");
        }
        // Each cost must lie in 0..100000 and at least one must be positive, so shinsoo 0 with
        // stamina 5 passes and 0 with 0 fails. The sum is only reached once both sides are in
        // range, so it cannot overflow.
        if (definition.cost().shinsoo() < 0 || definition.cost().shinsoo() > 100_000
                || definition.cost().stamina() < 0 || definition.cost().stamina() > 100_000
                || definition.cost().shinsoo() + definition.cost().stamina() == 0) {
            failures.add(id + " resource costs are invalid or both zero");
        }
        if (Math.abs(definition.secondaryXpMultiplier() - SECONDARY_XP_MULTIPLIER) > 1.0E-6D) {
            failures.add(id + " secondaryXpMultiplier must be exactly 0.60");
        }
        // The mechanic's id must equal the m_135815_ value of the skill ID.
        if (!definition.mechanic().id().equals(id.m_135815_())) {
            failures.add(id + " mechanic must match its closed, registered ID");
        }
        definition.weaponRequirementTag().ifPresent(tag -> {
            if (!ALLOWED_WEAPON_TAGS.contains(tag)) {
                failures.add(id + " uses an unregistered weapon requirement tag " + tag);
            }
        });
        // The display name key is built from the same m_135815_ value, so renaming an ID also
        // means renaming its translation key.
        String expectedTranslation = "skill.tog_ascension." + id.m_135815_();
        if (!expectedTranslation.equals(definition.metadata().displayNameKey())) {
            failures.add(id + " displayNameKey must be " + expectedTranslation);
        }
        // Copying into a set exposes duplicates by size: flags toggle, toggle give a set of 1
        // against a list of 2.
        Set<String> flags = new HashSet<>(definition.flags());
        if (flags.size() != definition.flags().size()) {
            failures.add(id + " has duplicate flags");
        }
        if (!flags.contains("slot_eligible") || !flags.contains("server_authoritative")) {
            failures.add(id + " must be slot_eligible and server_authoritative");
        }
        // One unknown flag is enough to fail, and the message does not name which flag it was.
        if (!ALLOWED_FLAGS.containsAll(flags)) {
            failures.add(id + " contains an unregistered flag");
        }
        // Each matching fragment adds its own failure, so an ID containing two fragments reports
        // twice.
        for (String fragment : PROHIBITED_PERSONAL_FRAGMENTS) {
            if (id.m_135815_().contains(fragment)) {
                failures.add(id + " is a prohibited personal or endgame technique");
            }
        }
    }

    /**
     * Exact match against SOURCE_POSITION; verify and validateDefinition both route definitions on
     * this test.
     */
    public static boolean isPositionSource(SkillDefinition definition) {
        return SOURCE_POSITION.equals(definition.metadata().source());
    }

    /**
     * Exact match against SOURCE_FAMILY, so a definition can satisfy at most one of the two source
     * tests.
     */
    public static boolean isFamilySource(SkillDefinition definition) {
        return SOURCE_FAMILY.equals(definition.metadata().source());
    }

    /**
     * The returned map is unmodifiable and iterates in no fixed order, while each list keeps slot
     * order.
     */
    private static Map<ResourceLocation, List<String>> expectedIds() {
        Map<ResourceLocation, List<String>> expected = new LinkedHashMap<>();
        expected.put(FISHERMAN, List.of(
                "fisherman_center_stance", "fisherman_needle_thrust", "fisherman_entry",
                "fisherman_reel_control", "fisherman_capture_hook", "fisherman_body_reinforcement",
                "fisherman_take_high_ground", "fisherman_reel_net", "fisherman_close_break",
                "fisherman_apex"));
        expected.put(SPEAR_BEARER, List.of(
                "spear_pipe_inventory", "spear_trajectory_calculation", "spear_piercing_throw",
                "spear_shaft_guard", "spear_piercing_line", "spear_hunter_aim",
                "spear_lighthouse_correction", "spear_reinforcement", "spear_pipe_volley",
                "spear_horizon_breaker"));
        expected.put(SCOUT, List.of(
                "scout_deploy_observer", "scout_current_reading", "scout_recon_step",
                "scout_mark_weakness", "scout_interference_pulse", "scout_observer_projection",
                "scout_combat_window", "scout_cut_the_eyes", "scout_observer_network",
                "scout_ghost_route"));
        expected.put(LIGHT_BEARER, List.of(
                "light_deploy_lighthouse", "light_remote_view", "light_information_link",
                "light_barrier", "light_reinforcement", "light_flow_control",
                "light_second_lighthouse", "light_trajectory_guide", "light_short_transposition",
                "light_no_blind_spots"));
        expected.put(WAVE_CONTROLLER, List.of(
                "wave_shinsoo_baang", "wave_shinsoo_reinforcement", "wave_shinsoo_orb",
                "wave_shinsoo_rain", "wave_reverse_flow", "wave_second_baang",
                "wave_soo_compression", "wave_myun_expansion", "wave_manifest_quality",
                "wave_tide_domain"));
        return Map.copyOf(expected);
    }

    /**
     * When built by verify, valid is true only if the failures list is empty.
     */
    public record Verification(boolean valid, List<String> failures) {
        /**
         * Copies failures on construction, so later changes to the caller's list do not reach the
         * record and the stored list is unmodifiable.
         */
        public Verification {
            failures = List.copyOf(failures);
        }
    }
}
