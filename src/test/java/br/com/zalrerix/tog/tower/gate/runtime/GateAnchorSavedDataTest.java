package br.com.zalrerix.tog.tower.gate.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gate anchors survive a save: written through the stand-in's NbtIo (gzip) into the world's
 * data folder and read back by a new server on the same folder.
 */
class GateAnchorSavedDataTest {
    @Test
    void anchorsRoundTripThroughTheWorldData(@TempDir Path world) {
        MinecraftServer first = new MinecraftServer(world.toFile(), 1L);
        GateAnchor anchor = GateAnchorSavedData.get(first)
                .registerManual(first.m_129783_(), new BlockPos(0, 64, 0), Direction.NORTH);
        // saveAll must write the anchors to data/tog_ascension_gate_anchors.dat before a second
        // server reads that folder.
        first.saveAll();
        assertTrue(new File(world.toFile(), "data/tog_ascension_gate_anchors.dat").isFile());

        MinecraftServer second = new MinecraftServer(world.toFile(), 1L);
        // The reloaded list must hold exactly the registered anchor, compared with equals.
        assertEquals(List.of(anchor), GateAnchorSavedData.get(second).anchors());
    }
}
