package br.com.zalrerix.tog.admin;

import java.util.Arrays;

/**
 * Outcomes of an admin character commit, each with a stable string id that fromId looks up and
 * translationKey builds on.
 */
public enum AdminCommitStatus {
SUCCESS("success"),
    NO_PERMISSION("no_permission"),
    NO_SESSION("no_session"),
    SESSION_EXPIRED("session_expired"),
    NONCE_MISMATCH("nonce_mismatch"),
    TARGET_INVALID("target_invalid"),
    REVISION_CONFLICT("revision_conflict"),
    INVALID_SELECTION("invalid_selection"),
    INVALID_ATTRIBUTES("invalid_attributes"),
    SAME_POSITIONS("same_positions"),
    PROFILE_UNAVAILABLE("profile_unavailable"),
    INTERNAL_ERROR("internal_error");

    private final String id;

    AdminCommitStatus(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * For example, REVISION_CONFLICT gives
     * screen.tog_ascension.admin_rpg.result.revision_conflict.
     */
    public String translationKey() {
        return "screen.tog_ascension.admin_rpg.result." + id;
    }

    /**
     * An unknown or null id maps to INTERNAL_ERROR rather than throwing.
     */
    public static AdminCommitStatus fromId(String id) {
        return Arrays.stream(values())
            .filter(value -> value.id.equals(id))
            .findFirst()
            .orElse(INTERNAL_ERROR);
    }
}
