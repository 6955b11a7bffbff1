package br.com.zalrerix.tog.tower.gate;

/**
 * VALIDATING and BUILDING are runnable and picked by queue ticks; DRY_RUN_COMPLETE, COMPLETE and
 * BLOCKED are terminal and never ticked.
 */
public enum GateJobPhase {
    VALIDATING,
    BUILDING,
    DRY_RUN_COMPLETE,
    COMPLETE,
    BLOCKED;

    public boolean isTerminal() {
        return this == DRY_RUN_COMPLETE || this == COMPLETE || this == BLOCKED;
    }

    public boolean isRunnable() {
        return this == VALIDATING || this == BUILDING;
    }
}
