/*
 * Holds one immutable camera command; the constructor rejects a null UUID or reason, any nonce of
 * zero or below, and a negative network id only when the command is active.
 */
package br.com.zalrerix.tog.skill.lighthouse;

import java.util.Objects;
import java.util.UUID;

public record LighthouseCameraInstruction(
        boolean active,
        long nonce,
        int entityNetworkId,
        UUID entityUuid,
        LighthouseCameraEndReason reason
) {
    public LighthouseCameraInstruction {
        Objects.requireNonNull(entityUuid, "entityUuid");
        Objects.requireNonNull(reason, "reason");
        if (nonce <= 0L || (active && entityNetworkId < 0)) {
            throw new IllegalArgumentException("Invalid Lighthouse camera instruction");
        }
    }
}
