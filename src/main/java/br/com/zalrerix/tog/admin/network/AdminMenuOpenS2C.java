/*
 * Carries a snapshot of the target character from server to client so the administrative menu can
 * open. The snapshot holds a nonce, the target's id and name, the revision the edit is based on,
 * an expiry time, five resource ids and nine integer attributes. The compact constructor checks
 * nulls, the name length and the attribute count, so only valid snapshots are encoded. encode and
 * decode must keep the same field order. handle hands decoded messages to
 * AdminClientInbox.acceptOpen on the client's game thread, and only when the packet is
 * client-bound.
 */
package br.com.zalrerix.tog.admin.network;

import br.com.zalrerix.tog.admin.AdminClientInbox;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Estado do personagem-alvo enviado ao cliente para abrir o menu administrativo.
 *
 * <p>O payload não carrega descrições nem registries, apenas IDs e valores.
 */
public record AdminMenuOpenS2C(UUID nonce, UUID targetId, String targetName,
                               long baseRevision, long expiresAtEpochMillis,
                               ResourceLocation originId,
                               ResourceLocation lineageId,
                               ResourceLocation giftId,
                               ResourceLocation primaryPositionId,
                               ResourceLocation secondaryPositionId,
                               List<Integer> attributes) {

    private static final int MAX_ID_LENGTH = 256;
    /**
     * Enforced in three places: the constructor, the write in encode and the read in decode. A
     * name of 65 characters fails in the constructor before it reaches the buffer.
     */
    private static final int MAX_NAME_LENGTH = 64;

    public AdminMenuOpenS2C {
        Objects.requireNonNull(nonce, "nonce");
        Objects.requireNonNull(targetId, "targetId");
        Objects.requireNonNull(targetName, "targetName");
        Objects.requireNonNull(originId, "originId");
        Objects.requireNonNull(lineageId, "lineageId");
        Objects.requireNonNull(giftId, "giftId");
        Objects.requireNonNull(primaryPositionId, "primaryPositionId");
        Objects.requireNonNull(secondaryPositionId, "secondaryPositionId");
        Objects.requireNonNull(attributes, "attributes");
        // Copied into an unmodifiable list, which also rejects null elements, so the record cannot
        // be changed through the caller's list.
        attributes = List.copyOf(attributes);
        if (targetName.length() > MAX_NAME_LENGTH
                || attributes.size() != 9) {
            throw new IllegalArgumentException("Invalid administrative menu payload");
        }
    }

    public static void encode(AdminMenuOpenS2C message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.nonce);
        buffer.m_130077_(message.targetId);
        buffer.m_130072_(message.targetName, MAX_NAME_LENGTH);
        buffer.m_130103_(message.baseRevision);
        // The expiry goes out as a plain fixed-width long rather than through the method used for
        // baseRevision, and decode reads it back with readLong at the same position.
        buffer.writeLong(message.expiresAtEpochMillis);
        writeId(buffer, message.originId);
        writeId(buffer, message.lineageId);
        writeId(buffer, message.giftId);
        writeId(buffer, message.primaryPositionId);
        writeId(buffer, message.secondaryPositionId);
        message.attributes.forEach(buffer::m_130130_);
    }

    public static AdminMenuOpenS2C decode(FriendlyByteBuf buffer) {
        UUID nonce = buffer.m_130259_();
        UUID target = buffer.m_130259_();
        String targetName = buffer.m_130136_(MAX_NAME_LENGTH);
        long baseRevision = buffer.m_130258_();
        long expiresAt = buffer.readLong();
        ResourceLocation origin = readId(buffer);
        ResourceLocation lineage = readId(buffer);
        ResourceLocation gift = readId(buffer);
        ResourceLocation primary = readId(buffer);
        ResourceLocation secondary = readId(buffer);
        List<Integer> attributes = new ArrayList<>(9);
        for (int index = 0;
                index < 9;
                index++) {
            // Exactly nine values are read because encode writes no count; a message with a
            // different count could not have been built on the sending side.
            attributes.add(buffer.m_130242_());
        }
        return new AdminMenuOpenS2C(nonce, target, targetName, baseRevision,
                expiresAt, origin, lineage, gift, primary, secondary, attributes);
    }

    public static void handle(AdminMenuOpenS2C message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Server-bound copies are acknowledged but never delivered to the inbox.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> AdminClientInbox.acceptOpen(message));
        }
        context.setPacketHandled(true);
    }

    private static void writeId(FriendlyByteBuf buffer, ResourceLocation id) {
        buffer.m_130072_(id.toString(), MAX_ID_LENGTH);
    }

    private static ResourceLocation readId(FriendlyByteBuf buffer) {
        ResourceLocation id = ResourceLocation.m_135820_(buffer.m_130136_(MAX_ID_LENGTH));
        // Rejects an id whose text does not parse, which fails the whole decode.
        if (id == null) {
            throw new DecoderException(
                    "Invalid ID in administrative menu payload");
        }
        return id;
    }
}
