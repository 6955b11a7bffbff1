package br.com.zalrerix.tog.dialogue.network;

import br.com.zalrerix.tog.entry.RachelEntryService;
import br.com.zalrerix.tog.tower.floor.one.dialogue.FloorOneDialogueService;
import br.com.zalrerix.tog.tower.floor.two.dialogue.FloorTwoDialogueService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server. Sent when the player closes a dialogue before its end.
 */
public record DialogueCancelC2S(String sequenceId) {

    public void encode(FriendlyByteBuf buf) {
        // 256 matches DialogueSequence's MAX_UTF_LENGTH.
        buf.m_130072_(sequenceId, 256);
    }

    /**
     * The 256 bound must equal the one in encode, so an id longer than that cannot be decoded
     * here.
     */
    public static DialogueCancelC2S decode(FriendlyByteBuf buf) {
        return new DialogueCancelC2S(buf.m_130136_(256));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // Work is queued only when a sending player is known; the packet is marked handled either
        // way.
        ServerPlayer player = c.getSender();
        if (player != null) {
            c.enqueueWork(() -> {
                // Floor two, then the Rachel entry, then floor one, as choices are routed.
                if (FloorTwoDialogueService.handleDialogueCancel(player, sequenceId)
                        || RachelEntryService.handleDialogueCancel(player, sequenceId)) {
                    return;
                }
                // Floor one sees the cancel only when neither earlier handler returned true;
                // Rachel is not asked once floor two has claimed it.
                FloorOneDialogueService.handleDialogueCancel(player, sequenceId);
            });
        }
        c.setPacketHandled(true);
    }
}
