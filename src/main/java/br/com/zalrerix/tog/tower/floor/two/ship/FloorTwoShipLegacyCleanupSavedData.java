/*
 * Persists the progress of the old-ship cleanup as world saved data. It binds the cleanup
 * blueprint to floor two at the legacy build anchor.
 */
package br.com.zalrerix.tog.tower.floor.two.ship;

import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.build.IncrementalFloorBuildSavedData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

final class FloorTwoShipLegacyCleanupSavedData
        extends IncrementalFloorBuildSavedData {
    private static final String DATA_NAME =
            "tog_ascension_floor_two_ship_legacy_cleanup";

    private FloorTwoShipLegacyCleanupSavedData() {
        super(
                new FloorTwoShipLegacyCleanupBlueprint(),
                TowerFloorKeys.FLOOR_TWO,
                FloorTwoShipBlueprint.LEGACY_BUILD_ANCHOR);
    }

    /**
     * Runs the no-arg constructor first, so the blueprint, floor and anchor are in place before
     * loadState restores progress.
     */
    private FloorTwoShipLegacyCleanupSavedData(CompoundTag tag) {
        this();
        loadState(tag);
    }

    static FloorTwoShipLegacyCleanupSavedData get(MinecraftServer server) {
        // Loads the entry stored under DATA_NAME through the tag constructor, or creates an empty
        // one through the no-arg constructor.
        return server.m_129783_().m_8895_().m_164861_(
                FloorTwoShipLegacyCleanupSavedData::new,
                FloorTwoShipLegacyCleanupSavedData::new,
                DATA_NAME);
    }
}
