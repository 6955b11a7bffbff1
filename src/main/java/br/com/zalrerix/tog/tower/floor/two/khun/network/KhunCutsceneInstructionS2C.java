/*
 * Server-to-client packet that carries one camera instruction for a Khun cutscene. encode writes
 * the fields in a fixed order, and decode reads them back in the same order. An unknown reason id
 * or an instruction its own constructor rejects is turned into DecoderException. On the client,
 * handle passes the decoded instruction to KhunCutsceneClientInbox on the main thread.
 */
package br.com.zalrerix.tog.tower.floor.two.khun.network;

import br.com.zalrerix.tog.tower.floor.two.khun.KhunCutsceneClientInbox;
import br.com.zalrerix.tog.tower.floor.two.khun.KhunCutsceneEndReason;
import br.com.zalrerix.tog.tower.floor.two.khun.KhunCutsceneInstruction;

import io.netty.handler.codec.DecoderException;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/** One-direction camera instruction sent from the server to the client. */
public record KhunCutsceneInstructionS2C(KhunCutsceneInstruction instruction) {
    /**
     * Length cap for the reason id string, shared by encode and decode so both sides use the same
     * limit.
     */
    private static final int MAX_REASON_LENGTH = 32;

    public KhunCutsceneInstructionS2C {
        Objects.requireNonNull(instruction, "instruction");
    }

    /**
     * The field order here (active, nonce, entity network id, entity UUID, duration, reason) must
     * match the reads in decode exactly.
     */
    public static void encode(KhunCutsceneInstructionS2C message, FriendlyByteBuf buffer) {
        KhunCutsceneInstruction value = message.instruction;
        buffer.writeBoolean(value.active());
        buffer.m_130077_(value.nonce());
        buffer.m_130130_(value.cameraEntityNetworkId());
        buffer.m_130077_(value.cameraEntityUuid());
        buffer.m_130130_(value.durationTicks());
        buffer.m_130072_(value.reason().id(), MAX_REASON_LENGTH);
    }

    public static KhunCutsceneInstructionS2C decode(FriendlyByteBuf buffer) {
        boolean active = buffer.readBoolean();
        UUID nonce = buffer.m_130259_();
        int entityNetworkId = buffer.m_130242_();
        UUID entityUuid = buffer.m_130259_();
        int durationTicks = buffer.m_130242_();
        KhunCutsceneEndReason reason;
        // fromId throws IllegalArgumentException for an id it does not know, and that is rethrown
        // as a decode failure.
        try {
            reason = KhunCutsceneEndReason.fromId(buffer.m_130136_(MAX_REASON_LENGTH));
        } catch (IllegalArgumentException invalid) {
            throw new DecoderException("Invalid Khun cutscene end reason", invalid);
        }
        try {
            return new KhunCutsceneInstructionS2C(new KhunCutsceneInstruction(
                    active,
                    nonce,
                    entityNetworkId,
                    entityUuid,
                    durationTicks,
                    reason));
        } catch (IllegalArgumentException invalid) {
            // DecoderException is the Netty/Forge signal that this payload is invalid.
            throw new DecoderException("Invalid Khun cutscene instruction", invalid);
        }
    }

    public static void handle(KhunCutsceneInstructionS2C message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Runs only on the client side; the inbox is touched only inside enqueued work.
        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            context.enqueueWork(() -> KhunCutsceneClientInbox.accept(message.instruction));
        }
        context.setPacketHandled(true);
    }
}
