/*
 * Status of a stored gate anchor, read leniently from its saved name.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

public enum GateAnchorStatus {
    REGISTERED,
    COMPLETE;

    static GateAnchorStatus read(String raw) {
        try {
            // Unrecognized names load as REGISTERED instead of failing.
            return valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return REGISTERED;
        }
    }
}
