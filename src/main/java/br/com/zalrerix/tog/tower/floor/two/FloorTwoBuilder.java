/*
 * Static entry points that fetch the floor-two saved build state from the server on every call and
 * forward ensureReady, tick, status and retry to it, so no caller holds a reference between calls.
 */
package br.com.zalrerix.tog.tower.floor.two;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildStatus;

import net.minecraft.server.MinecraftServer;

public final class FloorTwoBuilder {
    private FloorTwoBuilder() {
    }

    public static boolean ensureReady(MinecraftServer server) {
        return FloorTwoBuildSavedData.get(server).ensureReady();
    }

    public static void tick(MinecraftServer server) {
        FloorTwoBuildSavedData.get(server).tick(server);
    }

    public static FloorBuildStatus status(MinecraftServer server) {
        return FloorTwoBuildSavedData.get(server).status();
    }

    public static boolean retry(MinecraftServer server) {
        return FloorTwoBuildSavedData.get(server).retry();
    }
}
