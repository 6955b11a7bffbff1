/*
 * Gives server code static entry points for building floor three. Each method looks up the saved
 * data again through FloorThreeBuildSavedData.get and forwards to it, so progress and status live
 * only in that saved data.
 */
package br.com.zalrerix.tog.tower.floor.three;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildStatus;

import net.minecraft.server.MinecraftServer;

public final class FloorThreeBuilder {
    private FloorThreeBuilder() {
    }

    public static boolean ensureReady(MinecraftServer server) {
        return FloorThreeBuildSavedData.get(server).ensureReady();
    }

    public static void tick(MinecraftServer server) {
        FloorThreeBuildSavedData.get(server).tick(server);
    }

    public static FloorBuildStatus status(MinecraftServer server) {
        return FloorThreeBuildSavedData.get(server).status();
    }

    public static boolean retry(MinecraftServer server) {
        return FloorThreeBuildSavedData.get(server).retry();
    }
}
