/*
 * Client-to-server packet that asks the server to abort a Khun cutscene, identified by its nonce.
 * encode and decode carry just that one UUID. On the server, handle first admits the intent by the
 * sender's UUID, and only an admitted request queues abortKhunCarry on the server thread.
 */
package br.com.zalrerix.tog.tower.floor.two.khun.network;

import br.com.zalrerix.tog.tower.floor.two.FloorTwoKhunService;
import br.com.zalrerix.tog.tower.floor.two.FloorTwoShinsooTestService;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Abort request from the affected client. */
public record KhunCutsceneAbortC2S(UUID nonce) {
    /**
     * A null nonce is refused here, so decode and handle never see one.
     */
    public KhunCutsceneAbortC2S {
        Objects.requireNonNull(nonce, "nonce");
    }

    public static void encode(KhunCutsceneAbortC2S message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.nonce);
    }

    public static KhunCutsceneAbortC2S decode(FriendlyByteBuf buffer) {
        return new KhunCutsceneAbortC2S(buffer.m_130259_());
    }

    public static void handle(KhunCutsceneAbortC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // A packet arriving in the other direction is ignored but still marked as handled.
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            ServerPlayer player = context.getSender();
            // Admit the abort intent before it can enqueue work for the server thread.
            if (player != null && FloorTwoKhunService.admitCutsceneAbortIntent(player.m_20148_())) {
                context.enqueueWork(() -> FloorTwoShinsooTestService.abortKhunCarry(player, message.nonce));
            }
        }
        context.setPacketHandled(true);
    }
}
