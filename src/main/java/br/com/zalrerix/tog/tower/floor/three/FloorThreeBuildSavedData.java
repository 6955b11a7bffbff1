/*
 * Keeps floor three's incremental build state as server saved data under DATA_NAME, reusing the
 * shared base with a fresh FloorThreeBlueprint, the floor-three key and BUILD_ANCHOR.
 */
package br.com.zalrerix.tog.tower.floor.three;

import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.build.IncrementalFloorBuildSavedData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public final class FloorThreeBuildSavedData extends IncrementalFloorBuildSavedData {
    private static final String DATA_NAME = "tog_ascension_floor_three_build";

    private FloorThreeBuildSavedData() {
        super(new FloorThreeBlueprint(), TowerFloorKeys.FLOOR_THREE, FloorThreeBlueprint.BUILD_ANCHOR);
    }

    private FloorThreeBuildSavedData(CompoundTag tag) {
        // this() sets the blueprint, key and anchor first, so loadState applies the saved tag to a
        // fully built instance.
        this();
        loadState(tag);
    }

    public static FloorThreeBuildSavedData get(MinecraftServer server) {
        // Each constructor reference resolves to the constructor matching the parameter it fills,
        // so one path restores state from a tag and the other starts fresh.
        return server.m_129783_().m_8895_().m_164861_(
                FloorThreeBuildSavedData::new,
                FloorThreeBuildSavedData::new,
                DATA_NAME);
    }
}
