/*
 * Holds at most one pending open message and one pending result message from the server. Accepting
 * a new message overwrites any that has not been polled yet, and each poll takes and clears its
 * slot in one atomic step, so a message is handed out at most once.
 */
package br.com.zalrerix.tog.destiny;

import br.com.zalrerix.tog.destiny.network.DestinyMenuOpenS2C;
import br.com.zalrerix.tog.destiny.network.DestinyMenuResultS2C;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/** Thread-safe latest-value slots for server Destiny messages. */
public final class DestinyClientInbox {
    private static final AtomicReference<DestinyMenuOpenS2C> OPEN = new AtomicReference<>();
    private static final AtomicReference<DestinyMenuResultS2C> RESULT = new AtomicReference<>();

    private DestinyClientInbox() {}

    public static void acceptOpen(DestinyMenuOpenS2C message) {
        OPEN.set(message);
    }

    public static void acceptResult(DestinyMenuResultS2C message) {
        RESULT.set(message);
    }

    public static Optional<DestinyMenuOpenS2C> pollOpen() {
        return Optional.ofNullable(OPEN.getAndSet(null));
    }

    public static Optional<DestinyMenuResultS2C> pollResult() {
        return Optional.ofNullable(RESULT.getAndSet(null));
    }

    /**
     * The two slots are cleared one after the other, not as a single atomic step.
     */
    public static void clear() {
        OPEN.set(null);
        RESULT.set(null);
    }
}
