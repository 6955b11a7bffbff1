/*
 * Holds at most one transfer hook in one atomic reference, bound to the server it was installed
 * for. install binds a hook and fails if any binding already exists. The reset methods clear the
 * binding only when the caller names the same server, and in one overload the same hook.
 * resetForeignServer clears a binding that belongs to a different server. ready and invoke
 * delegate to the hook only when the server asked about matches the bound one, and return false
 * otherwise.
 */
package br.com.zalrerix.tog.tower.gate.runtime;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Thread-safe one-shot binding of a Floor One transfer hook to a server. */
public final class FloorOneTransferHooks {

    /**
     * Null means no hook is bound. The server and hook are swapped together as one record, so a
     * reader never sees a server paired with another server's hook.
     */
    private static final AtomicReference<Binding> BINDING = new AtomicReference<>();

    private FloorOneTransferHooks() {}

    public static void install(MinecraftServer server, FloorOneTransferHook hook) {
        Binding binding = new Binding(
                Objects.requireNonNull(server, "server"),
                Objects.requireNonNull(hook, "hook"));
        // Swapping only from null means a second install throws instead of replacing the first
        // binding, even when it is for the same server.
        if (!BINDING.compareAndSet(null, binding)) {
            throw new IllegalStateException("A Floor One transfer hook is already installed");
        }
    }

    public static boolean reset(MinecraftServer server) {
        Binding current = BINDING.get();
        // The server is compared by identity. Because the compareAndSet works against the binding
        // read above, the clear fails and returns false if another thread replaced the binding in
        // between.
        return current != null && current.server() == server && BINDING.compareAndSet(current, null);
    }

    /**
     * This overload also requires the same hook instance, so a caller can clear only the binding
     * it installed.
     */
    public static boolean reset(MinecraftServer server, FloorOneTransferHook hook) {
        Binding current = BINDING.get();
        return current != null && current.server() == server && current.hook() == hook
                && BINDING.compareAndSet(current, null);
    }

    public static boolean isInstalled(MinecraftServer server) {
        Binding current = BINDING.get();
        return current != null && current.server() == server;
    }

    static boolean ready(MinecraftServer server, ServerPlayer player,
            GlobalPos sourceGate, ServerLevel floorOne) {
        Binding current = BINDING.get();
        // With no binding, or a binding for another server, the result is false. Such a transfer
        // counts as not ready rather than falling back to the interface's default of true.
        return current != null && current.server() == server
                && current.hook().ready(player, sourceGate, floorOne);
    }

    static void resetForeignServer(MinecraftServer server) {
        Binding current = BINDING.get();
        // Only a binding owned by another server instance is cleared; a binding for this server,
        // or no binding, is left alone.
        if (current != null && current.server() != server) {
            BINDING.compareAndSet(current, null);
        }
    }

    static boolean invoke(MinecraftServer server, ServerPlayer player,
            GlobalPos sourceGate, ServerLevel floorOne) {
        Binding current = BINDING.get();
        // Returns false without calling the hook when nothing is bound for this server; otherwise
        // returns the hook's own result.
        return current != null && current.server() == server
                && current.hook().transfer(player, sourceGate, floorOne);
    }

    private record Binding(MinecraftServer server, FloorOneTransferHook hook) {}
}
