/*
 * Lists the reasons a Lighthouse camera session starts or ends, each paired with a lowercase
 * string id that fromId maps back to its constant.
 */
package br.com.zalrerix.tog.skill.lighthouse;

import java.util.Arrays;

public enum LighthouseCameraEndReason {
    STARTED("started"),
    MANUAL("manual"),
    CLIENT_ABORT("client_abort"),
    DAMAGED("damaged"),
    DIED("died"),
    LOGOUT("logout"),
    DIMENSION_CHANGED("dimension_changed"),
    ENTITY_UNAVAILABLE("entity_unavailable"),
    OUT_OF_RANGE("out_of_range"),
    REDEPLOYED("redeployed"),
    SKILL_UNAVAILABLE("skill_unavailable"),
    SERVER_STOPPED("server_stopped");

    private final String id;

    LighthouseCameraEndReason(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * An unknown id, or null (which equals no stored id), falls back to ENTITY_UNAVAILABLE instead
     * of throwing.
     */
    public static LighthouseCameraEndReason fromId(String id) {
        return Arrays.stream(values())
                .filter(value -> value.id.equals(id))
                .findFirst()
                .orElse(ENTITY_UNAVAILABLE);
    }
}
