package br.com.zalrerix.tog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** What a player was shown, as the tests check it. */
public final class ReceivedMessages {
    private ReceivedMessages() {
    }

    /** The player was shown a message reading as the expected one. */
    public static void assertReceived(ServerPlayer player, Component expected) {
        // Only plain text is compared, so styling is ignored. The expected text also serves as the
        // failure message.
        String text = expected.getString();
        assertTrue(player.receivedMessages.stream().anyMatch(m -> m.text().getString().equals(text)), text);
    }
}
