/*
 * Runs the debug spawn command on a launched server as a logged-in player and finds the result by
 * scanning every entity in the player's level. It then checks the spawned Regular's position,
 * variant, placement and heading. A second run with an unknown variant name must return 0 and send
 * the player the translated invalid-identity message.
 */
package br.com.zalrerix.tog.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.entity.regular.RegularEntity;
import br.com.zalrerix.tog.entity.regular.RegularPosition;
import br.com.zalrerix.tog.entity.regular.RegularVariant;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /tog debug regular spawn puts the chosen Regular two blocks ahead, facing the player. */
class RegularSpawnCommandTest {
    @Test
    void spawnsTheChosenRegularAheadAndRefusesUnknownNames(@TempDir Path world) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(world.toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 4);
        launcher.tick(5);
        dev.m_146922_(90.0F); // face -X
        dev.m_146926_(0.0F);

        // runCommand returns 1 for this accepted run and 0 for the refused one below.
        assertEquals(1, launcher.runCommand(dev, "/tog debug regular spawn scout cat_female"));
        // Every entity of the level is scanned, so the size check below also proves the command
        // spawned exactly one Regular.
        List<RegularEntity> regulars = StreamSupport.stream(dev.m_284548_().m_8583_().spliterator(), false)
                .filter(RegularEntity.class::isInstance).map(RegularEntity.class::cast).toList();
        assertEquals(1, regulars.size());
        RegularEntity regular = regulars.get(0);
        assertEquals(RegularPosition.SCOUT, regular.regularPosition());
        assertEquals(RegularVariant.CAT_FEMALE, regular.regularVariant());
        // With the player turned toward -X, "two blocks ahead" means x minus 2 with z unchanged;
        // the 1e-6 tolerance only absorbs floating-point error.
        assertEquals(dev.m_20185_() - 2.0, regular.m_20185_(), 1.0E-6);
        assertEquals(dev.m_20189_(), regular.m_20189_(), 1.0E-6);
        // 270 is the player's 90 plus 180, the reverse heading, so the Regular looks back at the
        // player.
        assertEquals(270.0F, regular.m_146908_(), 1.0E-3F);

        // "unicorn" is not a variant, so the command returns 0 instead of spawning a second
        // Regular.
        assertEquals(0, launcher.runCommand(dev, "/tog debug regular spawn scout unicorn"));
        String invalid = Component.m_237115_("command.tog_ascension.debug.regular.invalid_identity").getString();
        assertTrue(dev.receivedMessages.stream().anyMatch(m -> m.text().getString().equals(invalid)));
        launcher.stop();
    }
}
