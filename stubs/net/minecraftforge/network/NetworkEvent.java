// Plain stand-in for Forge's net.minecraftforge.network.NetworkEvent: not the class itself; only what this mod uses.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/**
 * Forge's NetworkEvent also carries the payload buffer and has subclasses per payload kind; here
 * it only holds Context.
 */
public class NetworkEvent extends Event {
    /** What a message handler learns about one delivery. */
    public static class Context {
        private final NetworkDirection direction;
        @Nullable private final ServerPlayer sender;
        private final Executor receiver;
        private boolean packetHandled;

        public Context(NetworkDirection direction, @Nullable ServerPlayer sender, Executor receiver) {
            this.direction = direction;
            this.sender = sender;
            this.receiver = receiver;
        }

        public NetworkDirection getDirection() { return direction; }

        /** The player who sent a server-bound message; null for client-bound ones. */
        @Nullable
        public ServerPlayer getSender() { return sender; }

        /** Runs the work on the receiving side's main thread (the server, or the player's client). */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            receiver.execute(() -> {
                try {
                    runnable.run();
                    done.complete(null);
                } catch (RuntimeException | Error e) {
                    done.completeExceptionally(e);
                    throw e;
                }
            });
            return done;
        }

        public void setPacketHandled(boolean handled) { packetHandled = handled; }

        public boolean getPacketHandled() { return packetHandled; }
    }
}
