package br.com.zalrerix.tog.entry;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Hook for locating a Tower Selection Gate. Until a locator is installed,
 * the query finds no gate and creates or changes nothing. A locator can be
 * installed only once.
 */
public final class TowerEntryHooks {
    /**
     * Sentinel identity matters, because install and uninstall compare against this exact
     * instance.
     */
    private static final GateLocator NO_GATE_LOCATOR = (player, radiusChunks) -> Optional.empty();
    private static final AtomicReference<GateLocator> LOCATOR =
            new AtomicReference<>(NO_GATE_LOCATOR);

    private TowerEntryHooks() {
    }

    /** Installs the gate locator; fails if one is already installed. */
    public static void installGateLocator(GateLocator locator) {
        Objects.requireNonNull(locator, "locator");
        // The compare-and-set means that of two concurrent installs, only one succeeds.
        if (!LOCATOR.compareAndSet(NO_GATE_LOCATOR, locator)) {
            throw new IllegalStateException("A Tower Selection Gate locator is already installed");
        }
    }

    /** Removes the given locator only if it is the one currently installed. */
    public static boolean uninstallGateLocator(GateLocator locator) {
        // A stale or foreign locator cannot remove the one currently installed.
        return locator != null && LOCATOR.compareAndSet(locator, NO_GATE_LOCATOR);
    }

    /** Restores the no-gate locator. */
    public static void resetGateLocatorForServerLifecycle() {
        LOCATOR.set(NO_GATE_LOCATOR);
    }

    public static Optional<GlobalPos> findNearestGate(ServerPlayer player, int radiusChunks) {
        Objects.requireNonNull(player, "player");
        // A non-positive radius returns empty without calling the locator.
        if (radiusChunks <= 0) return Optional.empty();
        // A locator must return Optional.empty() rather than null.
        return Objects.requireNonNull(LOCATOR.get().findNearest(player, radiusChunks), "Gate locator result");
    }

    @FunctionalInterface
    public interface GateLocator {
        Optional<GlobalPos> findNearest(ServerPlayer player, int radiusChunks);
    }
}
