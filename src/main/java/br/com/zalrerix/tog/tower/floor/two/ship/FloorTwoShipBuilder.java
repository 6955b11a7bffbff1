package br.com.zalrerix.tog.tower.floor.two.ship;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildPhase;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildStatus;

import net.minecraft.server.MinecraftServer;

/**
 * A static facade over the ship build data. Each method fetches the data afresh through
 * FloorTwoShipBuildSavedData.get, so every call also runs its version-mismatch retry, and then
 * forwards to that data.
 */
public final class FloorTwoShipBuilder {
    private FloorTwoShipBuilder() {}

    public static boolean ensureReady(MinecraftServer server) {
        return FloorTwoShipBuildSavedData.get(server).ensureReady();
    }

    public static boolean isReady(MinecraftServer server) {
        // Ready only when the status phase is exactly READY; every other phase counts as not
        // ready.
        return status(server).phase() == FloorBuildPhase.READY;
    }

    public static void tick(MinecraftServer server) {
        FloorTwoShipBuildSavedData.get(server).tick(server);
    }

    public static FloorBuildStatus status(MinecraftServer server) {
        return FloorTwoShipBuildSavedData.get(server).status();
    }

    public static boolean retry(MinecraftServer server) {
        return FloorTwoShipBuildSavedData.get(server).retry();
    }
}
