/*
 * Names the three Destiny path choices by stable id; fromId turns an unknown or null id into
 * UNDECIDED instead of throwing.
 */
package br.com.zalrerix.tog.destiny;

import java.util.Arrays;

/** Destiny path choice, identified by a stable id. */
public enum DestinyPath {
    UNDECIDED("undecided"),
    SELF_KNOWLEDGE("self_knowledge"),
    FATE("fate");

    private final String id;

    DestinyPath(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static DestinyPath fromId(String id) {
        return Arrays.stream(values())
                .filter(value -> value.id.equals(id))
                .findFirst()
                .orElse(UNDECIDED);
    }
}
