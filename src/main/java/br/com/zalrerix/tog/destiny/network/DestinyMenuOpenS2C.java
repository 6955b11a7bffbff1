/*
 * Server-to-client message that opens the Destiny selection menu. It carries exactly three
 * candidate cards plus the nonce and revision that cancel and commit messages send back, an expiry
 * time and the origin. The constructor and decode both enforce three cards with distinct IDs. Each
 * card is written as four IDs, a rarity and nine attribute integers. decode reads the same layout
 * back, and the result goes to DestinyClientInbox on the client thread.
 */
package br.com.zalrerix.tog.destiny.network;

import br.com.zalrerix.tog.destiny.DestinyCandidate;
import br.com.zalrerix.tog.destiny.DestinyClientInbox;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** Carries the immutable three-card list for one pending selection. */
public record DestinyMenuOpenS2C(
        UUID nonce, long baseRevision, long expiresAtEpochMillis, ResourceLocation originId,
        List<DestinyCandidate> candidates) {
    private static final int MAX_ID_LENGTH = 256;

    public DestinyMenuOpenS2C {
        Objects.requireNonNull(nonce, "nonce");
        Objects.requireNonNull(originId, "originId");
        // Copies into an unmodifiable list so later changes to the caller's list cannot alter the
        // message.
        candidates = List.copyOf(Objects.requireNonNull(candidates, "candidates"));
        // Rejects a negative revision, any count other than three, and repeated card IDs; for
        // example, two cards sharing an ID give a distinct count of 2.
        if (baseRevision < 0L || candidates.size() != 3
                || candidates.stream().map(DestinyCandidate::id).distinct().count() != 3L) {
            throw new IllegalArgumentException("A Destiny menu requires three unique persisted cards");
        }
    }

    public static void encode(DestinyMenuOpenS2C message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.nonce);
        buffer.m_130103_(message.baseRevision);
        // The expiry is written and read with writeLong/readLong on both sides.
        buffer.writeLong(message.expiresAtEpochMillis);
        writeId(buffer, message.originId);
        // The count is written even though it is always three, and decode checks it before reading
        // any card.
        buffer.m_130130_(message.candidates.size());
        for (DestinyCandidate candidate : message.candidates) {
            writeId(buffer, candidate.id());
            writeId(buffer, candidate.lineageId());
            writeId(buffer, candidate.giftId());
            writeId(buffer, candidate.shinsooQualityId());
            buffer.m_130130_(candidate.rarity());
            // Writes the attribute values in list order. decode reads exactly nine back, so the
            // list must hold nine values for the layout to line up.
            candidate.attributes().forEach(buffer::m_130130_);
        }
    }

    public static DestinyMenuOpenS2C decode(FriendlyByteBuf buffer) {
        UUID nonce = buffer.m_130259_();
        long revision = buffer.m_130258_();
        long expiresAt = buffer.readLong();
        ResourceLocation origin = readId(buffer);
        int count = buffer.m_130242_();
        // Checks the count before reading any card, so a wrong count is refused immediately.
        if (count != 3) throw new DecoderException("A Destiny menu must contain exactly three cards");
        List<DestinyCandidate> candidates = new ArrayList<>(count);
        Set<ResourceLocation> ids = new HashSet<>();
        for (int card = 0; card < count; card++) {
            ResourceLocation id = readId(buffer), lineage = readId(buffer), gift = readId(buffer), quality = readId(buffer);
            int rarity = buffer.m_130242_(); List<Integer> attributes = new ArrayList<>(9);
            for (int index = 0; index < 9; index++) attributes.add(buffer.m_130242_());
            // Repeated IDs are caught here as well as in the constructor, so decoding fails with a
            // DecoderException.
            if (!ids.add(id)) throw new DecoderException("Duplicated Destiny card ID");
            // Wraps DestinyCandidate's own validation failure as a DecoderException, so a bad card
            // is treated like any other decoding error.
            try {
                candidates.add(new DestinyCandidate(id, lineage, gift, quality, rarity, attributes));
            } catch (IllegalArgumentException exception) {
                throw new DecoderException("Invalid Destiny card", exception);
            }
        }
        return new DestinyMenuOpenS2C(nonce, revision, expiresAt, origin, candidates);
    }

    public static void handle(DestinyMenuOpenS2C message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Only server-to-client packets are acted on; the inbox update runs on the client main
        // thread through enqueueWork.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> DestinyClientInbox.acceptOpen(message));
        }
        context.setPacketHandled(true);
    }

    private static void writeId(FriendlyByteBuf buffer, ResourceLocation id) {
        buffer.m_130072_(id.toString(), MAX_ID_LENGTH);
    }

    private static ResourceLocation readId(FriendlyByteBuf buffer) {
        ResourceLocation id = ResourceLocation.m_135820_(buffer.m_130136_(MAX_ID_LENGTH));
        if (id == null) throw new DecoderException("Invalid ID in Destiny menu payload");
        return id;
    }
}
