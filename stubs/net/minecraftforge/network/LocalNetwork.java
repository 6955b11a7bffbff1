// Plain stand-in glue for Forge's connection layer (no such Forge class): where in-process packets are delivered.
package net.minecraftforge.network;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * Hooks the host sets: the server's main-thread executor, the client attached to each player (a stand-in
 * client registers its executor here), and the player a local client speaks for in sendToServer.
 */
public final class LocalNetwork {
    /** Where client-bound messages for one player go; null when that player has no client attached. */
    @FunctionalInterface
    public interface ClientSink {
        @Nullable
        Executor clientFor(ServerPlayer player);
    }

    private static volatile Executor serverExecutor = Runnable::run;
    private static volatile ClientSink clientSink = player -> null;
    private static volatile ServerPlayer localClientPlayer;

    private LocalNetwork() {}

    public static void setServerExecutor(Executor executor) { serverExecutor = executor == null ? Runnable::run : executor; }

    public static Executor serverExecutor() { return serverExecutor; }

    public static void setClientSink(ClientSink sink) { clientSink = sink == null ? player -> null : sink; }

    public static ClientSink clientSink() { return clientSink; }

    /** The player the local client is bound to; sendToServer sends as this player. Null: no client connection. */
    public static void setLocalClientPlayer(@Nullable ServerPlayer player) { localClientPlayer = player; }

    @Nullable
    public static ServerPlayer localClientPlayer() { return localClientPlayer; }
}
