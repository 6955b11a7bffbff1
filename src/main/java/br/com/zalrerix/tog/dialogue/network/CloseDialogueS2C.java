/*
 * Carries a sequence id from server to client and, on the client's main thread, asks the dialogue
 * handler to close the screen only if it still shows that sequence. Encoding and decoding both cap
 * the id at 256, so the two must change together.
 */
package br.com.zalrerix.tog.dialogue.network;

import br.com.zalrerix.tog.client.dialogue.CinematicDialogueClientHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client. Closes the dialogue screen, but only when it still
 * shows the expected sequence.
 */
public record CloseDialogueS2C(String expectedSequenceId) {

    public void encode(FriendlyByteBuf buf) {
        // 256 matches DialogueSequence's MAX_UTF_LENGTH.
        buf.m_130072_(expectedSequenceId, 256);
    }

    public static CloseDialogueS2C decode(FriendlyByteBuf buf) {
        return new CloseDialogueS2C(buf.m_130136_(256));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // enqueueWork moves the close off the network thread, and the Dist check keeps the client
        // handler from running on a dedicated server.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                CinematicDialogueClientHandler.handleCloseDialogue(expectedSequenceId)));
        c.setPacketHandled(true);
    }
}
