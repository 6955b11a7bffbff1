/*
 * Client-to-server packet asking to mark one cell on a Khun tic-tac-toe board, tagged with the
 * session nonce, the Khun id and the board revision the client last saw. The constructor and
 * decode both enforce a non-negative revision and a cell from 0 to 8. handle queues
 * FloorTwoKhunService.move only after admitMoveIntent accepts the sender and the message.
 */
package br.com.zalrerix.tog.tower.floor.two.khun.network;

import br.com.zalrerix.tog.tower.floor.two.FloorTwoKhunService;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Client request to mark one cell of a server-owned Khun tic-tac-toe board. */
public record KhunTicTacToeMoveC2S(UUID nonce, UUID khunId, int revision, int cellIndex) {
    /**
     * Allowed ranges are revision 0 or more and cellIndex from 0 to 8.
     */
    public KhunTicTacToeMoveC2S {
        Objects.requireNonNull(nonce, "nonce");
        Objects.requireNonNull(khunId, "khunId");
        if (revision < 0 || cellIndex < 0 || cellIndex >= 9) {
            throw new IllegalArgumentException("Invalid Khun tic-tac-toe move bounds");
        }
    }

    public static void encode(KhunTicTacToeMoveC2S message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.nonce);
        buffer.m_130077_(message.khunId);
        buffer.m_130130_(message.revision);
        // A single byte is enough because the constructor has already limited the cell to 0 to 8.
        buffer.writeByte(message.cellIndex);
    }

    public static KhunTicTacToeMoveC2S decode(FriendlyByteBuf buffer) {
        UUID nonce = buffer.m_130259_();
        UUID khunId = buffer.m_130259_();
        int revision = buffer.m_130242_();
        // An unsigned byte reads as 0 to 255, so only the upper bound needs checking; for example,
        // 200 fails the check that follows.
        int cellIndex = buffer.readUnsignedByte();
        // Checking here keeps out-of-range values from reaching the constructor's
        // IllegalArgumentException during decode.
        if (revision < 0 || cellIndex >= 9) {
            // Netty/Forge treats this exception as an invalid payload.
            throw new DecoderException("Invalid Khun tic-tac-toe move payload");
        }
        return new KhunTicTacToeMoveC2S(nonce, khunId, revision, cellIndex);
    }

    public static void handle(KhunTicTacToeMoveC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            ServerPlayer player = context.getSender();
            // Admit the move intent before it is deferred to the server thread.
            if (player != null && FloorTwoKhunService.admitMoveIntent(player.m_20148_(), message)) {
                context.enqueueWork(() -> FloorTwoKhunService.move(player, message));
            }
        }
        context.setPacketHandled(true);
    }
}
