/*
 * Carries one TowerPlayerSnapshot from server to client as a single packet. encode writes the
 * snapshot's fields in a fixed sequence, and decode reads them back in that same sequence. A field
 * added, removed or reordered in one method must be mirrored in the other, or every later field is
 * misread. decode also enforces limits that encode does not check: at most 8 innate gifts, at most
 * 16 destiny candidates, exactly 9 attributes, no duplicate IDs and only recognised enum IDs.
 * handle then passes the decoded snapshot to TowerPlayerSnapshotInbox through the network
 * context's work queue.
 */
package br.com.zalrerix.tog.network;

import br.com.zalrerix.tog.character.InvitationState;
import br.com.zalrerix.tog.character.StoryStage;
import br.com.zalrerix.tog.character.TowerPlayerSnapshot;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sends a Tower player snapshot from the server to the client.
 */
public record TowerPlayerSnapshotS2C(TowerPlayerSnapshot snapshot) {
    /**
     * Length limit for each resource ID string, passed identically on the write and read side of
     * every ID.
     */
    private static final int MAX_ID_LENGTH = 256;
    private static final int MAX_ENUM_ID_LENGTH = 64;

    /**
     * Rejects a null snapshot at construction, so encode and handle can use message.snapshot()
     * without checking it.
     */
    public TowerPlayerSnapshotS2C {
        Objects.requireNonNull(snapshot, "snapshot");
    }

    public static void encode(TowerPlayerSnapshotS2C message, FriendlyByteBuf buffer) {
        TowerPlayerSnapshot snapshot = message.snapshot();
        buffer.m_130077_(snapshot.playerId());
        buffer.m_130130_(snapshot.dataVersion());
        buffer.m_130103_(snapshot.syncRevision());
        buffer.writeBoolean(snapshot.characterLocked());
        buffer.writeBoolean(snapshot.adminAuthored());
        // Enum values travel as their id() strings, which readInvitationState and readStoryStage
        // map back and verify.
        buffer.m_130072_(snapshot.invitationState().id(), MAX_ENUM_ID_LENGTH);
        buffer.m_130072_(snapshot.storyStage().id(), MAX_ENUM_ID_LENGTH);
        buffer.writeBoolean(snapshot.invitationIssued());
        writeOptionalId(buffer, snapshot.originId());
        buffer.writeBoolean(snapshot.originLocked());
        buffer.writeBoolean(snapshot.originRevealed());
        writeOptionalId(buffer, snapshot.lineageId());
        // Each list is sent as a count followed by that many ID strings; an empty list sends only
        // a count of 0.
        buffer.m_130130_(snapshot.innateGiftIds().size());
        for (ResourceLocation giftId : snapshot.innateGiftIds()) {
            buffer.m_130072_(giftId.toString(), MAX_ID_LENGTH);
        }
        buffer.m_130130_(snapshot.destinyCandidateIds().size());
        for (ResourceLocation candidateId : snapshot.destinyCandidateIds()) {
            buffer.m_130072_(candidateId.toString(), MAX_ID_LENGTH);
        }
        writeOptionalId(buffer, snapshot.selectedDestinyId());
        writeOptionalId(buffer, snapshot.primaryPositionId());
        writeOptionalId(buffer, snapshot.secondaryPositionId());
        // A snapshot sent here must hold exactly 9 attributes, because decode rejects any other
        // count.
        buffer.m_130130_(snapshot.attributes().size());
        for (int value : snapshot.attributes()) {
            buffer.m_130130_(value);
        }
        // These four trailing fields are read back inline inside the TowerPlayerSnapshot
        // constructor call in decode, in this same order.
        buffer.m_130130_(snapshot.unspentAttributePoints());
        buffer.writeBoolean(snapshot.overworldTowerPowersUnlocked());
        buffer.m_130103_(snapshot.generalXp());
        buffer.m_130130_(snapshot.rank());
    }

    public static TowerPlayerSnapshotS2C decode(FriendlyByteBuf buffer) {
        try {
            UUID playerId = buffer.m_130259_();
            int dataVersion = buffer.m_130242_();
            long syncRevision = buffer.m_130258_();
            boolean characterLocked = buffer.readBoolean();
            boolean adminAuthored = buffer.readBoolean();
            InvitationState invitationState = readInvitationState(buffer);
            StoryStage storyStage = readStoryStage(buffer);
            boolean invitationIssued = buffer.readBoolean();
            Optional<ResourceLocation> originId = readOptionalId(buffer);
            boolean originLocked = buffer.readBoolean();
            boolean originRevealed = buffer.readBoolean();
            Optional<ResourceLocation> lineageId = readOptionalId(buffer);
            int giftCount = buffer.m_130242_();
            // A negative or oversized count is rejected before any list is sized from it; for
            // example, a gift count of 9 fails here.
            if (giftCount < 0 || giftCount > 8) {
                throw new DecoderException("Invalid Tower innate gift count");
            }
            List<ResourceLocation> innateGiftIds = readUniqueIds(buffer, giftCount, "gift");
            int destinyCount = buffer.m_130242_();
            if (destinyCount < 0 || destinyCount > 16) {
                throw new DecoderException("Invalid Tower destiny candidate count");
            }
            // This applies the same rule as readUniqueIds, inlined with its own message; for
            // example, candidates [a, b, a] fail on the third entry because contains finds a.
            List<ResourceLocation> destinyCandidateIds = new ArrayList<>(destinyCount);
            for (int index = 0; index < destinyCount; index++) {
                ResourceLocation candidateId = ResourceLocation.m_135820_(buffer.m_130136_(MAX_ID_LENGTH));
                if (candidateId == null || destinyCandidateIds.contains(candidateId)) {
                    throw new DecoderException("Invalid or duplicated Tower destiny candidate ID");
                }
                destinyCandidateIds.add(candidateId);
            }
            Optional<ResourceLocation> selectedDestinyId = readOptionalId(buffer);
            Optional<ResourceLocation> primaryPositionId = readOptionalId(buffer);
            Optional<ResourceLocation> secondaryPositionId = readOptionalId(buffer);
            int attributeCount = buffer.m_130242_();
            if (attributeCount != 9) {
                throw new DecoderException("Tower snapshot must contain exactly nine attributes");
            }
            List<Integer> attributes = new ArrayList<>(attributeCount);
            for (int index = 0; index < attributeCount; index++) {
                attributes.add(buffer.m_130242_());
            }
            // The last four constructor arguments are read inline, and Java evaluates arguments
            // left to right. They are therefore consumed in the order encode wrote them: unspent
            // points, the boolean, general XP, then rank.
            TowerPlayerSnapshot snapshot = new TowerPlayerSnapshot(playerId, dataVersion, syncRevision,
                    characterLocked, adminAuthored, invitationState, storyStage,
                    invitationIssued, originId, originLocked, originRevealed, lineageId,
                    innateGiftIds, destinyCandidateIds, selectedDestinyId,
                    primaryPositionId, secondaryPositionId, attributes, buffer.m_130242_(),
                    buffer.readBoolean(), buffer.m_130258_(), buffer.m_130242_());
            return new TowerPlayerSnapshotS2C(snapshot);
        } catch (IllegalArgumentException exception) {
            throw new DecoderException("Invalid Tower player snapshot", exception);
        }
    }

    public static void handle(TowerPlayerSnapshotS2C message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // A message arriving in any direction other than PLAY_TO_CLIENT is marked handled and
        // dropped without touching the inbox. A client-bound message goes through enqueueWork, so
        // accept runs on the main thread rather than the network thread.
        if (context.getDirection() != NetworkDirection.PLAY_TO_CLIENT) {
            context.setPacketHandled(true);
            return;
        }
        context.enqueueWork(() -> TowerPlayerSnapshotInbox.accept(message.snapshot()));
        context.setPacketHandled(true);
    }

    private static void writeOptionalId(FriendlyByteBuf buffer, Optional<ResourceLocation> id) {
        // Writes a presence boolean first and the ID string only when present; readOptionalId
        // reads that boolean to know whether a string follows.
        buffer.writeBoolean(id.isPresent());
        id.ifPresent(value -> buffer.m_130072_(value.toString(), MAX_ID_LENGTH));
    }

    private static Optional<ResourceLocation> readOptionalId(FriendlyByteBuf buffer) {
        // A false flag yields Optional.empty() without reading further. A true flag followed by
        // text for which m_135820_ returns null throws.
        if (!buffer.readBoolean()) {
            return Optional.empty();
        }
        ResourceLocation id = ResourceLocation.m_135820_(buffer.m_130136_(MAX_ID_LENGTH));
        if (id == null) {
            throw new DecoderException("Invalid ResourceLocation in Tower snapshot");
        }
        return Optional.of(id);
    }

    /**
     * Reads count IDs in order and rejects a null parse or a repeat. contains is a linear scan,
     * which the caller's cap of 8 keeps small. A count of 0 returns an empty list without reading.
     */
    private static List<ResourceLocation> readUniqueIds(FriendlyByteBuf buffer, int count, String fieldName) {
        List<ResourceLocation> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            ResourceLocation id = ResourceLocation.m_135820_(buffer.m_130136_(MAX_ID_LENGTH));
            if (id == null || values.contains(id)) {
                throw new DecoderException("Invalid or duplicated Tower " + fieldName + " ID");
            }
            values.add(id);
        }
        return values;
    }

    /**
     * Accepts the string only when fromId resolves it to a value whose id() equals it exactly, so
     * text resolving to some other value is rejected rather than accepted as that value.
     */
    private static InvitationState readInvitationState(FriendlyByteBuf buffer) {
        String raw = buffer.m_130136_(MAX_ENUM_ID_LENGTH);
        InvitationState value = InvitationState.fromId(raw);
        if (!value.id().equals(raw)) {
            throw new DecoderException("Invalid Tower invitation state");
        }
        return value;
    }

    private static StoryStage readStoryStage(FriendlyByteBuf buffer) {
        String raw = buffer.m_130136_(MAX_ENUM_ID_LENGTH);
        StoryStage value = StoryStage.fromId(raw);
        if (!value.id().equals(raw)) {
            throw new DecoderException("Invalid Tower story stage");
        }
        return value;
    }
}
