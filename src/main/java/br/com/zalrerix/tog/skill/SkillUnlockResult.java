/*
 * Outcomes an unlock attempt can report: success, a duplicate unlock, or why it was refused.
 */
package br.com.zalrerix.tog.skill;

public enum SkillUnlockResult {
    UNLOCKED,
    ALREADY_UNLOCKED,
    UNKNOWN_SKILL,
    WRONG_POSITION,
    WRONG_LINEAGE,
    GIFT_LOCKED,
    PROGRESS_LOCKED,
    STORY_LOCKED,
    TEST_LOCKED
}
