/*
 * Carries an administrator's proposed character change from client to server: a nonce, the
 * revision it is based on, five resource ids and exactly nine integer attributes. The compact
 * constructor checks that every field is non-null and that the attribute count is right before any
 * encoding happens. encode and decode share one fixed field order. handle passes the whole
 * message, with its sending player, to AdminCharacterService.commit on the game thread.
 */
package br.com.zalrerix.tog.admin.network;

import br.com.zalrerix.tog.admin.AdminCharacterService;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Proposta de mudança administrativa.
 *
 * <p>O payload limitado transporta os IDs escolhidos e os nove atributos.
 */
public record AdminMenuCommitC2S(UUID nonce, long baseRevision,
                                 ResourceLocation originId,
                                 ResourceLocation lineageId,
                                 ResourceLocation giftId,
                                 ResourceLocation primaryPositionId,
                                 ResourceLocation secondaryPositionId,
                                 List<Integer> attributes) {

    /**
     * Shared by writeId and readId, so the decoder refuses any id text longer than the encoder
     * would have written.
     */
    private static final int MAX_ID_LENGTH = 256;

    public AdminMenuCommitC2S {
        Objects.requireNonNull(nonce, "nonce");
        Objects.requireNonNull(originId, "originId");
        Objects.requireNonNull(lineageId, "lineageId");
        Objects.requireNonNull(giftId, "giftId");
        Objects.requireNonNull(primaryPositionId, "primaryPositionId");
        Objects.requireNonNull(secondaryPositionId, "secondaryPositionId");
        Objects.requireNonNull(attributes, "attributes");
        // List.copyOf makes an unmodifiable copy and throws on null elements, so later changes to
        // the caller's list cannot alter the message and every stored attribute is non-null.
        attributes = List.copyOf(attributes);
        if (attributes.size() != 9) {
            throw new IllegalArgumentException("Administrative commit requires nine attributes");
        }
    }

    public static void encode(AdminMenuCommitC2S message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.nonce);
        buffer.m_130103_(message.baseRevision);
        writeId(buffer, message.originId);
        writeId(buffer, message.lineageId);
        writeId(buffer, message.giftId);
        writeId(buffer, message.primaryPositionId);
        writeId(buffer, message.secondaryPositionId);
        // No count is written, so the wire format depends on the constructor having guaranteed
        // exactly nine values.
        message.attributes.forEach(buffer::m_130130_);
    }

    public static AdminMenuCommitC2S decode(FriendlyByteBuf buffer) {
        UUID nonce = buffer.m_130259_();
        long baseRevision = buffer.m_130258_();
        ResourceLocation origin = readId(buffer);
        ResourceLocation lineage = readId(buffer);
        ResourceLocation gift = readId(buffer);
        ResourceLocation primary = readId(buffer);
        ResourceLocation secondary = readId(buffer);
        List<Integer> attributes = new ArrayList<>(9);
        // Reads a fixed nine values to match encode, so the constructor's size check always passes
        // for decoded data.
        for (int index = 0;
                index < 9;
                index++) {
            attributes.add(buffer.m_130242_());
        }
        return new AdminMenuCommitC2S(nonce, baseRevision, origin, lineage, gift,
                primary, secondary, attributes);
    }

    public static void handle(AdminMenuCommitC2S message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Packets arriving in the wrong direction are acknowledged and dropped without touching
        // the service.
        if (context.getDirection() != NetworkDirection.PLAY_TO_SERVER) {
            context.setPacketHandled(true);
            return;
        }
        ServerPlayer sender = context.getSender();
        if (sender != null) {
            // Unlike cancel, the service receives the ServerPlayer itself rather than just its id.
            context.enqueueWork(() -> AdminCharacterService.commit(sender, message));
        }
        context.setPacketHandled(true);
    }

    private static void writeId(FriendlyByteBuf buffer, ResourceLocation id) {
        buffer.m_130072_(id.toString(), MAX_ID_LENGTH);
    }

    private static ResourceLocation readId(FriendlyByteBuf buffer) {
        ResourceLocation id = ResourceLocation.m_135820_(buffer.m_130136_(MAX_ID_LENGTH));
        // An unparsable id aborts decoding with a DecoderException instead of building a record,
        // whose constructor would reject the null anyway.
        if (id == null) {
            throw new DecoderException(
                    "Invalid ID in administrative commit");
        }
        return id;
    }
}
