/*
 * Enumerates the stages of a player's access authorization, each with a lowercase string id used
 * when persisting it.
 */
package br.com.zalrerix.tog.character;

import java.util.Arrays;

/** Persisted lifecycle for a player access authorization. */
public enum InvitationState {
    NOT_ISSUED("not_issued"),
    ISSUED("issued"),
    GATE_LOCATED("gate_located"),
    ACCEPTED("accepted"),
    CONSUMED("consumed");

    private final String id;

    InvitationState(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * An unknown or null id falls back to NOT_ISSUED instead of throwing, so an unfamiliar saved
     * value reads as no invitation.
     */
    public static InvitationState fromId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(NOT_ISSUED);
    }
}
