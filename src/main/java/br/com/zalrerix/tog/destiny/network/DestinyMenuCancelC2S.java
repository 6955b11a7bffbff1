/*
 * Client-to-server request to back out of an open Destiny menu. It is identified by the menu nonce
 * and the revision the menu was opened on. On the server it is queued to the main thread, which
 * passes the sender's UUID and both values to DestinyService.cancel.
 */
package br.com.zalrerix.tog.destiny.network;

import br.com.zalrerix.tog.destiny.DestinyService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Backs out of an unconfirmed Destiny preview with the server's menu nonce and revision. */
public record DestinyMenuCancelC2S(UUID nonce, long baseRevision) {
    /**
     * Field order must match the read order in decode: nonce first, then revision.
     */
    public static void encode(DestinyMenuCancelC2S message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.nonce);
        buffer.m_130103_(message.baseRevision);
    }

    public static DestinyMenuCancelC2S decode(FriendlyByteBuf buffer) {
        return new DestinyMenuCancelC2S(buffer.m_130259_(), buffer.m_130258_());
    }

    public static void handle(DestinyMenuCancelC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Packets arriving in the other direction, or with no sending player, are ignored but
        // still marked handled.
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            ServerPlayer sender = context.getSender();
            if (sender != null) {
                // enqueueWork defers the call so DestinyService runs on the main game thread
                // rather than the network thread.
                context.enqueueWork(() -> DestinyService.cancel(sender.m_20148_(), message.nonce, message.baseRevision));
            }
        }
        context.setPacketHandled(true);
    }
}
