/*
 * Outcomes of assigning a skill to a slot or clearing it.
 */
package br.com.zalrerix.tog.skill;

public enum SkillAssignResult {
    ASSIGNED,
    CLEARED,
    INVALID_SLOT,
    UNKNOWN_SKILL,
    NOT_UNLOCKED,
    WRONG_POSITION
}
