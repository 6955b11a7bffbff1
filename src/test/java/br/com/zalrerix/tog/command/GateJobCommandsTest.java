/*
 * Saves a world without the mod with a block already at the canonical portal, then starts the
 * launcher on it, so the startup gate job is BLOCKED with one conflict. Build is refused far from
 * the canonical site and on top of it. A dry run with seed 42 is ticked to completion and must
 * count the same planned blocks and one conflict while placing and clearing nothing. Retry refuses
 * the finished dry run, and once the canonical block is removed it moves the startup job through
 * VALIDATING into BUILDING with no conflicts.
 */
package br.com.zalrerix.tog.command;

import static br.com.zalrerix.tog.ReceivedMessages.assertReceived;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalrerix.tog.tower.gate.GateBuildMode;
import br.com.zalrerix.tog.tower.gate.GateJobPhase;
import br.com.zalrerix.tog.tower.gate.GateJobSnapshot;
import br.com.zalrerix.tog.tower.gate.SelectionGateBuilder;
import br.com.zalrerix.tog.tower.gate.runtime.GateGeometry;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * On a world saved before the mod, with bedrock where the gate's portal goes: the startup gate
 * job is BLOCKED and status lists it; build is refused off the canonical site and on the reserved
 * one; a dry run is queued, advanced by ticks and only counts; retry refuses a finished dry run and,
 * once the bedrock is gone, re-validates the blocked job until it builds.
 */
class GateJobCommandsTest {
    /**
     * Same position the anchor test expects for the startup gate's portal.
     */
    private static final BlockPos CANONICAL_PORTAL = new BlockPos(0, 67, -65);

    @Test
    void statusBuildDryRunAndRetry(@TempDir Path world) {
        StandInLauncher launcher = StandInLauncher.load(true);
        // A plain server is built and saved on the same directory first, so the launched server
        // opens an existing world with the block already in place.
        MinecraftServer before = new MinecraftServer(world.toFile(), 0L);
        before.m_129783_().m_46597_(CANONICAL_PORTAL, Blocks.f_50752_.m_49966_());
        before.saveAll();
        MinecraftServer server = launcher.startServer(world.toFile(), false);
        ServerPlayer dev = launcher.login("Dev", 4);
        launcher.tick(5);
        ServerLevel overworld = server.m_129783_();

        assertEquals(1, launcher.runCommand(dev, "/tog gate status"));
        assertReceived(dev, Component.m_237110_("command.tog_ascension.gate.status.header", 1, 1));
        GateJobSnapshot startup = SelectionGateBuilder.snapshots(server).get(0);
        UUID gateJob = startup.jobId();
        assertEquals(GateJobPhase.BLOCKED, startup.phase());
        // The single conflict is the block placed at CANONICAL_PORTAL before startup.
        assertEquals(1L, startup.conflictCount());

        dev.m_146922_(180.0F); // face north
        dev.m_6021_(1000.5, 65.0, 1000.5);
        assertEquals(0, launcher.runCommand(dev, "/tog gate build"));
        // Far from the canonical site, build is refused with singleton_only and the value 64.
        assertReceived(dev, Component.m_237110_("command.tog_ascension.gate.site.singleton_only", 64));
        dev.m_6021_(0.5, 65.0, 0.5);
        assertEquals(0, launcher.runCommand(dev, "/tog gate build"));
        assertReceived(dev, Component.m_237115_("command.tog_ascension.gate.site.overlap"));

        dev.m_6021_(1000.5, 65.0, 1000.5);
        // The portal for a north-facing gate over the player's anchor gets the same block, so the
        // dry run meets one conflict there as well.
        BlockPos portal = GateGeometry.portalFor(GateGeometry.anchorBelow(dev), Direction.NORTH);
        overworld.m_46597_(portal, Blocks.f_50752_.m_49966_());
        assertEquals(1, launcher.runCommand(dev, "/tog gate dryrun 42"));
        Supplier<GateJobSnapshot> dry = () -> SelectionGateBuilder.snapshots(server).stream()
                .filter(job -> job.mode() == GateBuildMode.DRY_RUN).findFirst().orElseThrow();
        // Ticks one at a time, at most 3000, until the dry run reports DRY_RUN_COMPLETE.
        for (int i = 0; i < 3000 && dry.get().phase() != GateJobPhase.DRY_RUN_COMPLETE; i++) launcher.tick();
        GateJobSnapshot done = dry.get();
        assertEquals(GateJobPhase.DRY_RUN_COMPLETE, done.phase());
        assertEquals(42L, done.seed());
        assertEquals(startup.plannedBlocks(), done.plannedBlocks());
        assertEquals(1L, done.conflictCount());
        // A dry run only counts: nothing is placed or cleared, and the block checked next is still
        // there.
        assertEquals(0L, done.placedBlocks() + done.clearedBlocks());
        assertTrue(overworld.m_8055_(portal).m_60713_(Blocks.f_50752_));
        assertEquals(1, launcher.runCommand(dev, "/tog gate status " + done.jobId()));
        // With a job id the command returns 1; without one it returns 2 now that the dry run is
        // listed beside the startup job, against 1 earlier.
        assertEquals(2, launcher.runCommand(dev, "/tog gate status"));
        assertEquals(0, launcher.runCommand(dev, "/tog gate retry " + done.jobId()));
        assertReceived(dev, Component.m_237110_("command.tog_ascension.gate.retry.rejected", done.jobId().toString()));

        // Clearing the canonical portal removes the startup job's only conflict before it is
        // retried.
        overworld.m_46597_(CANONICAL_PORTAL, Blocks.f_50016_.m_49966_());
        assertEquals(1, launcher.runCommand(dev, "/tog gate retry " + gateJob));
        Supplier<GateJobSnapshot> gate = () -> SelectionGateBuilder.snapshot(server, gateJob).orElseThrow();
        // Retry sets VALIDATING at once, before any tick has passed.
        assertEquals(GateJobPhase.VALIDATING, gate.get().phase());
        // The loop ends when the job leaves VALIDATING, which must be into BUILDING with zero
        // conflicts.
        for (int i = 0; i < 3000 && gate.get().phase() == GateJobPhase.VALIDATING; i++) launcher.tick();
        assertEquals(GateJobPhase.BUILDING, gate.get().phase());
        assertEquals(0L, gate.get().conflictCount());
        launcher.stop();
    }
}
