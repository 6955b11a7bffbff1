/*
 * Keeps one process-wide queue of camera instructions: accept appends, poll takes the oldest, and
 * clear empties it.
 */
package br.com.zalrerix.tog.skill.lighthouse;

import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class LighthouseClientInbox {
    /**
     * With 16 pending, accepting a 17th first removes the oldest, leaving 16 again.
     */
    private static final int MAX_PENDING = 16;
    private static final ConcurrentLinkedQueue<LighthouseCameraInstruction> QUEUE =
            new ConcurrentLinkedQueue<>();

    private LighthouseClientInbox() {
    }

    public static void accept(LighthouseCameraInstruction instruction) {
        // Drop the oldest pending instructions once the queue is full.
        while (QUEUE.size() >= MAX_PENDING) {
            QUEUE.poll();
        }
        QUEUE.offer(instruction);
    }

    public static Optional<LighthouseCameraInstruction> poll() {
        // An empty queue yields Optional.empty, since ConcurrentLinkedQueue.poll returns null.
        return Optional.ofNullable(QUEUE.poll());
    }

    public static void clear() {
        QUEUE.clear();
    }
}
