package br.com.zalrerix.tog.tower.floor.build;

/**
 * Explicit persisted construction stages. Verification only begins after every cell has
 * been considered.
 */
public enum FloorBuildPhase {
    IDLE, PREFLIGHT, BUILDING, VERIFYING, READY, BLOCKED;

    /**
     * READY and BLOCKED count as inactive, so a missing dimension only blocks a build that is
     * still in progress.
     */
    public boolean active() {
        return this == PREFLIGHT || this == BUILDING || this == VERIFYING;
    }
}
