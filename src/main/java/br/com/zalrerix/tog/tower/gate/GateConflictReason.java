/*
 * Reasons a gate placement is refused, saved by enum name in each conflict.
 */
package br.com.zalrerix.tog.tower.gate;

public enum GateConflictReason {
    BLOCK_ENTITY,
    BEDROCK,
    PROTECTED_TAG,
    PLAYER_PRESENT,
    UNBREAKABLE,
    NON_REPLACEABLE,
    OUTSIDE_BUILD_HEIGHT,
    SET_BLOCK_REJECTED
}
