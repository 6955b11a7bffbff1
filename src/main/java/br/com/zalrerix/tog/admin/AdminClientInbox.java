/*
 * Client-side single-slot mailboxes for the latest admin menu open and result messages. A newer
 * message overwrites an unread one, and polling atomically takes and clears the slot, so each
 * message is handed out only once.
 */
package br.com.zalrerix.tog.admin;

import br.com.zalrerix.tog.admin.network.AdminMenuOpenS2C;
import br.com.zalrerix.tog.admin.network.AdminMenuResultS2C;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public final class AdminClientInbox {
private static final AtomicReference<AdminMenuOpenS2C> OPEN = new AtomicReference<>();
    private static final AtomicReference<AdminMenuResultS2C> RESULT = new AtomicReference<>();

    private AdminClientInbox() {
    }

    public static void acceptOpen(AdminMenuOpenS2C message) {
        OPEN.set(message);
    }

    public static void acceptResult(AdminMenuResultS2C message) {
        RESULT.set(message);
    }

    public static Optional<AdminMenuOpenS2C> pollOpen() {
        return Optional.ofNullable(OPEN.getAndSet(null));
    }

    public static Optional<AdminMenuResultS2C> pollResult() {
        return Optional.ofNullable(RESULT.getAndSet(null));
    }

    public static void clear() {
        OPEN.set(null);
        RESULT.set(null);
    }
}
