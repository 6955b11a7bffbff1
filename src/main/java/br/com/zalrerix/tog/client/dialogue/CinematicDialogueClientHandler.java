/*
 * Connects dialogue open and close requests to the client screen: opening always shows a new
 * CinematicDialogueScreen for the given sequence, while closing clears the screen only when the
 * dialogue currently shown belongs to the expected sequence id.
 */
package br.com.zalrerix.tog.client.dialogue;

import br.com.zalrerix.tog.dialogue.DialogueSequence;

import net.minecraft.client.Minecraft;

public final class CinematicDialogueClientHandler {
    private CinematicDialogueClientHandler() {
    }

    public static void handleOpenDialogue(DialogueSequence.Sequence sequence) {
        Minecraft.m_91087_().m_91152_(new CinematicDialogueScreen(sequence));
    }

    public static void handleCloseDialogue(String expectedSequenceId) {
        Minecraft minecraft = Minecraft.m_91087_();
        // If another screen is open or the sequence id differs, nothing is closed, so a close
        // meant for one sequence cannot dismiss a different dialogue.
        if (minecraft.f_91080_ instanceof CinematicDialogueScreen dialogue
                && dialogue.matchesSequence(expectedSequenceId)) {
            minecraft.m_91152_(null);
        }
    }
}
