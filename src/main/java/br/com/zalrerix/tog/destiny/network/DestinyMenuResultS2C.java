/*
 * Server-to-client message telling the client how a Destiny commit ended, as a status and a
 * revision. The status travels as its string ID and is mapped back with
 * DestinyCommitStatus.fromId. Decoding fails if the mapped status does not have the received ID.
 * The message is then passed to DestinyClientInbox on the client thread.
 */
package br.com.zalrerix.tog.destiny.network;

import br.com.zalrerix.tog.destiny.DestinyClientInbox;
import br.com.zalrerix.tog.destiny.DestinyCommitStatus;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Reports the server's outcome of a Destiny commit to the client. */
public record DestinyMenuResultS2C(DestinyCommitStatus status, long revision) {
    /**
     * Status IDs longer than 64 characters can be neither written nor read.
     */
    private static final int MAX_STATUS_LENGTH = 64;

    public DestinyMenuResultS2C {
        Objects.requireNonNull(status, "status");
    }

    /**
     * Status string first, revision second; decode reads them in the same order.
     */
    public static void encode(DestinyMenuResultS2C message, FriendlyByteBuf buffer) {
        buffer.m_130072_(message.status.id(), MAX_STATUS_LENGTH);
        buffer.m_130103_(message.revision);
    }

    public static DestinyMenuResultS2C decode(FriendlyByteBuf buffer) {
        String id = buffer.m_130136_(MAX_STATUS_LENGTH);
        DestinyCommitStatus status = DestinyCommitStatus.fromId(id);
        // Comparing the mapped status's ID with the received string refuses any input that fromId
        // does not map back to the same ID, such as an unrecognised value.
        if (!status.id().equals(id)) throw new DecoderException("Unknown Destiny result status");
        return new DestinyMenuResultS2C(status, buffer.m_130258_());
    }

    public static void handle(DestinyMenuResultS2C message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> DestinyClientInbox.acceptResult(message));
        }
        context.setPacketHandled(true);
    }
}
