/*
 * Starts a world and checks that one gate anchor exists at the canonical portal, then runs the
 * register, locate and validate commands from several player positions. Each refusal returns 0 and
 * leaves a specific translated message. Removing the portal block turns validate from success into
 * one listed issue. Locate from far away reports none.
 */
package br.com.zalrerix.tog.command;

import static br.com.zalrerix.tog.ReceivedMessages.assertReceived;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.tower.gate.runtime.GateAnchor;
import br.com.zalrerix.tog.tower.gate.runtime.GateAnchorSavedData;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The startup gate's anchor is recorded once (register refuses a second one), locate reports
 * the nearest portal and its distance, validate passes until the portal block is gone and then
 * lists that issue.
 */
class GateAnchorCommandsTest {
    @Test
    void registerLocateAndValidate(@TempDir Path world) {
        StandInLauncher launcher = StandInLauncher.load(true);
        MinecraftServer server = launcher.startServer(world.toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 4);
        launcher.tick(5);
        // After five ticks the saved data holds exactly one anchor, the startup gate's.
        List<GateAnchor> anchors = GateAnchorSavedData.get(server).anchors();
        assertEquals(1, anchors.size());
        GateAnchor gate = anchors.get(0);
        assertEquals(new BlockPos(0, 67, -65), gate.portal());
        String id = gate.jobId().toString();

        dev.m_146922_(180.0F); // north, on the canonical site: already taken
        dev.m_6021_(0.5, 65.0, 0.5);
        // A result of 0 means register refused; the count check below confirms no second anchor
        // was stored.
        assertEquals(0, launcher.runCommand(dev, "/tog gate register"));
        assertReceived(dev, Component.m_237115_("command.tog_ascension.gate.site.overlap"));
        assertEquals(1, GateAnchorSavedData.get(server).anchors().size());

        // Standing at z -54.5 puts the player's block at z -55, 10 blocks from the portal at -65,
        // which matches the distance argument 10.
        dev.m_6021_(0.5, 67.5, -54.5);
        assertEquals(1, launcher.runCommand(dev, "/tog gate locate"));
        assertTrue(dev.receivedMessages.stream().anyMatch(m -> m.text().equals(Component.m_237110_(
                "command.tog_ascension.gate.locate.success", id, "minecraft:overworld", 0, 67, -65, 10,
                Component.m_237115_("command.tog_ascension.gate.anchor_status.complete")))));

        assertEquals(1, launcher.runCommand(dev, "/tog gate validate"));
        assertTrue(dev.receivedMessages.stream().anyMatch(m -> m.text()
                .equals(Component.m_237110_("command.tog_ascension.gate.validate.success", id))));
        // Replacing the block at the portal position makes the next validate fail.
        dev.m_284548_().m_46597_(gate.portal(), Blocks.f_50016_.m_49966_());
        assertEquals(0, launcher.runCommand(dev, "/tog gate validate"));
        // The argument 1 is the issue count, and the line that follows names that one issue.
        assertReceived(dev, Component.m_237110_("command.tog_ascension.gate.validate.failed", id, 1));
        assertReceived(dev, Component.m_237115_("command.tog_ascension.gate.validate.issue.portal_block_missing"));

        dev.m_6021_(10000.5, 65.0, 0.5);
        assertEquals(0, launcher.runCommand(dev, "/tog gate locate"));
        // From x 10000 no portal is in range, so locate returns 0 and the none message carries
        // 192.
        assertReceived(dev, Component.m_237110_("command.tog_ascension.gate.locate.none", 192));
        launcher.stop();
    }
}
