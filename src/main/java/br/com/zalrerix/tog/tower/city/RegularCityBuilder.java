/*
 * Gives server code static entry points for the regular city build, each fetching the saved build
 * data for the given server and delegating to it. ensureReady and retry first require a valid
 * castle module load and return false without touching saved data when it failed; tick and status
 * have no such guard.
 */
package br.com.zalrerix.tog.tower.city;

import br.com.zalrerix.tog.tower.floor.build.FloorBuildPhase;
import br.com.zalrerix.tog.tower.floor.build.FloorBuildStatus;

import net.minecraft.server.MinecraftServer;

public final class RegularCityBuilder {
    private RegularCityBuilder() {
    }

    public static boolean ensureReady(final MinecraftServer server) {
        return RegularCityBlueprint.instance().externalCastleValid()
                && RegularCityBuildSavedData.get(server).ensureReady();
    }

    public static void tick(final MinecraftServer server) {
        RegularCityBuildSavedData.get(server).tick(server);
    }

    public static FloorBuildStatus status(final MinecraftServer server) {
        return RegularCityBuildSavedData.get(server).status();
    }

    public static boolean isReady(final MinecraftServer server) {
        return status(server).phase() == FloorBuildPhase.READY;
    }

    public static boolean retry(final MinecraftServer server) {
        return RegularCityBlueprint.instance().externalCastleValid()
                && RegularCityBuildSavedData.get(server).retry();
    }
}
