package br.com.zalrerix.tog.entity.regular.card;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the latest card offer received from the server until the client polls it.
 */
public final class RegularCardClientInbox {
    /**
     * Holds only one pending offer; a newer offer replaces an unpolled older one.
     */
    private static final AtomicReference<RegularCardOpenS2C> OPEN = new AtomicReference<>();

    private RegularCardClientInbox() {
    }

    public static void accept(RegularCardOpenS2C message) {
        OPEN.set(message);
    }

    public static Optional<RegularCardOpenS2C> poll() {
        // Atomically takes and empties, so each offer is handed out at most once.
        return Optional.ofNullable(OPEN.getAndSet(null));
    }

    public static void clear() {
        OPEN.set(null);
    }
}
