// Plain stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: not the class itself; delivers in process.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.LocalNetwork;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * One channel of indexed messages. Every message is encoded (index byte, then the encoder's bytes) into a
 * real buffer and decoded from it on the receiving side; the handler then runs with a Context whose
 * enqueueWork goes to the receiver's main thread.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {}

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    public ResourceLocation getName() { return name; }

    /** Both sides run this same code, so each must accept the version the other announces (its own). */
    public boolean acceptsOwnVersion() {
        String v = version.get();
        return clientAccepted.test(v) && serverAccepted.test(v);
    }

    public synchronized <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index out of range 0..255: " + index);
        if (byIndex.containsKey(index)) throw new IllegalArgumentException("Message index " + index + " already used on " + name);
        if (byType.containsKey(messageType)) throw new IllegalArgumentException(messageType.getName() + " already registered on " + name);
        Message<M> message = new Message<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byIndex.put(index, message);
        byType.put(messageType, message);
    }

    /** Client side: sends as the player the local client is bound to; dropped when there is no client connection. */
    public <M> void sendToServer(M message) {
        ServerPlayer player = LocalNetwork.localClientPlayer();
        if (player == null) {
            LOGGER.warn("No server connection for {}: dropped {}", name, message.getClass().getSimpleName());
            return;
        }
        sendToServerAs(player, message);
    }

    /** A client bound to {@code player} sends a server-bound message. */
    public <M> void sendToServerAs(ServerPlayer player, M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, player, LocalNetwork.serverExecutor());
    }

    /** Server side: delivers to the client of each target player; players without a client get nothing. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) {
            if (player == null) continue;
            Executor client = LocalNetwork.clientSink().clientFor(player);
            if (client == null) {
                LOGGER.debug("No client for {}: dropped {}", player, message.getClass().getSimpleName());
                continue;
            }
            deliver(message, target.getDirection(), null, client);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender, Executor receiver) {
        Message<M> sent;
        synchronized (this) { sent = (Message<M>) byType.get(message.getClass()); }
        if (sent == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        ByteBuf wire = Unpooled.buffer();
        try {
            wire.writeByte(sent.index());
            sent.encoder().accept(message, new FriendlyByteBuf(wire));
            receive(wire, direction, sender, receiver);
        } finally {
            wire.release();
        }
    }

    /** Receiving side: reads the index, decodes, checks the direction and runs the handler. */
    @SuppressWarnings("unchecked")
    private <M> void receive(ByteBuf wire, NetworkDirection direction, ServerPlayer sender, Executor receiver) {
        int index = wire.readUnsignedByte();
        Message<M> message;
        synchronized (this) { message = (Message<M>) byIndex.get(index); }
        if (message == null) {
            LOGGER.error("Received unknown message index {} on {}", index, name);
            return;
        }
        if (message.direction().isPresent() && message.direction().get() != direction) {
            LOGGER.warn("Rejected {} on {}: registered for {}, arrived as {}", message.type().getSimpleName(), name, message.direction().get(), direction);
            return;
        }
        M decoded;
        try {
            decoded = message.decoder().apply(new FriendlyByteBuf(wire));
        } catch (RuntimeException e) {
            LOGGER.error("Failed to decode {} on {}: {}", message.type().getSimpleName(), name, e.toString());
            return;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender, receiver);
        // The handler runs at once on the sender's thread here; in Forge it runs on the receiving
        // side's network thread, so only enqueueWork reaches the main thread in both.
        message.handler().accept(decoded, () -> context);
        if (!context.getPacketHandled()) {
            LOGGER.debug("{} on {} was not marked handled", message.type().getSimpleName(), name);
        }
    }
}
