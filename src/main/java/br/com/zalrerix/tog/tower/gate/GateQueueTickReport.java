/*
 * Result of one queue tick: the job served, its evaluation and mutation counts, whether it is
 * waiting on a chunk, and its phase afterwards.
 */
package br.com.zalrerix.tog.tower.gate;

import java.util.Optional;
import java.util.UUID;

public record GateQueueTickReport(
        Optional<UUID> jobId,
        int evaluations,
        int mutations,
        boolean waitingForChunk,
        GateJobPhase resultingPhase) {
    static GateQueueTickReport idle() {
        // An idle report has no job id and a null phase, so check jobId before reading
        // resultingPhase.
        return new GateQueueTickReport(Optional.empty(), 0, 0, false, null);
    }
}
