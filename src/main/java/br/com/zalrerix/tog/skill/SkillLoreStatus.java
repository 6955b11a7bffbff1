/*
 * Lists the allowed lore statuses, each paired with the lower-case string used in skill data.
 * CODEC reads a string by scanning for an exact, case-sensitive id match, gives a DataResult error
 * for anything else, and writes back the id.
 */
package br.com.zalrerix.tog.skill;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Arrays;

public enum SkillLoreStatus {
    CANON("canon"),
    ADAPTATION("adaptation"),
    ORIGINAL("original"),
    CANON_ADAPTATION("canon_adaptation"),
    ADAPTATION_ORIGINAL("adaptation_original");

    public static final Codec<SkillLoreStatus> CODEC = Codec.STRING.comapFlatMap(
            value -> Arrays.stream(values())
                    .filter(status -> status.id.equals(value))
                    .findFirst()
                    .map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown lore status: " + value)),
            SkillLoreStatus::id);

    private final String id;

    SkillLoreStatus(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
