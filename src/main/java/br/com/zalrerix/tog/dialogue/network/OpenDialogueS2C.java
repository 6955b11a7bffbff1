/*
 * Carries a whole dialogue sequence from server to client and hands it to the client dialogue
 * handler on the main thread. DialogueSequence.Sequence owns the wire format, so encode and decode
 * here only delegate to it and stay in step automatically.
 */
package br.com.zalrerix.tog.dialogue.network;

import br.com.zalrerix.tog.client.dialogue.CinematicDialogueClientHandler;
import br.com.zalrerix.tog.dialogue.DialogueSequence;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client. Opens the cinematic dialogue screen for a whole
 * sequence; the sequence bounds its own encoding.
 */
public record OpenDialogueS2C(DialogueSequence.Sequence sequence) {

    public void encode(FriendlyByteBuf buf) {
        sequence.encode(buf);
    }

    public static OpenDialogueS2C decode(FriendlyByteBuf buf) {
        return new OpenDialogueS2C(DialogueSequence.Sequence.decode(buf));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // enqueueWork moves the open onto the main thread, and the Dist check runs it on the
        // client only.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                CinematicDialogueClientHandler.handleOpenDialogue(sequence)));
        c.setPacketHandled(true);
    }
}
