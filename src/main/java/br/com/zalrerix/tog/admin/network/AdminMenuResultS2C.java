/*
 * Reports the outcome of an administrative commit from server to client as a status and a revision
 * number. On the client it hands the result to AdminClientInbox.acceptResult on the game thread.
 */
package br.com.zalrerix.tog.admin.network;

import br.com.zalrerix.tog.admin.AdminClientInbox;
import br.com.zalrerix.tog.admin.AdminCommitStatus;

import io.netty.handler.codec.DecoderException;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Resultado explícito da tentativa de commit administrativo. */
public record AdminMenuResultS2C(AdminCommitStatus status, long revision) {

    private static final int MAX_STATUS_LENGTH = 48;

    public static void encode(AdminMenuResultS2C message, FriendlyByteBuf buffer) {
        buffer.m_130072_(message.status.id(), MAX_STATUS_LENGTH);
        // Negative revisions are clamped to zero before writing, so a revision of -5 arrives as 0.
        buffer.m_130103_(Math.max(0L, message.revision));
    }

    public static AdminMenuResultS2C decode(FriendlyByteBuf buffer) {
        String raw = buffer.m_130136_(MAX_STATUS_LENGTH);
        AdminCommitStatus status = AdminCommitStatus.fromId(raw);
        // Only a string that maps back to a status with the identical id is accepted; any other
        // text makes decoding fail rather than produce a substituted status.
        if (!status.id().equals(raw)) {
            throw new DecoderException(
                    "Unknown administrative commit result");
        }
        return new AdminMenuResultS2C(status, buffer.m_130258_());
    }

    public static void handle(AdminMenuResultS2C message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> AdminClientInbox.acceptResult(message));
        }
        context.setPacketHandled(true);
    }
}
