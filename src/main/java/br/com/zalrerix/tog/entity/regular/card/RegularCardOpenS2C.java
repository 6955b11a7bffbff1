/*
 * Carries a card offer from server to client: the session nonce and target entity, an expiry time,
 * the Regular's position, variant and three skill identifiers, its kill count and the squad size.
 * Decoding rebuilds the record through its validating constructor, and the client handler stores
 * the result in RegularCardClientInbox.
 */
package br.com.zalrerix.tog.entity.regular.card;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public record RegularCardOpenS2C(
        UUID nonce,
        UUID entityId,
        long expiresAtEpochMillis,
        ResourceLocation positionId,
        ResourceLocation variantId,
        ResourceLocation firstSkillId,
        ResourceLocation secondSkillId,
        ResourceLocation thirdSkillId,
        int kills,
        int squadSize
) {
    /**
     * Upper bound on the string length of each identifier, applied both when writing and when
     * reading.
     */
    private static final int MAX_ID_LENGTH = 256;

    public RegularCardOpenS2C {
        Objects.requireNonNull(nonce, "nonce");
        Objects.requireNonNull(entityId, "entityId");
        Objects.requireNonNull(positionId, "positionId");
        Objects.requireNonNull(variantId, "variantId");
        Objects.requireNonNull(firstSkillId, "firstSkillId");
        Objects.requireNonNull(secondSkillId, "secondSkillId");
        Objects.requireNonNull(thirdSkillId, "thirdSkillId");
        // kills must be 0 or more and squadSize between 1 and 3; since decode calls this
        // constructor, a packet carrying, say, squadSize 4 fails while being decoded.
        if (kills < 0 || squadSize < 1 || squadSize > 3) {
            throw new IllegalArgumentException("Invalid Regular card values");
        }
    }

    public static void encode(RegularCardOpenS2C message, FriendlyByteBuf buffer) {
        // Write order must mirror decode exactly: two UUIDs, the expiry long, five identifiers,
        // then kills and squadSize.
        buffer.m_130077_(message.nonce);
        buffer.m_130077_(message.entityId);
        buffer.writeLong(message.expiresAtEpochMillis);
        writeId(buffer, message.positionId);
        writeId(buffer, message.variantId);
        writeId(buffer, message.firstSkillId);
        writeId(buffer, message.secondSkillId);
        writeId(buffer, message.thirdSkillId);
        buffer.m_130130_(message.kills);
        buffer.m_130130_(message.squadSize);
    }

    public static RegularCardOpenS2C decode(FriendlyByteBuf buffer) {
        return new RegularCardOpenS2C(
                buffer.m_130259_(),
                buffer.m_130259_(),
                buffer.readLong(),
                readId(buffer),
                readId(buffer),
                readId(buffer),
                readId(buffer),
                readId(buffer),
                buffer.m_130242_(),
                buffer.m_130242_()
        );
    }

    public static void handle(RegularCardOpenS2C message, Supplier<NetworkEvent.Context> contextSupplier) {
        final NetworkEvent.Context context = contextSupplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            // Only messages travelling to the client are queued; the inbox keeps just the newest,
            // so a later offer replaces an unread one.
            context.enqueueWork(() -> RegularCardClientInbox.accept(message));
        }
        context.setPacketHandled(true);
    }

    private static void writeId(FriendlyByteBuf buffer, ResourceLocation id) {
        // Identifiers travel as their toString form, such as namespace:path, capped at
        // MAX_ID_LENGTH.
        buffer.m_130072_(id.toString(), MAX_ID_LENGTH);
    }

    private static ResourceLocation readId(FriendlyByteBuf buffer) {
        final ResourceLocation id = ResourceLocation.m_135820_(buffer.m_130136_(MAX_ID_LENGTH));
        // A null from m_135820_ means the text was not an acceptable identifier, and decoding is
        // aborted with DecoderException.
        if (id == null) {
            throw new DecoderException("Invalid ID in Regular card payload");
        }
        return id;
    }
}
