package br.com.zalrerix.tog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.client.dialogue.CinematicDialogueScreen;
import br.com.zalrerix.tog.npc.icon.TowerIconEntity;
import br.com.zalrerix.tog.npc.icon.TowerIconProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J39: what the player reads comes out of en_us.json in English, never as a bare key. */
class EnglishTextTest {
    private static final Pattern KEY = Pattern.compile(
            "\"((?:[a-z]+\\.)+tog_ascension(?:\\.[A-Za-z0-9_]+)*)\"");

    @Test
    void rachelsInvitationAndACommandReplyReadInEnglish(@TempDir Path world) throws IOException {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(world.toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 4);
        launcher.tick(5);

        launcher.runCommand(dev, "/tog admin tool give Dev");
        List<String> chat = dev.receivedMessages.stream().map(message -> message.text().getString()).toList();
        assertTrue(chat.contains("Gave the Tower Management Seal to Dev."), chat::toString);

        TowerIconEntity rachel = StreamSupport.stream(dev.m_284548_().m_8583_().spliterator(), false)
                .filter(entity -> entity instanceof TowerIconEntity icon && icon.profile() == TowerIconProfile.RACHEL)
                .map(TowerIconEntity.class::cast).findFirst().orElseThrow();
        dev.m_36157_(rachel, InteractionHand.MAIN_HAND);
        launcher.tick(2);
        assertInstanceOf(CinematicDialogueScreen.class, Minecraft.m_91087_().f_91080_);
        String invitation = "dialogue.tog_ascension.rachel.invitation";
        assertNotEquals(invitation, Component.m_237115_(invitation).getString());
        launcher.stop();

        List<String> missing;
        try (Stream<Path> sources = Files.walk(Path.of("src/main/java"))) {
            missing = sources.filter(path -> path.toString().endsWith(".java")).flatMap(path -> {
                try {
                    return KEY.matcher(Files.readString(path)).results().map(match -> match.group(1));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).distinct().filter(key -> !key.endsWith("_") && !Language.m_128107_().m_6722_(key)).toList();
        }
        assertEquals(List.of(), missing);
    }
}
