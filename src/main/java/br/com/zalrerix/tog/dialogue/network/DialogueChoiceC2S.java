/*
 * Carries a player's branching choice (sequence id, step index and choice id) from client to
 * server and routes it to the dialogue services on the server thread. The services are tried in a
 * fixed order, and the first that returns true claims the choice. Floor one is called last, and
 * its result is not checked.
 */
package br.com.zalrerix.tog.dialogue.network;

import br.com.zalrerix.tog.entry.RachelEntryService;
import br.com.zalrerix.tog.tower.floor.one.dialogue.FloorOneDialogueService;
import br.com.zalrerix.tog.tower.floor.two.dialogue.FloorTwoDialogueService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server. Sent when the player commits to a branching choice
 * inside a dialogue step.
 */
public record DialogueChoiceC2S(String sequenceId, int stepIndex, String choiceId) {
    /**
     * Bound applied to both ids when writing and reading.
     */
    private static final int MAX_ID_LENGTH = 256;

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(sequenceId, MAX_ID_LENGTH);
        // stepIndex travels between the two ids; decode reads the three fields in this same order.
        buf.m_130130_(stepIndex);
        buf.m_130072_(choiceId, MAX_ID_LENGTH);
    }

    public static DialogueChoiceC2S decode(FriendlyByteBuf buf) {
        return new DialogueChoiceC2S(
                buf.m_130136_(MAX_ID_LENGTH), buf.m_130242_(),
                buf.m_130136_(MAX_ID_LENGTH));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        ServerPlayer player = c.getSender();
        // A packet without a sending player queues no work but is still marked handled below.
        if (player != null) {
            c.enqueueWork(() -> {
                // Floor two, then the Rachel entry, then floor one as fallback.
                if (FloorTwoDialogueService
                        .handleDialogueChoice(
                                player, sequenceId, stepIndex, choiceId)
                        || RachelEntryService
                        .handleDialogueChoice(
                                player, sequenceId, stepIndex, choiceId)) {
                    // Because || short-circuits, the Rachel entry service never sees a choice that
                    // floor two already claimed, and neither claim reaches floor one.
                    return;
                }
                FloorOneDialogueService.handleDialogueChoice(
                        player, sequenceId, stepIndex, choiceId);
            });
        }
        c.setPacketHandled(true);
    }
}
