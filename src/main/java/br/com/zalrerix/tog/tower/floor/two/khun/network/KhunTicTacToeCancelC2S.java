/*
 * Client-to-server packet asking the server to close a Khun minigame session, identified by both
 * nonce and Khun id. The two UUIDs travel in declaration order. On the server, handle enqueues
 * FloorTwoKhunService.cancel only after admitCancelIntent accepts the sender's UUID together with
 * the message.
 */
package br.com.zalrerix.tog.tower.floor.two.khun.network;

import br.com.zalrerix.tog.tower.floor.two.FloorTwoKhunService;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Requests closing a server-owned Khun minigame session. */
public record KhunTicTacToeCancelC2S(UUID nonce, UUID khunId) {
    /**
     * Both ids are required, so a cancel can never target a session without a nonce or a Khun id.
     */
    public KhunTicTacToeCancelC2S {
        Objects.requireNonNull(nonce, "nonce");
        Objects.requireNonNull(khunId, "khunId");
    }

    public static void encode(KhunTicTacToeCancelC2S message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.nonce);
        buffer.m_130077_(message.khunId);
    }

    public static KhunTicTacToeCancelC2S decode(FriendlyByteBuf buffer) {
        return new KhunTicTacToeCancelC2S(buffer.m_130259_(), buffer.m_130259_());
    }

    public static void handle(KhunTicTacToeCancelC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            ServerPlayer player = context.getSender();
            // Admission runs on the network thread before any work is queued, so a rejected intent
            // never reaches the server thread.
            if (player != null && FloorTwoKhunService.admitCancelIntent(player.m_20148_(), message)) {
                context.enqueueWork(() -> FloorTwoKhunService.cancel(player, message));
            }
        }
        context.setPacketHandled(true);
    }
}
