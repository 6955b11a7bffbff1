/*
 * Carries a player's answer to a card offer from client to server and hands it to
 * RegularCardService.decide on the server's work queue.
 */
package br.com.zalrerix.tog.entity.regular.card;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record RegularCardDecisionC2S(UUID nonce, UUID entityId, boolean spare) {
    public RegularCardDecisionC2S {
        Objects.requireNonNull(nonce, "nonce");
        Objects.requireNonNull(entityId, "entityId");
    }

    /**
     * Field order here must match decode: nonce, entityId, then spare.
     */
    public static void encode(RegularCardDecisionC2S message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.nonce);
        buffer.m_130077_(message.entityId);
        buffer.writeBoolean(message.spare);
    }

    public static RegularCardDecisionC2S decode(FriendlyByteBuf buffer) {
        return new RegularCardDecisionC2S(buffer.m_130259_(), buffer.m_130259_(), buffer.readBoolean());
    }

    public static void handle(RegularCardDecisionC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        final NetworkEvent.Context context = contextSupplier.get();
        // Messages arriving in any other direction, or with no sending player, are dropped, yet
        // still marked handled below.
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            final ServerPlayer sender = context.getSender();
            if (sender != null) {
                // enqueueWork defers decide onto the server's main thread instead of running it
                // inside the network handler.
                context.enqueueWork(() -> RegularCardService.decide(sender, message));
            }
        }
        context.setPacketHandled(true);
    }
}
