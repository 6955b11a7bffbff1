/*
 * Persists the ship build's progress, tying the shared incremental builder to this blueprint, the
 * FLOOR_TWO key and BUILD_ANCHOR. get is the access point; it restarts a stored build whose status
 * detail reports a blueprint version mismatch.
 */
package br.com.zalrerix.tog.tower.floor.two.ship;

import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.build.IncrementalFloorBuildSavedData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public final class FloorTwoShipBuildSavedData
    extends IncrementalFloorBuildSavedData {
    private static final String DATA_NAME = "tog_ascension_floor_two_ship_build";

    private FloorTwoShipBuildSavedData() {
        super(new FloorTwoShipBlueprint(), TowerFloorKeys.FLOOR_TWO, FloorTwoShipBlueprint.BUILD_ANCHOR);
    }

    /**
     * this() runs first so the blueprint, floor key and anchor are set before loadState reads the
     * tag.
     */
    private FloorTwoShipBuildSavedData(CompoundTag tag) {
        this();
        loadState(tag);
    }

    public static FloorTwoShipBuildSavedData get(MinecraftServer server) {
        FloorTwoShipBuildSavedData data = server.m_129783_().m_8895_()
            .m_164861_(FloorTwoShipBuildSavedData::new, FloorTwoShipBuildSavedData::new, DATA_NAME);
        // An exact string comparison that runs on every get, so each builder call passes through
        // it.
        if ("blueprint_version_mismatch".equals(data.status().detail())) {
            data.retry();
        }
        return data;
    }

    /**
     * Builds straight from a tag, bypassing storage and the mismatch retry in get.
     */
    static FloorTwoShipBuildSavedData loadForVerification(CompoundTag tag) {
        return new FloorTwoShipBuildSavedData(tag);
    }
}
