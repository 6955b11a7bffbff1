/*
 * Outcomes of a skill use. Each maps to a translation key by lowercasing its name, so COOLDOWN
 * becomes message.tog_ascension.skill.result.cooldown.
 */
package br.com.zalrerix.tog.skill;

import java.util.Locale;

public enum SkillUseStatus {
    SUCCESS,
    SUCCESS_STUB,
    OUTSIDE_TOWER,
    UNKNOWN_SKILL,
    WRONG_POSITION,
    LINEAGE_REQUIRED,
    GIFT_REQUIRED,
    AWAKENING_REQUIRED,
    NOT_UNLOCKED,
    PROGRESS_LOCKED,
    STORY_LOCKED,
    TEST_LOCKED,
    WEAPON_REQUIRED,
    REMOTE_DEVICE_UNAVAILABLE,
    INSUFFICIENT_SHINSOO,
    INSUFFICIENT_STAMINA,
    COOLDOWN,
    EXECUTION_FAILED;

    public String translationKey() {
        return "message.tog_ascension.skill.result." + name().toLowerCase(Locale.ROOT);
    }
}
