/*
 * Holds the persistent incremental build state for floor two, bound to the infinite blueprint, the
 * floor key and BUILD_ANCHOR. get obtains it from server storage under DATA_NAME, building it
 * fresh or from a saved tag. It retries automatically whenever the status detail reports a
 * blueprint version mismatch.
 */
package br.com.zalrerix.tog.tower.floor.two;

import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.build.IncrementalFloorBuildSavedData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public final class FloorTwoBuildSavedData extends IncrementalFloorBuildSavedData {
    private static final String DATA_NAME = "tog_ascension_floor_two_build";

    private FloorTwoBuildSavedData() {
        super(new FloorTwoInfiniteBlueprint(), TowerFloorKeys.FLOOR_TWO, FloorTwoBlueprint.BUILD_ANCHOR);
    }

    /**
     * Delegating to this() sets up the blueprint, floor and anchor before loadState reads the tag.
     */
    private FloorTwoBuildSavedData(CompoundTag tag) {
        this();
        loadState(tag);
    }

    public static FloorTwoBuildSavedData get(MinecraftServer server) {
        FloorTwoBuildSavedData data = server.m_129783_().m_8895_().m_164861_(
                FloorTwoBuildSavedData::new,
                FloorTwoBuildSavedData::new,
                DATA_NAME);
        if ("blueprint_version_mismatch".equals(data.status().detail())) {
            data.retry();
        }
        return data;
    }

    static FloorTwoBuildSavedData loadForVerification(CompoundTag tag) {
        return new FloorTwoBuildSavedData(tag);
    }
}
