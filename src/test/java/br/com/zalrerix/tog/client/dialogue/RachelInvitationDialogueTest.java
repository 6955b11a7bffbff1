package br.com.zalrerix.tog.client.dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.character.ITowerPlayerData;
import br.com.zalrerix.tog.character.TowerPlayerService;
import br.com.zalrerix.tog.entry.RachelEntryService;
import br.com.zalrerix.tog.npc.icon.TowerIconEntity;
import br.com.zalrerix.tog.registry.TogRegistries;
import br.com.zalrerix.tog.tower.floor.one.FloorOnePlayerMoves;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * The op player's first login spawns their own Rachel; talking to her opens the cinematic
 * invitation on the client (OpenDialogueS2C), Escape cancels it on the server (DialogueCancelC2S),
 * and talking to her again reopens it, where clicking "take the invitation" (DialogueChoiceC2S)
 * makes the player irregular with Headon's Invitation in the inventory and sends Rachel away. Her
 * lines read in English.
 */
class RachelInvitationDialogueTest {
    @Test
    void invitationOpensCancelsAndReopensForTheChoice(@TempDir Path dir) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(dir.resolve("world").toFile(), false);
        try {
            ServerPlayer dev = launcher.login("Dev", 4);
            launcher.tick(1);
            // Both lookups throw unless the first login has recorded the player's data and a
            // Rachel id within one tick.
            UUID rachelId = TowerPlayerService.find(dev).orElseThrow().initialRachelId().orElseThrow();
            TowerIconEntity rachel = (TowerIconEntity) dev.m_284548_().m_8791_(rachelId);
            assertEquals(Optional.of(dev.m_20148_()), rachel.initialRachelOwner());
            Minecraft client = Minecraft.m_91087_();

            talk(launcher, dev, rachel, client);
            assertTrue(sessionOpen(dev));
            // This compares the rendered label, so a missing translation would show the key and
            // fail here.
            assertTrue(client.f_91080_.m_6702_().stream().anyMatch(child -> child instanceof Button choice
                    && choice.m_6035_().getString().equals("Enter the Tower with Rachel.")));   // English, not a key

            client.key(GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_PRESS, 0);
            assertNull(client.f_91080_);
            // Escape closes the screen on the client at once, but the cancel reaches the server
            // only after a tick.
            launcher.tick(1);
            assertFalse(sessionOpen(dev));

            FloorOnePlayerMoves.answerRachel(launcher, dev, 2);     // take_invitation
            ITowerPlayerData data = TowerPlayerService.find(dev).orElseThrow();
            assertEquals(Optional.of(TowerPlayerService.IRREGULAR_ORIGIN), data.originId());
            assertTrue(dev.m_150109_().m_36063_(new ItemStack(TogRegistries.HEADONS_INVITATION.get())));
            assertTrue(rachel.m_213877_());
        } finally {
            launcher.stop();
        }
    }

    /** Every literal translation key in the mod's sources is in en_us.json. */
    @Test
    void everyLiteralKeyIsTranslated() throws IOException {
        // Matches a quoted string with one or more lowercase segments before tog_ascension and any
        // segments after, e.g. "command.tog_ascension.gate.site.overlap"; group 1 drops the
        // quotes.
        Pattern key = Pattern.compile("\"((?:[a-z]+\\.)+tog_ascension(?:\\.[A-Za-z0-9_]+)*)\"");
        List<String> missing;
        try (Stream<Path> sources = Files.walk(Path.of("src/main/java"))) {
            missing = sources.filter(path -> path.toString().endsWith(".java")).flatMap(path -> {
                try {
                    // A read failure is rethrown unchecked because the lambda cannot throw
                    // IOException; it ends the walk and fails the test.
                    return key.matcher(Files.readString(path)).results().map(match -> match.group(1));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).distinct().filter(k -> !k.endsWith("_") && !Language.m_128107_().m_6722_(k)).toList();
        }
        // Comparing against an empty list prints every missing key in the failure message.
        assertEquals(List.of(), missing);
    }

    private static void talk(StandInLauncher launcher, ServerPlayer dev, TowerIconEntity rachel, Minecraft client) {
        // The interaction must succeed on the server, and the dialogue screen only reaches the
        // client after one tick.
        assertTrue(dev.m_36157_(rachel, InteractionHand.MAIN_HAND).m_19077_());
        launcher.tick(1);
        CinematicDialogueScreen screen = assertInstanceOf(CinematicDialogueScreen.class, client.f_91080_);
        assertTrue(screen.matchesSequence(RachelEntryService.SEQUENCE_ID));
    }

    /** A stale step is answered only while the player's invitation session is open, and changes nothing. */
    private static boolean sessionOpen(ServerPlayer dev) {
        return RachelEntryService.handleDialogueChoice(dev, RachelEntryService.SEQUENCE_ID, 1, "stale");
    }
}
