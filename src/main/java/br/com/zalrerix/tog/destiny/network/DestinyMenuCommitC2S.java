/*
 * Client-to-server message carrying the player's final Destiny pick: menu nonce, base revision,
 * chosen candidate ID and two Position IDs. Decoding rejects malformed IDs before the record is
 * built. Handling queues the whole message for DestinyService.commit on the main thread. Nothing
 * here checks the IDs against any catalog.
 */
package br.com.zalrerix.tog.destiny.network;

import br.com.zalrerix.tog.destiny.DestinyService;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * The complete client choice: menu nonce, revision, chosen card ID and both Positions.
 * It is still untrusted and is handed to the server's Destiny service for validation.
 */
public record DestinyMenuCommitC2S(
        UUID nonce,
        long baseRevision,
        ResourceLocation candidateId,
        ResourceLocation primaryPositionId,
        ResourceLocation secondaryPositionId) {
    /**
     * Caps each ID string on both write and read, so a longer string in the payload fails to
     * decode.
     */
    private static final int MAX_ID_LENGTH = 256;

    /**
     * Rejects null parts, which also guards locally built messages before encode calls toString on
     * their IDs.
     */
    public DestinyMenuCommitC2S {
        Objects.requireNonNull(nonce, "nonce");
        Objects.requireNonNull(candidateId, "candidateId");
        Objects.requireNonNull(primaryPositionId, "primaryPositionId");
        Objects.requireNonNull(secondaryPositionId, "secondaryPositionId");
    }

    /**
     * Write order must match decode's read order: nonce, revision, candidate, primary, secondary.
     */
    public static void encode(DestinyMenuCommitC2S message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.nonce);
        buffer.m_130103_(message.baseRevision);
        writeId(buffer, message.candidateId);
        writeId(buffer, message.primaryPositionId);
        writeId(buffer, message.secondaryPositionId);
    }

    public static DestinyMenuCommitC2S decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the three readId calls consume candidate,
        // primary and secondary in the order they were written.
        return new DestinyMenuCommitC2S(
                buffer.m_130259_(), buffer.m_130258_(), readId(buffer), readId(buffer), readId(buffer));
    }

    public static void handle(DestinyMenuCommitC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            ServerPlayer sender = context.getSender();
            if (sender != null) context.enqueueWork(() -> DestinyService.commit(sender, message));
        }
        context.setPacketHandled(true);
    }

    private static void writeId(FriendlyByteBuf buffer, ResourceLocation id) {
        buffer.m_130072_(id.toString(), MAX_ID_LENGTH);
    }

    private static ResourceLocation readId(FriendlyByteBuf buffer) {
        ResourceLocation id = ResourceLocation.m_135820_(buffer.m_130136_(MAX_ID_LENGTH));
        // A null result means the string did not parse. It becomes a DecoderException, so the
        // packet fails instead of carrying a null ID.
        if (id == null) throw new DecoderException("Invalid ID in Destiny commit payload");
        return id;
    }
}
