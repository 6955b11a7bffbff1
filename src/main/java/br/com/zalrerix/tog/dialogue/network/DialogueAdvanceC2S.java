package br.com.zalrerix.tog.dialogue.network;

import br.com.zalrerix.tog.tower.floor.one.dialogue.FloorOneDialogueService;
import br.com.zalrerix.tog.tower.floor.two.dialogue.FloorTwoDialogueService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server. Reports that a dialogue step has been completed, or that
 * the whole sequence has finished. The floor two service gets the first
 * chance to handle it; otherwise the floor one service does.
 */
public record DialogueAdvanceC2S(String sequenceId, int completedStep, boolean finished) {

    public void encode(FriendlyByteBuf buf) {
        // 256 matches DialogueSequence's MAX_UTF_LENGTH and must stay equal to it on both sides of
        // the connection.
        buf.m_130072_(sequenceId, 256);
        buf.m_130130_(completedStep);
        buf.writeBoolean(finished);
    }

    public static DialogueAdvanceC2S decode(FriendlyByteBuf buf) {
        String id = buf.m_130136_(256);
        // The step index is not range-checked here, so the handling services receive any int the
        // client sends.
        int step = buf.m_130242_();
        boolean finished = buf.readBoolean();
        return new DialogueAdvanceC2S(id, step, finished);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        ServerPlayer player = c.getSender();
        // A packet with no sender is dropped without doing any work, but it is still marked as
        // handled.
        if (player != null) {
            c.enqueueWork(() -> {
                // Floor one handles the packet only if the floor two service returns false.
                if (!FloorTwoDialogueService
                        .handleDialogueCompletion(
                                player, sequenceId, completedStep, finished)) {
                    FloorOneDialogueService.handleDialogueCompletion(
                            player, sequenceId, completedStep, finished);
                }
            });
        }
        c.setPacketHandled(true);
    }
}
