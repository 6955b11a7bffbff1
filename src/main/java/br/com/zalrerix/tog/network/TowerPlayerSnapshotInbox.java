/*
 * Keeps at most one TowerPlayerSnapshot in an atomic slot. accept replaces it when the slot is
 * empty, when the incoming snapshot belongs to another player, or when its syncRevision is higher.
 */
package br.com.zalrerix.tog.network;

import br.com.zalrerix.tog.character.TowerPlayerSnapshot;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public final class TowerPlayerSnapshotInbox {
    private static final AtomicReference<TowerPlayerSnapshot> LATEST = new AtomicReference<>();

    private TowerPlayerSnapshotInbox() {
    }

    public static void accept(TowerPlayerSnapshot incoming) {
        // updateAndGet may re-run the lambda under contention, so shouldReplace must stay free of
        // side effects.
        LATEST.updateAndGet(current -> shouldReplace(current, incoming) ? incoming : current);
    }

    public static Optional<TowerPlayerSnapshot> latest() {
        return Optional.ofNullable(LATEST.get());
    }

    public static void clear() {
        LATEST.set(null);
    }

    private static boolean shouldReplace(
            TowerPlayerSnapshot current,
            TowerPlayerSnapshot incoming) {
        if (current == null || !current.playerId().equals(incoming.playerId())) {
            return true;
        }
        // Strictly greater: with current revision 5, an incoming 5 keeps the current snapshot and
        // an incoming 6 replaces it.
        return incoming.syncRevision() > current.syncRevision();
    }
}
