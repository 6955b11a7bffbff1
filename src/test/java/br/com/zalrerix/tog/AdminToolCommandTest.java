/*
 * Starts a server in a temporary world and logs in Dev at level 4 and Guest at level 0, as the
 * test name's op and non-op. It runs the same give command for each. Dev must get result 1, the
 * seal and the exact English confirmation. Guest must get result 0 and no seal.
 */
package br.com.zalrerix.tog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.registry.TogRegistries;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /tog admin tool give puts the Tower Management Seal into the named player's inventory and says so in English. */
class AdminToolCommandTest {
    @Test
    void opGivesTheSealAndNonOpIsRefused(@TempDir Path world) {
        StandInLauncher launcher = StandInLauncher.load(true);
        launcher.startServer(world.toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 4);
        ServerPlayer guest = launcher.login("Guest", 0);

        // Result 1 is what the command returns when the give succeeds, and the refused call below
        // must return 0.
        assertEquals(1, launcher.runCommand(dev, "/tog admin tool give Dev"));
        assertTrue(dev.m_150109_().m_36063_(TogRegistries.TOWER_MANAGEMENT_SEAL.get().m_7968_()));
        assertTrue(dev.receivedMessages.stream().anyMatch(m -> m.text().getString().equals("Gave the Tower Management Seal to Dev.")));

        assertEquals(0, launcher.runCommand(guest, "/tog admin tool give Guest"));
        assertFalse(guest.m_150109_().m_36063_(TogRegistries.TOWER_MANAGEMENT_SEAL.get().m_7968_()));
        // The refusal text is not pinned; the test only requires that Guest was told something.
        assertFalse(guest.receivedMessages.isEmpty());
        launcher.stop();
    }
}
