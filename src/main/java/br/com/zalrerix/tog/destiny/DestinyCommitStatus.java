/*
 * Lists commit outcomes, each with a short id and a translation key built from it; for example,
 * SESSION_EXPIRED gives screen.tog_ascension.destiny.result.session_expired.
 */
package br.com.zalrerix.tog.destiny;

import java.util.Arrays;

/** Commit status identifiers and their translation keys. */
public enum DestinyCommitStatus {
    SUCCESS("success"),
    NO_SESSION("no_session"),
    SESSION_EXPIRED("session_expired"),
    NONCE_MISMATCH("nonce_mismatch"),
    REVISION_CONFLICT("revision_conflict"),
    INVALID_CANDIDATE("invalid_candidate"),
    INVALID_POSITIONS("invalid_positions"),
    PROFILE_UNAVAILABLE("profile_unavailable");

    private final String id;

    DestinyCommitStatus(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return "screen.tog_ascension.destiny.result." + id;
    }

    /**
     * An unknown or null id maps to PROFILE_UNAVAILABLE instead of failing, because no constant's
     * id equals it.
     */
    public static DestinyCommitStatus fromId(String id) {
        return Arrays.stream(values())
                .filter(value -> value.id.equals(id))
                .findFirst()
                .orElse(PROFILE_UNAVAILABLE);
    }
}
