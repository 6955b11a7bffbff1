/*
 * Carries a client's request to cancel an administrative edit, identified by a nonce and the
 * revision the edit started from. encode and decode write and read those two fields in the same
 * order. handle forwards them to AdminCharacterService.cancel on the game thread, but only for
 * server-bound packets that have a player sender.
 */
package br.com.zalrerix.tog.admin.network;

import br.com.zalrerix.tog.admin.AdminCharacterService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Administrador cancela a edição em andamento. */
public record AdminMenuCancelC2S(UUID nonce, long baseRevision) {

    public static void encode(AdminMenuCancelC2S message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.nonce);
        buffer.m_130103_(message.baseRevision);
    }

    public static AdminMenuCancelC2S decode(FriendlyByteBuf buffer) {
        // Reads the fields in exactly the order encode writes them; swapping the two reads would
        // misread the stream.
        return new AdminMenuCancelC2S(buffer.m_130259_(), buffer.m_130258_());
    }

    public static void handle(AdminMenuCancelC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            ServerPlayer sender = context.getSender();
            if (sender != null) {
                context.enqueueWork(() -> AdminCharacterService.cancel(
                        sender.m_20148_(), message.nonce, message.baseRevision));
            }
        }
        context.setPacketHandled(true);
    }
}
