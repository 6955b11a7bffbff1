/*
 * Reasons a stored gate anchor can fail validation, each with an id used to build a command
 * translation key.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

public enum GateAnchorIssue {
    DIMENSION_UNAVAILABLE("dimension_unavailable"),
    OUTSIDE_BUILD_HEIGHT("outside_build_height"),
    PORTAL_MISMATCH("portal_mismatch"),
    PORTAL_CHUNK_UNLOADED("portal_chunk_unloaded"),
    PORTAL_BLOCK_MISSING("portal_block_missing"),
    COMPLETE_JOB_MISSING("complete_job_missing"),
    COMPLETE_JOB_MISMATCH("complete_job_mismatch");

    private final String id;

    GateAnchorIssue(String id) {
        this.id = id;
    }

    /**
     * For example, PORTAL_MISMATCH yields
     * command.tog_ascension.gate.validate.issue.portal_mismatch.
     */
    public String translationKey() {
        return "command.tog_ascension.gate.validate.issue." + id;
    }
}
