/*
 * Advances the old floor-two ship's teardown by one step per call: it loads the cleanup's saved
 * build state, readies it when idle, and ticks it while its phase is active.
 */
package br.com.zalrerix.tog.tower.floor.two.ship;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildPhase;

import net.minecraft.server.MinecraftServer;

final class FloorTwoShipLegacyCleanup {
    private FloorTwoShipLegacyCleanup() {
    }

    static void tickAfterReplacementReady(MinecraftServer server) {
        FloorTwoShipLegacyCleanupSavedData data =
                FloorTwoShipLegacyCleanupSavedData.get(server);
        if (data.status().phase() == FloorBuildPhase.IDLE) {
            data.ensureReady();
        }
        if (data.status().phase().active()) {
            data.tick(server);
        }
    }
}
