/*
 * Five skill tiers, each with a string id, plus a codec between ids and tiers and a rule giving
 * the tier expected for a loadout slot.
 */
package br.com.zalrerix.tog.skill;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Arrays;

public enum SkillTier {
    I("I"),
    II("II"),
    III("III"),
    IV("IV"),
    V("V");

    /**
     * Decoding looks for the exact, case-sensitive id and returns an error result rather than
     * throwing for unknown text such as "vi". Encoding writes the id.
     */
    public static final Codec<SkillTier> CODEC = Codec.STRING.comapFlatMap(value -> Arrays.stream(values())
            .filter(tier -> tier.id.equals(value))
            .findFirst()
            .<DataResult<SkillTier>>map(DataResult::success)
            .orElseGet(() -> DataResult.error(() -> "Unknown skill tier: " + value)), SkillTier::id);

    private final String id;

    SkillTier(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Slot 3 and below, including 0 and negatives, give I; 4 to 6 give II; 7 and 8 give III; 9
     * gives IV; anything above 9 gives V.
     */
    public static SkillTier expectedForSlot(int slot) {
        if (slot <= 3) {
            return I;
        }
        if (slot <= 6) {
            return II;
        }
        if (slot <= 8) {
            return III;
        }
        if (slot == 9) {
            return IV;
        }
        return V;
    }
}
