/*
 * Fixed limits for Yeon skill effects, covering radii, target and construct caps, durations and
 * damage, plus the tags that mark removable constructs. verify() checks that tag set and reports
 * the result as a Verification holding a validity flag and any failure messages.
 */
package br.com.zalrerix.tog.skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class YeonEffectBounds {
    public static final double PULSE_RADIUS = 7.0D;
    public static final int PULSE_MAX_TARGETS = 12;
    public static final double DOMAIN_RADIUS = 8.0D;
    public static final int DOMAIN_MAX_TARGETS = 12;
    public static final int DOMAIN_DURATION_TICKS = 120;
    public static final double ULTIMATE_RADIUS = 10.0D;
    public static final int ULTIMATE_MAX_TARGETS = 16;
    public static final int ULTIMATE_MAX_CONSTRUCTS = 24;
    public static final float ULTIMATE_DAMAGE = 12.0F;
    public static final float ULTIMATE_BOSS_DAMAGE_CAP = 6.0F;
    public static final int PRIMEVAL_BURN_DURATION_TICKS = 120;
    public static final int PRIMEVAL_BURN_MAX_ACTIVE = 128;
    public static final boolean MUTATES_BLOCKS = false;
    public static final boolean FORCE_LOADS_CHUNKS = false;
    public static final Set<String> REMOVABLE_CONSTRUCT_TAGS = Set.of(
            "shinsoo_construct",
            "barrier",
            "tog_ascension:shinsoo_construct",
            "tog_ascension:barrier"
    );

    private YeonEffectBounds() {
    }

    public static Verification verify() {
        List<String> failures = new ArrayList<>();
        // Only the two unprefixed tags are checked, so the namespaced variants do not affect the
        // result. Because the constant set contains both, this check passes and the failure list
        // stays empty.
        if (!REMOVABLE_CONSTRUCT_TAGS.contains("shinsoo_construct") || !REMOVABLE_CONSTRUCT_TAGS.contains("barrier")) {
            failures.add("explicit construct/barrier tags are missing");
        }
        return new Verification(failures.isEmpty(), failures);
    }

    /**
     * The failure list is copied so the result cannot change later. The valid flag is passed in
     * separately and is not recomputed from the list.
     */
    public record Verification(boolean valid, List<String> failures) {
        public Verification {
            failures = List.copyOf(failures);
        }
    }
}
