/*
 * Server-facing entry points for the sea build. Each call fetches the saved data anew through
 * FloorTwoSeaBuildSavedData.get, which may itself trigger a retry, and then delegates to it.
 */
package br.com.zalrerix.tog.tower.floor.two.sea;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildPhase;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildStatus;

import net.minecraft.server.MinecraftServer;

public final class FloorTwoSeaBuilder {
    private FloorTwoSeaBuilder() {
    }

    public static boolean ensureReady(MinecraftServer server) {
        return FloorTwoSeaBuildSavedData.get(server).ensureReady();
    }

    public static boolean isReady(MinecraftServer server) {
        // Only the READY phase counts; any other phase returns false.
        return status(server).phase() == FloorBuildPhase.READY;
    }

    public static void tick(MinecraftServer server) {
        FloorTwoSeaBuildSavedData.get(server).tick(server);
    }

    public static FloorBuildStatus status(MinecraftServer server) {
        return FloorTwoSeaBuildSavedData.get(server).status();
    }

    public static boolean retry(MinecraftServer server) {
        return FloorTwoSeaBuildSavedData.get(server).retry();
    }
}
