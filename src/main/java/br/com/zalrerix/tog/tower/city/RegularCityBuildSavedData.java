/*
 * Keeps the persistent build state for the regular city, tying RegularCityBlueprint, the
 * REGULAR_CITY key and BUILD_ANCHOR to the generic incremental saved data. Because the save name
 * includes BLUEPRINT_VERSION, raising that version starts a fresh entry.
 */
package br.com.zalrerix.tog.tower.city;

import br.com.zalrerix.tog.tower.floor.TowerFloorKeys;
import br.com.zalrerix.tog.tower.floor.build.IncrementalFloorBuildSavedData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public final class RegularCityBuildSavedData extends IncrementalFloorBuildSavedData {
    private static final String DATA_NAME =
            "tog_ascension_regular_city_build_v" + RegularCityBlueprint.BLUEPRINT_VERSION;

    private RegularCityBuildSavedData() {
        super(
                RegularCityBlueprint.instance(),
                TowerFloorKeys.REGULAR_CITY,
                RegularCityBlueprint.BUILD_ANCHOR);
    }

    private RegularCityBuildSavedData(final CompoundTag tag) {
        this();
        loadState(tag);
    }

    public static RegularCityBuildSavedData get(final MinecraftServer server) {
        // The two constructor references resolve by shape: the CompoundTag one restores saved
        // state and the no-argument one creates fresh state.
        return server.m_129783_().m_8895_().m_164861_(
                RegularCityBuildSavedData::new,
                RegularCityBuildSavedData::new,
                DATA_NAME);
    }
}
